package weps.ws.csipInterface.downloader;

/**
 * The progress and speed feedback CsipDownloadInterface gives a download dialog.
 */
public interface wepsDownloadDialogIf {

    public void startSpeedTimer();

    public void stopSpeedTimer(long bytes);

    public void setProgressMax(int max);

    public void setProgress(int progress);

    public void setProgressIndeterminate(boolean state);

    public void setProgressComplete();

    public void appendMsgTxt(String msg);
}
