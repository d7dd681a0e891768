package usda.weru.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small helpers shared by the loaders. */
public class Util {

	private static final Pattern VARIABLE = Pattern.compile("%([^%]+)%");
	private static final Pattern VERSION = Pattern.compile("^\\d+(\\.\\d+)?");

	/** True when os.name starts with Windows. */
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/** The major.minor part of a java version, e.g. "1.8.0_292" gives 1.8 and "17" gives 17.0. */
	public static float parseVersionStringToFloat(String version) {
		Matcher m = VERSION.matcher(version.trim());
		return m.find() ? Float.parseFloat(m.group()) : 0;
	}

	/**
	 * Replaces each %name% that {@link #getProperty(String)} knows by its value; others are left.
	 * Null stays null.
	 */
	public static String parse(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuffer buffer = new StringBuffer();
		while (m.find()) {
			String value = getProperty(m.group(1));
			m.appendReplacement(buffer, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(buffer);
		return buffer.toString();
	}

	/** The value of a %name% variable: the user weps folder, the projects folder or a system property. */
	public static String getProperty(String name) {
		switch (name) {
			case "user-directory-in-home":
				return About.getUserWeps().getPath();
			case "project.directory":
				return ConfigData.getDefault().getDataParsed("CD-projects path");
			default:
				return System.getProperty(name);
		}
	}
}
