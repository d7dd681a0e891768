/*
 * Installs, updates, launches and uninstalls a Java Web Start application from a small boot
 * program. `main` creates one `WebStartBoot` and reads its flags into fields. It then exits early
 * for the cache-only, clear-cache or uninstall paths. Otherwise it calls `initInstallBoot`,
 * `installOrUpdateWeps` and `bootWeps` in that order. The install and update paths fill the
 * working directory through `WsWepsInstaller` and keep a local copy of the launch jnlp. That copy
 * is both the "installed" marker and what later runs start from. Most methods share `codeBaseStr`,
 * `workingDirFull` and `launchJnlpName`, and derive every server and local jnlp path from them.
 * `logMsg` drops everything until `setupLogging` has run.
 */
package usda.weru.bootstrap.webstart;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.DownloadService;
import javax.jnlp.DownloadService2;
import javax.jnlp.IntegrationService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import usda.weru.bootstrap.webstart.installer.WsWepsInstaller;
import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;
import usda.weru.util.About;
import usda.weru.util.ConfigData;
import usda.weru.util.JavaLogging2Log4JHandler;
import usda.weru.util.Util;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/**
 * One instance carries the whole boot run. The setters called from `main` must run before
 * `initInstallBoot`, because later paths and config names are derived from them.
 */
public class WebStartBoot {
    /**
     * Printed to stderr at startup and shown in the boot dialog by `initMsgDialog`.
     */
    protected static final String WSB_VERSION = "1.0.1";

    /**
     * A path relative to the working directory. `setNrcsMode` rewrites it, and `loadConfigData`
     * replaces it with its `Util.parse` result.
     */
    protected String mainConfig;
    /**
     * Normalized to forward slashes. While it is null, install and boot only log and do nothing.
     * Jnlp names are appended to it with no separator, so it is expected to end with '/'.
     */
    protected String codeBaseStr; //the url of the directory on the server, from webstart
    /**
     * The name of the server launch jnlp, such as "launch-weps.jnlp". The local and uninstall jnlp
     * names come from swapping its "launch-" prefix. A name containing "nrcs" in any case switches
     * on NRCS mode.
     */
    protected String launchJnlpName;
    protected String versionName;
    protected boolean clearFilesCacheOnUpdate;
    /**
     * Expected as "major.minor.patch". An empty string turns the installed data version check off.
     */
    protected String minDataVer;
    private Logger logger;
    /**
     * Set only when no installed copy is found. It makes `spawnWeps` start from the server jnlp
     * instead of the local copy.
     */
    private boolean isInstall;
    private boolean isNRCSMode;
    private String workingDirFull;
    private String workingDirName;
    /**
     * Base URL of the data service used for a first install. `CsipDataInstance.endpointExtData` is
     * appended to it, and `initConfigData` stores it for later updates.
     */
    private String dataServerEndpoint;
    protected String logFileName;
    /**
     * Stays false until `setupLogging` completes. Until then `logMsg` discards every message,
     * including those logged from the constructor.
     */
    private boolean loggingReady;
    public static boolean isWebstart = false;

    /**
     * Screen offsets in pixels for the boot, cache and delete dialogs, so the three open staggered
     * at 40, 80 and 120.
     */
    private static final int BOOT_DLG_X = 40;
    private static final int CACHE_DLG_X = 80;
    private static final int DEL_DLG_X = 120;
    /**
     * Parsed with the default-locale `DateFormat`. If parsing fails, `checkWepsJnlpUpdate` falls
     * back to recopying the jnlp.
     */
    private static final String minWepsJnlpDateStr= "Sep 26, 2018";//cached jnlp's not newer than this date
                                                                 // are recopied from the server
    private boolean updateJnlpInvocation;
    protected String jnlpMenuPath;

    protected downloadProgressDialog bootMsgDlg;

    /**
     * `setWorking` runs before `setCodeBaseAuto`, and logging is not configured yet, so the
     * messages both calls log are silently dropped.
     */
    public WebStartBoot() {
        isWebstart = true;
        mainConfig = "cfg/weps_ws.cfg";
        isInstall = false;
        isNRCSMode = false;
        dataServerEndpoint="https://data-server.example";
        logFileName = null;
        workingDirFull = null;
        workingDirName = null;
        loggingReady = false;
        launchJnlpName = "launch-local-weps.jnlp"; //overridden by -wsLaunchName
        clearFilesCacheOnUpdate=false;
        minDataVer="";
        updateJnlpInvocation=false;
        jnlpMenuPath=null;
        bootMsgDlg = new downloadProgressDialog();
        // The default working path is computed from the current user root. A later `-wsBuildName`
        // flag recomputes it through `resetWorking`.
        setWorking(null); //sets default path for working
        setCodeBaseAuto(); //sets a default from java webstart, for malformed calls
    }

    /**
     * Flags are read in one pass, and each flag that takes a value consumes the next element, so
     * it must be followed by one. Unknown flags are ignored. After parsing, the cache-only,
     * clear-cache and uninstall paths each exit before any install work. Otherwise logging,
     * install or update, and launch run in sequence, and the process exits.
     */
    public static void main(String args[]) {

        System.err.println("Starting... bootloader version:" + WSB_VERSION);
        boolean main_runLocalInstallServer=false;
        boolean main_wsUninstall=false;
        boolean main_wsUninstallAllWepsVersions=false;
        boolean main_wsClearCache=false;
        boolean main_addUninstallRuns=false;
        boolean main_useCert=false;

        WebStartBoot wsb = new WebStartBoot(); //reads the codebase from java web start

        // Shows the boot dialog before any flag is read, so progress text can be appended from the
        // start.
        wsb.initMsgDialog();

        for (int idx = 0; idx < args.length; idx++) {

            // Arguments are trimmed, so an entry with stray spaces still matches a case label.
            String cmd = args[idx].trim();
            if(idx==0){
                System.out.println("Boot: args="+Arrays.toString(args));
            }
            System.out.println("Boot: cmd="+cmd);
            switch (cmd) {
                //-----------------------------------------------
                // generic flags
                case "-wsSetCodebaseDebug":
                    // Overrides the codebase that Web Start supplied in the constructor.
                    idx++;
                    wsb.setCodeBase(args[idx]);
                    System.out.println("Boot: arg="+args[idx]);
                    break;
                case "-wsUninstall":
                    main_wsUninstall=true;
                    break;
                case "-wsUninstallAll":
                    // Uninstalling every version implies the plain uninstall path as well.
                    main_wsUninstall=true;
                    main_wsUninstallAllWepsVersions=true;
                    break;
                case "-wsClearJavaCache":
                    main_wsClearCache = true;
                    break;
                case "-wsMinDataVer":
                    idx++;
                    wsb.setMinDataVer(args[idx]);
                    System.out.println("Boot: arg="+args[idx]);
                    break;
                case "-wsLaunchName":
                    idx++;
                    wsb.setLaunchJnlpName(args[idx]);
                    System.out.println("Boot: arg="+args[idx]);
                    break;
                case "-wsBuildName":
                    idx++;
                    // The user root is cleared after the build name is set, so `About` recomputes
                    // it for that build. `resetWorking` then rebuilds the working path under the
                    // new root while keeping any directory name chosen by an earlier `-working`.
                    About.setWsBuildName(args[idx]);
                    System.out.println("Boot: arg="+args[idx]);
                    About.setUserWepsRoot(null); //force the build to be set before working and all others are set
                    wsb.resetWorking();
                    break;
                case "-wsJavaMenuPath":
                    idx++;
                    wsb.setJnlpMenuPath(args[idx]);
                    System.out.println("Boot: arg="+args[idx]);
                    break;
                case "-wsClearFilesCacheOnUpdate":
                    wsb.setClearFilesCacheOnUpdate(true);
                    break;
                case "-working":
                    idx++;
                    // Takes a directory name under the user root, not an absolute path.
                    wsb.setWorking(args[idx]);
                    System.out.println("Boot: arg="+args[idx]);
                    break;
                case "-cfg":
                    idx++;
                    // Replaces the whole config path. A later `-wsLaunchName` containing "nrcs"
                    // still rewrites it to the `_nrcs` variant.
                    wsb.setMainCfg(args[idx]);
                    System.out.println("Boot: arg="+args[idx]);
                    break;
                //-----------------------------------------------
                // install flags
                case "-wsDataUrl":
                    idx++;
                    // A non-null value is used as given, without deriving it from the codebase.
                    wsb.setDataServerEndpoint(args[idx]);
                    System.out.println("Boot: arg="+args[idx]);
                    break;
                case "-wsInstallLocalServer":
                    main_runLocalInstallServer=true;
                    break;
                case "-wsUseWepsCert":
                    main_useCert=false;//at present this can bypass this step
                    break;
                case "-wsAddUninstallRuns":
                    main_addUninstallRuns=true;
                    break;
                //-----------------------------------------------
                // TEST hack case
                case "-MEHTEST":
                    System.exit(0);
                //-----------------------------------------------
                // default
                default:
                    break;
            }
        }
        // Checked after all flags are parsed. The property is the one `spawnUninstall` passes with
        // `-J-D`, so that launch only lands in the javaws cache and stops here.
        if(wsb.isCacheOnly()){//a launcher can run with a fake value in an attempt to simply add this jnlp to the java ws cache
            System.exit(0);
        }
        // Clearing the cache needs no codebase or logging. A confirmation dialog is shown before
        // exiting.
        if(main_wsClearCache){
            wsb.clearJavaWebStartCache();
            wsb.showWsBootDialogOk("Java cache cleared, exiting Webstart utility ... ",false);
            System.exit(0);
        }

        // Uninstall runs without `initInstallBoot`, so logging is never configured on this path.
        // `uninstallWeps` reports only through its dialogs and stdout.
        if(main_wsUninstall){
            wsb.getMsgDlg().appendText("Uninstalling WEPS.\n");
            wsb.uninstallWeps(main_addUninstallRuns, main_wsUninstallAllWepsVersions);
            wsb.clearJavaWebStartCache();
            System.exit(0);
        }

        // Logging must be configured before install, so the install and update steps reach the log
        // file.
        wsb.initInstallBoot(main_useCert);
        wsb.installOrUpdateWeps(main_runLocalInstallServer);

        wsb.bootWeps();
        System.exit(0);
    }

