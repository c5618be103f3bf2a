/*
 * Drives two kinds of sessions with a connected tool over Bluetooth LE. One is a firmware update
 * (OTA) that uploads a file stored under the tool's serial number and type. The other is data
 * logging (DL) setup or download across a queue of tools. The DLMode flag picks the path in each
 * step: OTACommands or the DLCommands field builds frames and parses replies, and both receive
 * this manager as their observer. Each step runs as an AsyncTask that sends the next command and
 * arms a one-second timeout, or finishes the tool once status is done. setOTAPeripheral must run
 * before start so the peripheral and the upload data or DL values are in place; progress, end and
 * errors go out as local broadcasts.
 */
package com.dallevan.decom.fp.FirmwareUpdate;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.BLEService;
import com.dallevan.decom.fp.BasicBLEManager;
import com.dallevan.decom.fp.Constants;
import com.dallevan.decom.fp.DataLogging.CSVList.DLFile;
import com.dallevan.decom.fp.FPD.DLCommands;
import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.FPD.OTACommands;
import com.dallevan.decom.fp.FPD.OTAObserver;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.SIKToolsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dallevan.decom.fp.FPD.DLCommands.DL_DOWNLOAD;
import static com.dallevan.decom.fp.FPD.DLCommands.DL_SETUP;
import static com.dallevan.decom.fp.FPD.DLCommands.STATUS_DONE;
import static com.dallevan.decom.fp.FPD.DLCommands.STATUS_START;

public class FPDUpdateManager implements OTAObserver {

    /**
     * Passed to BLEService.waitIdle after each characteristic write in sendBytes.
     */
    private static final int GATT_TIMEOUT = 150;
    private String LOG_TAG = "BasicBLEManager";

    private BluetoothGatt peripheral;
    private OTACommands commands;
    private MeasurementCalculations calculations;

    public BasicBLEManager bleManager;
    DLFile dlFileObj = null;

    long sikToolLatestReading = 0;
    Map<String, Double> lastUpdateTool = new HashMap<>();
    /**
     * True while a DL setup or download queue is being worked; set by dataLoggingSetUp and
     * dataLoggingDownload, cleared when the last tool finishes, when disconnectTool empties the
     * queue, or by reset.
     */
    private Boolean DLMode = false;
    /**
     * Queue of tools still to be served in DL mode; its head becomes the current tool, and
     * finished tools are removed from it.
     */
    List<SIKTool> DLTools = null;

    private DLCommands DLCommands;

    private Timer timer;
    private Integer duration;
    private String startTime;
    private Integer interval;
    private Integer totalDLTools;
    int refrigerantValue;

    /**
     * With numErrors, limits DL setup retries in commandTimeout; the count is cleared whenever a
     * tool's values are reset.
     */
    private static final int MAX_ERROR = 4;
    protected int numErrors = 0;
    public static final int READ_SIK_TOOL_INTERVAL_TIME = 4000;
    public static final int READ_SIK_TOOL_FIRST_TIME = 100;
    /**
     * On SIKToolDownloadEnded, takes the tool from the extras; its type and serial later name the
     * firmware file and are matched in checkIfIsUpdateTool. Scanning is reset only outside DL
     * mode.
     */
    private BroadcastReceiver setToolToUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (!DLMode) {
                bleManager.resetScan();
            }

