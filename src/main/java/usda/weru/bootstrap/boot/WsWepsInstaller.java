/*
 * Installs or updates a local data package from a remote data server, reporting progress and
 * messages through a downloadProgressDialog. install waits for the server to answer and builds a
 * CsipDownloadInterface over the Data and DataBases directories. It downloads only when the local
 * version check fails, and on Linux it adds execute bits under Data/bin. doInstall runs this on
 * the calling thread; doInstallInProcess runs it on a background thread that waitForData or
 * waitForFinish poll until it ends, and that stopRunning interrupts. setDataServerEndpoint chooses
 * the server base URL by probing candidates in order.
 */
package usda.weru.bootstrap.boot;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;

/**
 * Class WsWepsInstaller
 * 
 *  installs or updates the WEPS data package from a CSIP data server; the download can run in its own thread
 */
public class WsWepsInstaller {
    protected boolean running;
    /**
     * After construction this always ends with endpointExtData.
     */
    protected String endPointPath;   
    /**
     * Receives messages, progress and speed data; waitForFinish disposes it.
     */
    protected downloadProgressDialog dlg;

    /**
     * Set only by doInstallInProcess and cleared by waitForData once the thread has ended.
     */
    private Thread downloadThread; 
    private boolean isNRCSmode;
        /**
         * Tried in order by setDataServerEndpoint when the parameter endpoint does not answer.
         */
        public static final String[] dataServerEndpointDefaults = {"http://csip.example:8092", "https://data.example"};
        /**
         * Appended to base URLs both for installs and for probing candidate servers.
         */
        public static String  endpointExtData = "/csip-weps-dataHandler";
    public static final String installDataDirName = "Data";
    public static final String installDataBaseDirName = "DataBases";
    
    private Logger logger = Logger.getLogger(WsWepsInstaller.class.getName());
      
    public WsWepsInstaller(String endPointPath)
    {
        this(endPointPath, null);
    }
    public WsWepsInstaller(String endPointStr, downloadProgressDialog dlg)
    {
        running = false;
        this.endPointPath = endPointStr;
        // Appends the handler path unless it is already there, so passing either the base URL or
        // the full path gives the same endpoint.
        if (!endPointPath.endsWith(endpointExtData))
            endPointPath += endpointExtData;
        
        // With no dialog supplied, one is created and shown at once, so addMessage always has a
        // target.
        if (dlg == null) {
            dlg = new downloadProgressDialog();
            dlg.setVisible(true);
        }
        this.dlg = dlg;
        addMessage("Data server url: " + endPointPath);
        this.isNRCSmode = false;
    }
    
    public void addMessage(String msg)
    {
        dlg.appendText(msg + "\n");
    }
    
    public void clearMessage()
    {
        dlg.setMainText("");
    }


    /**
     * Blocks until any background install ends, then reads the average speed from the dialog
     * before disposing it, because the value lives in the dialog.
     */
    public float waitForFinish()
    {
     waitForData();
        
        // all done, close dlg and return
        float downloadSpeedAvg = dlg.getSpeedAvg();
        dlg.dispose();   
        return downloadSpeedAvg;
    }
    
    public void setNRCSMode() {
        isNRCSmode = true;
    }
    
    public void doInstall(String destDirName, String buildName) throws Exception 
    {
        // Accepts either the install root or its Data directory; example: "/opt/weps/Data" becomes
        // "/opt/weps", so Data is not nested twice.
        if (destDirName.endsWith(installDataDirName))
            destDirName = new File(destDirName).getParentFile().getAbsolutePath();
        
        dlg.setMainText("WEPS data Install / Update");
        dlg.setProgressIndeterminate(true);
        dlg.setAlwaysOnTop(true);
        // Places the dialog at half its own width and height from the screen origin.
        dlg.setLocation(dlg.getWidth()/2, dlg.getHeight()/2);
        dlg.setVisible(true);
        // Runs on the calling thread, so exceptions from install reach the caller.
        install(dlg.getProgressBar(), dlg.getTextArea(), destDirName, installDataDirName, installDataBaseDirName, buildName);
    }
    