    /**
     * Same as the full form, but without installing the certificate.
     */
    protected void initInstallBoot(){initInstallBoot(false);}

    /**
     * The log name must exist before `checkLog` can measure the file. `checkLog` runs before log4j
     * opens the file, so its result is only logged after `setupLogging`. A result of 1 means
     * truncated, -1 means failed, and 0 means nothing was needed.
     */
    protected void initInstallBoot(boolean  useCert){
        setupLogName();
        int res=checkLog();//truncate if needed
        setupLogging();
        if(res>0){
            logMsg("checkLog: log successfully truncated");
        }
        else if( res< 0){
            logMsg("checkLog: log truncate failed");
        }
        if(useCert) {
            insertWepsCert();
        }
    }

    /**
     * An existing working directory plus the local launch jnlp counts as installed, and leads to
     * the update path. Otherwise the directory is created, the data is installed and an uninstall
     * entry is cached.
     */
    protected void installOrUpdateWeps(boolean runLocalInstallServer){

        if (hasCodeBase()) { //webstart sets codebase upon launch
            if (!isWepsInstalled()) {
                //CHECK FOR WEPS DATA YET INSTALLED
                setIsInstall();
                bootMsgDlg.appendText("weps not yet installed\n");
                File workingDir = new File(workingDirFull);
                if (!workingDir.exists()) {
                    workingDir.mkdirs();
                }
                //INSTALL THE MAIN WEPS DATA
                bootMsgDlg.appendText("Doing data install.\n");
                logMsg("Doing data install.");
                installWepsData(runLocalInstallServer);

                //ADD AN UNINSTALL CACHE ENTRY
                bootMsgDlg.appendText("Caching the Uninstall process.\n");
                logMsg("Caching the Uninstall process.");
                // Caches the uninstall jnlp through a cache-only javaws launch, so it can later be
                // run from the Web Start cache.
                spawnUninstall();
            } else {
                //CHECK FOR WEPS DATA UPDATE
                bootMsgDlg.appendText("Checking for updates.\n");
                logMsg("Checking for updates.");
                updateWeps(runLocalInstallServer);
            }
        }
        else {
            logMsg("No CodeBase set, cannot install WEPS");
        }

    }

    /**
     * If the installed data is older than `minDataVer`, nothing is launched and an OK dialog
     * explains why. Otherwise the application is started in its own javaws process. This process
     * then polls once a second for the running file the application creates. It gives up after 120
     * checks, about two minutes, so the boot dialog stays up until the application reports it is
     * running.
     */
    protected void bootWeps(){ //runs a new instance of the weps jnlp processs

       if (hasCodeBase()) { //webstart sets codebase upon launch
           if (!checkInstalledWepsDataVerCurrent()) {
                logMsg("Minimum data versions specified for this version of Weps.");
                logMsg("Actual installed version is not sufficient, exiting.");
                logMsg("Sepcified version:" + minDataVer);
                logMsg("Installed version:" + getInstalledWepsDataVer());
                bootMsgDlg.appendText("Minimum data versions specified for this version of Weps.\n");
                bootMsgDlg.appendText("Actual installed version is not sufficient, exiting.\n");
                bootMsgDlg.appendText("Sepcified version:" + minDataVer+"\n");
                bootMsgDlg.appendText("Installed version:" + getInstalledWepsDataVer()+"\n");
                showWsBootDialogOk("Minimum data versions specified for this version of Weps not found. Unable to start Weps program.",false);
            } else {
               //RUN WEPS FROM LOCAL COPY
                bootMsgDlg.appendText("Starting the main application.\n");
                logMsg("Starting the main application");
                spawnWeps();

                //WAIT FOR THE RUNNING FILE TO BE CREATED BY THE MAIN APPLICATION
                int count =0;
                while (!About.checkWepsRunningFileExists() && count < 120) {
                    try {
                        Thread.sleep(1000);
                        count++;
                    } catch (InterruptedException ex) {
                        // Jumps the counter past the limit, so an interrupt ends the wait at once.
                        count=121;
                    }
                }
            }
       }
       else {
           logMsg("No CodeBase set, cannot boot WEPS");
       }
    }


    public  downloadProgressDialog getMsgDlg() {
        return bootMsgDlg;
    }

    //======================= Webstart methods ===================
    //========================= general ===========================

    protected boolean isCacheOnly(){ //command line system property
        String propFromInstall;
        try {
            propFromInstall = System.getProperty("jnlp.WebStartBoot.cacheOnly");
        }
        catch (IllegalArgumentException ex){
            propFromInstall ="error";
        }
        if(propFromInstall!=null && propFromInstall.contains("true")){
            return true;
        }
        return false;
    }

    protected void setupLogName(){
        // The log path is derived from the user root, for example
        // "<root>/WepsBoot/log/WebStartBoot.log". It is deleted with the WepsBoot tree on
        // uninstall.
        logFileName = About.getUserWepsRoot().getAbsolutePath() + "/WepsBoot/log/WebStartBoot.log";
    }

    /**
     * The root logger is set to DEBUG, the console appender passes WARN and above, and the file
     * appender passes INFO and above. `logMsg` writes at WARN or ERROR, so its messages reach both
     * outputs. Loggers under org.apache are limited to ERROR.
     */
    protected void setupLogging() {
        logger =Logger.getLogger(this.getClass());
        JavaLogging2Log4JHandler.install();
        Properties logProps = new Properties();
        logProps.setProperty("log4j.rootCategory","DEBUG, stdout, file");
        logProps.setProperty("log4j.logger.org.apache", "ERROR");
        logProps.setProperty("log4j.appender.stdout.Threshold","WARN");
        logProps.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        logProps.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        logProps.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%5p [%t] (%F:%L) - %m%n");
        logProps.setProperty("log4j.appender.file.Threshold","INFO");
        logProps.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
        logProps.setProperty("log4j.appender.file.File",logFileName);
        logProps.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
        logProps.setProperty("log4j.appender.file.layout.ConversionPattern", "%d %5p [%t] (%F:%L) - %m%n");
        PropertyConfigurator.configure(logProps);
        loggingReady=true;
    }

