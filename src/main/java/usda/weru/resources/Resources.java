package usda.weru.resources;

import java.awt.Image;

import javax.swing.ImageIcon;

/** Images kept on the class path under /usda/weru/resources/. */
public class Resources {

	/** The image of that name, loaded at once. */
	public static Image getImage(String name) {
		return new ImageIcon(Resources.class.getResource("/usda/weru/resources/" + name)).getImage();
	}
}
