package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootLogger;

import usda.weru.bootstrap.webstart.WebStartBoot;
import usda.weru.resources.Resources;

/** Introspection support (weps has gotten way too much stuff for this class) */
public class About {

	private static final String VERSION_MAJOR = "version.major";
	private static final String VERSION_MINOR = "version.minor";
	private static final String VERSION_RELEASE = "version.release";
	private static final String BUILD_NUMBER = "build.number";
	private static final String BUILD_RELEASE = "build.release";
	private static final String BUILD_REVISION = "build.revision";
	private static final String BUILD_DATE = "build.date";
	private static final String BUILD_BUILDER = "build.builder";
	private static final String BUILD_ID = "build.id";
	private static final String RELEASE_ID = "release.id";
	private static final String WS_NRCS_FLAG = "release.id.NRCS.flag";
	
	private static Properties c_properties;
	private static final Logger LOGGER = Logger.getLogger(About.class);
	
	/** Flags so the database location messages are only written out once. */
	static boolean About_weps_db_msg_print = true;
	static boolean About_weps_db_type_msg_print = true;
	
	/** Get the build propreties. <br>
	  * @return the build properties
	 */
	private static synchronized Properties getBuildProperties() {
		// Loaded once and cached; synchronized so concurrent first callers share one Properties.
		// If loading fails, an empty Properties stays cached and every getter falls back to its
		// default for the life of the JVM.
		if (c_properties == null) {
			c_properties = new Properties();
			try {
				c_properties.load(About.class.getResourceAsStream("/build.properties"));
			} catch (IOException | NullPointerException ioe) {	// a missing resource gives a null stream
				Logger.getLogger(About.class).warn("Unable to load build.properties.", ioe);
			}
		}
		return c_properties;
	}

	
	/** Create the portion of the About text with build info
	 * @param app  the application 
	 * @param configFiles shows or hides the config files (user docs don't want to see internal stuff)
	 * @return the about text (multi-lined)
	 */
	public static String getAbout(Application app, Boolean configFiles) {
		StringBuilder buffer = new StringBuilder();
		try {
				//header
				buffer.append("Product Version: " + app.getName() + " "                       + getVersion() + "\n");               //e.g. WEPS ARS 2.0.0
				buffer.append("Product Release: " + getBuildRelease() + "\n");                                                      //e.g. development
				buffer.append("Weps data version: " + getWepsDataVersion() + "\n");
				buffer.append("Weps Webstart build name: " + getWsBuildName() + "\n");                                              //e.g. ARS_daily
	           		//build info
	           		if (getBuildNumber() > 0) {
       				buffer.append("Build: " + getBuildNumber() + "\n");
	           			Date buildDate = getBuildDate();
	           			// String concatenation renders a missing build date as the text null.
	           			buffer.append("Build Date: " + buildDate + "\n");
	           			buffer.append("Build Revision: " + getBuildRevision() + "\n");
	           			buffer.append("Build Builder: " + getBuildBuilder() + "\n");
	           			buffer.append("Build ID: " + getBuildID() + "\n");
	           		} else {
	           			buffer.append("Build: dev\n");
	           			buffer.append("Build Date: \n");
	           			buffer.append("Build Revision: \n");
	           		}
	           		//platform info
	           		buffer.append("Java: " + getJava() + "\n");
	           		buffer.append("Java Home: " + getJavaHome() + "\n");
	           		buffer.append("JVM Arguments: " + getJVMArgs() + "\n");
	           		buffer.append("System: " + getSystem() + "\n");
	           		buffer.append("Machine: " + getHostName() + " (" + getHostAddress() + ")\n");
	           		buffer.append("User: " + getUserName() + "\n");
	           		buffer.append("Working Directory: " + getUserWorking() + "\n");
	           		buffer.append("WEPS Database Directory: " + getWepsDatabases() + "\n");
	           //file locations
	           if (configFiles) {
	           		buffer.append("Config: " + nonNullFilePath(getConfig()) + "\n");
	           		buffer.append("User Config: " + nonNullFilePath(getUserConfig()) + "\n");
	           }
	           buffer.append("Log Config: " + nonNullFilePath(getLogConfig()) + "\n");
	           buffer.append("Log: " + nonNullFilePath(getLog()) + "\n");
	           buffer.append("InstallWepsData: latest download speed average:" + ConfigData.getDefault().getData("CD-WS-DownloadSpeedActualAverage") + " bytes/sec\n");
	           buffer.append("InstallWepsData: latest download elapsed time:" + ConfigData.getDefault().getData("CD-WS-DownloadTimeActual") + " seconds\n");
		} catch (Exception e) {
			LOGGER.warn("Error creating about dialog.", e);
		}
		return buffer.toString();
	}
	
