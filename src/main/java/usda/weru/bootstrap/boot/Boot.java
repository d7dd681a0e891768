package usda.weru.bootstrap.boot;

import csip.Client;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Dialog;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;
import usda.weru.util.About;
import usda.weru.util.ConfigData;
import usda.weru.util.JavaLogging2Log4JHandler;
import usda.weru.util.Util;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

public class Boot {

    /**
     * Boot loader release version.
     */
    protected static final String BOOT_VERSION = "2.0.0";
    // dialog location 
    private static final int BOOT_DLG_X = 40;
    /**
     * Size limit in bytes. checkLog trims the boot log once it grows past this.
     */
    private static final int MAX_LOG_LENGTH = 3000000; // 3MB log limit, truncate extra content
    private static final int CACHE_DLG_X = 80;
    private static final int DEL_DLG_X = 120;

    // Webstart/installer code string, base values here
    protected String codebaseStr = "https://weps-data.example/wepstart/NRCS_daily/WebStartGui/"; // default location for the webstart gui files to install and run weps
    protected String logFileName;
    protected String mainConfig = "cfg/weps_ws_nrcs.cfg";
    /** Project context jars list. */
    protected String jarList;
    private boolean isNRCSMode = true;		// flag indicating whether WEPS is to be run in NRCS_mode (on/off)
    protected downloadProgressDialog bootMsgDlg;
    /** Name of the WEPS build version in use. */
    protected String versionName;
    protected boolean clearFilesCacheOnUpdate;
    private boolean isInstall;		// flag indicating this is an install, rather than an update
    /** The minimum installed data version required by the currently running WebStart version. */
    protected String minDataVer;
    // data server endpoint
    private String dataServerEndpoint = "https://weps-data.example";
    // Data / code / working directory locations used in webstart
    private String serverUrl = "https://weps-data.example/csip-weps-dataHandler/d/dataHandler/1.1";
    private String workingDirFull="/AppData/Roaming/.weps/NRCS_daily/Data/";              // full path name of the weps working directory
    private String databaseDirFull="/AppData/Roaming/.weps/NRCS_daily/DataBases";
    private static String buildDirFull = "/AppData/Roaming/.weps/NRCS_daily/";
    private String wepsDirFull = "/AppData/Roaming/.weps/";
    private String workingDirName;
    private String localWepsDir ="/Documents/My WS_WEPS Files/"; // default application local file location
    // local flags
    private Logger logger;
    private boolean loggingReady;

	// this array holds the command line for executing the downloaded weps.jar
    ArrayList<String> runCmd;

    /** Local directory the program jars are installed into. */
    private String libDirPath;

    /**
     * CSIP client.
     */
    private Client client;
	
    /** The boot executable in the current directory. */
    private static File executable;

    /**
     * Default constructor, sets up the boot process.
     */
    public Boot() {
        bootMsgDlg = new downloadProgressDialog(); // new dialog, sets some internals

        // configuration file defaults
        mainConfig = "cfg/weps_ws_nrcs.cfg";
        isInstall = false;		// not an install
        isNRCSMode = false;
        dataServerEndpoint = "https://weps-data.example";
        client = new Client();
        logFileName = null;
        // Prepends the home directory to the relative defaults. Only workingDirFull, libDirPath
        // and jarList get their slashes normalised.
        workingDirFull = System.getProperty("user.home") + workingDirFull;
        buildDirFull = System.getProperty("user.home") + buildDirFull;
        wepsDirFull = System.getProperty("user.home") + wepsDirFull;
        databaseDirFull = System.getProperty("user.home") + databaseDirFull;
        workingDirName= null;
        localWepsDir = System.getProperty("user.home") + localWepsDir;
        loggingReady = false;
        clearFilesCacheOnUpdate = false;
        minDataVer = "";

		// jar listing file in the current directory
        jarList = System.getProperty("user.dir") + "/jars.txt";
        // Derived from the daily working directory at construction time.
        libDirPath = workingDirFull + "lib/";
		// Scrub directory locations
        workingDirFull = fixSlash(workingDirFull);
        libDirPath = fixSlash(libDirPath);

        jarList = fixSlash(jarList);
		// Set up the run command here. 
        runCmd = new ArrayList<String>();

		// finds the Exe in WEPSBoot directory
        executable = new File(System.getProperty("user.dir") + "/WEPSBoot.exe");
        versionName = "weps_nrcs_daily";

        // prints as part of initialization
        System.out.println("WorkingDirFull: "+ workingDirFull);
        System.out.println("LibDirPath: " + libDirPath);
        System.out.println("JarList: " + jarList);
    }

