/*
 * Drives one dongle session. initWithPeripheralWithDongle stores the dongle, builds a DataLoop
 * whose HGLoopObserver turns loop events into local broadcasts, and registers for close and
 * screen-state broadcasts. issueCommand runs dongle.execute() on an AsyncTask thread. When
 * execute() reports a command issued, a one-second Timer is armed that calls commandTimeout unless
 * resetTimer or a close cancels it first. sendBytes writes raw bytes to the BLE data
 * characteristic, while processResponse and sendMock feed replies back into the dongle; isEnabled
 * and timer are shared with the Timer and AsyncTask threads, and the get*Data methods build
 * simulated readings from preferences.
 */
package com.dallevan.decom;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FPD.BLEDongle;
import com.dallevan.decom.FPD.DEV.JL2Data;
import com.dallevan.decom.FPD.DEV.SCData;
import com.dallevan.decom.FPD.DEV.SDP2Data;
import com.dallevan.decom.FPD.DEV.SMAN4Data;
import com.dallevan.decom.FPD.DataLoop;
import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.Dongle;
import com.dallevan.decom.FPD.LoopObserver;
import com.dallevan.decom.FPD.MockDongle;
import com.dallevan.decom.FPD.Response;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class FPDDongleManager implements MockDongle.MockData, BLEDongle.CommandSender {

    private String LOG_TAG = getClass().getName();
    private Context context;
    private BluetoothGatt peripheral;
    /**
     * dongle and dataLoop stay null until initWithPeripheralWithDongle runs, and issueCommand,
     * start, commandTimeout and the response methods dereference them unchecked, so that call must
     * come first.
     */
    public Dongle dongle;
    public DataLoop dataLoop;
    /**
     * Limit handed to BLEService.waitIdle after each write in sendBytes.
     */
    private static final int GATT_TIMEOUT = 200;
    /**
     * Holds the pending one-shot command timeout; resetTimer replaces it and invalidateTimer
     * cancels it, both under this object's monitor.
     */
    private Timer timer;
    /**
     * True from initWithPeripheralWithDongle until handleOnCloseConnection; while false,
     * resetTimer arms no timeout and HGLoopObserver.fatalError does nothing.
     */
    private boolean isEnabled;

    /**
     * One receiver serves two actions, a user close and a lost BLE connection; unregistering it in
     * handleOnCloseConnection drops both registrations at once.
     */
    private BroadcastReceiver handleOnCloseConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleOnCloseConnection();
        }
    };
    /**
     * The screen-state receivers pause and unpause the dongle, and the null check lets them ignore
     * a broadcast while no dongle is set.
     */
    private BroadcastReceiver handleOnInactiveScreen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dongle != null) { dongle.pause(); } }
    };
    private BroadcastReceiver handleOnActiveScreen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dongle != null) { dongle.unpause(); } }
    };

    public FPDDongleManager() {
        context = ADApp.getAppContext();
    }

    /**
     * Each call registers the receivers again and builds a new DataLoop; handleOnCloseConnection
     * is what removes the registrations.
     */
    public void initWithPeripheralWithDongle(BluetoothGatt peripheral, Dongle dongle)
    {

        // set peripheral
        this.peripheral = peripheral;

        // Set dongle
        this.dongle = dongle;

        // Set enabled flag
        isEnabled = true;

        // Instantiate new data loop
        this.dataLoop = new DataLoop(this.dongle, new HGLoopObserver(this));

        // Register for close connection events
        LocalBroadcastManager.getInstance(context).registerReceiver(handleOnCloseConnection, new IntentFilter("HGEventUserCloseConnection"));
        // The same receiver is registered a second time under its own filter so either action
        // closes the connection.
        LocalBroadcastManager.getInstance(context).registerReceiver(handleOnCloseConnection, new IntentFilter("BasicBLEPeripheralDeviceNoConnection"));

        // Register for inactive screen events
        LocalBroadcastManager.getInstance(context).registerReceiver(handleOnInactiveScreen, new IntentFilter("HGEventInactiveScreen"));

        // Register for active screen events
        LocalBroadcastManager.getInstance(context).registerReceiver(handleOnActiveScreen, new IntentFilter("HGEventActiveScreen"));
    }

    /**
     * AsyncTask wrapper whose doInBackground runs the private issueCommandInBackground off the
     * calling thread; the String argument is ignored and the result is always null. With
     * execute(), tasks run one after another on AsyncTask's serial executor.
     */
    public class issueCommandInBackground extends AsyncTask<String, Void, String> {
        @Override protected void onPreExecute() {}
        @Override protected String doInBackground(String... strings) { issueCommandInBackground(); return null; }
        @Override protected void onProgressUpdate(Void... values) {}
        @Override protected void onPostExecute(String result) {}
    }

    /**
     * Runs on the AsyncTask thread. When dongle.execute() returns false no timer is armed, so no
     * timeout fires for that attempt; when it returns true the 50 ms sleep comes first, so the
     * one-second timeout counts from after that pause.
     */
    private void issueCommandInBackground() {
        // Only proceed if the dongle reports the command as issued
        if (dongle.execute()) {
            // Sleep for writeDelay:
            SystemClock.sleep(50);
            // Reset timer:
            resetTimer();
        }
    }

    /**
     * Returns at once, before the command is sent, so callers can't rely on dongle state having
     * changed when this returns.
     */
    public void issueCommand() {
        new issueCommandInBackground().execute("");
    }


    /**
     * Called on the Timer's thread when no resetTimer came within one second of the last issued
     * command. Timer.cancel from inside its own task is allowed: the running task finishes and the
     * Timer thread then ends.
     */
    public void commandTimeout() {

        // Invalidate timer first:
        invalidateTimer();

        // Implement a timeout:
        dongle.timeout();
    }

    /**
     * Reports a timeout to the dongle and then reissues through issueCommand, which rearms the
     * one-second timer when execute() returns true.
     */
    public void resumeCommand() {

        // Implement a timeout:
        dongle.timeout();

        // Attempt to issue the command again:
        issueCommand();
    }

    /**
     * Shares its monitor with the close path: handleOnCloseConnection clears isEnabled under the
     * same lock, so a timer can't be armed after the close has cancelled the last one.
     */
    private synchronized void resetTimer() {
        // No new timeout once the connection has been torn down:
        if (!isEnabled) { return; }

        // Invalidate existing timer:
        invalidateTimer();

        // Create a new timer:
        timer = new Timer();
        // One-shot task after 1000 ms; a fresh Timer is created each time because a cancelled
        // Timer can't schedule again.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                commandTimeout();
            }
        }, 1000);
    }

    /**
     * timer isn't cleared, so cancelling the same Timer again is a no-op, which Timer allows.
     */
    private synchronized void invalidateTimer() {
        if (timer != null) { timer.cancel(); }
    }

    /**
     * Fetches the writable data characteristic from the current GATT on each call, sets the bytes,
     * writes it and waits on the BLE service. Any exception along the way is logged and dropped,
     * so the caller gets no sign the write failed.
     */
    public void sendBytes(byte[] bytes)
    {

        try {

            BluetoothGattCharacteristic btGhar =
                    BasicBLEManager.getWritableCharacteristic(Constants.WT_SPP_DATA_UUID , BLEService.getBtGatt());
            btGhar.setValue(bytes);
            BLEService bleService = BLEService.getInstance();
            bleService.writeCharacteristic(btGhar);
            bleService.waitIdle(GATT_TIMEOUT);

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Calls dataLoop.run() directly, so the loop body runs on the caller's thread;
     * initWithPeripheralWithDongle must have built dataLoop first.
     */
    public void start() {
        // Start loop
        dataLoop.run();
    }

    // Class private methods:

    private void handleOnCloseConnection() {
        // Terminate the loop:
        if (dataLoop != null) {
            dataLoop.setEnabled(false);
        }
        // Broadcast close connection if we were connected to a JL2
        if (dongle != null) {
            // Sent whenever a dongle is set, whatever its type.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HGEventJL2Disconnected"));
        }
        // Invalidate timer:
        synchronized (this) {
            // Cancel, then clear isEnabled, inside the same monitor as resetTimer. A resetTimer
            // racing on the AsyncTask thread either runs before and is cancelled here, or runs
            // after and returns early.
            invalidateTimer();

            isEnabled = false;
        }
        // After this a later close or screen broadcast no longer reaches this manager; a new
        // initWithPeripheralWithDongle registers them again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnCloseConnection);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnInactiveScreen);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnActiveScreen);
    }

    public boolean isEnabled() {
        return isEnabled;
    }
            /**
             * Bridges DataLoop callbacks to local broadcasts for the rest of the app, and keeps
             * its own reference to the manager so fatalError can close it.
             */
            private class HGLoopObserver implements LoopObserver {
                Context context;
                FPDDongleManager dongleManager;
                public HGLoopObserver(FPDDongleManager mgr) { dongleManager = mgr; context = ADApp.getAppContext(); }
                /**
                 * Parses chamberIDs as a JSON array and returns true if any entry is 3000 or more:
                 * "[1001, 3002]" gives true, "[]" gives false. A malformed array or non-integer
                 * entry is logged, and the result is whatever was found before the bad entry.
                 */
                public boolean areProbesDisconnected(String chamberIDs) {

                    Boolean probesDisconnected = false;
                    try {
                        JSONArray chamberIDsArr = new JSONArray(chamberIDs);
                        for (int i = 0; i < chamberIDsArr.length(); i++) {
                            if (Integer.valueOf(chamberIDsArr.getInt(i)) >= 3000) {
                                probesDisconnected = true;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                    return probesDisconnected;
            }
            /**
             * Sends HGEventJL2Connected twice, first with the jl2Data extra from
             * webCallJL2Connected and then bare, so receivers of that action see both. It then
             * sends HGGAToolConnection with the serial number and tool type JL2.
             */
            public void jl2Connected(JL2Data jl2Data) {
                webCallJL2Connected(jl2Data);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HGEventJL2Connected"));
                Intent intentGAToolConnection = new Intent("HGGAToolConnection");
                intentGAToolConnection.putExtra("serialNumber", jl2Data.serialNumber);
                intentGAToolConnection.putExtra("toolType", "JL2");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentGAToolConnection);
            }
            /**
             * The device goes into the intent as a Serializable extra under key device, followed
             * by an HGGAToolConnection carrying its serial number and type.
             */
            public void deviceConnected(Device device) {
                Intent intent = new Intent("HGEventLegacyToolConnected");
                intent.putExtra("device", device);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                Intent intentGAToolConnection = new Intent("HGGAToolConnection");
                intentGAToolConnection.putExtra("serialNumber", device.getSerialNumber());
                intentGAToolConnection.putExtra("toolType", device.getDeviceType());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentGAToolConnection);

            }
            /**
             * Null updates are ignored; the Bundle holds the device under the same key, device, as
             * the connect and disconnect intents.
             */
            public void deviceDataUpdated(Device device) {

                if (device == null) {
                    return;
                }

                Intent intent = new Intent("HGEventLegacyToolUpdated");
                Bundle b = new Bundle();
                b.putSerializable("device", device);
                intent.putExtras(b);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            public void deviceDisconnected(Device device) {
                Intent intent = new Intent("HGEventLegacyToolDisconnected");
                intent.putExtra("device", device);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            /**
             * Does nothing once the manager is disabled, so repeated errors or errors after a
             * close send no extra broadcast. Otherwise it closes first, then sends
             * HGEventDongleFatalError, which HGDataController listens for to end the whole
             * connection.
             */
            public void fatalError()
            {
                if (!dongleManager.isEnabled()) { return; }

                dongleManager.handleOnCloseConnection();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HGEventDongleFatalError"));
            }

            private void webCallJL2Connected(JL2Data data) {

                // Send notification:
                Intent intent = new Intent("HGEventJL2Connected");
                intent.putExtra("jl2Data", data);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            /**
             * Uses the same action as a connect but with a null jl2Data; the Serializable cast
             * picks the putExtra overload for a null value.
             */
            private void webCallCancelConnection() {

                Intent intent = new Intent("HGEventJL2Connected");
                intent.putExtra("jl2Data", (Serializable) null);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

    }
    /**
     * AsyncTask wrapper that passes only responses[0] to the dongle from its background thread;
     * sendMock calls the private method directly instead.
     */
    public class sendMockOnMainThread extends AsyncTask<Response, Void, String> {
        @Override protected void onPreExecute() {}
        @Override protected String doInBackground(Response... responses) { sendMockOnMainThread(responses[0]); return null; }
        @Override protected void onProgressUpdate(Void... values) {}
        @Override protected void onPostExecute(String result) {}
    }
    private void sendMockOnMainThread(Response response) { dongle.response(response); }

    // MockDongle.MockData Interface methods:

    public void sendMock(Response response) { sendMockOnMainThread(response); }

    /**
     * Raw reply bytes go straight to the dongle on the caller's thread; sendMock does the same
     * with a parsed Response.
     */
    public void processResponse(byte[] data) { dongle.response(data); }

    /**
     * Sleeps 500 ms to mimic a read, then builds readings from default shared preferences. Each
     * value is stored as a string and falls back to a string resource; parsing is unguarded, so a
     * non-numeric setting throws NumberFormatException to the caller.
     */
    public SMAN4Data getSMAN4Data()
    {

        // Simulate the delay of a read
        SystemClock.sleep(500);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Fixed identity fields: both first segments are 100, and the revision and raw-data
        // strings are empty.
        byte serial_number_segment_1 = 100;
        byte software_revision_segment_1 = 100;

        String serial_number_segment_2 = "15110799AJAL";
        String software_revision_segment_2 = "";

        String smms_raw_data_segment_1 = "";
        String smms_raw_data_segment_2 = "";
        String smms_raw_data_segment_3 = "";
        String smms_raw_data_segment_4 = "";

        int refigerant_type = Integer.valueOf(settings.getString("mock_refrig", context.getString(R.string.default_mock_refrig)));

        float sat_suction_temp = Float.valueOf(settings.getString("mock_slt", context.getString(R.string.default_mock_slt)));
        float liq_line_temp = Float.valueOf(settings.getString("mock_llt", context.getString(R.string.default_mock_llt)));
        float sat_suction_press = Float.valueOf(settings.getString("mock_slp", context.getString(R.string.default_mock_slp)));
        float liq_line_press = Float.valueOf(settings.getString("mock_llp", context.getString(R.string.default_mock_llp)));
        float outdoor_unit_db_temp = Float.valueOf(settings.getString("mock_oddb", context.getString(R.string.default_mock_oddb)));
        float air_suction_push_temp = Float.valueOf(settings.getString("mock_asc", context.getString(R.string.default_mock_asc)));
        float air_suction_pull_temp = Float.valueOf(settings.getString("mock_ash", context.getString(R.string.default_mock_ash)));
        float evac_level = Float.valueOf(settings.getString("mock_vacuum", context.getString(R.string.default_mock_vacuum)));
        float indoor_unit_wb_temp = Float.valueOf(settings.getString("mock_idwb", context.getString(R.string.default_mock_idwb)));

        int indoor_unit_wb_batt = Integer.valueOf(settings.getString("mock_idwbBattery", context.getString(R.string.default_mock_idwbBattery)));
        int outdoor_unit_db_batt = Integer.valueOf(settings.getString("mock_oddbBattery", context.getString(R.string.default_mock_oddbBattery)));

        // Return air, voltage and amps have no mock setting and stay 0.
        float return_air_pull_temp = 0.0F;
        float voltage = 0.0F;
        float amps = 0.0F;

        float leak_rate = Float.valueOf(settings.getString("mock_leakRate", context.getString(R.string.default_mock_leakRate)));

        // Arguments are positional and must keep the SMAN4Data constructor's order; two adjacent
        // floats swapped would still compile.
        return new SMAN4Data(serial_number_segment_1, software_revision_segment_1, serial_number_segment_2,
                software_revision_segment_2, smms_raw_data_segment_1, smms_raw_data_segment_2,
                smms_raw_data_segment_3, smms_raw_data_segment_4, refigerant_type, sat_suction_temp,
                liq_line_temp, sat_suction_press, liq_line_press, outdoor_unit_db_temp, air_suction_push_temp,
                air_suction_pull_temp, evac_level, indoor_unit_wb_temp, indoor_unit_wb_batt,
                outdoor_unit_db_batt, return_air_pull_temp, voltage, amps, leak_rate);

    }
    /**
     * Same pattern as getSMAN4Data, with SDP2 readings and serial segment "2".
     */
    public SDP2Data getSDP2Data() {


        // Simulate the delay of a read
        SystemClock.sleep(500);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        byte serial_number_segment_1 = 100;
        byte software_revision_segment_1 = 100;

        String serial_number_segment_2 = "2";
        String software_revision_segment_2 = "";

        String smms_raw_data_segment_1 = "";
        String smms_raw_data_segment_2 = "";
        String smms_raw_data_segment_3 = "";
        String smms_raw_data_segment_4 = "";


        float rdb = Float.valueOf(settings.getString("mock_rdb", context.getString(R.string.default_mock_rdb)));
        float rwb = Float.valueOf(settings.getString("mock_rwb", context.getString(R.string.default_mock_rwb)));
        float sdb = Float.valueOf(settings.getString("mock_sdb", context.getString(R.string.default_mock_sdb)));
        float swb = Float.valueOf(settings.getString("mock_swb", context.getString(R.string.default_mock_swb)));
        float rrh = Float.valueOf(settings.getString("mock_rrh", context.getString(R.string.default_mock_rrh)));
        float rdp = Float.valueOf(settings.getString("mock_rdp", context.getString(R.string.default_mock_rdp)));
        float r_enthalpy = Float.valueOf(settings.getString("mock_rEnthalpy", context.getString(R.string.default_mock_rEnthalpy)));
        float srh = Float.valueOf(settings.getString("mock_srh", context.getString(R.string.default_mock_srh)));
        float sdp = Float.valueOf(settings.getString("mock_sdp", context.getString(R.string.default_mock_sdp)));
        float s_enthalpy = Float.valueOf(settings.getString("mock_sEnthalpy", context.getString(R.string.default_mock_sEnthalpy)));


        return new SDP2Data(serial_number_segment_1, software_revision_segment_1, serial_number_segment_2,
                software_revision_segment_2, smms_raw_data_segment_1, smms_raw_data_segment_2,
                smms_raw_data_segment_3, smms_raw_data_segment_4, rdb, rwb, sdb, swb, rrh, rdp,
                r_enthalpy, srh, sdp, s_enthalpy);
    }
    /**
     * Same pattern, with SC readings, serial segment "3" and polarity byte 0. Each channel takes
     * its value, decimal-place count and parameter code from preferences.
     */
    public SCData getSCData() {

        // Simulate the delay of a read
        SystemClock.sleep(500);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        byte serial_number_segment_1 = 100;
        byte software_revision_segment_1 = 100;

        String serial_number_segment_2 = "3";
        String software_revision_segment_2 = "";

        String smms_raw_data_segment_1 = "";
        String smms_raw_data_segment_2 = "";
        String smms_raw_data_segment_3 = "";
        String smms_raw_data_segment_4 = "";

        byte ampInputPolarity = 0x00;

        float channelAInputData = Float.valueOf(settings
                .getString("mock_aData", context.getString(R.string.default_mock_aData)));;
        int channelADecimalPlaces = Integer.valueOf(settings
                .getString("mock_aDecimalPlaces", context.getString(R.string.default_mock_aDecimalPlaces)));;
        int channelAParameterCode = Integer.valueOf(settings
                .getString("mock_aParameterCode", context.getString(R.string.default_mock_aParameterCode)));;
        float channelBInputData = Float.valueOf(settings
                .getString("mock_bData", context.getString(R.string.default_mock_bData)));;
        int channelBDecimalPlaces = Integer.valueOf(settings
                .getString("mock_bDecimalPlaces", context.getString(R.string.default_mock_bDecimalPlaces)));;
        int channelBParameterCode = Integer.valueOf(settings
                .getString("mock_bParameterCode", context.getString(R.string.default_mock_bParameterCode)));;

        return new SCData(serial_number_segment_1, software_revision_segment_1, serial_number_segment_2,
                software_revision_segment_2, smms_raw_data_segment_1, smms_raw_data_segment_2,
                smms_raw_data_segment_3, smms_raw_data_segment_4, ampInputPolarity, channelAInputData,
                channelADecimalPlaces, channelAParameterCode, channelBInputData,
                channelBDecimalPlaces, channelBParameterCode);
    }
}