    //sets up the path for the jnlp based installation
    //dir node or path under userWepsRoot, rather than explicit path is given,
    //eg "Data" or "subdir/Data"
    //may be passed in as a quoted path
    //presets directly to /Data if the param is null
    protected void setWorking(String dirName){
        workingDirName=dirName;
        if(workingDirName!=null) {
            workingDirName =workingDirName.replace('"', ' ');//win quoted path case
            workingDirName =workingDirName.trim();
        }
        else {
            workingDirName ="Data";
        }
        workingDirFull=About.getUserWepsRoot().getCanOrAbsPath()+"/"+workingDirName;
        workingDirFull=workingDirFull.replace('\\','/');

        logMsg("Setting working="+workingDirFull);
    }

    //restores the original called value, does not reset to default
    protected void resetWorking(){
        // Reuses the stored, already trimmed name. Only the root part of the full path can change,
        // after `About` has recomputed it.
        setWorking(workingDirName);
    }

    //full path name
    protected String getWorking(){
        return workingDirFull;
    }

    protected void setIsInstall(){
        isInstall=true;
    }

    protected boolean getIsInstall(){
        return isInstall;
    }

    /**
     * For example, "cfg/weps_ws.cfg" becomes "cfg/weps_ws_nrcs.cfg". The "nrcs" check stops a
     * second call from adding the suffix again.
     */
    protected void setNrcsMode(){
        isNRCSMode=true;
        About.setWsNRCSModeFlag();
        if(!mainConfig.contains("nrcs")){
            mainConfig=mainConfig.replace(".cfg","_nrcs.cfg");
        }
    }

    /**
     * The value is a config path relative to the working directory, despite the parameter name.
     * `loadConfigData` resolves it.
     */
    protected void setMainCfg(String dirName){
        mainConfig=dirName;
    }

    protected boolean hasCodeBase(){
        return codeBaseStr!=null;
    }

    /**
     * Only backslashes are normalized here. A trailing '/' is not added.
     */
    protected void setCodeBase(String codeBaseStr) {
        codeBaseStr = codeBaseStr.replace('\\', '/');
        this.codeBaseStr = codeBaseStr;
        logMsg("Setting codeBase directly: codeBaseStr="+this.codeBaseStr);
    }

    /**
     * Outside Web Start the service lookup throws. `codeBaseStr` then stays null, and the install
     * and boot steps only log. Because this runs from the constructor, both log messages are
     * dropped.
     */
    protected void setCodeBaseAuto() {
        //get the url of the directory on the server, from webstart
        try {
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL codeBaseUrl = basicService.getCodeBase();
            logMsg("codeBaseUrl="+codeBaseUrl.toString());
            codeBaseStr = codeBaseUrl.toString();

            codeBaseStr=codeBaseStr.replace('\\','/');
            logMsg("Setting codeBase auto: codeBaseStr="+codeBaseStr);

        } catch (UnavailableServiceException ex) {
            logMsg("Failed to obtain codebase from java web start: " + ex.toString());
            return;
        }
    }

    protected void setDataServerEndpoint(String dataServerEndpointParm){
        if(dataServerEndpointParm!=null) {
            dataServerEndpoint = dataServerEndpointParm;
        }
        else {//intended for mostly internal programmer use
            dataServerEndpoint=codeBaseStr; //uses full servercode base as path to jnlp
            try {
                URL serverUrl = new URL(dataServerEndpoint);
                int port = serverUrl.getPort();
                if (port > 0) {
                    dataServerEndpoint = serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + serverUrl.getPort();
                } else {
                    dataServerEndpoint = serverUrl.getProtocol() + "://" + serverUrl.getHost();
                }
            } catch (MalformedURLException ex) {
                dataServerEndpoint = "https://data-server.example"; //have default for weps, if data server not specifed and java ws endpoint fails (wheew)
            }
        }
        logMsg("dataServerEndpoint set to:"+dataServerEndpoint);
    }

    //truncates the url at the /WebStartBoot/...

    protected String makeCodeBaseRootStr() {
        return codeBaseStr.replace('\\', '/').replaceFirst("/WebStartBoot/.*/", "");
    }

    protected String getVerDirStr() {
        return new File(codeBaseStr).getName();
    }

    protected String makeServerLaunchJnlpStr() {
        String jnlpInvocationStr = codeBaseStr.replace("WebStartBoot", "WebStartPackage"); //this is the web accessible url
        jnlpInvocationStr = jnlpInvocationStr + launchJnlpName;
        return jnlpInvocationStr;
    }

    /**
     * With "launch-weps.jnlp" this gives ".../WebStartPackage/1.0/launch-local-weps.jnlp". That is
     * the file `createLocalJnlpCopy` downloads.
     */
    protected String makeServerLaunchLocalJnlpStr() { //the jnlp version the local copy refers to, see method above
        String jnlpInvocationStr = codeBaseStr.replace("WebStartBoot", "WebStartPackage");
        jnlpInvocationStr = jnlpInvocationStr + launchJnlpName.replace("launch-", "launch-local-");
        return jnlpInvocationStr;
    }

    protected String makeServerUninstallJnlpStr() { //the uninstall jnlp on the server
        String jnlpInvocationStr = codeBaseStr;
        jnlpInvocationStr = jnlpInvocationStr + launchJnlpName.replace("launch-", "uninstall-");
        return jnlpInvocationStr;
    }

    /**
     * For example, this gives "<root>/WepsBoot/1.0/launch-local-weps.jnlp". `createLocalJnlpCopy`
     * writes this path, `isWepsInstalled` tests it, and uninstall deletes it.
     */
    protected String makeLocalLaunchLocalJnlpStr() { //the locally installed location
        String jnlpInvocationStr = About.getUserWepsRoot().getAbsolutePath();
        jnlpInvocationStr = jnlpInvocationStr.replace('\\', '/');
        jnlpInvocationStr = jnlpInvocationStr + "/WepsBoot/" + getVerDirStr();
        jnlpInvocationStr = jnlpInvocationStr + "/" + launchJnlpName.replace("launch-", "launch-local-");
        return jnlpInvocationStr;
    }

    //spawns a new instance of weps, may run alongside the current process
    protected boolean spawnWeps() {

        //SPAWN A PROCESS TO RUN THE JNLP
        String jnlpInvocationStr;
        if(!isInstall&& !updateJnlpInvocation) { //existing, no data update from server requests
            jnlpInvocationStr=makeLocalLaunchLocalJnlpStr(); //using the locally installed copy
        }
        else{
            jnlpInvocationStr=makeServerLaunchJnlpStr(); //getting it from a internet location
        }

        File dir = new File(workingDirFull);

        ArrayList<String> runCmd = makeInvocationStr(jnlpInvocationStr,false,false);
        ProcessBuilder pb = new ProcessBuilder(runCmd);
        pb.directory(dir);
        pb.redirectErrorStream(true);
        logMsg("Startup, javaws command line: cmd="+runCmd);
        logMsg("Startup, directory="+dir);
        try {
            pb.start();
        } catch (IOException ex) {
            logMsg("Error executing Weps startup.", true);
            logMsg(ex.getMessage(), true);
        }
        return true;
    }