    /**
     * Starts install on a new thread and returns at once; callers learn that it ended only through
     * waitForData or waitForFinish, and failures are only logged.
     */
    public void doInstallInProcess(final JProgressBar pBar, final JTextArea jta, final String destDirName, final String DataDirName, final String DataBaseDirName, final String buildName) {
        Runnable runnableDownLoader = new Runnable() {
            @Override public void run() {
                try {
                    install(pBar, jta, destDirName, DataDirName, DataBaseDirName, buildName); 
                } catch (Exception ex) {   // must catch exception to allow thread finish
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        };
                
        downloadThread = new Thread(runnableDownLoader);
        downloadThread.start();
    }    
        
    
    public void waitForData() 
    {
        if (downloadThread != null) {
            // Polls once per second; an interrupt of the waiting thread stops the wait but not the
            // download, leaving downloadThread set.
            while (downloadThread.isAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    System.err.println("Interrupt found in downloadServices");
                    break;
                }
            }
            if (!downloadThread.isAlive())
                downloadThread = null;
        }
    }    
    
    public void stopRunning() 
    {
        // Only sends an interrupt; the download stops only if install or the code it calls
        // responds to it.
        if (downloadThread != null && downloadThread.isAlive())
            downloadThread.interrupt();
    }
    
    public void install(JProgressBar pBar, JTextArea jta, String destDirName, String DataDirName, String DataBaseDirName, String buildName) throws Exception 
    {
        // Time budget for clientCheckConnect: 30 seconds, or 60 seconds when the endpoint contains
        // "localhost".
        int timeoutMillis = 30000;
        if (endPointPath.contains("localhost")) 
            timeoutMillis *= 2;
        addMessage("Timeout = " + timeoutMillis/1000 + " seconds.");

        if (WepsCsipUtil.clientCheckConnect(endPointPath, timeoutMillis)) {
            CsipDownloadInterface csipInterface; 
            try {
                // The Data path is passed twice and the DataBases path once, all under
                // destDirName; an IOException from construction is rethrown unchecked.
                csipInterface = new CsipDownloadInterface(endPointPath, new File(destDirName, DataDirName).getPath(),
                        new File(destDirName, DataDirName).getPath(), new File(destDirName, DataBaseDirName).getPath());
            } catch (IOException ex) {
                logger.log(Level.SEVERE,null, ex);
                throw new RuntimeException("Install process to get result::",ex);
            }   
            if (isNRCSmode) {
                csipInterface.setNRCSMode();
                addMessage("NRCS mode.");
            }            

            // Downloads only when the local version check returns false; otherwise the installed
            // package stays as it is and only the Linux permission step runs.
            if (!csipInterface.checkLocalDownloadVersion()) {
                addMessage("New data package version found:" + csipInterface.getVersionStr());
                addMessage("Installing updated data package.");
                csipInterface.doDownload(dlg, jta, buildName);                
            }

            // Matches any os.name containing "linux" in any letter case, since POSIX permissions
            // are set only there.
            if (System.getProperty("os.name").toLowerCase().contains("linux"))
            {
                File binDir = new File(destDirName, DataDirName);
                binDir = new File(binDir, "bin");
                if (binDir.exists())
                    setlinuxFilePerms(binDir);
            }
        }
        else {
            // Without a connection the user sees a modal error, the dialog is closed, and the
            // caller gets an exception.
            JOptionPane.showMessageDialog(null, "Did not connect to data server:" + endPointPath, "Error", JOptionPane.ERROR_MESSAGE);
            System.err.println("Did not connect to endpoint:" + endPointPath);
            if (dlg != null)
                dlg.dispose();
            throw new Exception("Install process, Did not connect to endpoint:" + endPointPath);
        }
    } 
    
  
    // only set for specific /bin directories
    protected void setlinuxFilePerms(File destDir)
    {
        try {
            // Visits every file under the directory at any depth; directories themselves are not
            // changed.
            Files.walkFileTree(destDir.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
                     // Starts from the current permission set, so existing bits are kept and
                     // execute is only added.
                     Set<PosixFilePermission> perms = Files.getPosixFilePermissions(filePath);
                     // add execute permission for owner, group and others
                     perms.addAll(EnumSet.of(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE));

                     // An IOException here ends the whole walk and leaves the remaining files
                     // unchanged.
                     Files.setPosixFilePermissions(filePath, perms);
                     return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            logger.log(Level.SEVERE,"setlinuxFilePerms error", ex);
        }
    }
    
    
    /**
     * Returns the first base URL whose handler path answers a 500 ms HEAD probe, trying the
     * parameter, then each default in order, then the codebase host; the result excludes
     * endpointExtData and is empty when nothing answers.
     */
    public static String setDataServerEndpoint(String epParm, String codeBaseStr) {
        String dataServerEndpoint = "";
        if (epParm != null && epParm.length() > 0) {
            if (WepsCsipUtil.ping(epParm + endpointExtData, 500) > -1) {
                dataServerEndpoint = epParm;
                Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to parm:" + dataServerEndpoint);
            }
        }
        
        if (dataServerEndpoint.length() <= 0) {
            for (String ep : dataServerEndpointDefaults) {
                if (WepsCsipUtil.ping(ep + endpointExtData, 500) > -1) {
                    dataServerEndpoint = ep;
                    Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to default:" + dataServerEndpoint);
                    break;
                }
            }
        }
        
        // fall back to the JNLP codebase - which may be an arbitrary URL's (especially if not using codebase-override)
        if (dataServerEndpoint.length() <= 0) {     
            String ep = codeBaseStr; // - need [http[s]]://url:port[/..]
            try {
                URL serverUrl = new URL(ep);
                int port = serverUrl.getPort();
                if (port > 0) {
                    ep = serverUrl.getProtocol()+"://"+serverUrl.getHost()+":"+serverUrl.getPort();
                } else {
                    ep = serverUrl.getProtocol()+"://"+serverUrl.getHost();
                }
            } catch (MalformedURLException ex) {
                // A malformed codebase is replaced by a fixed URL, which is then probed like the
                // other candidates.
                ep = "https://data.example";
            }   

            if (WepsCsipUtil.ping(ep + endpointExtData, 500) > -1) {
                dataServerEndpoint = ep;
                Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to fallback:" + dataServerEndpoint);
            }
        }
        
        // An empty result is only logged; callers still receive the empty string.
        if (dataServerEndpoint.length() <= 0) { 
            Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.SEVERE, "unable to set dataServerEndpoint");
        }
            
        return dataServerEndpoint;
    }
}