    /**
     * Boot process main entrypoint.
     *
     * @param args
     */
    public static void main(String[] args) {
        System.err.println("Starting... bootloader version:" + BOOT_VERSION);

        Boot boot = new Boot();
        // settings flags, read as WebStartBoot reads them
        for (int idx = 0; idx < args.length - 1; idx++) {
            switch (args[idx].trim()) {
                case "-wsDataUrl":
                    boot.setDataServerEndpoint(args[++idx]);
                    break;
                case "-wsSetCodebaseDebug":
                    boot.setCodeBase(args[++idx]);
                    break;
                default:
                    break;
            }
        }
        boot.initMsgDialog();
        boot.setNrcsMode();
        
        // Weps build name
        About.setWsBuildName("NRCS_daily");
        
        // Choose from Install/Launch, Uninstall or Exit
    	Object []options = {"Install/Launch", "Uninstall", "Exit"};
		// showOptionDialog returns -1 when the window is closed. That falls to the default branch
		// and exits with status 1.
		int bootOptions = JOptionPane.showOptionDialog(null,
		    "What WEPS action are you performing today?",
		    "WEPS Boot Menu",
		    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
		    null, options, options[2]);

		try {
			// Option 0 installs and launches, option 1 uninstalls, and option 2 exits.
			switch (bootOptions) {
			// 1st choice: Install/Launch
			case (0):	System.out.println("Installing WEPS.");
						// Choose 1 of the available launch options
						String[] installChoices = {"NRCS Daily", "NRCS Daily Development", "NRCS Pre-Release"};
					    // A cancelled or closed input dialog returns null, and switching on a null
					    // String throws NullPointerException. The catch around this switch turns
					    // that into a normal exit with status 0.
					    String installBuildName = (String) JOptionPane.showInputDialog(null,
					        "Which WEPS build would you like to install/run?",
					        "WEPS Build Choice",
					        JOptionPane.QUESTION_MESSAGE, null, installChoices, installChoices[2]);
					    // Take actions depending on which option is chosen
					    // Use the user's choice of boot option to install what version of weps they've chosen, 
					    // update any associated files, and then launch it.
					    switch (installBuildName) {
					    	case ("NRCS Daily") :
					    		// Daily settings are the default ones
					    		boot.setDaily();
					    		break;
					    	case ("NRCS Daily Development") :
					    		boot.setDev();
					    		break;
					    	case ("NRCS Pre-Release") : 
					    		boot.setPreRelease();
					    		break;
					    	default : System.err.println("Warning: Invalid choice. Installing the default WEPS build.");
					    	try {
					    		Files.copy(executable.toPath(), Paths.get(buildDirFull)); 
					    		} 
					    	catch (IOException ioe) {System.out.println("Unable to copy WEPS Executable");}
					    	break;
					    } // end of switch pack for build choice
					    // These steps come after the build choice because setDev and setPreRelease
					    // change the config, paths and launch line they use.
					    boot.makeLocalWepsDirectories();
					    boot.initInstallBoot();
					    boot.installOrUpdateWeps();
					    if (showWsBootDialogYN("Would you like to launch WEPS?", true) == JOptionPane.YES_OPTION) {
					    	boot.bootWeps();
					    }
					    else {System.exit(0);}
					    break;
		    // 2nd choice: Uninstall
			case (1):	System.out.println("Uninstalling WEPS.");
						// Choose 1 of the available builds
						String[] uninstallChoices = {"NRCS Daily", "NRCS Daily Development", "NRCS Pre-Release"};
					    String uninstallBuildName = (String) JOptionPane.showInputDialog(null,
					        "Which WEPS build would you like to uninstall?",
					        "WEPS Build Choice",
					        JOptionPane.QUESTION_MESSAGE, null, uninstallChoices, uninstallChoices[2]);
					    // Take actions depending on which option is chosen
					    switch (uninstallBuildName) {
					    case ("NRCS Daily") :
					    	// Daily settings are the default ones
					    	break;
					    case ("NRCS Daily Development") :
					    	boot.setDev();
					    	break;
					    case ("NRCS Pre-Release") : 
					    	boot.setPreRelease();
					    	break;
					    default : System.err.println("Warning: Invalid choice. Uninstalling the default WEPS build.");
					    break;
					    }
					    boolean delAll;
					    // The last argument makes "No" the default button, so pressing Enter does
					    // not wipe every version.
					    if (showWsBootDialogYN("Would you like to completely uninstall all other WEPS versions?\nThis will also delete the .weps directory.", true,1)
					    		== JOptionPane.YES_OPTION) {
					    			delAll = true;
					    	} else {
					    		delAll = false;
					    	}
					    // The first argument is false, so the user's project run data is never
					    // offered for deletion from this menu.
					    boot.uninstallWeps(false,delAll);
					    System.exit(0);
					    break;
		    // 3rd choice: Exit
			case (2):	System.out.println("Exiting Boot Menu.");
						System.exit(0);
						break;
			default : 	System.err.println("ERROR: Invalid choice. Exiting Boot Menu.");
						System.exit(1);
						break;
			} // end of switch pack for boot options choice
		} //end of try pack
		catch (NullPointerException npe) {
			// a cancelled input dialog returns null
			System.out.println("Cancelling...");
			System.exit(0);
		}
        
	} // end of main method

    private static String fixSlash(String path) {
        path = path.replace('\\', '/');
        return path;
    }

