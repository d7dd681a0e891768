/*
 * A non-modal Swing dialog that shows install messages, an overall progress bar and a vertical
 * download-speed gauge, and implements wepsDownloadDialogIf so a downloader can drive it. Messages
 * go to an auto-scrolling text area, and the progress bar is set by value, by maximum, or stepped
 * from an internal counter. Speed readings come from setSpeed directly or from a
 * startSpeedTimer/stopSpeedTimer pair that divides a byte count by elapsed seconds. Each reading
 * may rescale the gauge, recolors it against two thresholds and is added to a running total that
 * getSpeedAvg averages.
 */
package usda.weru.bootstrap.webstart.installer;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultCaret;

import usda.weru.util.ConfigData;

import weps.ws.csipInterface.downloader.wepsDownloadDialogIf;

public class downloadProgressDialog extends javax.swing.JDialog implements wepsDownloadDialogIf{
    private static final long serialVersionUID = 1L;

    /**
     * Counter used only by incProgress; setProgress does not change it.
     */
    protected int progress;
    /**
     * Upper bound of jpb_Speed in bytes per second, never below 1,000,000; setSpeed compares each
     * reading against it to decide when to rescale.
     */
    protected int speedBarMax;
    /**
     * Start time in milliseconds from startSpeedTimer, or -1 when no timing is running;
     * stopSpeedTimer records nothing while it is -1.
     */
    protected long speedStartTime;
    /**
     * Sum of every speed passed to setSpeed, in bytes per second.
     */
    protected float speedAvgTotal;
    /**
     * Starts at 1 rather than 0, so getSpeedAvg returns 0 instead of dividing by zero when no
     * reading was taken.
     */
    protected int speedAvgCnt;

    protected float speedThreshSlow = 50000;  // .05 MB/sec
    protected float speedThreshMed = 500000;  // .5 MB/sec   

    /** Creates new form downloadProgressDialog */
    public downloadProgressDialog(java.awt.Frame parent, boolean modal) {
        super(parent,modal);  
        initComponents();
        // Makes the message area scroll to each appended line, even when text is appended from a
        // thread other than the event thread.
        DefaultCaret caret = (DefaultCaret)jta_message.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        // Configured thresholds that are present and non-empty replace the defaults; text that is
        // not a number makes Float.parseFloat throw, and the dialog is not built.
        String threshText = ConfigData.getDefault().getData("CD-WS-DownloadSpeedThreshCaution");
        if(threshText != null && threshText.length()>0){ 
            speedThreshMed = Float.parseFloat(threshText);
        }
        threshText = ConfigData.getDefault().getData("CD-WS-DownloadSpeedThreshWarning");
        if(threshText != null && threshText.length()>0){ 
            speedThreshSlow = Float.parseFloat(threshText);
        }
        progress = 0;
        // 1,000,001 is above 1,000,000, so the bar maximum becomes 1,000,002 and the label reads
        // "1.0"; under the default thresholds that value also colors the gauge green.
        setSpeedMax(1000001);
        speedStartTime = -1;
        speedAvgTotal = 0;
        speedAvgCnt = 1;
        // Hidden explicitly because setSpeedMax may have shown it when a configured threshold is
        // above 1,000,001.
        jta_speedWarning.setVisible(false);
    }

    public downloadProgressDialog(){
        // A fresh JFrame, never shown, serves as owner, and the dialog is non-modal, so making it
        // visible does not block the calling thread.
        this(new javax.swing.JFrame(), false);
        this.setTitle("WEPS Install Message Window");
    }

    @Override
    public void setName(String name) {
        jl_dlgName.setText(name);
    }