    /**
     * The `addCacheOpt` flag makes the launched boot instance stop in `main` at `isCacheOnly`. The
     * uninstall jnlp is therefore cached but not run.
     */
    protected boolean spawnUninstall() {
        //SPAWN A PROCESS TO RUN THE JNLP
        String jnlpInvocationStr = makeServerUninstallJnlpStr();

        File dir = new File(workingDirFull);

        ArrayList<String> runCmd = makeInvocationStr(jnlpInvocationStr,true,false);//add a property to have webstart only cache but not run this jnlp

        ProcessBuilder pb = new ProcessBuilder(runCmd);
        pb.directory(dir);
        pb.redirectErrorStream(true);
        logMsg("spawn uninstall, javaws command line: cmd="+runCmd);
        logMsg("spawn uninstall, directory="+dir);
        try {
            pb.start();
        } catch (IOException ex) {
            logMsg("Error executing Weps uninstall.", true);
            logMsg(ex.getMessage(), true);
        }
        return true;
    }
    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr) {
        return makeInvocationStr(jnlpInvocationStr, false,false);
    }
    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr, boolean addCacheOpt) {
        return makeInvocationStr(jnlpInvocationStr,addCacheOpt,false);
    }
    /**
     * For example, a URL with the cache option gives ["javaws",
     * "-J-Djnlp.WebStartBoot.cacheOnly=true", url]. The -J prefix hands the -D system property to
     * the JVM of the launched application. The options must come before the jnlp URL.
     */
    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr,
                                                  boolean addCacheOpt,
                                                  boolean addVerbose) {
        ArrayList<String> runCmd = new ArrayList<String>();
        boolean debugTermWindow=false;
        runCmd.add("javaws");
        if(addVerbose){
            runCmd.add("-verbose");
        }
        if(addCacheOpt){
            runCmd.add("-J-Djnlp.WebStartBoot.cacheOnly=true");
        }
        runCmd.add(jnlpInvocationStr);
        if(debugTermWindow){
            //throws up a debug window for the output of the spawned javaws process
            ArrayList<String> runCmdDebug = new ArrayList<String>();
            runCmdDebug.add("/usr/bin/gnome-terminal");
            runCmdDebug.add("-x /bin/bash -c 'pwd;$0 $1 $2 $3 $4;read -p a-key:'");
            runCmdDebug.addAll(runCmd);
            runCmd=runCmdDebug;
        }
        return runCmd;
    }

    /**
     * Both the working directory and the local launch jnlp must exist. A data install whose jnlp
     * copy failed is therefore treated as not installed on the next start.
     */
    protected boolean isWepsInstalled() {
        boolean ret=false;
        if(workingDirFull!=null
           && new File(workingDirFull).exists()
           && new File(makeLocalLaunchLocalJnlpStr()).exists()){
            logMsg("isWepsInstalled(): makeLocalLaunchLocalJnlpStr : " + makeLocalLaunchLocalJnlpStr());
            ret=true;
        }
        else{
           logMsg("isWepsInstalled: false: path="+((workingDirFull!=null)?workingDirFull:""));
        }

        return ret;
    }

    /**
     * Compares major, then minor, then patch. For a minimum of "1.4.2", an install of "1.5.0"
     * passes on minor, "1.4.2" passes on patch, and "1.4.1" fails. An empty minimum always passes,
     * and an empty installed version always fails.
     */
    protected boolean checkInstalledWepsDataVerCurrent(){

        if(minDataVer.length()==0){
            return true; //nothing to check
        }

        boolean ret=false;

        String installVer=getInstalledWepsDataVer();

        //COMPARE INSTALL VERSION TO A MIN REQUIREMENT SET IN THE JNLP
        logMsg("checkInstalledWepsDataVer: Sepcified version:"+minDataVer);
        logMsg("checkInstalledWepsDataVer: Installed version:"+installVer);

        if(installVer.length()>0) {

            Integer[] checkVerArray=parseVersion(minDataVer);
            Integer[] installVerArray=parseVersion(installVer);

            if (installVerArray[0] > checkVerArray[0]) {
                ret = true;
            } else if (installVerArray[0].intValue() == checkVerArray[0].intValue()) {
                if (installVerArray[1] > checkVerArray[1]) {
                    ret = true;
                } else if (installVerArray[1].intValue() == checkVerArray[1].intValue() && installVerArray[2] >= checkVerArray[2]) {
                    ret = true;
                }
            }
        }

       return ret;
    }

    protected Integer[] parseVersion(String verString){

        ArrayList<Integer> list = new ArrayList<Integer>();
        int idx1=0;
        int idx2=verString.indexOf(".");
        list.add(Integer.parseInt(verString.substring(idx1,idx2)));
        idx1=idx2+1;
        idx2=verString.indexOf(".",idx2+1);
        list.add(Integer.parseInt(verString.substring(idx1,idx2)));
        idx1=idx2+1;
        list.add(Integer.parseInt(verString.substring(idx1)));

        return list.toArray(new Integer[0]);
    }

    //retrieves the installed weps data version from a fixed location in the installed file structure
    protected String getInstalledWepsDataVer(){

        String verString="";

        File verFile=new File(workingDirFull+"/dataHandler/dataHandler.csip-weps-data-version.txt");
        if(verFile.exists()){
            try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
                verString = reader.readLine();
                logMsg("getInstalledWepsDataVer: file ver:"+verString);
                if(verString.length()>3 && verString.contains(" v ")) {
                    verString = verString.substring(verString.indexOf(" v ") + 3);
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return verString;
    }

    protected boolean installWepsData(boolean useLocalInstall){

        WsWepsInstaller wsInstallerMain=null;
        logMsg("installWepsData: dataServerEndpoint="+dataServerEndpoint);

        WsCsipRunner installRunner=null;

        // Local mode starts a data endpoint on localhost:8085. It serves from the directory two
        // levels above the cached jnlp file, which is the file and then its folder. Without that
        // jnlp on disk the data server is used.
        if(useLocalInstall){

            installRunner = new WsCsipRunner();

            Path jnlpPath=findJnlpPath(makeServerLaunchJnlpStr());
            if(jnlpPath!=null){
                logMsg("installWepsData: Got a path to the jnlp on disk:"+jnlpPath);
                // For example, ".../WebStartPackage/1.0/launch-weps.jnlp" becomes
                // ".../WebStartPackage" as the served root.
                jnlpPath=jnlpPath.getParent().getParent();
                logMsg("installWepsData: final path:"+jnlpPath);
                installRunner.runDataEndpoint(jnlpPath.toString(),"http://localhost:8085");
                wsInstallerMain = new WsWepsInstaller("http://localhost:8085"+CsipDataInstance.endpointExtData);
            }
        }
        // Used when local mode is off or the jnlp was not found on disk.
        if(wsInstallerMain==null){
            wsInstallerMain = new WsWepsInstaller(dataServerEndpoint+CsipDataInstance.endpointExtData);
        }
        wsInstallerMain.addMessage("Installing the WEPS program data files.");
        wsInstallerMain.addMessage("This will take some time.");
        wsInstallerMain.addMessage("This is only necessary when WEPS is first run.");

        if(isNRCSMode){
            wsInstallerMain.setNRCSMode();
        }
        long downloadTime=System.currentTimeMillis();

        logMsg("installWepsData: working dir:" + workingDirFull);
        wsInstallerMain.doInstall(false, workingDirFull);
        // Blocks until the installer finishes and returns its average speed, which is logged and
        // saved below.
        float downloadSpeedAvg = wsInstallerMain.waitForFinish();
        logMsg("installWepsData: download speed average:" +String.format("%,.2f", downloadSpeedAvg)+" bytes/sec");
        downloadTime = System.currentTimeMillis()-downloadTime;
        // Integer division truncates. For example, 95,400 ms is recorded as "95" seconds.
        logMsg("installWepsData: download elapsed time:" +String.format("%,d",downloadTime/1000)+" seconds");

        // The config is read only now, because it lives in the working directory the install just
        // filled.
        ConfigData configData=loadConfigData();//load an infodata, to save new config data values
        configData.setData("CD-WS-DownloadSpeedActualAverage",String.format("%,.2f", downloadSpeedAvg));
        configData.setData("CD-WS-DownloadTimeActual",String.format("%,d",downloadTime/1000));
        configData.save();

        // The local endpoint is stopped only after the download has finished.
        if(installRunner!=null){
            installRunner.stopRunningData();
        }

        // Loads the config again, records the endpoints and update date, and saves, so a later
        // `updateWeps` has a last-update date and a data endpoint.
        initConfigData();//loads, sets, and saves an info data

        // Writes the marker file `isWepsInstalled` relies on.
        createLocalJnlpCopy();

        //REQUIRED DIRS IF NEEDED
        //adds required dirs if they are missing
        File cacheDir =new File(workingDirFull+"/cache");
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        File projDir =new File(Util.getProperty("project.directory"));
        if(!projDir.exists()){
            projDir.mkdirs();
        }

        File runsDir = new File(ConfigData.getDefault().getDataParsed("CD-default runs location Template"));
        if(!runsDir.exists()){
            runsDir.mkdirs();
        }

        File localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_cropres_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-shared_cropres_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_man_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_oper_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-LocalSoilDBLocation"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-LocalSDMDBLocation"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-management skeleton"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_man_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }


        return true;
    }

    /**
     * `mkdirs` also creates the jnlp path itself as an empty directory, which makes sure the
     * parent folders exist. `REPLACE_EXISTING` may replace an empty directory, so the copied file
     * then takes that path. Failures are logged and not thrown.
     */
    private void createLocalJnlpCopy() {

        try {
            String urlStr=makeServerLaunchLocalJnlpStr();

            URL website = new URL(urlStr);
            try (InputStream in = website.openStream()) {
                File destFile=new File(makeLocalLaunchLocalJnlpStr());
                destFile.mkdirs();
                Path outPath=destFile.toPath();
                Files.copy(in, outPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (MalformedURLException ex){
            logMsg("createLocalJnlpCopy: Malformed URL in copy: "+ex,true);
        } catch (IOException ex){
            logMsg("createLocalJnlpCopy: IO error in copy: "+ex,true);
        }
    }


    //looks for the url path of the jnlp under each file system root: null if not found
    private Path findJnlpPath(String jnlpName) {

        Path foundPath=null;

        int i = jnlpName.indexOf(':'); // strip the scheme or drive prefix
        if (i > -1)
            jnlpName = jnlpName.substring(i + 1);

        FileSystem fs = FileSystems.getDefault();
        Path jnlpPath = Paths.get(jnlpName);

        for (Path rootPath : fs.getRootDirectories()) {
            try {
                Files.getFileStore(rootPath);
                Path rootedPath = rootPath.resolve(jnlpPath);
                if (!Files.exists(rootedPath, LinkOption.NOFOLLOW_LINKS))
                {
                    continue;
                } else {
                    foundPath = rootedPath;
                    break;
                }
            }
            catch (IOException ex) {
                logMsg("findJnlpPath: "+rootPath + ": <error getting store details>",true);
                continue;
            }
        }
        return foundPath;
    }

    /**
     * `mainConfig` is overwritten with its parsed form. The user config takes the same file name
     * under the `About.getUserWeps()` folder; for example "cfg/weps_ws.cfg" gives
     * "<userWeps>/weps_ws.cfg". The shared default `ConfigData` is returned, so every caller edits
     * the same instance.
     */
    protected ConfigData loadConfigData(){
        String userConfig = null;
        mainConfig= Util.parse(mainConfig);//allows parameter paths
        TFile mainConfigFile = new TFile(workingDirFull+ "/" +mainConfig).getCanOrAbsFile();
        logMsg("loadConfig: mainConfigFile="+mainConfigFile);

        if(userConfig==null){//if not already set.
            userConfig = About.getUserWeps().getAbsolutePath() + "/" +mainConfigFile.getName();
        }
        userConfig = Util.parse(userConfig);//allows parameter paths
        ConfigData.getDefault().load(
            mainConfigFile, //main config in the working dir
            new TFile(userConfig).getCanOrAbsFile()); //user config in Weps folder

        return ConfigData.getDefault();
    }

    /**
     * The two jnlp URL references are filled only when empty. The invocation URL, both endpoint
     * entries and the update date are always overwritten. All are saved in one call.
     */
    protected boolean initConfigData(){

        ConfigData configData=loadConfigData();

        //SET DATA LOCATIONS
        String strLocal=ConfigData.getDefault().getData("CD-SC-dataHandler-jnlpUrlRef");
        if(strLocal==null || strLocal.length()==0){
            configData.setData("CD-SC-dataHandler-jnlpUrlRef",makeCodeBaseRootStr());
        }
        strLocal=configData.getData("CD-SC-csipCombined-jnlpUrlRef");
        if(strLocal==null || strLocal.length()==0) {
            configData.setData("CD-SC-csipCombined-jnlpUrlRef", makeCodeBaseRootStr());
        }
        configData.setData("CD-WS-InvocationUrlBase", makeServerLaunchJnlpStr());

        //SOURCE OF DATA THIS INSTALLER WAS STARTED WITH
        configData.setData("CD-WS-InstallerEndpoint", dataServerEndpoint);
        configData.setData("CD-SC-dataHandler-endpoint",dataServerEndpoint);
        // `LocalDate.toString` gives ISO yyyy-MM-dd, the form `updateWeps` parses back with
        // `LocalDate.parse`.
        configData.setData("CD-WS-UpdateLast", LocalDate.now().toString());

        configData.save();

        return true;
    }

    /**
     * After the first confirmation, the steps run in order. Matching jnlps are removed from the
     * Web Start cache and the local jnlp copy is deleted. The data and database folders are
     * deleted only after their own confirmations. Empty root folders are pruned, WepsBoot is
     * removed, and, if requested and confirmed, so is the projects folder.
     */
    protected  void uninstallWeps(boolean alsoDeleteRuns, boolean uninstallAll){

        JTextArea jta=bootMsgDlg.getTextArea();
        downloadProgressDialog cacheDlg = new downloadProgressDialog();

        logMsg("uninstallWeps");
        // Everything is gated on this first confirmation. showWsBootDialogYN returns YES_OPTION only
        // for Yes, so closing the window cancels.
        if(showWsBootDialogYN("WEPS will now uninstall itself and all of its local data fles. \nPlease confirm.",true)==JOptionPane.YES_OPTION) {

            String projDirStr=null;

            // The projects path is read before anything is deleted, because the config files are
            // removed further down.
            ConfigData configData = loadConfigData();
            projDirStr=configData.getData("CD-projects path");
            projDirStr=Util.parse(projDirStr);

            jta.append("Removing Weps program items from Javaws cache.\n");

            //MAIN LOOP-------------------------------------
            try {
                cacheDlg.setName("Un-cache Weps from local Java cache");
                cacheDlg.setLocation(CACHE_DLG_X, CACHE_DLG_X);
                cacheDlg.setVisible(true);

                cacheDlg.appendText("Getting cache enytry count\n");
                // If Web Start services are unavailable, the whole cache loop is skipped through
                // the catch below, and uninstall goes on with the file deletions.
                DownloadService downloadService = (DownloadService) ServiceManager.lookup("javax.jnlp.DownloadService");
                String[] cachedApps=checkCachedApps();

                cacheDlg.setProgressMax(cachedApps.length);
                cacheDlg.appendText("Scanning "+cachedApps.length+" WEPS cache entries\n");

                String thisVersionName;

                // Filtering is a case-sensitive substring test on each cached URL. The
                // all-versions mode matches only URLs containing "WEPS".
                if(uninstallAll){
                    thisVersionName="WEPS"; //uninstall all WEPS packages for this user (all versions we can find)
                }
                else {
                    // Reduces the launch URL to its version name. For example,
                    // ".../launch-weps-nrcs.jnlp" becomes "weps-nrcs".
                    thisVersionName = makeServerLaunchJnlpStr();
                    thisVersionName = new File(thisVersionName).getName();
                    thisVersionName = thisVersionName.replace(".jnlp", "");
                    thisVersionName = thisVersionName.replace("launch-", "");
                }
                System.out.println("uninstall: this Version Name="+thisVersionName);

                for (String urlStr : cachedApps) {

                    // One malformed cached URL leaves the loop through the catch, so the remaining
                    // entries are not checked.
                    URL url = new URL(urlStr);

                    cacheDlg.appendText("Scan: checking url=" + url.toString());
                    logMsg("removing cached apps: rulStr=" + urlStr);
                    logMsg("removing cached apps: thisVersionName=" + thisVersionName);
                    logMsg("removing cached apps: match=" + urlStr.contains(thisVersionName));

                    if(urlStr.contains(thisVersionName)){
                        if (downloadService.isResourceCached(url, null)) {
                            cacheDlg.appendText(" is cached, removing url=" + url.toString()+"\n");
                            downloadService.removeResource(url, null);
                        }
                        else {
                            cacheDlg.appendText(" not cached: url=" + url.toString()+"\n");
                        }
                    }

                    // Progress advances for every scanned entry, matched or not, so it reaches the
                    // count set above.
                    cacheDlg.incProgress();

                }
            } catch (UnavailableServiceException ex) {
                logMsg("Failed to obtain DownloadService: " + ex.toString(), true);
            } catch (MalformedURLException ex) {
                logMsg("Failed to obtain URL: " + ex.toString(), true);
            } catch (IOException ex) {
                logMsg("Failed to remove URL: " + ex.toString(), true);
            }

            cacheDlg.setVisible(false);

            logMsg("Uninstall: Delete: jnlp="+makeLocalLaunchLocalJnlpStr());

            //DEL THE REFERENCED JNLP
            File destFile;
            Path outPath;
            try {
                destFile=new File(makeLocalLaunchLocalJnlpStr());
                outPath=destFile.toPath();
                logMsg("Uninstall: Deleting: "+outPath.toString());
                cacheDlg.appendText("Uninstall: Deleting: "+outPath.toString()+"\n");
                Files.deleteIfExists(outPath);
            } catch (MalformedURLException ex){
                logMsg("installWepsData: Malformed URL in copy: "+ex,true);
            } catch (IOException ex){
                logMsg("installWepsData: IO error in copy: "+ex,true);
            }

            //CONFIRM AND REMOVE INSTALLED DATA -----------------------------------------

            File dir=new File(workingDirFull);
            if (showWsBootDialogYN("Weps program data directory:\n"+dir.getAbsolutePath()+"\n"+
                "This is where all of the Weps program data is kept.\n" +
                "(This is NOT your private run data.)\n" +
                "Delete this Weps directory?", true)==JOptionPane.YES_OPTION) {

                jta.append("Deleting program data files.\n");
                jta.append("Deleting " + dir.toString()+"\n");

                if(dir.exists()) {
                    Path dirPath=Paths.get(dir.getAbsolutePath());
                    delTree(dirPath);
                }


            }

            //CONFIRM AND REMOVE DATABASE FILES -----------------------------------------
            String databaseDirName=About.getUserWepsRoot().getAbsolutePath()+"/DataBases";
            databaseDirName+=isNRCSMode?"/NRCS":"/db";

            dir=new File(databaseDirName);
            if (showWsBootDialogYN("Weps database directory:\n"+dir.getAbsolutePath()+"\n"+
                "This is where all of the Weps database data is kept.\n" +
                "(This is NOT your private run data.)\n" +
                "Delete this Weps directory?", true)==JOptionPane.YES_OPTION) {

                jta.append("Deleting database files.\n");
                jta.append("Deleting " + dir.toString()+"\n");

                if(dir.exists()) {
                    Path dirPath=Paths.get(dir.getAbsolutePath());
                    delTree(dirPath);
                }

                // The same confirmation also removes the user WEPS folder, where `loadConfigData`
                // keeps the user config.
                dir=About.getUserWeps();
                if(dir.exists()) {
                    Path dirPath=Paths.get(dir.getAbsolutePath());
                    delTree(dirPath);
                }
            }

            //remove the user weps root when both the database and data dirs are empty
            dir= new File(About.getUserWepsRoot().getAbsolutePath()+"/"+"DataBases");
            if(dir.exists() && dir.isDirectory() && dir.list().length==0){
                dir= new File(About.getUserWepsRoot().getAbsolutePath()+"/"+ "Data");
                if(dir.exists() && dir.isDirectory() && dir.list().length==0){
                    System.out.println("  dirs are empty, deleting:"+dir.getParentFile().getAbsolutePath());
                    Path dirPath=Paths.get(dir.getParentFile().getAbsolutePath());
                    delTree(dirPath);
                }
            }


            // Removed without asking. It holds the boot log and the local jnlp copies.
            Path dirPath = Paths.get( About.getUserWepsRoot().getAbsolutePath() + "/WepsBoot");
            jta.append("Deleting WepsBoot dir\n");
            jta.append("Deleting " + dirPath.toString()+"\n");

            delTree(dirPath);

            // Run data is touched only with the `-wsAddUninstallRuns` flag, a projects path from
            // the config and a separate confirmation.
            if(alsoDeleteRuns) {
                jta.append("Checking for / deleting user files.\n");
                if(projDirStr!=null) {
                    dir = new File(projDirStr);
                    if (dir.exists() && JOptionPane.YES_OPTION == showWsBootDialogYN("Found user projects directory:\n" + dir.getAbsolutePath() + "\n" +
                            "This is where all of your run data is kept.\n" +
                            "Delete this directory?", true)) {
                        dirPath=Paths.get(dir.getAbsolutePath());
                        delTree(dirPath);
                    }
                }
            }

        }
        // Appended even when the first confirmation is declined.
        jta.append("Weps uninstall complete.\n");
    }

    /**
     * Files are deleted as they are visited, and each directory only after its contents, so every
     * directory is empty when removed. The first failed delete stops the walk; it is logged, and
     * the rest of the tree remains. Progress counts directories too, so it can pass the file-count
     * maximum.
     */
    private void delTree(Path treePath){
        downloadProgressDialog delDlg=new downloadProgressDialog();

        delDlg.setName("Uninstall local Weps files");
        delDlg.setLocation(DEL_DLG_X,DEL_DLG_X);
        delDlg.setVisible(true);
        delDlg.appendText("Getting file count\n");

        int fileCnt=countFiles(new File(treePath.toString()));

        delDlg.setProgressMax(fileCnt);
        delDlg.appendText("Deleting WEPS application files\n");

        try {
            Files.walkFileTree(treePath,new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Files.delete(file);
                    delDlg.incProgress();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                    Files.delete(dir);
                    delDlg.incProgress();
                    return FileVisitResult.CONTINUE;
                }
            }
            );
        } catch (IOException ex) {
            logMsg("Exception in delTree:"+ex,true);
        } finally {
            delDlg.setVisible(false);
        }
    }

    /**
     * Counts only non-directory entries, recursively. An unreadable directory or a plain file
     * yields a null listing and counts 0.
     */
    private int countFiles(File file){
        File[] files=file.listFiles();
        int count=0;
        if(files!=null) {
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
     * Builds an empty key store holding only the bundled certificate and installs a TLS context on
     * it as the JVM default. Later default TLS connections therefore validate servers against this
     * one certificate alone. On any failure the process exits with status 0.
     */
    protected boolean insertWepsCert(){
        try {
            logMsg("Insert data-server.example ssl certificate");
            String certFilename = "Resources/infosys.ars.usda.gov-symantec.crt";
            String certAlias = "infosys.ars.usda-symantec";
            Certificate cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(WebStartBoot.class.getResourceAsStream(certFilename));

            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null stream and password initializes an empty in-memory store.
            keys.load(null, null);

            if(!keys.containsAlias(certAlias)){
                keys.setCertificateEntry(certAlias,cert);
            }

            TrustManagerFactory tmf= TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);

            SSLContext sslcontextCSIP = SSLContext.getInstance("TLS");
            sslcontextCSIP.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(sslcontextCSIP);

        } catch (IOException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | CertificateException failureToAdd) {
            logMsg("Failed to add ssl certificate", true);
            logMsg("Web Start: -wsUseWepsCert specified, but Failed to add ssl certificate. Exiting");
            logMsg(failureToAdd.getMessage());
            System.exit(0);
        }
        return true;
    }

    /**
     * Only the first cached entry's date is checked. A date after the minimum keeps the local
     * copy. An earlier date, or a minimum that will not parse, recopies the jnlp and writes a date
     * note beside it. With no cache entry at all, the jnlp is recopied and the next launch is sent
     * to the server URL.
     */
    protected void checkWepsJnlpUpdate() {
        Long[] dates = getResourceDates(makeServerLaunchJnlpStr(), null, 1);

        boolean recopyJnlpFromServer=true;
        if (dates.length > 0) {
            // `DateFormat.format(Object)` accepts a `Number` as epoch milliseconds, so the `Long`
            // needs no conversion to `Date`.
            String existingJnlpDateStr = DateFormat.getDateInstance().format(dates[0]);
            logMsg("  checkWepsJnlpUpdate, jnlp dateStr="+existingJnlpDateStr);
            logMsg("  checkWepsJnlpUpdate, specified min dateStr="+minWepsJnlpDateStr);
            try {
                Date minDate = DateFormat.getDateInstance().parse(minWepsJnlpDateStr);
                Date jnlpDate = new Date(dates[0]);
                if (minDate.before(jnlpDate)){
                    recopyJnlpFromServer=false;
                }
            } catch (ParseException ex) {
                logMsg("  checkWepsJnlpUpdate, specified min date Conversion error:" + minWepsJnlpDateStr);
                logMsg("                       defaulting to clear and reload GUI jnlp");
            }
        }
        else { //nothing in cache
            logMsg("  checkWepsJnlpUpdate, server jnlp not found in cache, re-invoking from server this cycle.");
            updateJnlpInvocation=true;
        }

        if (recopyJnlpFromServer) {
            logMsg("  checkWepsJnlpUpdate, re-copying server jnlp to local");
            createLocalJnlpCopy();

            //createLocalJnlpCopy does its own exception handling on the copy, if it fails, this write should
            //still be ok to provide a debug date stamp file
            OutputStreamWriter streamw=null;
            try {
                // For example, "launch-local-weps.jnlp" becomes "launch-local-weps-date.txt".
                String dateFileName = makeLocalLaunchLocalJnlpStr().replaceFirst("\\.jnlp", "-date.txt");
                streamw =new OutputStreamWriter(new FileOutputStream(dateFileName));
                streamw.write("specified min date:"+ minWepsJnlpDateStr + "\n");
                if (dates.length > 0) {
                    streamw.write("existing jnlp date:"+ DateFormat.getDateInstance().format(dates[0])+"\n");
                }
                streamw.write("update date:" + DateFormat.getDateInstance().format(new Date())+"\n");
            } catch (FileNotFoundException ex) {
                logMsg("  checkWepsJnlpUpdate, write date.txt failure");
            } catch (IOException ex) {
                logMsg("  checkWepsJnlpUpdate, write date.txt failure");
            }
            finally {
                try {
                    if (streamw != null) {
                        streamw.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * An update runs in any of these cases: the installed data is below `minDataVer`, optionally
     * after clearing the files cache; more days have passed than `CD-WS-UpdateFreq` allows; or
     * either entry is missing or invalid. A missing frequency is saved as 15. It always returns
     * true.
     */
    protected boolean updateWeps(boolean useLocalInstall) {

        logMsg("updateWeps, start");

        //looks for and initiates invokation of a newer jnlp
        checkWepsJnlpUpdate();

        ConfigData configData=loadConfigData();

        boolean doUpdate=false;

        if (!checkInstalledWepsDataVerCurrent()) {
            doUpdate=true;
            if(clearFilesCacheOnUpdate){
                clearFilesCache();
            }
        }
        else { //current data in place, simply check for update
            String updateFreqStr = configData.getData("CD-WS-UpdateFreq");
            if (updateFreqStr != null) {
                String updateLastStr=configData.getData("CD-WS-UpdateLast");
                LocalDate lastDate=null;
                if(updateLastStr!=null) {
                    try {
                        lastDate = LocalDate.parse(updateLastStr);
                    } catch (DateTimeParseException ex) {
                         //invalid date, treated as missing below
                    }
                }
                if(lastDate!=null){ //valid
                    long elapsedDays=ChronoUnit.DAYS.between(lastDate,LocalDate.now());
                    // For example, with a frequency of "15", a gap of 20 days updates but exactly
                    // 15 does not. A non-numeric frequency throws `NumberFormatException` out of
                    // this method.
                    if (elapsedDays > Integer.parseInt(updateFreqStr)) {
                        doUpdate=true;
                    }
                }
                else {
                    logMsg("updateWeps: WS invalid/missing last update in config entry(CD-WS-UpdateLast)");
                    logMsg("updateWeps: WS last update value:"+updateLastStr);
                    logMsg("updateWeps: WS assuming update");
                    doUpdate=true;
                }
            } else {
                logMsg("updateWeps: WS invalid/missing update frequency in config entry(CD-WS-UpdateFreq)");
                logMsg("updateWeps: WS assuming update");
                doUpdate=true;
                logMsg("updateWeps: WS setting a default update frequency in config to : 15");
                configData.setData("CD-WS-UpdateFreq", "15"); //default, days between checks
                configData.save();
            }
        }

        if(doUpdate){

            String endPoint="";
            WsWepsInstaller wsInstallerMain=null;
            WsCsipRunner installRunner=null;

            if(useLocalInstall){
                 installRunner = new WsCsipRunner();

                 Path jnlpPath=findJnlpPath(makeServerLaunchJnlpStr());
                 if(jnlpPath!=null){
                    logMsg("updateWeps: Got a path to the jnlp on disk");
                    installRunner.runDataEndpoint(jnlpPath.getParent().getParent().toString(),"http://localhost:8085");
                    endPoint="http://localhost:8085"+CsipDataInstance.endpointExtData;
                    wsInstallerMain = new WsWepsInstaller(endPoint);
                 }

            }
            if(wsInstallerMain==null) { // not local, or the jnlp is not on disk
               // Uses the endpoint that `initConfigData` stored at install time, not the current
               // `dataServerEndpoint`.
               endPoint=configData.getData("CD-SC-dataHandler-endpoint");
               logMsg("updateWeps:  getting data endpoint from config before launch:"+endPoint);
               endPoint+=CsipDataInstance.endpointExtData;
               wsInstallerMain = new WsWepsInstaller(endPoint);
            }

            wsInstallerMain.addMessage("Checking for updates to the WEPS program data files.");
            wsInstallerMain.addMessage("Updating from: "+endPoint+".");
            wsInstallerMain.addMessage("The main WEPS screen will open shortly.");
            if(isNRCSMode){
                wsInstallerMain.setNRCSMode();
            }

            long downloadTime=System.currentTimeMillis();

            logMsg("updateWeps: working dir:" + workingDirFull);
            wsInstallerMain.doInstall(false, workingDirFull);
            float downloadSpeedAvg = wsInstallerMain.waitForFinish();
            logMsg("updateWeps: download speed average:" +String.format("%,.2f", downloadSpeedAvg)+" bytes/sec");
            downloadTime = System.currentTimeMillis()-downloadTime;
            logMsg("updateWeps: download elapsed time:" +String.format("%,d",downloadTime/1000)+" seconds");

            configData.setData("CD-WS-DownloadSpeedActualAverage", String.format("%,.2f", downloadSpeedAvg));
            configData.setData("CD-WS-DownloadTimeActual", String.format("%,d",downloadTime/1000));
            // The date is stamped only when an update actually ran, so the day count restarts from
            // here.
            configData.setData("CD-WS-UpdateLast", LocalDate.now().toString());
            configData.save();

            if(installRunner!=null){
                installRunner.stopRunningData();
            }

            //delete any obsolete NRCS data subdir
            try {
                // `FileUtils.deleteDirectory` simply returns when the folder is absent, so this is
                // a no-op after the first removal.
                FileUtils.deleteDirectory(new File(workingDirFull, "NRCS"));
            } catch (IOException ex) {
            }
        }

        return true; //nothing to update is fine
    }

    /**
     * Always returns `NO_OPTION`, because "OK" does not contain "Yes".
     */
    protected int showWsBootDialogOk(String msg, boolean showWepsIcon){
        return showWsBootDialog(new Object[]{msg},JOptionPane.INFORMATION_MESSAGE,JOptionPane.DEFAULT_OPTION,new String[] {"OK"},showWepsIcon);
    }

    protected int showWsBootDialogYN(String msg, boolean showWepsIcon){
        return showWsBootDialog(new Object[]{msg},JOptionPane.QUESTION_MESSAGE,JOptionPane.YES_NO_OPTION,new String[] {"Yes","No"},showWepsIcon);
    }

    //handles the optional presentation of a weps icon alongside the message
    protected int showWsBootDialog(Object[] msg,  int msgType,  int optionType,  String[] options, boolean showWepsIcon){
        // Returns YES_OPTION only when the chosen option text contains "Yes". Closing the window or
        // pressing OK gives NO_OPTION. The icon is scaled to 50×50 and shown before the message.
        int ret=JOptionPane.NO_OPTION;

        // The icon is put before the message array in a new array, so `JOptionPane` shows the icon
        // above the message lines.
        if(showWepsIcon) {
            ImageIcon wepsIcon = new ImageIcon(
                new ImageIcon(About.getWeruIconImage()).getImage().getScaledInstance(50, 50, java.awt.Image.SCALE_SMOOTH));
            ArrayList<Object> t= new ArrayList<Object>();
            t.add(wepsIcon);
            t.add(msg);
            msg=t.toArray();
        }

        JOptionPane pane = new JOptionPane(msg,
                msgType, optionType, null, options);

        JDialog dialog = pane.createDialog("Weps Manager message");
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true); // for an always on top dialog
        // Application modality makes `setVisible` block until the dialog closes, so `getValue`
        // below reads the final choice.
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL );
        dialog.setVisible(true);

        Object o = pane.getValue();
        if(o!=null) {
            // The options are plain strings, so any non-null value is one of them and the cast
            // holds.
            ret = ((String) o).contains("Yes") ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
        }

        return ret;
    }

    protected void logMsg(String msg){
        logMsg(msg,false);
    }

    /**
     * Messages before `setupLogging` are dropped, not buffered. Normal messages go out at WARN so
     * they pass the console threshold as well as the file one.
     */
    protected void logMsg(String msg,boolean isError){
        if(loggingReady){
            if(isError) {
                logger.error("WebStartBoot: " + msg);
            }
            else{
                logger.warn("WebStartBoot: "+msg);
            }
        }
    }

    //======================= Webstart methods ===================
    //===================== javaws download mthods ===============
    protected DownloadService2 getDlService2(){
        return (DownloadService2)getWebStartService("javax.jnlp.DownloadService2");
    }

    protected DownloadService getDlService(){
        return (DownloadService) getWebStartService("javax.jnlp.DownloadService");
    }

    protected IntegrationService getIntegrationService(){
        return (IntegrationService)getWebStartService("javax.jnlp.IntegrationService");
    }

    /**
     * Returns null when the service is unavailable. The typed getters pass that null on, so
     * callers must check it.
     */
    protected Object getWebStartService(String serviceName) {

        Object service = null;

        try {
            service = ServiceManager.lookup(serviceName);
        } catch (UnavailableServiceException ex) {
            logMsg("Failed to obtain service from java web start: " + ex.toString(),true);
        }
        return service;
    }

    /**
     * The regex matches any cached URL with "weps" before a later "jnlp", in lowercase.
     */
    protected String[] checkCachedApps(){ //finds cached weps jnlps for any version
        return checkCachedResources(".*weps.*jnlp",null,1);
    }
    //uses the short form of the download service to return a list of cached resources matching a spec
    protected String[] checkCachedResources( String reqUrl, String ver, int type){

        ArrayList<String> retVals = new ArrayList<String>();

        DownloadService2.ResourceSpec[] retSpecs=getResourceSpecs(reqUrl,ver, type);
        if(retSpecs!=null) {
            for(DownloadService2.ResourceSpec s: retSpecs) {
                retVals.add(s.getUrl());
            }
        }
        else {
            logMsg("checkCachedResources: getCachedResources returned null", true);
        }

        return retVals.toArray(new String[0]);
    }

    protected DownloadService2.ResourceSpec[] getResourceSpecs(String reqUrl, String ver, int type){

        DownloadService2.ResourceSpec[] retSpecs=null;

        logMsg("getResourceSpecs: Requested url="+reqUrl);

        DownloadService2 dlService = getDlService2();
        if(dlService!=null) {
            DownloadService2.ResourceSpec spec = new DownloadService2.ResourceSpec(reqUrl,ver,type);
            retSpecs = dlService.getCachedResources(spec);
        }
        else {
            logMsg("getResourceSpecs: get service returned null", true);
        }

        return retSpecs;
    }

    //returns the last modified dates of the cached resources matching a spec
    protected Long[] getResourceDates(String reqUrl, String ver, int type){
        ArrayList<Long> retVals = new ArrayList<Long>();

        DownloadService2.ResourceSpec[] retSpecs=getResourceSpecs(reqUrl,ver, type);
        if(retSpecs!=null) {
            for (DownloadService2.ResourceSpec s : retSpecs) {
                retVals.add(s.getLastModified());
            }
        }
        else{
            logMsg("getResourceDate: getCachedResources returned null", true);
        }
        return retVals.toArray(new Long[0]);
    }

    //clears the whole java web start cache using javaws
    protected void clearJavaWebStartCache(){

        ProcessBuilder pb = new ProcessBuilder("javaws", "-Xclearcache");
        try {
            Process p = pb.start();
            p.waitFor();
        } catch (Exception e) {
            logMsg(e.getMessage());
        }
    }

    /**
     * Each URL is handled separately, so one malformed or failing entry is logged and the rest are
     * still removed.
     */
    protected void deleteResources(String[] resourceUrls, DownloadService dlService){
        for(String resourceUrl: resourceUrls) {
            try {
                URL url = new URL(resourceUrl);
                System.out.println("clearJavaWebStartCache, removing " + url);
                dlService.removeResource(url, null);
            } catch (MalformedURLException ex) {
                logMsg("clearJavaWebStartCache: malformed Url exception", true);
            } catch (IOException ex) {
                logMsg("clearJavaWebStartCache: io exception", true);
            }
        }
    }

    //checks the size of the log file and, if over 3M bytes, keeps only about its last 2M bytes
    protected int checkLog(){
        int ret=0; //no action
        if(logFileName!=null){
            File f = new File(logFileName);
            // For example, a 3,500,000-byte log is renamed to logTmp.bak. The first 1,500,000
            // bytes are skipped, the rest of the partial line is discarded, and the remainder is
            // copied into a new file under the old name. The result stays -1 unless every step
            // completes.
            if(f.length()>3000000){
                System.out.println("checkLog: log exceeds max length, truncating");
                ret=-1; //action failed/aborted
                f.renameTo(new File(f.getParentFile(),"logTmp.bak"));
                File tmpf=new File(f.getParentFile(),"logTmp.bak");
                try {
                    FileOutputStream outStream = new FileOutputStream(f);
                    FileInputStream inStream = new FileInputStream(tmpf);
                    inStream.skip(tmpf.length()-2000000);
                    while (inStream.read()!='\n'); //end of line
                    int cnt;
                    byte[] buffer= new byte[1000];
                    while ((cnt=inStream.read(buffer))>0){
                        outStream.write(buffer,0,cnt);
                    }
                    outStream.close();
                    inStream.close();
                    tmpf.delete();
                    ret=1;//action successful
                } catch (FileNotFoundException ex) {
                    System.out.println("checkLog: file error, done");
                } catch (IOException ex) {
                    System.out.println("checkLog: file error, done");
                }
            }
        }
        return ret; //doing nothing is good too
    }

    /**
     * Reports true when the integration service is unavailable. False means at least one of the
     * desktop and menu shortcuts is missing.
     */
    protected boolean checkShortcuts(){
        boolean res=true;
        IntegrationService is= getIntegrationService();
        if(is!=null) {
            if(!is.hasDesktopShortcut()){
                System.out.println("checkShortcuts: no desktop shortcut");
                res=false;
            }
            if(!is.hasMenuShortcut()){
                System.out.println("checkShortcuts: no menu shortcut");
                res=false;
            }
        }
        return res;
    }

    protected void clearFilesCache(){
        // The files cache is a sibling of the working directory, one level up. Each subfolder is
        // deleted in its own try, so one failure does not stop the rest.
        File cacheDir = new File(workingDirFull+"/../filesCache");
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
     * Expected as "major.minor.patch" for `parseVersion`. An empty string turns the check off.
     */
    public void setMinDataVer(String ver){
        minDataVer=ver;
    }

    /**
     * Any case of "nrcs" in the name switches on NRCS mode. That sets the `About` flag and
     * rewrites the config path.
     */
    public void setLaunchJnlpName(String name){
        launchJnlpName=name;
        if(launchJnlpName.toLowerCase().contains("nrcs")){
            setNrcsMode();
        }
    }

    public void setJnlpMenuPath(String path){
        jnlpMenuPath=path;
    }

    public void setClearFilesCacheOnUpdate(boolean val){
        clearFilesCacheOnUpdate=val;
    }

    //===========================================================
    public void initMsgDialog(){
        getMsgDlg().setLocation(BOOT_DLG_X,BOOT_DLG_X);
        getMsgDlg().getProgressBar().setVisible(false);
        getMsgDlg().appendText("WEPS is starting up...\n");
        getMsgDlg().appendText("Loader version " + WSB_VERSION + "\n");
        getMsgDlg().setVisible(true);
    }

}