    private void setDaily() {
		//do nothing, daily settings are defaults
    }
    private void setDev() {   	
        mainConfig = "cfg/weps_ws_nrcs_dev.cfg";
        versionName = "weps_nrcs_daily_dev";
    	// Only the config name and launch line differ for this build. The daily directories stay
    	// in use.
    	runCmd.add("java");
    	runCmd.add("-jar");
    	runCmd.add("\""+workingDirFull + "weps.gui-webstart.jar\"");
    	runCmd.add("-cfg");
    	runCmd.add("\""+workingDirFull + "cfg/weps_ws_nrcs_dev.cfg\"");
    	runCmd.add("-wsBuildName");
    	runCmd.add("\"NRCS_daily\"");

    }
    private void setPreRelease() {
    	// Assign all NRCS_pre_release values where needed
    	About.setWsBuildName("NRCS_pre_release");
    	codebaseStr = "https://weps-data.example/wepstart/NRCS_pre_release/WebStartGui/";
    	// Rewrites the daily paths into pre-release ones. It must run before the directory,
    	// logging and install steps that read these fields.
    	workingDirFull = workingDirFull.replace("NRCS_daily", "NRCS_pre_release");
    	buildDirFull = buildDirFull.replace("NRCS_daily", "NRCS_pre_release");
    	databaseDirFull = databaseDirFull.replace("NRCS_daily", "NRCS_pre_release");
        versionName = "weps_nrcs_pre_release";
    	runCmd.add("java");
    	runCmd.add("-jar");
    	runCmd.add("\"" + workingDirFull + "weps.gui-webstart.jar\"");
    	runCmd.add("-cfg");
    	runCmd.add("\"" + workingDirFull + "cfg/weps_ws_nrcs.cfg\"");
    	runCmd.add("-wsBuildName");
    	runCmd.add("\"NRCS_pre_release\"");
    }
    private void setRelease() {
    	//do nothing yet, release settings are defaults
    }
    /**
     * Creates the local user folders under localWepsDir if they are missing. Because mkdirs is
     * used, Project.wpj is created as a directory, not a file.
     */
    protected void makeLocalWepsDirectories() {
		// File Object for Project.wpj
	    File projDir = new File(localWepsDir+"Project.wpj");
		// File object for localDB folders
	    File cropsDir = new File(localWepsDir+"LocalDB/crops");
	    File manDir = new File(localWepsDir+"LocalDB/man");
	    File opsDir = new File(localWepsDir+"LocalDB/operations");
	    File skelDir = new File(localWepsDir+"LocalDB/skel");
	    File soilDir = new File(localWepsDir+"LocalDB/soil/SDM");

	    // Make directories, if they don't already exist
	    if(!projDir.exists()){projDir.mkdirs();}
	    if(!cropsDir.exists()){cropsDir.mkdirs();}
	    if(!manDir.exists()){manDir.mkdirs();}
	    if(!opsDir.exists()){opsDir.mkdirs();}
	    if(!skelDir.exists()){skelDir.mkdirs();}
	    if(!soilDir.exists()){soilDir.mkdirs();}


    }
    /**
     * Set the working directory below the user weps root, then fix slashes
     * @param dirName
     */
    protected void setWorking(String dirName){
    	workingDirName = dirName;
		if (workingDirName != null) {
			// Quote characters become spaces and are then trimmed, so a quoted argument such as
			// "\"Data\"" gives Data. A null name falls back to Data. The result has no trailing
			// slash, unlike the constructor default.
			workingDirName = workingDirName.replace( '\"', ' ').trim();
		} else {
			workingDirName = "Data";
		}
		workingDirFull = About.getUserWepsRoot().getCanOrAbsPath()+"/"+workingDirName;
		workingDirFull = workingDirFull.replace('\\', '/');     // fix Windows dir string
		logMsg("Setting working="+workingDirFull);
    }
    /**
     * Initialize the dialog used as the user interface/feedback function of the boot.
     * Set location of dialog using constants
     * Hide the progress bar, set first lines with version  
     */
    public void initMsgDialog() {
        bootMsgDlg.setLocation(BOOT_DLG_X, BOOT_DLG_X);  
        bootMsgDlg.getProgressBar().setVisible(false);
        bootMsgDlg.appendText("WEPS is starting up...\n");
        bootMsgDlg.appendText("Loader version: " + BOOT_VERSION);

        bootMsgDlg.setVisible(true);         // SHOW!
    }
    /**
     * General install procedure
     * Set up the boot logging
     */
    protected void initInstallBoot() {
        setupLogName();
        // checkLog runs before setupLogging, and its outcome is logged afterwards because logMsg
        // discards anything sent before logging is ready.
        int result = checkLog();
        setupLogging();
        if (result > 0) {
            logMsg("checkLog: log successfully truncated");
        } else if (result < 0) {
            logMsg("checkLog: log truncate failed");
        }

    }
    /**
     * Set up a progress dialog and start the data download.
     */
    protected void doNewDownload() {
        String endpoint = dataServerEndpoint + CsipDataInstance.endpointExtData;
        downloadProgressDialog dpd = new downloadProgressDialog(null, true);
        // Failures are only printed to stderr, and the install continues with the jar step
        // regardless.
        try {
            CsipDownloadInterface cdi = new CsipDownloadInterface(endpoint, workingDirFull, workingDirFull, 
            		databaseDirFull);

            cdi.setNRCSMode();
            cdi.doDownload(dpd, null, About.getWsBuildName());
        } catch (IOException ioe){
            System.err.println("ERROR: Unable to create the CSIP Download Interface.");
        } catch (Exception e){
            System.err.println("ERROR: Unable to initialize the download process");
        }
    }
    /**
     * If WEPS NOT installed according to isWepsInstalled() but a codebase exists,
     * force a full data download and install.</br>
     * Other wise continue with standard updateWeps.
     */
    protected void installOrUpdateWeps() {

        if (hasCodeBase()) {
            if (!isWepsInstalled()) {
                bootMsgDlg.appendText("weps not yet installed\n");

				// make sure it has the data dir, then make if not exist
                File workingDir = new File(workingDirFull);      // make it and any missing parent dirs
                // Once this directory exists, isWepsInstalled reports true on later runs even if
                // the download below fails, so those runs take the update path instead of a fresh
                // install.
                if (!workingDir.exists()) {
                    workingDir.mkdirs();
                }

                bootMsgDlg.appendText("Doing data install.\n");
                logMsg("Doing data install.");
                doNewDownload();

                System.out.println("Running the new version of the installer:");
                JarInstaller installer = new JarInstaller(codebaseStr,jarList,libDirPath);
                System.out.println("Only NRCS mode is currently supported; setting NRCS mode now.");
                setNrcsMode();
                // Check here that OS is a variant of Windows
                String os = System.getProperty("os.name").toLowerCase();
      		  	// This check comes after the data download, so on other systems the data stays in
      		  	// place and only the jar install is skipped.
      		  	if (!os.contains("win")) {
      		  		System.err.println("Error: You are not running a Windows operating system! Goodbye.");
      		  		return;
      		  	}
                //Install the program
                installer.install();

            } else {
                bootMsgDlg.appendText("Checking for updates.\n");
                logMsg("Checking for updates.");
                updateWeps();
            }
        } else {
            logMsg("No CodeBase set, cannot install WEPS");
        }
    }
    /**
     * Verify that the version of the installed WEPS data is at least that of the minimum version.</br>
     * by comparing installed version to minimum version if it exists 
     * @return true if minimum data version is met or no minimum version has been defined
     */
    protected boolean checkInstalledWepsDataVerCurrent() {
        boolean ret = false;
        // An empty minimum means no requirement, so any install, even a missing one, passes.
        if (minDataVer.length() == 0) {
            return true;
        }
        String installVer = getInstalledWepsDataVer();
        logMsg("checkInstalledWepsDataVer: Sepcified version:" + minDataVer);
        logMsg("checkInstalledWepsDataVer: Installed version:" + installVer);
        // An empty installed version, meaning no version file, leaves the result false.
        if (installVer.length() > 0) {
            Integer[] checkVerArray = parseVersion(minDataVer);
            Integer[] installVerArray = parseVersion(installVer);
            // Compares major, then minor, then build, and stops at the first part that differs.
            // With a minimum of 1.4.2, installed 1.5.0 and 1.4.2 pass, while 1.4.1 and 0.9.9 fail.
            if (installVerArray[0] > checkVerArray[0]) {
                ret = true;
            } else {
                if (installVerArray[0].equals(checkVerArray[0])) {
                    if (installVerArray[1] > checkVerArray[1]) {
                        ret = true;
                    } else {
                        if (installVerArray[1].equals(checkVerArray[1])) {
                            if (installVerArray[2] >= checkVerArray[2]) {
                                ret = true;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }
    /**
     * Convert string version into it's major minor build parts as arrays of integers
     * @param verString
     * @return major.minor.build parsed out as value array 
     */
    protected Integer[] parseVersion(String verString) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        int idx1 = 0;
        int idx2 = verString.indexOf(".");
        // Needs exactly the form major.minor.build. With fewer than two dots, indexOf returns -1
        // and substring throws. A non-numeric part makes parseInt throw NumberFormatException.
        list.add(Integer.parseInt(verString.substring(idx1, idx2)));
        idx1 = idx2 + 1;
        idx2 = verString.indexOf(".", idx2 + 1);
        list.add(Integer.parseInt(verString.substring(idx1, idx2)));
        idx1 = idx2 + 1;
        list.add(Integer.parseInt(verString.substring(idx1)));
        return list.toArray(new Integer[0]);
    }
    /**
     * Get the data version string from the version file in the weps data folder
     * @return data version string or empty string if not yet installed
     */
    protected String getInstalledWepsDataVer() {
        String verString = "";
        File verFile = new File(workingDirFull + "/dataHandler/dataHandler.csip-weps-data-version.txt");
        if (verFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
                verString = reader.readLine();
                logMsg("getInstalledWepsDataVer: file ver:" + verString);
                // Older version files hold a label before " v ". The 3 skips that three-character
                // separator, so "dataHandler v 1.2.3" becomes "1.2.3".
                if (verString.length() > 3 && verString.contains(" v ")) {	// extract right side if old string in use
					verString = verString.substring(verString.indexOf(" v ") + 3);
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return verString;
    }
    /**
     * If CodeBase exists and the installed data is current, launch WEPS
     */
    protected void bootWeps() {
        if (hasCodeBase()) {
            if (!checkInstalledWepsDataVerCurrent()) {
                logMsg("Minimum data versions specified for this version of Weps.");
                logMsg("Actual installed version is not sufficient, exiting.");
                logMsg("Sepcified version:" + minDataVer);
                logMsg("Installed version:" + getInstalledWepsDataVer());

                bootMsgDlg.appendText("Minimum data versions specified for this version of Weps.\n");
                bootMsgDlg.appendText("Actual installed version is not sufficient, exiting.\n");
                bootMsgDlg.appendText("Sepcified version:" + minDataVer + "\n");
                bootMsgDlg.appendText("Installed version:" + getInstalledWepsDataVer() + "\n");

                showWsBootDialogOk("Minimum data versions specified for this version of Weps not found. Unable to start Weps program.", false);
                return;
            }
            bootMsgDlg.appendText("Starting the main application.\n");
            logMsg("Starting the main application");
            
            spawnWeps();
            // Polls once a second for the running-marker file, for at most 120 tries.
            int count = 0;
            // wait up to 120 seconds for WEPS to report it is running
            while (!About.checkWepsRunningFileExists() && count < 120) {
                try {
                    Thread.sleep(1000);
                    count++;
                } catch (InterruptedException ex) {
                    // Pushes count past 120 so the loop ends on interrupt.
                    count = 121;
                }
            }
        } else {
            logMsg("No CodeBase set, cannot boot WEPS");
        }
    }
    /**
     * Build the complete command required to start WEPS as a separate process and execute it.</br>
     * @return Always returns true
     */
    protected boolean spawnWeps() {
        // Prepare the commands for exec process
        File dir = new File(workingDirFull);
        // Use the default daily command line if no build set one
        if (runCmd.isEmpty()) {
            // "NRCS Daily" leaves runCmd empty, so this default launch line applies. setDev and
            // setPreRelease fill runCmd earlier and skip it.
            runCmd.add("java");
            runCmd.add("-jar");
            runCmd.add("\""+workingDirFull + "weps.gui-webstart.jar\"");
            runCmd.add("-cfg");
            runCmd.add("\""+workingDirFull + "cfg/weps_ws_nrcs.cfg\"");            
            runCmd.add("-wsBuildName");
            runCmd.add("\"NRCS_daily\"");
            
            
        }
        // Each runCmd element is passed as one argument, so the quote characters placed around
        // paths are part of the argument text.
        ProcessBuilder pb = new ProcessBuilder(runCmd);
        pb.directory(dir);
        // Merges stderr into stdout, so the child has a single output stream.
        pb.redirectErrorStream(true);
        logMsg("Startup, javaws command line: cmd=" + runCmd);
        logMsg("Startup, directory=" + dir);


        try {
            // The boot JVM exits as soon as the child process starts. The child is neither waited
            // on nor has its output read.
            pb.start();
            System.exit(0);
        } catch (IOException ex) {
            logMsg("Error executing Weps startup.", true);
            logMsg(ex.getMessage(), true);
        }
        return true;
    }
    /**
     * Reset the working directory to the value passed into it initially
     */
    protected void resetWorking() {
        setWorking(workingDirName);
    }
    /**
     * Return the full working directory as a string value
     * @return the full path of the working directory
     */
    protected String getWorking() {
        return workingDirFull;
    }
    
    /**
     * Sets a local flag assuming this bootloader is being run to install weps locally
     */
    protected void setIsInstall() {
        isInstall = true;
    }
    /**
     * Returns a local flag indicating if this bootloader is being run to install weps locally
     * @return true if weps is being installed locally
     */
    protected boolean getIsInstall() {
        return isInstall;
    }
    /**
     * Tests for the values associated with a completed install scenario
     * @return true if the working dir string has a value assigned and that particular directory exists
     */
    protected boolean isWepsInstalled() {
        // For normal conditions, the working dir string must have an associated dir
        if (workingDirFull != null && new File(workingDirFull).exists()) {
            return true;
        }
        logMsg("isWepsInstalled: false: path=" + (workingDirFull != null ? workingDirFull : ""));
        return false;
    }
    /**
     * Turn on NRCS mode and make sure the main config name is the NRCS one
     */
    protected void setNrcsMode() {
    	// Start NRCS Mode
    	logMsg("Setting NRCS Mode");
    	isNRCSMode = true;
    	About.setWsNRCSModeFlag();
    	// namefix to avoid double append
    	if(!mainConfig.contains("nrcs")) {
    		// Adds the suffix only when "nrcs" is absent, so repeated calls are harmless. For
    		// example, "cfg/weps_ws.cfg" becomes "cfg/weps_ws_nrcs.cfg". The check is
    		// case-sensitive.
    		mainConfig = mainConfig.replace(".cfg", "_nrcs.cfg");
    	}			
    	System.out.println("MainConfig name: " + mainConfig);
    }

    /**
     * Set the config value to use in getting the user program config 
     * @param dirName string for the main config name
     */
    protected void setMainCfg(String dirName) {
        mainConfig = dirName;
    }
    /**
     * @return true if a code base is set
     */
    protected boolean hasCodeBase() {
        // Only null counts as unset. An empty string passes, and codebaseStr always starts with a
        // default.
        return codebaseStr != null;
    }

    /**
     * Set the manifest Code base directly.
     */
    protected void setCodeBase(String codeBaseStr) {
        codeBaseStr = codeBaseStr.replace('\\', '/');     // fix Windows dir string
        codebaseStr = codeBaseStr;
        logMsg("Setting codeBase directly: codeBaseStr=" + codebaseStr);
    }
    /**
     * Used in the config to see where the code base is
     * @return the code base with the WebStartBoot part removed
     */
    protected String makeCodeBaseRootStr() {
        return codebaseStr.replace('\\', '/').replaceFirst("/WebStartBoot/.*/", "");
    }
    /**
     * Return a directory name containing the program version
     * File.getName strips out the unnecessary directory pathnames, leaving in the base code base. 
     * @return The string bound to the lowest elements in the directory / code base tree
     */
    protected String getVerDirStr() {
        // java.io.File drops the trailing slash, so a code base ending in ".../WebStartGui/"
        // yields "WebStartGui".
        return new File(codebaseStr).getName();
    }
    /**
     * Set the data server endpoint. If none is given, the protocol, host and port of the code base are used.
     * @param dataServerEndpointParm
     */
    protected void setDataServerEndpoint(String dataServerEndpointParm) {
        if (dataServerEndpointParm != null) {
            dataServerEndpoint = dataServerEndpointParm;
        } else {
       	 	dataServerEndpoint = codebaseStr;
       	 	try {
				URL serverUrl = new URL(dataServerEndpoint);
				int port = serverUrl.getPort();
				// getProtocol, getHost, getPort
				if (port > 0) {
					dataServerEndpoint = serverUrl.getProtocol()+"://"+serverUrl.getHost()+":"+serverUrl.getPort();
				} else {
					dataServerEndpoint = serverUrl.getProtocol()+"://"+serverUrl.getHost();
				}
			}
			catch (MalformedURLException ex) {
				dataServerEndpoint = "https://weps-data.example";
			}
        }
        logMsg("dataServerEndpoint set to:" + dataServerEndpoint);
    }
    /**
     * Define the boot log file name below the user weps root.
     */
    protected void setupLogName() {
        logFileName = About.getUserWepsRoot().getAbsolutePath()+"/WepsBoot/log/WebStartBoot.log";
    }
    /**
     * Compare the log file length to a constant MAX_LOG_LENGTH and trim the log if it is too big.
     * @return 0 if ok, positive if truncate success, negative if truncate fail
     */
    protected int checkLog() {
        int result = 0;
        if (logFileName != null) {
            File f = new File(logFileName);
            // A missing file reports length 0, so a first run does nothing here.
            if (f.length() > MAX_LOG_LENGTH) {
                System.out.println("checkLog: log exceeds max length, truncating");
                result = -1;
                // If anything fails after this rename, the result stays -1 and the old content
                // remains in logTmp.bak.
                f.renameTo(new File(f.getParentFile(), "logTmp.bak"));
                File tmpf = new File(f.getParentFile(), "logTmp.bak");
                try {
                    FileOutputStream outStream = new FileOutputStream(f);
                    FileInputStream inStream = new FileInputStream(tmpf);

                    // MAX_LOG_LENGTH * 2 / 3 is 2,000,000 in int arithmetic, so about the last
                    // 2,000,000 bytes are kept. For example, a 3,500,000 byte log skips 1,500,000
                    // bytes, then drops the rest of that partial line.
                    inStream.skip(tmpf.length() - MAX_LOG_LENGTH * 2 / 3);		   // leave some extra, skip up to the first full line
                    while (inStream.read() != '\n') {
                    }

                    byte[] buffer = new byte[1000];
                    int count;
                    while ((count = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, count);
                    }

                    outStream.close();
                    inStream.close();
                    tmpf.delete();
                    result = 1;
                } catch (FileNotFoundException fnfe) {
                    System.out.println("checkLog: file error, done");
                } catch (IOException ioe) {
                    System.out.println("checkLog: file error, done");
                }
            }
        }
        return result;
    }

    /**
     * Set up log4j logging to the console and the boot log file
     */
    protected void setupLogging() {
        logger = Logger.getLogger(this.getClass());
        JavaLogging2Log4JHandler.install();

        Properties logProps = new Properties();
        // The root logs everything, org.apache is limited to ERROR, the console shows WARN and
        // above, and the file records INFO and above.
        logProps.setProperty("log4j.rootCategory", "DEBUG, stdout, file");
        logProps.setProperty("log4j.logger.org.apache", "ERROR");
        logProps.setProperty("log4j.appender.stdout.Threshold", "WARN");
        logProps.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        logProps.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        logProps.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%5p [%t] (%F:%L) - %m%n");

        logProps.setProperty("log4j.appender.file.Threshold", "INFO");
        // FileAppender appends to the existing file by default, which is why checkLog caps the
        // file size before logging starts.
        logProps.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");

        logProps.setProperty("log4j.appender.file.File", logFileName);
        logProps.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
        logProps.setProperty("log4j.appender.file.layout.ConversionPattern", "%d %5p [%t] (%F:%L) - %m%n");


        PropertyConfigurator.configure(logProps);

        loggingReady = true;
    }
    /**
     * Install the Weps data by establishing a server connection to the code server data location
     * @return true if the install process was a success
     */
    protected boolean installWepsData() {
        usda.weru.bootstrap.webstart.installer.WsWepsInstaller wsInstallerMain = null;
        
        logMsg("installWepsData: dataServerEndpoint="+dataServerEndpoint);
        String serverDataLocation = dataServerEndpoint + CsipDataInstance.endpointExtData;
        System.out.println("serverDataLocation: "+serverDataLocation);
        wsInstallerMain = new usda.weru.bootstrap.webstart.installer.WsWepsInstaller(serverDataLocation);

        wsInstallerMain.addMessage("Installing the WEPS program data files.");
        wsInstallerMain.addMessage("This will take some time.");
        wsInstallerMain.addMessage("This is only necessary when WEPS is first run.");
        // Set it to use NRCS mode
		if (isNRCSMode) {
			wsInstallerMain.setNRCSMode();
		}
        long downloadTime = System.currentTimeMillis();
        logMsg("installWepsData: working dir:"+workingDirFull);
        wsInstallerMain.doInstall(false, workingDirFull); // explicit install dir, overwrite mode
        float downloadSpeedAvg = wsInstallerMain.waitForFinish();
        logMsg("installWepsData: download speed average:" + String.format("%,.2f", downloadSpeedAvg) + " bytes/sec");
        downloadTime = System.currentTimeMillis() - downloadTime;
        // Integer division truncates to whole seconds, so 59,999 ms is logged as 59.
        logMsg("installWepsData: download elapsed time:" + String.format("%,d", (downloadTime / 1000)) + " seconds");
        ConfigData configData = loadConfigData();
        configData.setData("CD-WS-DownloadSpeedActualAverage", String.format("%,.2f", downloadSpeedAvg));
        configData.setData("CD-WS-DownloadTimeActual", String.format("%,d", (downloadTime / 1000)));
        configData.save();
        // Runs after the data install, because the config it loads and saves is part of the
        // downloaded data.
        initConfigData();
		// check cache and lib
        File cacheDir = new File(workingDirFull+"/cache");
        if ( ! cacheDir.exists() ) { cacheDir.mkdirs(); }
        File libDir = new File(workingDirFull+"/lib");
        if ( ! libDir.exists() ) { libDir.mkdirs(); }
        
        // Replaces the constructor's path with the absolute form of the directory just ensured.
        libDirPath = libDir.getAbsolutePath();		// save to global, now exists
        
		// check default directories here
        File projDir = new File(Util.getProperty("project.directory"));
        if ( ! projDir.exists() ) {	projDir.mkdirs(); }
        File runsDir = new File(ConfigData.getDefault().getDataParsed("CD-default runs location Template"));
        if (! runsDir.exists()) { runsDir.mkdirs();}
        File localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_cropres_folder"));
        if (! localDBDir.exists()) { localDBDir.mkdirs();}
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-shared_cropres_folder"));
        if (! localDBDir.exists()) { localDBDir.mkdirs();}
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_man_folder"));
        if (! localDBDir.exists()) { localDBDir.mkdirs();}
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_oper_folder"));
        if (! localDBDir.exists()) { localDBDir.mkdirs();}
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-LocalSoilDBLocation"));
        if (! localDBDir.exists()) { localDBDir.mkdirs();}
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-LocalSDMDBLocation"));
        if (! localDBDir.exists()) { localDBDir.mkdirs();}
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-management skeleton"));
        if (! localDBDir.exists()) { localDBDir.mkdirs();}
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_man_folder"));
        if (! localDBDir.exists()) { localDBDir.mkdirs();}
        return true;
    }
    /**
     * Trigger uninstall, and optional delete of Weps user runs data directory.
     * @param alsoDeleteRuns true if user data also to be deleted
     * @param uninstallAll true to delete the whole .weps directory
	 */
    protected void uninstallWeps(boolean alsoDeleteRuns, boolean uninstallAll) {
        JTextArea jta = bootMsgDlg.getTextArea();

        logMsg("uninstallWeps");
        // Declining here deletes nothing, but still shows the completion message and exits.
        if (showWsBootDialogYN("WEPS will now uninstall itself and all of its local data fles. \nPlease confirm.", true) == JOptionPane.YES_OPTION) {
           
                String projDirStr = null;		// location for the top projects directory

                // The config is read before anything is deleted, because the config files live
                // under the directories removed below.
                ConfigData configData = loadConfigData();

                projDirStr = configData.getData("CD-projects path");
                projDirStr = Util.parse(projDirStr);
                String databaseDirName = About.getUserWepsRoot().getAbsolutePath() + "/DataBases";
                
              if (!uninstallAll) { 
                // verify the directory to be cleaned out
                File programDir = new File(workingDirFull);
                // DataBases sits under the user WEPS root, not under workingDirFull, so it needs
                // its own deletion.
                File databaseDir = new File(databaseDirName);
                // confirm uninstallation, must be deliberate choice 
                if (showWsBootDialogYN("Weps program and database directories:\n"+programDir.getAbsolutePath()+"\n"+databaseDir.getAbsolutePath()+"\nThese are where all of the Weps program and database data are kept.\n(This is NOT your private run data.)\nDelete these Weps directories?", true, 1) == JOptionPane.YES_OPTION) {
                    jta.append("Deleting program and database files.\n");
                    jta.append("Deleting " + programDir.toString()+"\n");
                    jta.append("Deleting " + databaseDir.toString()+"\n");
                    if (programDir.exists()) {
                        Path dirPath = Paths.get(programDir.getAbsolutePath());
                        delTree(dirPath);
                    }
                    if (databaseDir.exists()) {
                        Path dirPath = Paths.get(databaseDir.getAbsolutePath());
                        delTree(dirPath);
                    }
                    // Delete the user .weps directory
                    File appDir = About.getUserWeps();
                    if (appDir.exists()) {
                    	Path dirPath = Paths.get(appDir.getAbsolutePath());
                        delTree(dirPath);
                    }
                }
              } else {
                  // Full uninstall removes the whole .weps tree under the user's home, including
                  // every build's data.
                  File dir = new File(wepsDirFull);
                  jta.append("Deleting all WEPS files.\n");
                  jta.append("Deleting " + dir.toString()+"\n");
                  if (dir.exists()) {
                      Path dirPath = Paths.get(dir.getAbsolutePath());
                      delTree(dirPath);
                  }
              }
                // delete the WepsBoot directory
                Path dirPath = Paths.get(About.getUserWepsRoot().getAbsolutePath() + "/WepsBoot");
                // The WepsBoot directory goes whenever the first confirmation was accepted, even
                // if the user declined the second, directory-level prompt.
                jta.append("Deleting WepsBoot dir\n");
              jta.append("Deleting " + dirPath.toString()+"\n");
                delTree(dirPath);

                //if we want to delete runs too
                if (alsoDeleteRuns) {

                    jta.append("Checking for / deleting user files.\n");
                    // if we have a Projects directory get the new name
                    if (projDirStr != null) {
                        File dir = new File(projDirStr);
                        if (dir.exists() && showWsBootDialogYN("Found user projects directory:\n"+dir.getAbsolutePath()+"\nThis is where all of your run data is kept.\nDelete this directory?", true) == JOptionPane.YES_OPTION) {
                            dirPath = Paths.get(dir.getAbsolutePath());
                            delTree(dirPath);
                        }
                    }
                }
                
        } // end of if user wanted uninstall
        jta.append("Weps uninstall complete.\n");
        // display final message to user
      showWsBootDialogOk("WEPS uninstall process complete.", true);
      System.exit(0);
    }
    /**
     * Compare installed weps data vs. minimum weps data and the update frequency, and trigger an update if it is out of date
     * @return always true
     */
    protected boolean updateWeps() {
        logMsg("updateWeps, start");
        ConfigData configData = loadConfigData();
        boolean doUpdate = false;
        if (!checkInstalledWepsDataVerCurrent()) {
            doUpdate = true;
            // The files cache is cleared only when the data is below the minimum version and the
            // flag is set. A purely time-based update keeps it.
            if (clearFilesCacheOnUpdate) {
                clearFilesCache();
            }
        } else {
            String updateFreqStr = configData.getData("CD-WS-UpdateFreq");
            if (updateFreqStr != null) {
                String updateLastStr = configData.getData("CD-WS-UpdateLast");
                LocalDate lastDate = null;
                if (updateLastStr != null) {
                    try{
                        // Expects the ISO form yyyy-MM-dd, which is what LocalDate.toString writes
                        // into CD-WS-UpdateLast.
                        lastDate = LocalDate.parse(updateLastStr);
                    } catch (DateTimeParseException e){
                        // Have no date
                    }
                    
                }
                if (lastDate != null) {
                    long elapsedDays = ChronoUnit.DAYS.between(lastDate, LocalDate.now());
                    // An update happens only when strictly more days than the frequency have
                    // passed. With a frequency of 15, 16 days triggers an update and 15 does not.
                    // A non-numeric frequency throws NumberFormatException here.
                    if (elapsedDays > Integer.parseInt(updateFreqStr)) {
                        doUpdate = true;
                    }
                } else {
                    logMsg("updateWeps: WS invalid/missing last update in config entry(CD-WS-UpdateLast)");
                    logMsg("updateWeps: WS last update value:" + updateLastStr);
                    // not a real error, so no error messages in GUI
                    logMsg("updateWeps: WS assuming update");
                    doUpdate = true;
                }
            } else {
                logMsg("updateWeps: WS invalid/missing update frequency in config entry(CD-WS-UpdateFreq)");
                logMsg("updateWeps: WS assuming update");
                // not a real error, so no error messages in GUI

                logMsg("updateWeps: WS setting a default update frequency in config to : 15");
                // A missing frequency is written back as 15 days, and this run updates anyway.
                configData.setData("CD-WS-UpdateFreq", "15");
                configData.save();

                doUpdate = true;
            }
        }
        if (doUpdate) {
            String endPoint = "";
            usda.weru.bootstrap.webstart.installer.WsWepsInstaller wsInstallerMain = null;
            
            endPoint = configData.getData("CD-SC-dataHandler-endpoint");
            logMsg("updateWeps:  getting data endpoint from config before launch:"+endPoint);
            endPoint += CsipDataInstance.endpointExtData;
            wsInstallerMain = new usda.weru.bootstrap.webstart.installer.WsWepsInstaller(endPoint);
            wsInstallerMain.addMessage("Checking for updates to the WEPS program data files.");
            wsInstallerMain.addMessage("Updating from: " + endPoint + ".");
            wsInstallerMain.addMessage("The main WEPS screen will open shortly.");
            // Set it to use NRCS mode
    		if (isNRCSMode) {
    			wsInstallerMain.setNRCSMode();
    		}
            long downloadTime = System.currentTimeMillis();
            logMsg("updateWeps: working dir:" + workingDirFull);
            wsInstallerMain.doInstall(false, workingDirFull); // explicit install dir, overwrite mode
            float downloadSpeedAvg = wsInstallerMain.waitForFinish();
            logMsg("updateWeps: download speed average:" + String.format("%,.2f", downloadSpeedAvg) + " bytes/sec");
            downloadTime = System.currentTimeMillis() - downloadTime;
            logMsg("updateWeps: download elapsed time:" + String.format("%,d", (downloadTime / 1000)) + " seconds");

            configData.setData("CD-WS-DownloadSpeedActualAverage", String.format("%,.2f", downloadSpeedAvg));
            configData.setData("CD-WS-DownloadTimeActual", String.format("%,d", (downloadTime / 1000)));
            configData.setData("CD-WS-UpdateLast", LocalDate.now().toString());
            configData.save();

            try {
                // Removed after every update, whether or not the directory exists.
                FileUtils.deleteDirectory(new File(workingDirFull, "NRCS"));
            } catch (IOException e) {
                // no report needed, ok if missing
            }
        }
        return true;
    }
    /**
     * Merge the main config with the user configData.<br>
     * Load the configuration data used by this class and methods in it.
     * Parses the config file names for variables such as
     * %user-directory-in-home%
     * @return the populated ConfigData statics via ConfigData.getDefault()
     */
    protected ConfigData loadConfigData() {
    	// Re-applies NRCS naming on every load, so mainConfig always carries the _nrcs form before
    	// it is parsed.
    	setNrcsMode();
    	System.out.println("mainConfig: "+mainConfig);
	
    	String userConfig = null;

        mainConfig = Util.parse(mainConfig);
        TFile mainConfigFile = new TFile(workingDirFull + "/" + mainConfig).getCanOrAbsFile();
        logMsg("loadConfig: mainConfigFile=" + mainConfigFile);
        // set up user config name
        if (userConfig == null) {
            // The user config sits in the user .weps directory and has the same file name as the
            // main config, so each build keeps its own user settings.
            userConfig = About.getUserWeps().getAbsolutePath()+"/"+mainConfigFile.getName();		// named after the main config
        }

		// this means the user config name can use absolute path in filename
        userConfig = Util.parse(userConfig);
        // Loads the main config from the working directory and layers the user config onto the
        // shared default instance.
        ConfigData.getDefault().load(mainConfigFile, new TFile(userConfig).getCanOrAbsFile());
        return ConfigData.getDefault();
    }
    
    /**
     * Fill in the installer config entries and save the config.
     * @return always true
     */
    protected boolean initConfigData() {
        // set up the config data

        ConfigData configData = loadConfigData();

        String strLocal = configData.getData("CD-SC-dataHandler-jnlpUrlRef");
        if (strLocal == null || strLocal.length() == 0) {
            // Fills the reference only when it is missing or empty, so an existing value is kept.
            configData.setData("CD-SC-dataHandler-jnlpUrlRef", makeCodeBaseRootStr());
        }
        strLocal = configData.getData("CD-SC-csipCombined-jnlpUrlRef");
        if (strLocal == null || strLocal.length() == 0) {
            configData.setData("CD-SC-csipCombined-jnlpUrlRef", makeCodeBaseRootStr());
        }

        // Both endpoint entries are always overwritten with the current dataServerEndpoint.
        configData.setData("CD-WS-InstallerEndpoint", dataServerEndpoint);
        configData.setData("CD-SC-dataHandler-endpoint", dataServerEndpoint);

        // Stamping today makes the next updateWeps measure its frequency from this install.
        configData.setData("CD-WS-UpdateLast", LocalDate.now().toString());

        configData.save();
        return true;
    }
    /**
     * Check to see if the desktop and start menu shortcuts exist
     * @return true if both shortcuts were found
     */
    protected boolean checkShortcuts() {
        boolean res = true;
        // look for desktop shortcut
        String desktopPath = FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();

        if (desktopPath != null) {
            // Returns false if either shortcut is missing. A null location skips that check, and
            // the check then counts as passed.
            File desktopShortcut = new File(desktopPath+"/WEPS NRCS daily.lnk");
            if (!desktopShortcut.exists()) {
            	System.out.println("checkShortcuts: no desktop shortcut");
                res = false;
            }
        }

        String startMenuPath = System.getProperty("user.home");
        
        if (startMenuPath != null) {
            File menuShortcut = new File(startMenuPath + "/Start Menu/Programs/WEPS/WEPS NRCS daily/WEPS NRCS daily.lnk" );
            if (!menuShortcut.exists()) {
            	System.out.println("checkShortcuts: no menu shortcut");
                res = false;
            }
        }
        return res;
    }
    /**
     * Clear out the old file cache in case data changed in the updates.
     */
    protected void clearFilesCache() {
        // delete the files cache
        File cacheDir = new File(workingDirFull + "/../filesCache");
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Crops"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: CrLmod Crops");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Managements"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: CrLmod Managements");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Operations"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: CrLmod Operations");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Residues"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: CrLmod Residues");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "Prism"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: Prism");
        }
        try {
            FileUtils.deleteDirectory(new File(cacheDir, "Soils"));
        } catch (IOException ex) {
            logMsg("clearFilesCache: delete dir failed: Soils");
        }

    }
    /**
     * Display an OK dialog with the given message
     * @param msg
     */
    protected static int showWsBootDialogOk(String msg, boolean showWepsIcon) {
        // The only button is labelled "OK", which never contains "Yes", so this always returns
        // NO_OPTION.
        return showWsBootDialog(new Object[]{msg}, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, new String[]{"OK"}, showWepsIcon);
    }
    /**
     * Show a dialog with a yes - no option for the given message
     * @param msg
     * @return user button choice value
     */
    protected static int showWsBootDialogYN(String msg, boolean showWepsIcon) {
        return showWsBootDialog(new Object[]{msg}, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, new String[]{"Yes", "No"}, showWepsIcon);
    }
    /**
     * Show a dialog with a yes - no option, and a default response for the given message
     * @param msg
     * @param defaultOption 0 for Yes, 1 for No
     * @return user button choice value
     */
    protected static int showWsBootDialogYN(String msg, boolean showWepsIcon, int defaultOption) {
        return showWsBootDialog(new Object[]{msg}, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, new String[]{"Yes", "No"}, showWepsIcon, defaultOption);
    }
    /**
     * Delete the directory tree starting at top level specified
     * @param treePath
     */
    private void delTree(Path treePath) {
        downloadProgressDialog delDlg = new downloadProgressDialog();
        delDlg.setName("Uninstall local Weps files");
        delDlg.setLocation(DEL_DLG_X,DEL_DLG_X);
        delDlg.setVisible(true);
        delDlg.appendText("Getting file count\n");

        int fileCnt = countFiles(new File(treePath.toString()));
        delDlg.setProgressMax(fileCnt);
        
        delDlg.appendText("Deleting WEPS application files\n");
        
        try {
            // An entry that cannot be deleted ends the walk. Anything already removed stays
            // removed, and the error is only logged.
            Files.walkFileTree(treePath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    delDlg.incProgress();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // Directories are deleted in postVisitDirectory, after their contents, because
                    // Files.delete fails on a non-empty directory.
                    Files.delete(dir);
                    delDlg.incProgress();
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            logMsg("Exception in delTree:" + ex, true);
        } finally {
            delDlg.setVisible(false);
        }
    }
    /**
     * Recursively go through and count the files in the given directory
     * @param file
     * @return number of files below the directory
     */
    private int countFiles(File file) {
        // listFiles returns null for a non-directory or an unreadable directory, which counts as
        // 0. Only files are counted, not directories.
        File[] files = file.listFiles();
        int count = 0;
        if (files != null) {
	        for (File f : files) {
	            if (f.isDirectory()) {
	                count += countFiles(f);
	            } else {
	                count++;
	            }
	        }
        }
        return count;
    }

    /**
     * Show a dialog for given message, with type and options, and an icon if desired
     * @param msg
     * @param msgType
     * @param optionType
     * @param options
     * @param showWepsIcon
     * @return 0 if a "Yes" choice was selected, 1 otherwise
     */
    protected static int showWsBootDialog(Object[] msg, int msgType, int optionType, String[] options, boolean showWepsIcon) {
        return showWsBootDialog(msg, msgType, optionType, options, showWepsIcon, 0);
    }

    /**
     * Generic dialog to handle those generated from the webstart boot.<br/>
     * Possible message Types (int) : ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or PLAIN_MESSAGE 
     * Possible option types (int):
     * DEFAULT_OPTION, YES_NO_OPTION, YES_NO_CANCEL_OPTION, OK_CANCEL_OPTION
     * @param msg
     * @param msgType
     * @param optionType
     * @param options
     * @param showWepsIcon
     * @param defaultOption
     * @return 0 if a "Yes" choice was selected, 1 otherwise (including a close (x) action)
     */
    protected static int showWsBootDialog(Object[] msg, int msgType, int optionType, String[] options, boolean showWepsIcon, int defaultOption) {

        int ret = JOptionPane.OK_OPTION;
        if (showWepsIcon) {

            // The icon is scaled to 50 by 50 and placed in front of the message.
            ImageIcon wepsIcon = new ImageIcon(new ImageIcon(About.getWeruIconImage()).getImage().getScaledInstance(50, 50, Image.SCALE_SMOOTH));
            ArrayList<Object> t = new ArrayList<Object>();
            t.add(wepsIcon);
            t.add(msg);
            msg = t.toArray();
        }
        // defaultOption must be a valid index into options, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        JOptionPane pane = new JOptionPane(msg, msgType, optionType,
                null, options, options[defaultOption]);
        JDialog dialog = pane.createDialog("Weps Manager message");
        // Closing the dialog disposes it. The modal setVisible call then returns and getValue
        // gives null.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setVisible(true);
        Object o = pane.getValue();
        // handle dialog dismissal with the X
        if (o != null) {
            // Every button is a String, so getValue returns the clicked label and any label
            // containing "Yes" maps to YES_OPTION. Closing with the X leaves the value null, which
            // counts as NO_OPTION.
            ret = (((String) o).contains("Yes")) ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
        } else {
            ret = JOptionPane.NO_OPTION;
        }
        return ret;
    }
    /**
     * Set the minimum data required to run this version of WS. 
     * @param ver
     */
    public void setMinDataVer(String ver) {
        minDataVer = ver;
    }
    /**
     * Set whether the files cache is cleared when the data is out of date.
     * @param val
     */
    public void setClearFilesCacheOnUpdate(boolean val) {
        clearFilesCacheOnUpdate = val;
    }
    protected void logMsg(String msg) {
        logMsg(msg, false);
    }
    // messages are only logged once logging is set up
    protected void logMsg(String msg, boolean isError) {
        // Messages sent before setupLogging are dropped. That includes the one from main's early
        // setNrcsMode call.
        if (loggingReady) {
            if (isError) {
                logger.error("Boot: " + msg);
            } else {
                // Ordinary messages go out at WARN rather than INFO so they pass the console
                // threshold of WARN as well as the file threshold of INFO.
                logger.warn("Boot: " + msg);
            }
        }
    }

    /**
     * Return a reference to our modeless dialog.
     * @return Reference to the dialog originally created for displaying and gathering information
     */
    public downloadProgressDialog getMsgDlg() {
        return bootMsgDlg;
    }

}