	/** Non-null file path. */
	private static String nonNullFilePath(TFile file) {
		// Keeps about lines showing an empty path instead of null.
		return file != null ? file.getAbsolutePath() : "";
	}
	
	/** The full version (major.minor.release). */
	public static String getVersion() {
		// Major 2, minor 0, release 0 gives "2.0.0". An unparsable part shows as -1, e.g.
		// "2.-1.0".
		return getMajorVersion() + "." + getMinorVersion() + "." + getReleaseVersion();
	}
	
	/** The major version. */
	public static int getMajorVersion() {
		int major = 0;
		String text = getBuildProperties().getProperty(VERSION_MAJOR, "0");
		// A missing key or blank value becomes 0 and surrounding spaces are trimmed, so " 2 "
		// gives 2. A non-numeric value such as "2a" gives -1 with a warning.
		text = (text != null) && (text.length() > 0) ? text.trim() : "0";
		try {major = Integer.valueOf(text);} catch (NumberFormatException nfe) {
			major = -1;
			Logger.getLogger(About.class).warn("Unable to parse build.version: "+text);
		}
		return major;
	}
	
	/** The minor version. */
	public static int getMinorVersion() {
		int minor = 0;
		String text = getBuildProperties().getProperty(VERSION_MINOR, "0");
		text = (text != null) && (text.length() > 0) ? text.trim() : "0";
		try {minor = Integer.valueOf(text);} catch (NumberFormatException nfe) {
			minor = -1;
			Logger.getLogger(About.class).warn("Unable to parse build.version: "+text);
		}
		return minor;
	}
	
	/** The version number of the release. */
	public static int getReleaseVersion() {
		int release = 0;
		String text = getBuildProperties().getProperty(VERSION_RELEASE, "0");
		text = (text != null) && (text.length() > 0) ? text.trim() : "0";
		try {release = Integer.valueOf(text);} catch (NumberFormatException nfe) {
			release = -1;
			Logger.getLogger(About.class).warn("Unable to parse build.version: "+text);
		}
		return release;
	} 

	/** The build number of the software, 0 if not available or -1 if it cannot be parsed. */
	public static int getBuildNumber() {
		int number = 0;
		String text = getBuildProperties().getProperty(BUILD_NUMBER, "0");
		text = (text != null) && (text.length() > 0) ? text.trim() : "0";
		try {number = Integer.valueOf(text);} catch (NumberFormatException nfe) {
			number = -1;
			Logger.getLogger(About.class).warn("Unable to parse build.number: "+text);
		}
		return number;
	} 
	
	/** The build release of the software. */
	public static String getBuildRelease() {
		// A missing or blank value becomes "development", and the result is always trimmed.
		String text = getBuildProperties().getProperty(BUILD_RELEASE, "development");
		if ((text == null) || (text.trim().length() == 0)) text = "development";
		return text.trim();
	}	
	
	/** The build revision number of the source control system or -1 if not available. */
	public static int getBuildRevision() {
		// Not set and unparsable both yield -1, so callers cannot tell them apart.
		int number = -1;
		String text = getBuildProperties().getProperty(BUILD_REVISION, "-1");
		text = (text != null) && (text.length() > 0) ? text.trim() : "-1";
		try {number = Integer.valueOf(text);} catch (NumberFormatException nfe) {
			number = -1;
			Logger.getLogger(About.class).warn("Unable to parse build.revision: "+text);
		}
		return number;
	} 
	
	/** The build builder (who built the release). */
	public static String getBuildBuilder() {
		String text = getBuildProperties().getProperty(BUILD_BUILDER, "ARS");
		if ((text == null) || (text.trim().length() == 0)) text = "ARS";
		return text.trim();
	}	
	
	/** ID (or description) of the build, "unk" if not set. */
	public static String getBuildID() {
		String text = getBuildProperties().getProperty(BUILD_ID, "");
		// A blank or missing ID becomes "unk".
		if ((text == null) || (text.trim().length() == 0)) text = "unk";
		return text.trim();
	}
	
