/*
 * Runs a WEPS data install or update on a background thread and reports progress through a
 * downloadProgressDialog. doInstall prepares the dialog and calls doInstallInProcess, which starts
 * the download thread. That thread checks the endpoint, builds a CsipDownloadInterface aimed at
 * the DataBases folder under the user WEPS root, and downloads only when the local version check
 * fails. waitForData and waitForFinish block by polling that thread. setNRCSMode must come before
 * the thread reads the flag, so before doInstall.
 */
package usda.weru.bootstrap.webstart.installer;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import usda.weru.bootstrap.boot.CsipDownloadInterface;
import usda.weru.bootstrap.boot.WepsCsipUtil;
import usda.weru.util.About;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;

public class WsWepsInstaller {
    protected boolean running = false;
    protected String endPointPath;
    protected downloadProgressDialog dlg;
    /**
     * Set by doInstallInProcess and cleared by waitForData once the thread has ended; null means
     * nothing is left to wait on.
     */
    private Thread downloadThread;
    private boolean isNRCSmode;

    public WsWepsInstaller(String endPointPath) {
        this(endPointPath, null);
    }

    /**
     * A null dialog is replaced by a new one shown at once; a passed-in dialog is kept as it is.
     */
    public WsWepsInstaller(String endPointPath, downloadProgressDialog dlg) {
        this.endPointPath = endPointPath;
        if (dlg == null) {
            dlg = new downloadProgressDialog();
            dlg.setVisible(true);
        }
        this.dlg = dlg;
        this.isNRCSmode = false;
    }

    public void addMessage(String msg){
        dlg.appendText(msg + "\n");
    }

    public void clearMessage(){
        dlg.setMainText("");
    }

    /**
     * The average is read before dispose, and the dialog's close button does nothing, so this is
     * how it gets closed. With no download started it returns at once.
     */
    public float waitForFinish(){
        waitForData();     // Wait for data download to end
        float downloadSpeedAvg =  dlg.getSpeedAvg();
        dlg.dispose();
        return downloadSpeedAvg;
    }

    public void setNRCSMode() {
        this.isNRCSmode = true;
    }

    public void doInstall(boolean autoCloseDlg, String destDirName) {
        doInstall(autoCloseDlg,destDirName, null);
    }
     /**
      * Returns right after starting the download. With autoCloseDlg a second thread waits, closes
      * the dialog and then stops dataRunner if one was given.
      */
     public void doInstall(boolean autoCloseDlg, String destDirName, WsCsipRunner dataRunner) {
        this.running = true;
        dlg.setMainText("WEPS data Install / Update");
        dlg.setProgressIndeterminate(true);
        dlg.setAlwaysOnTop(true);
        dlg.setLocation(dlg.getWidth() / 2, dlg.getHeight() / 2);
        dlg.setVisible(true);
        doInstallInProcess(dlg.getProgressBar(), dlg.getTextArea(),destDirName);
        if (autoCloseDlg) {
            Runnable runnableWaitEnd = new Runnable() {
                public void run() {
                    waitForFinish();
                    if(dataRunner != null){
                        dataRunner.stopRunningData();
                    }
                }
            };
            new Thread(runnableWaitEnd).start();
        }
    }

    public void doInstallInProcess(final JProgressBar pBar, final JTextArea jta, final String destDirName) {
        Runnable runnableDownLoader = new Runnable() {
            public void run() {
                // 30 seconds, or 60 when the endpoint path contains "localhost".
                int timeoutMillis = 30000;
                if (endPointPath.contains("localhost")) {
                    timeoutMillis *= 2;
                }
                addMessage("Timeout = " + timeoutMillis / 1000 + " seconds.");
                if (WepsCsipUtil.clientCheckConnect(endPointPath, timeoutMillis)) {
                    CsipDownloadInterface csipInterface;
                    try {
                        csipInterface = new CsipDownloadInterface(endPointPath, destDirName, destDirName,
                                new File(About.getUserWepsRoot(), "DataBases").getAbsolutePath());
                    } catch (IOException ex) {
                        Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.SEVERE, null, ex);
                        // Thrown on the download thread, so it ends only that thread; the caller
                        // of doInstallInProcess sees no exception.
                        throw new RuntimeException("Install process to get result::", ex);
                    }
                    if(isNRCSmode){
                        csipInterface.setNRCSMode();
                        addMessage("NRCS mode.");
                    }
                    // When the local copy already matches, the thread ends with no further
                    // message.
                    if (!csipInterface.checkLocalDownloadVersion()) {
                        addMessage("New data package version found:" + csipInterface.getVersionStr());
                        addMessage("Installing updated data package.");
                         try {
                             csipInterface.doDownload(dlg,jta,About.getWsBuildName());
                        } catch (Exception e) {
                           addMessage("WEPS data download failed: " + e.getMessage());
                        }                        
                    }
                }else{
                    System.err.println("Did not connect to endpoint:" + endPointPath);
                    throw new RuntimeException("Install process,Did not connect to endpoint:" + endPointPath);    
                }
            }
        };
        downloadThread = new Thread(runnableDownLoader);
        downloadThread.start();  
    }
    
    /**
     * Polls once a second. An interrupt of the waiting thread ends the wait early and keeps the
     * field, so a later call can wait again.
     */
    public void waitForData(){
        if(downloadThread != null) {
            while(downloadThread.isAlive()){
                try{
                    Thread.sleep(1000);
                }catch(InterruptedException ex){
                    System.err.println("Interrupt found in downloadServices");
                    break;
                }
            }
            if(!downloadThread.isAlive()){
                downloadThread = null;
            }
        }
    }   
    
    public void stopRunning(){
        if(downloadThread != null && downloadThread.isAlive()){
            downloadThread.interrupt();
        }
    }
}
