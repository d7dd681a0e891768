package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The configuration: a main file and a user file, both Properties text. The user file's values
 * stand over the main file's, and only user values are saved.
 */
public class ConfigData {

	private static ConfigData c_default;

	private TFile mainFile;
	private TFile userFile;
	private Properties mainData = new Properties();
	private Properties userData = new Properties();

	/** The shared instance. */
	public static synchronized ConfigData getDefault() {
		if (c_default == null) {
			c_default = new ConfigData();
		}
		return c_default;
	}

	/** Reads both files; a missing file is empty. */
	public void load(TFile main, TFile user) {
		mainFile = main;
		userFile = user;
		mainData = read(main);
		userData = read(user);
	}

	private static Properties read(TFile file) {
		Properties props = new Properties();
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException ioe) {
				Logger.getLogger(ConfigData.class).warn("Unable to read config: " + file, ioe);
			}
		}
		return props;
	}

	/** The value, the user's before the main one, or null. */
	public String getData(String key) {
		String value = userData.getProperty(key);
		return value != null ? value : mainData.getProperty(key);
	}

	/** The value with its %name% parts replaced, see {@link Util#parse(String)}. */
	public String getDataParsed(String key) {
		return Util.parse(getData(key));
	}

	/** Sets a user value; save() writes it. */
	public void setData(String key, String value) {
		userData.setProperty(key, value);
	}

	/** Writes the user values to the user file. */
	public void save() {
		if (userFile == null) {
			return;
		}
		userFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(userFile)) {
			userData.store(out, "WEPS user configuration");
		} catch (IOException ioe) {
			Logger.getLogger(ConfigData.class).error("Unable to save config: " + userFile, ioe);
		}
	}

	public TFile getMainFile() {
		return mainFile;
	}

	public TFile getUserFile() {
		return userFile;
	}
}
