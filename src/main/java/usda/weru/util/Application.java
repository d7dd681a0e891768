package usda.weru.util;

/** The application that asks for the about text. */
public interface Application {

	/** The product name, e.g. WEPS. */
	public String getName();
}