	/** The date the build was built. */
	public static Date getBuildDate() {
		String text = getBuildProperties().getProperty(BUILD_DATE, null);
		if ((text == null) || (text.trim().length() == 0)) return null;
		// Expects year-month-day, an underscore, then hour-minute-second with dashes, read in the
		// default time zone. SimpleDateFormat is not thread-safe, so a new one is made per call.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		try {
			return format.parse(text.trim());
		} catch (ParseException pe) {
			Logger.getLogger(About.class).warn("Unable to parse build.date: "+text);
			return null;
		}
	} 
	
	/** The name of the webstart build */
	protected static String wsBuildName = "ARS_daily"; //default to Weps Daily build
	public static String getWsBuildName(){ 
		return wsBuildName; 
	}
	public static void setWsBuildName(String name){ 
		wsBuildName = name; 
	}
	
	
	/** Gets the java version (e.g. 1.6.0) with bits (e.g. 32bit)  ... with vendor (e.g. from Sun Microsystems) */
	public static String getJava() {
		// Each property that is absent prints as null, e.g. "null bit" on a JVM without
		// sun.arch.data.model.
		return System.getProperty("java.version") + " (" + System.getProperty("sun.arch.data.model")+ " bit) from " + System.getProperty("java.vendor"); 
	}
	
	/** Gets the java home. */
	public static String getJavaHome() {
		return System.getProperty("java.home");
	}
	
	/** Gets the JVM input arguments, separated by spaces. */
	public static String getJVMArgs() {
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();
        
        StringBuilder sb = new StringBuilder();
        for (String arg: arguments) {
            // Leaves a trailing space after the last argument. No arguments gives "".
            sb.append(arg + " ");
        }
        return sb.toString();
	}
	
	/**
	 * Gets java specification version on which the current JVM conforms.  Used 
	 * for compatibility checks for java features that may not be available.
	 * See {@link Util#parseVersionStringToFloat(String)} for current format of version
	 * 
	 * @return Java specification version
	 */
	public static float getJavaSpecificationVersion() {
		String specVersion = System.getProperty("java.specification.version");
		
		return Util.parseVersionStringToFloat(specVersion);
	}
	
	/** Gets the system information. */
	public static String getSystem() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " running on " + System.getProperty("os.arch") + "; " + System.getProperty("file.encoding") + "; " + Locale.getDefault().toString(); //OS, version, platform, encoding, language
	}
	
	/** Gets the operating system. */
	public static String getOS() {
		return System.getProperty("os.name"); 
	}
	
	/** Gets the OS Version. */
	public static String getOSVersion() {
		return System.getProperty("os.version"); 
	}
	
	/** Gets the platform (OS architecture, e.g. x86 or amd64). */
	public static String getPlatform() {
		return System.getProperty("os.arch");
	}
	
	/** The path to the main configuration file. */
	public static TFile getConfig() {
		try {
			return ConfigData.getDefault().getMainFile();
		} catch (NullPointerException npe) {
			return null;
		}
	} 
	
	/** The current user name. */
	public static String getUserName() {
		return System.getProperty("user.name");
	}
	
	/** The current host name. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		 } catch (UnknownHostException e) {
			// An unresolvable local host gives an empty name rather than an exception.
			return "";
		 }
	}
	
	/** The release id, with "NRCS" appended when the NRCS flag is set. */
	public static String getReleaseId() {
		String text = getBuildProperties().getProperty(RELEASE_ID, "dev");                  //original release id
		if ((text == null) || (text.trim().length() == 0)) text = "dev";
		// Only the exact, case-sensitive text "true" turns on the suffix, so "dev" becomes
		// "devNRCS".
		if (getBuildProperties().getProperty(WS_NRCS_FLAG, "false").contentEquals("true")){ //add the NRCS ending for releaseID so the caller does not have to know how it changed for NRCS mode
			text = text + "NRCS";
		}
		return text.trim();
	}
	
	/** The current host address. */
	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "0.0.0.0";
		}
	}
	
	/** The path to the user configuration file. */
	public static TFile getUserConfig() {
		try {
			return ConfigData.getDefault().getUserFile();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	/** The path to the log configuration file. */
	private static TFile c_logConfig;
	public static TFile getLogConfig() {
		// Null until setLogConfig is called, which the about text shows as an empty path.
		return c_logConfig;
	}
	public static void setLogConfig(TFile file) {
		c_logConfig = file;
	}
	
	/** The path to the log file. */
	public static TFile getLog() {
		// Only an appender named "file" on the root logger that is a FileAppender counts. Anything
		// else gives null.
		Appender appender = RootLogger.getRootLogger().getAppender("file");
		if (appender instanceof FileAppender) {
			FileAppender fa = (FileAppender)appender;
	        String log = fa.getFile();
	        if (log != null) {
	        	return new TFile(log);
	        }
		}
		return null;
	}
	
	/** The OS home directory. */
	public static TFile getUserHome() {
		final String os = System.getProperty("os.name");
		final String[] osName = os.split(" ");
		// Compares only the first word of os.name, so "Windows 10" matches. Tries APPDATA,
		// LOCALAPPDATA and user.home in turn and keeps the first writable one. TEMP is returned
		// without a write check.
		if (osName[0].equalsIgnoreCase("Windows")) {
			TFile direct = new TFile(System.getenv("APPDATA"));
			if (!direct.canWrite()) {
				direct = new TFile(System.getenv("LOCALAPPDATA"));
				if (!direct.canWrite()) {
					direct = new TFile(System.getProperty("user.home"));
					if (!direct.canWrite()) {
						direct = new TFile(System.getenv("TEMP"));
					}	
				}
			}
			return direct;	
		} else {
			return new TFile(System.getProperty("user.home"));
		}
	}	
	
	/** The users document directory. */
	public static TFile getUserDocuments() {
		return new TFile(System.getProperty("user.home")+"/Documents");
	}
	
	/** The user weps root directory. */
	private static TFile c_userWepsRoot = null;
	public static TFile getUserWepsRoot() {
		if (c_userWepsRoot == null)
			c_userWepsRoot = new TFile(About.getUserHome(), ".weps/" + getWsBuildName() + "/" );
		return c_userWepsRoot;
	}
	
	/** Sets the user weps root path. */
	public static void setUserWepsRoot(TFile file) {
		c_userWepsRoot = file;
	}
	
	/** The user weps directory for this release and version. */
	public static TFile getUserWeps() {
		// Release id "dev" with version 2.0.0 gives "dev_2.0.0". With the NRCS flag set it gives
		// "devNRCS_2.0.0".
		return new TFile(getUserWepsRoot(), getReleaseId() + "_" + getVersion());
	}
	
	/** The current working directory. */
	public static TFile getUserWorking() {
		return new TFile(System.getProperty("user.dir"));
	}
	
	/** The weru icon image. */
	public static Image getWeruIconImage() {
		return Resources.getImage("weruface3.gif");
	} 
	
	/** Where additional WEPS databases found, i.e. region, and WEPS soil database */
	public static TFile getWepsDatabases() {
		// Lookup order is Web Start, then WEPS_DATABASES, then the programdata and allusersprofile
		// install paths on Windows, then the working directory. One shared flag means only the
		// first of the first three log messages appears per JVM.
		if (WebStartBoot.isWebstart) {
			if (About.About_weps_db_msg_print) {
				About.About_weps_db_msg_print = false;  //set so only writes out once
				Logger.getLogger(About.class).info("(bootsrap) Using webstart databases");
				System.out.println("About.java(bootstrap): Using webstart databases");
			}
			return new TFile(getUserWepsRoot(),"DataBases/");
		}
		
		//otherwise
	    String env = System.getenv("WEPS_DATABASES");
	    if (env != null && env.trim().length() > 0){
	    		TFile envDatabases = new TFile (env);
		    	if (About.About_weps_db_msg_print) {
		    		About.About_weps_db_msg_print = false;  //set so only writes out once
					Logger.getLogger(About.class).info("(bootstrap) Using WEPS_DATABASES environment variable for database location (Linux): " + envDatabases);	
				}	
	    		// The variable is trimmed only for the emptiness test. The path is used exactly as
	    		// set.
	    		return envDatabases;
	    }
	    
	    if (About.About_weps_db_msg_print) {
			About.About_weps_db_msg_print = false;
			Logger.getLogger(About.class).info("(bootstrap) No WEPS_DATABASES env variable set (Linux)");
		}
	    
	    //otherwise look for the MSI installed databases
	    if (Util.isWindows()){  
		    
		    	TFile result = null;
		    	String programdataPath = System.getenv("programdata");  //C:\ProgramData for Windows 7 etc.
		    	if (programdataPath != null && programdataPath.trim().length() > 0 ) {
		    		result = new TFile(programdataPath,"USDA\\WEPS\\Databases"); //Note: do not add additional \ to 'C:\ProgramData'
			    	// Being a directory is enough to select this location.
			    	if (result.isDirectory()) //Note: not doing a canWrite or execute test here as msi may have had elevated privileges
			    	{
			    		if (About.About_weps_db_type_msg_print) {
					    		About.About_weps_db_type_msg_print = false;  //set so only writes out once
				    			Logger.getLogger(About.class).info("(bootstrap) Using MSI databases (Windows Vista/7/10 etc.): " + result);
				    	}
			    		return result;
			    	}
		    	}
		    	
		    	String allusersprofilePath = System.getenv("allusersprofile");
		    	if (allusersprofilePath != null && allusersprofilePath.trim().length() > 0 ) {
		    		result = new TFile(allusersprofilePath,"Application Data\\USDA\\WEPS\\Databases");  //Windows XP and earlier
		    		if (result.isDirectory()){ //Note: not doing a canWrite or execute test here as msi may have had elevated privileges
		    				if (About.About_weps_db_type_msg_print) {
							    	About.About_weps_db_type_msg_print = false;  //set so only writes out once
						    		Logger.getLogger(About.class).info("(bootstrap) Using MSI databases (Windows XP and earlier): " + result);
						    }
					    return result;
		    		}
		    	}
		    	
		    	//otherwise
		    	TFile workingDatabases = new TFile(".").getCanOrAbsFile();
		    	Logger.getLogger(About.class).info("(bootstrap) Which databases(1): " + workingDatabases);
		    	return workingDatabases;
	    } else {
	    	// non-Windows: use an empty path, resolved against the current directory
	    	TFile workingDatabases = new TFile("").getCanOrAbsFile();
	     	Logger.getLogger(About.class).info("(bootstrap) Which databases(2): " + workingDatabases);
	    	return workingDatabases;
	    }
	}	
	
	/** Sets the NRCS flag in the build properties, used by getReleaseId. */
	public static void setWsNRCSModeFlag(){
		// Changes only the cached in-memory properties, so getReleaseId and getUserWeps change
		// from this point on. build.properties itself is untouched.
		getBuildProperties().setProperty(WS_NRCS_FLAG, "true");
	}
	
	/** Get the weps data version. */
	public static String getWepsDataVersion() {
		String dataVersion = "";
		// A relative path, so it resolves against the working directory, not the user weps root.
		final TFile verFile = new TFile("dataHandler/dataHandler.csip-weps-data-version.txt");
		
		if (WebStartBoot.isWebstart) {
		    	if (verFile.exists()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
					// Only the first line is used. An empty file yields null, which getAbout
					// prints as null.
					dataVersion = reader.readLine();
				} catch (FileNotFoundException ex) {
					dataVersion = "(bootstrap) Error: File not found: " + verFile.getAbsolutePath();
				} catch (IOException ex) {
					dataVersion = "(bootstrap) Error: File read error: " + verFile.getAbsolutePath();
				}	
		    	}
		    	else {
		    		dataVersion = "(bootstrap) Error: File not found: " + verFile.getAbsolutePath();
		    	}
		} else {
			// Non-Web Start runs always get this message, and the info line below is logged on
			// every call.
			dataVersion = "(bootstrap) No data version number (yet) for non-WebStart builds";
		}
		
		Logger.getLogger(About.class).info("(bootstrap) Which databases?: " + dataVersion);
		return dataVersion;
	}
	
	/** Get the weps cache dir, under the user weps root dir */
	public static TFile getWepsCacheDir(){
		return new TFile(About.getUserWepsRoot(), "filesCache");
	}
	
	/** Sets file on the comp that indicates whether the run is complete or not */
	public static void writeWepsRunningFile() {
		File runningFile = getWepsRunningFile();
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
			String line = dateFormat.format(new Date());
			
			// Overwrites any existing file with a single timestamp line. Only the file's presence
			// matters to checkWepsRunningFileExists. Write failures are ignored, so no marker may
			// be left.
			try (FileWriter writer = new FileWriter(runningFile)) {
				writer.write(line + System.lineSeparator());
			}
		} catch (IOException e) {
		}		
	}
	
	/**
	 * Removes the WepsRunningFile if it exists on the computer
	 */
	public static void clearWepsRunningFile() {
		File runningFile = getWepsRunningFile();
		try {
			// A missing file is not an error, and delete failures are ignored.
			Files.deleteIfExists(runningFile.toPath());
			
		} catch (IOException e) {
		}
	}
	
	/**
	 * Checks to see if an error happened if running WEPS
 	 * @return true if error running WEPS (file exists already) false if not (or not set yet)
	 */
	public static boolean checkWepsRunningFileExists() {
		// Same location as getWepsRunningFile, under user.dir. A run started from a different
		// working directory checks a different file.
		return new File(getUserWorking(), "wepsRunning.txt").exists();
	}
	
	/**
	 * Get the wepsRunning file
	 * @return the wepsRunning.txt file
	 */
	public static File getWepsRunningFile() {
		return new File(getUserWorking(), "wepsRunning.txt");
	}
	
}