    public JTextArea getTextArea() {
        return jta_message;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jScrollPane1 = new javax.swing.JScrollPane();
        jta_message = new javax.swing.JTextArea();
        jLabel2 = new javax.swing.JLabel();
        jpb_progress = new javax.swing.JProgressBar();
        jl_dlgName = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jp_downloadSpeed = new javax.swing.JPanel();
        jl_SpeedMax = new javax.swing.JLabel();
        jl_SpeedMaxUnits = new javax.swing.JLabel();
        jpb_Speed = new javax.swing.JProgressBar();
        jPanel2 = new javax.swing.JPanel();
        jl_SpeedMax3 = new javax.swing.JLabel();
        jl_SpeedTxt = new javax.swing.JLabel();
        jTextArea2 = new javax.swing.JTextArea();
        jta_speedWarning = new javax.swing.JTextArea();

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane2.setViewportView(jTextArea1);

        // The close button does nothing; the dialog goes away only through dispose or
        // setVisible(false).
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setType(java.awt.Window.Type.UTILITY);

        jta_message.setColumns(20);
        jta_message.setFont(new java.awt.Font("SansSerif", 0, 10)); // NOI18N
        jta_message.setLineWrap(true);
        jta_message.setRows(5);
        jta_message.setWrapStyleWord(true);
        jScrollPane1.setViewportView(jta_message);

        jLabel2.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        jLabel2.setText("Download progress:");

        jl_dlgName.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        jl_dlgName.setText("WEPS Message Window");
        jl_dlgName.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        // The 50 pixel size matches the 50 pixel slot the layout gives jLabel1.
        jLabel1.setIcon(new javax.swing.ImageIcon(new javax.swing.ImageIcon(getClass().getResource("/usda/weru/resources/weruface3.gif")).getImage().getScaledInstance(50, 50, java.awt.Image.SCALE_SMOOTH)));

        jp_downloadSpeed.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Download Speed", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 10))); // NOI18N
        jp_downloadSpeed.setFocusable(false);
        jp_downloadSpeed.setRequestFocusEnabled(false);
        jp_downloadSpeed.setVerifyInputWhenFocusTarget(false);

        jl_SpeedMax.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        jl_SpeedMax.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jl_SpeedMax.setText("0");
        jl_SpeedMax.setFocusable(false);

        jl_SpeedMaxUnits.setFont(new java.awt.Font("Dialog", 0, 8)); // NOI18N
        jl_SpeedMaxUnits.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jl_SpeedMaxUnits.setText("MB / sec");
        jl_SpeedMaxUnits.setFocusable(false);

        jpb_Speed.setForeground(java.awt.Color.green);
        // The speed gauge fills upward; its maximum and color are changed later by setSpeedMax.
        jpb_Speed.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jpb_Speed.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(45, 124, 154)));
        jpb_Speed.setOpaque(false);
        jpb_Speed.setRequestFocusEnabled(false);
        jpb_Speed.setVerifyInputWhenFocusTarget(false);

        jPanel2.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(173, 203, 214)));

        jl_SpeedMax3.setFont(new java.awt.Font("Dialog", 0, 8)); // NOI18N
        jl_SpeedMax3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jl_SpeedMax3.setText("MB / sec");
        jl_SpeedMax3.setFocusable(false);

        jl_SpeedTxt.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        jl_SpeedTxt.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jl_SpeedTxt.setText("0");
        jl_SpeedTxt.setFocusable(false);

        jTextArea2.setEditable(false);
        jTextArea2.setColumns(20);
        jTextArea2.setFont(new java.awt.Font("Dialog", 0, 8)); // NOI18N
        jTextArea2.setLineWrap(true);
        jTextArea2.setRows(3);
        jTextArea2.setText("Current\ndownload\nspeed:");
        jTextArea2.setToolTipText("");
        jTextArea2.setAutoscrolls(false);
        jTextArea2.setBorder(null);
        jTextArea2.setFocusable(false);
        jTextArea2.setOpaque(false);
        jTextArea2.setRequestFocusEnabled(false);
        jTextArea2.setVerifyInputWhenFocusTarget(false);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jl_SpeedMax3, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jl_SpeedTxt, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextArea2, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTextArea2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jl_SpeedTxt)
                .addGap(1, 1, 1)
                .addComponent(jl_SpeedMax3)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jTextArea2.getAccessibleContext().setAccessibleName("");
        jTextArea2.getAccessibleContext().setAccessibleParent(this);

        jta_speedWarning.setEditable(false);
        jta_speedWarning.setBackground(java.awt.Color.white);
        jta_speedWarning.setColumns(20);
        jta_speedWarning.setFont(new java.awt.Font("Dialog", 0, 8)); // NOI18N
        jta_speedWarning.setForeground(java.awt.Color.red);
        jta_speedWarning.setLineWrap(true);
        jta_speedWarning.setRows(5);
        // Shown only while the gauge color is red or yellow, as set in setSpeedMax.
        jta_speedWarning.setText(" warning:\n slow\n internet speed\n");
        jta_speedWarning.setAutoscrolls(false);
        jta_speedWarning.setBorder(new javax.swing.border.LineBorder(java.awt.Color.red, 1, true));
        jta_speedWarning.setFocusable(false);
        jta_speedWarning.setMargin(new java.awt.Insets(8, 8, 8, 8));
        jta_speedWarning.setRequestFocusEnabled(false);
        jta_speedWarning.setVerifyInputWhenFocusTarget(false);

        // The speed panel puts the max label and units at the top, the current-speed box and
        // warning below them, and the 8-pixel gauge along the right edge, stretched to the panel
        // height.
        GroupLayout jp_downloadSpeedLayout = new GroupLayout(jp_downloadSpeed);
        jp_downloadSpeed.setLayout(jp_downloadSpeedLayout);
        jp_downloadSpeedLayout.setHorizontalGroup(
            jp_downloadSpeedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jp_downloadSpeedLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jp_downloadSpeedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jp_downloadSpeedLayout.createSequentialGroup()
                        .addComponent(jl_SpeedMax, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jl_SpeedMaxUnits, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jp_downloadSpeedLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jta_speedWarning, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(6, 6, 6)
                .addComponent(jpb_Speed, GroupLayout.PREFERRED_SIZE, 8, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jp_downloadSpeedLayout.setVerticalGroup(
            jp_downloadSpeedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jp_downloadSpeedLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jp_downloadSpeedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jp_downloadSpeedLayout.createSequentialGroup()
                        .addGroup(jp_downloadSpeedLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jl_SpeedMax)
                            .addComponent(jl_SpeedMaxUnits))
                        .addGap(30, 30, 30)
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jta_speedWarning, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 51, Short.MAX_VALUE))
                    .addComponent(jpb_Speed, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The message area and progress bar share a 348-pixel column, with the heading and
        // 50-pixel icon above them; the speed panel sits to the right and spans the full height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                            .addComponent(jl_dlgName)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 348, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel2)
                    .addComponent(jpb_progress, GroupLayout.PREFERRED_SIZE, 348, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jp_downloadSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jp_downloadSpeed, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jl_dlgName, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jpb_progress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to the preferred sizes above; WsWepsInstaller.doInstall positions it
        // from this packed width and height.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    javax.swing.JLabel jLabel1;
    javax.swing.JLabel jLabel2;
    javax.swing.JPanel jPanel2;
    javax.swing.JScrollPane jScrollPane1;
    javax.swing.JScrollPane jScrollPane2;
    javax.swing.JTextArea jTextArea1;
    javax.swing.JTextArea jTextArea2;
    javax.swing.JLabel jl_SpeedMax;
    javax.swing.JLabel jl_SpeedMax3;
    javax.swing.JLabel jl_SpeedMaxUnits;
    javax.swing.JLabel jl_SpeedTxt;
    javax.swing.JLabel jl_dlgName;
    javax.swing.JPanel jp_downloadSpeed;
    /**
     * Vertical speed gauge, measured in bytes per second.
     */
    javax.swing.JProgressBar jpb_Speed;
    /**
     * Overall progress bar, handed out by getProgressBar.
     */
    javax.swing.JProgressBar jpb_progress;
    javax.swing.JTextArea jta_message;
    javax.swing.JTextArea jta_speedWarning;
    // End of variables declaration//GEN-END:variables

    public void setMainText(String txt){
        jl_dlgName.setText(txt);
    }

    /**
     * Adds no newline; WsWepsInstaller.addMessage appends one itself.
     */
    public void appendText(String txt){
        jta_message.append(txt);
    }

    public JProgressBar getProgressBar() {
        return jpb_progress;
    }

    /**
     * Values above 1,000,000 set the bar maximum to the value plus one and label it in MB/sec to
     * one decimal; anything else gives a fixed 1,000,000 maximum labeled "1.0". The color check
     * uses max itself, so when called from setSpeed it tests 1.25 times the reading.
     */
    public void setSpeedMax(float max) {
        if(max > 1000000){
            speedBarMax = (int) (max + 1);
            jl_SpeedMax.setText(String.format("%.1f",max/1000000));
        }else {
            speedBarMax = 1000000;
            jl_SpeedMax.setText("1.0");
        }
        jpb_Speed.setMaximum(speedBarMax);
        // Set Color based on thresholds
        if(max < speedThreshSlow){
            jpb_Speed.setForeground(Color.red);
            jta_speedWarning.setVisible(true);
        }else if( max < speedThreshMed){
            jpb_Speed.setForeground(Color.yellow);
            jta_speedWarning.setVisible(true);
        }else {
            jpb_Speed.setForeground(Color.green);
            jta_speedWarning.setVisible(false);
        }        
    }

    /**
     * Example: a reading of 300,000 gives iSpeed 300,001, under a third of the initial maximum
     * 1,000,002 (333,334), so setSpeedMax(375,000) sets a 1,000,000 maximum in yellow and the text
     * reads "0.300". A reading of 2,000,000 exceeds the maximum and rescales to 2,500,001, labeled
     * "2.5" in green, with text "2.0".
     */
    public void setSpeed(float speed){
        int iSpeed = (int) (speed + 1);
        // Rescaling happens only when the reading leaves the band from a third of the maximum up
        // to the maximum, so small changes keep the scale steady.
        if(iSpeed > speedBarMax || iSpeed < (speedBarMax/3)){
            setSpeedMax(speed + (speed*.25f));
        }
        jpb_Speed.setValue(iSpeed);
         // Readings above 1 MB/sec show one decimal and slower ones three, so small speeds do not
         // show as 0.0.
         if(speed > 1000000){
            jl_SpeedTxt.setText(String.format("%.1f", speed/1000000));
         }else{
            jl_SpeedTxt.setText(String.format("%.3f", speed/1000000));
         }
         speedAvgTotal += speed;
         speedAvgCnt++;
    }

    /**
     * Divides by one more than the number of readings, since the count starts at 1: readings of
     * 2,000,000 and 4,000,000 give 6,000,000 / 3 = 2,000,000.
     */
    public float getSpeedAvg() {
        return speedAvgTotal / speedAvgCnt;
    }


    public void setSpeedIndeterminate(boolean state){
        jpb_Speed.setIndeterminate(state);
    }

    @Override
    public void startSpeedTimer(){
        // Overwrites any earlier start, so only the last start before stopSpeedTimer counts.
        speedStartTime = System.currentTimeMillis();
    }

    @Override
    public void stopSpeedTimer(long bytes) {
        // Transfers of 100,000 bytes or less, or a stop with no start, record no reading. Example:
        // 500,000 bytes over 250 ms gives 500,000 / 0.25 = 2,000,000 bytes per second.
        if(speedStartTime > -1 && bytes > 100000){
            long stopTime = System.currentTimeMillis();
            float speed = bytes / ((stopTime - speedStartTime)/1000f);
            setSpeed(speed);
        }
        // Reset in every case, so each reading needs its own startSpeedTimer call.
        speedStartTime = -1;
    }

    @Override
    public void setProgressMax(int max) {
        jpb_progress.setMaximum(max);
    }

    @Override
    public void setProgress(int progress) {
        jpb_progress.setValue(progress);
    }

    public  void incProgress(){
        // Steps from the internal counter, not from the bar's current value, so after setProgress
        // the next call sets counter plus one whatever value was set.
        jpb_progress.setValue(++progress);
    }

    @Override
    public void setProgressIndeterminate(boolean state){
        jpb_progress.setIndeterminate(state);
    }

    @Override
    public void setProgressComplete() {
        // Fills the bar to its current maximum without touching the internal counter.
        jpb_progress.setValue(jpb_progress.getMaximum());
    }
    @Override
    public void appendMsgTxt(String msg) {
        // The interface's way to add text; like appendText it adds no newline.
        jta_message.append(msg);
    }
}