            tool = (SIKTool) bundle.getSerializable("tool");
            toolType = tool.getDeviceType();
            toolSN = tool.getSerialNumber();
        }
    };

    /**
     * On SIKToolOTACancelled, stops the OTA command sequence, disconnects the tool, then clears
     * toolType.
     */
    private BroadcastReceiver otaCancelled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            commands.cancelUpdate();
            disconnectTool();
            toolType = null;
        }
    };
    /**
     * Removes all three receivers registered in the constructor, itself included, so this manager
     * stops reacting to the broadcasts.
     */
    private BroadcastReceiver unregisterReceiversInFDUpdateManager = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(setToolToUpdate);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaCancelled);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(unregisterReceiversInFDUpdateManager);
        }
    };

    private Context context;

    private boolean isEnabled = false;

    private String toolType = null;
    private String toolSN = null;
    private SIKTool tool;

    public FPDUpdateManager(BasicBLEManager bleManager) {
        super();
        this.lastUpdateTool.clear();
        this.bleManager = bleManager;
        // Both command builders receive this manager as their OTAObserver, the interface whose
        // issueCommand, updateProgress, sendBytes, disconnectTool and generateCSV are overridden
        // here.
        this.commands = new OTACommands(this);
        this.DLCommands = new DLCommands(this);
        context = MeasurementModule.getAppContext();
        // Receivers use the application context from MeasurementModule and stay registered until
        // unregisterReceiversInFDUpdateManager is broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(setToolToUpdate, new IntentFilter("SIKToolDownloadEnded"));
        LocalBroadcastManager.getInstance(context).registerReceiver(otaCancelled, new IntentFilter("SIKToolOTACancelled"));
        LocalBroadcastManager.getInstance(context).registerReceiver(unregisterReceiversInFDUpdateManager, new IntentFilter("unregisterReceiversInFDUpdateManager"));
    }


    /**
     * Marks the manager enabled and prepares the command builder before start: in DL mode it hands
     * over the values for the current process mode, otherwise it loads the firmware bytes.
     */
    public void setOTAPeripheral(BluetoothGatt peripheral) {
        this.peripheral = peripheral;
        this.isEnabled = true;
        if (isDataLoggingMode()){
            // process mode 0: tool setup, 1: data download
            if (DLCommands.getProcessMode() == DL_SETUP){
                // Setup needs the schedule values stored by dataLoggingSetUp; download needs the
                // refrigerant value stored by dataLoggingDownload.
                DLCommands.setInitialSetupValues(startTime, duration, interval, totalDLTools);
            }else if (DLCommands.getProcessMode() == DL_DOWNLOAD) {
                    DLCommands.setInitialValues(refrigerantValue, totalDLTools);
            }
        }else {
            if (toolType != null) commands.setProductCode(toolType);
            // The file name is toolSN followed by toolType, e.g. serial 12345678 and type CD give
            // 12345678CD in the app files directory; disconnectTool deletes the same file.
            File file = new File(context.getFilesDir(), toolSN + toolType);
            // A missing file reports length 0 and opening it throws, which lands in the catch and
            // is broadcast as SIKToolOTAError.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
                commands.setFileToUpload(bytes);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
                Intent error = new Intent("SIKToolOTAError");
                error.putExtra("message", e.getLocalizedMessage());
                LocalBroadcastManager.getInstance(context).sendBroadcast(error);
            }
        }
    }

    /**
     * Runs one step off the calling thread; only doInBackground does work, choosing the DL or OTA
     * step by the current mode.
     */
    public class issueCommandInBackground extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            if (isDataLoggingMode()){
                issueDLCommandInBackground();
            }else {
                issueCommandInBackground();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String contents) {
        }

        @Override
        protected void onProgressUpdate(Void... value) {
        }
    }

    /**
     * One OTA step: while the update isn't done, sends the next frame and arms the one-second
     * timeout; once done, announces the end and disconnects. Errors from building or sending a
     * frame become a SIKToolOTAError broadcast.
     */
    private void issueCommandInBackground() {
        try {
            // status 5: update finished
            if (commands.getStatus() != OTACommands.STATUS_DONE) {
                sendBytes(commands.nextCommand());
                resetTimer();
            } else {
                Intent otaUpdateEnded = new Intent("SIKToolOTAEnded");
                LocalBroadcastManager.getInstance(context).sendBroadcast(otaUpdateEnded);
                disconnectTool();
            }
        } catch (Exception e) {
            Intent error;
            error = new Intent("SIKToolOTAError");
            error.putExtra("message", e.getLocalizedMessage());
            LocalBroadcastManager.getInstance(context).sendBroadcast(error);
        }

        SystemClock.sleep(50);
    }


    @Override
    public void issueCommand() {
        // Each call starts a new AsyncTask, and every task works on this manager's shared fields.
        new FPDUpdateManager.issueCommandInBackground().execute("");
    }

    @Override
    public void updateProgress(int frame, int totalFrames) {
        // DL progress uses separate actions per process mode; OTA progress carries the frame
        // number and total as the package and total extras.
        if (isDataLoggingMode()) {
            updateProgressDL(frame, totalFrames);
        }else {
            Intent intent;
            intent = new Intent("SIKToolOTAProgress");
            intent.putExtra("package", frame);
            intent.putExtra("total", totalFrames);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Routes a reply from the tool to the command builder of the current mode; parsing errors are
     * only logged.
     */
    public void processResponse(byte[] bytes) {
        try {
            if (isDataLoggingMode()) {
                DLCommands.processResponse(bytes);
            }else {
                commands.processResponse(bytes);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Does nothing when no peripheral is set. Failures are logged and thrown on, so the calling
     * step sends its error broadcast.
     */
    @Override
    public void sendBytes ( byte[] bytes) {
        try {

            if (peripheral != null) {
                // Writes go to the writable characteristic found by Constants.WT_SPP_DATA_UUID on
                // the current peripheral, after which waitIdle is called with GATT_TIMEOUT.
                BluetoothGattCharacteristic characteristic = BasicBLEManager.getWritableCharacteristic(Constants.WT_SPP_DATA_UUID, peripheral);
                characteristic.setValue(bytes);
                BLEService bleService = BLEService.getInstance();
                bleService.writeCharacteristic(characteristic);

                bleService.waitIdle(GATT_TIMEOUT);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            throw e;
        }
    }

    @Override
    public void disconnectTool () {
        if (isDataLoggingMode()) {
            if (DLTools != null) DLTools.remove(tool);
            DLCommands.setProductCode(null);
            resetDLValues();
            if (DLTools != null && DLTools.size() > 0){
                tool = DLTools.get(0);
            }else {
                DLMode = false;
            }
        }else {
            bleManager.unbindService();
            if (toolType != null && toolSN != null) {
                File f = new File(context.getFilesDir(), toolSN + toolType);
                f.delete();
            }
            resetValues();
        }
    }

    /**
     * Scans an advertised name for every BLE plus 8 digits plus two letter pairs match, taking
     * group 2 as serial and group 4 as type, e.g. BLE12345678ABCD gives serial 12345678 and type
     * CD. Returns true if a match is the OTA tool or, in DL mode, the current DL tool; each other
     * match is announced as a new tool through createSikTool.
     */
    public boolean checkIfIsUpdateTool (String productCode){
        Pattern pattern = Pattern.compile("(BLE)(\\d{8})([A-Z]{2})([A-Z]{2})");
        Matcher m = pattern.matcher(productCode);
        while (m.find()) {
            String sn = m.group(2);
            String type = m.group(4);
            // The OTA comparison ignores case; the DL comparison below is exact.
            if (this.toolSN != null && this.toolSN.equalsIgnoreCase(sn) && this.toolType != null && this.toolType.equalsIgnoreCase(type)) {
                return true;
            }
            if (isDataLoggingMode()) {
                if (tool != null && tool.getSerialNumber().equals(sn) && tool.getDeviceType().equals(type)) {
                    return true;
                }
            }
            createSikTool(sn, type);
        }
        return false;
    }

    /**
     * Sends the first command at once; SIKToolOTABegan is broadcast only for firmware updates.
     */
    public void start () {
        issueCommand();
        if (!isDataLoggingMode()) {
            Intent otaUpdateBegan = new Intent("SIKToolOTABegan");
            LocalBroadcastManager.getInstance(context).sendBroadcast(otaUpdateBegan);
        }
    }

    /**
     * Builds a tool in OTA mode and broadcasts it as SIKResponseFound with a null response.
     */
    private void createSikTool (String serialNumber, String deviceType){
        SIKTool tool = SIKToolsManager.createSIKtoolWithSerialNumber(serialNumber, deviceType);
        tool.setOTAMode(true);
        Intent intent = new Intent("SIKResponseFound");
        intent.putExtra("tool", tool);
        intent.putExtra("response", (String) null);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Replaces any running timer with a one-shot that calls commandTimeout after 1000 ms. The
     * identity check under the manager lock makes a task from a replaced timer do nothing if it
     * was already running when cancelled.
     */
    private synchronized void resetTimer () {
        invalidateTimer();
        final Timer scheduled = new Timer();
        timer = scheduled;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (FPDUpdateManager.this) {
                    if (timer == scheduled) {
                        commandTimeout();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Cancels the current timer but keeps the reference; the next resetTimer replaces it.
     */
    private synchronized void invalidateTimer () {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Clears the per-tool connection state between DL tools, leaving the queue and the mode as
     * they are.
     */
    private void resetDLValues () {
        tool = null;
        bleManager.unbindService();
        isEnabled = false;
        peripheral = null;
        numErrors = 0;
    }

    /**
     * Starts a DL setup run; the first tool becomes current, so tools must be non-empty or get(0)
     * throws. Duration is stored with interval/60 added by integer division, e.g. duration 60 and
     * interval 90 store 61, while interval 30 adds nothing.
     */
    public void dataLoggingSetUp (String startTime, Integer duration, Integer interval, Integer mode, List<SIKTool> tools){
        this.startTime = startTime;
        this.duration = (duration + (interval / 60));
        this.interval = interval;
        this.DLTools = tools;
        DLCommands.setProcessMode(mode);
        totalDLTools = DLTools.size();
        DLMode = true;
        tool = DLTools.get(0);
        DLCommands.resetValues();
    }

    /**
     * One DL step. While the current tool isn't done, sends the next frame and arms the timeout.
     * When done with more tools queued, disconnects, drops the current tool, broadcasts
     * SIKToolDLConnectingToNextTool and sets the product code for the new head. When done with the
     * last tool, leaves DL mode and broadcasts the setup or download end.
     */
    private void issueDLCommandInBackground () {
        try {
            // status 5: commands for the current tool finished
            if (DLCommands.getStatus() != STATUS_DONE) {
                sendBytes(DLCommands.nextCommand());
                resetTimer();
            } else if (DLCommands.getStatus() == STATUS_DONE && DLTools.size() > 1) {
                peripheral.disconnect();
                // isEnabled stays false until setOTAPeripheral is called for the next tool's
                // connection.
                isEnabled = false;
                bleManager.unbindService();
                DLTools.remove(tool);

                DLCommands.resetValues();
                tool = null;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.SIKToolDLConnectingToNextTool));
                tool = DLTools.get(0);
                DLCommands.setProductCode(tool.getDeviceType());
            } else if (DLCommands.getStatus() == STATUS_DONE && DLTools.size() == 1) {
                DLTools.remove(tool);
                DLMode = false;
                if (DLCommands.getProcessMode() == DL_SETUP) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SIKToolDLSetupEnded"));
                } else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SIKToolDLDownloadEnded"));
                    // DLMode is already false here, so disconnectTool takes its OTA branch: it
                    // unbinds the service and clears toolType, toolSN, tool and peripheral.
                    disconnectTool();
                }
                DLCommands.resetDLCommandsInitialValues();
            }
        } catch (Exception e) {
            Intent error;
            error = new Intent("SIKToolDLError");
            // The exception text goes in the tools extra, and lastTool is set to true.
            error.putExtra("tools", e.getLocalizedMessage());
            error.putExtra("lastTool", true);
            error.putExtra("dlMode", DLCommands.getProcessMode());
            LocalBroadcastManager.getInstance(context).sendBroadcast(error);
        }

        SystemClock.sleep(50);
    }

    /**
     * Setup and download progress go out under different actions.
     */
    private void updateProgressDL ( int frame, int totalFrames){
        Intent intent = null;
        if (DLCommands.getProcessMode() == DL_SETUP) {
            intent = new Intent("SIKToolDLProgress");
        }
        if (DLCommands.getProcessMode() == DL_DOWNLOAD) {
            intent = new Intent("SIKToolDLProgressDownload");
        }
        intent.putExtra("package", frame);
        intent.putExtra("total", totalFrames);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Starts a DL download run. If tools is null, the exception path leaves totalDLTools at 0, so
     * a SIKToolDLError with dlMode 1 is sent instead of selecting a tool; DL mode is set either
     * way.
     */
    public void dataLoggingDownload (int processMode, List<SIKTool> tools, int refrigerantValue){
        try {
            DLCommands.setProcessMode(processMode);
            this.DLTools = tools;
            this.refrigerantValue = refrigerantValue;
            totalDLTools = DLTools.size();
        } catch (Exception e) {
            totalDLTools = 0;
        }
        DLMode = true;
        if (totalDLTools > 0) {
            tool = DLTools.get(0);
            DLCommands.setProductCode(tool.getDeviceType());
        } else {
            Intent error;
            error = new Intent("SIKToolDLError");
            error.putExtra("tools", "");
            error.putExtra("lastTool", true);
            error.putExtra("dlMode", 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(error);
        }
        DLCommands.resetValues();
    }

    private void cancelDLProcess () {
        reset();
        DLCommands.resetDLCommandsInitialValues();
    }

    /**
     * Cancels the DL run, then opens the saved CSV list if files exist under csvReadings in the
     * app files directory, else the initial DL dialog.
     */
    public void sIKToolDLCancelDownload () {
        cancelDLProcess();
        File folder = new File(context.getFilesDir() + "/csvReadings");
        List<DLFile> allCsvs = new DLFile().loadDLFiles(context, folder.getPath());

        if (allCsvs!= null && allCsvs.size() > 0) {
            // saved csv files exist: show their list, else show the initial data logging dialog
            Intent dialogIntent = new Intent("DisplayCSVListDialogFragment");
            LocalBroadcastManager.getInstance(context).sendBroadcast(dialogIntent);
        } else {
            Intent dialogIntent = new Intent("DisplayDLInitialDialogFragment");
            LocalBroadcastManager.getInstance(context).sendBroadcast(dialogIntent);
        }
    }

    /**
     * Only DL setup mode (0) retries, and only while status is 0. OTA and download timeouts just
     * stop the timer. Timeouts 1 to 4 re-issue the step as a new background task; the 5th resets
     * the count and broadcasts an error.
     */
    public synchronized void commandTimeout () {
        invalidateTimer();

        if (!isDataLoggingMode()) {
            return;
        }
        if (DLCommands.getProcessMode() == DL_SETUP) {
            if (numErrors >= MAX_ERROR) {
                numErrors = 0;

                Intent error;
                error = new Intent("SIKToolDLError");
                error.putExtra("tools", "error");
                error.putExtra("lastTool", true);
                error.putExtra("dlMode", 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(error);
                return;
            } else if (DLCommands.getStatus() == STATUS_START && numErrors < MAX_ERROR) {
                ++numErrors;
                invalidateTimer();
                issueCommand();
            }
        }
    }

    @Override
    public void generateCSV (List < String[] > data, String refrigerantType) {
        String filename = tool.getSerialNumber() + "_" + tool.getDeviceType() + "_" + refrigerantType + ".csv";
        dlFileObj = new DLFile(context, tool.getSerialNumber(), tool.getDeviceType(), data, filename);
        dlFileObj.setCalculations(calculations);
        dlFileObj.createCSV();
        dlFileObj = null;
    }

    /**
     * Full DL teardown: clears the builder's product code, tool count and data, the tool
     * connection and queue, the schedule values and the error count; refrigerantValue becomes -1.
     */
    public void reset () {
        DLCommands.setProductCode(null);
        DLCommands.setUpdatedDLTools(0);
        DLCommands.cleanData();
        resetDLValues();
        DLTools = null;
        totalDLTools = 0;
        tool = null;
        DLMode = false;
        startTime = null;
        duration = null;
        interval = null;
        numErrors = 0;
        refrigerantValue = -1;
    }

    /**
     * OTA teardown: clears the tool identity and connection, so checkIfIsUpdateTool no longer
     * matches this tool.
     */
    private void resetValues () {
        toolType = null;
        toolSN = null;
        tool = null;
        isEnabled = false;
        peripheral = null;
        numErrors = 0;
    }

    public BluetoothGatt getPeripheral () {
        return peripheral;
    }

    public Boolean isDataLoggingMode () {
        return DLMode;
    }

    public boolean isEnabled () {
        return isEnabled;
    }

    public void setCalculations (MeasurementCalculations calculations){
        this.calculations = calculations;
    }
}
