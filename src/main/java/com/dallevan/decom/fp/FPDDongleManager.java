/*
 * Manages one connected dongle: it builds a DataLoop over the Dongle, writes command bytes to a
 * BLE characteristic, and passes replies (real bytes or mock Response objects) back to the Dongle.
 * issueCommand runs dongle.execute() on a background AsyncTask and, when that returns true, arms a
 * one-second timer whose expiry calls dongle.timeout(). The timer field and the methods that arm,
 * cancel and fire it share the instance's lock. initWithPeripheralWithDongle has to run first,
 * since it sets dongle and dataLoop and registers local-broadcast receivers for close,
 * inactive-screen and active-screen events. Closing, by broadcast or by a fatal loop error,
 * disables the loop and timer and unregisters those receivers, while the inner observer turns loop
 * events into app-wide local broadcasts.
 */
package com.dallevan.decom.fp;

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

import com.dallevan.decom.fp.FPD.BLEDongle;
import com.dallevan.decom.fp.FPD.DEV.JL2Data;
import com.dallevan.decom.fp.FPD.DEV.SCData;
import com.dallevan.decom.fp.FPD.DEV.SDP2Data;
import com.dallevan.decom.fp.FPD.DEV.SMAN4Data;
import com.dallevan.decom.fp.FPD.DataLoop;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.Dongle;
import com.dallevan.decom.fp.FPD.LoopObserver;
import com.dallevan.decom.fp.FPD.MockDongle;
import com.dallevan.decom.fp.FPD.Response;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FPDDongleManager implements MockDongle.MockData, BLEDongle.CommandSender {

    /**
     * Passed to BLEService.waitIdle after each write in sendBytes.
     */
    private static final int GATT_TIMEOUT = 200;

    private String LOG_TAG = getClass().getName();

    /**
     * The armed command-timeout timer, or null when none is armed; each resetTimer replaces it,
     * and the timer task compares itself against this field to know whether it is still current.
     */
    private Timer timer;

    private BluetoothGatt peripheral;

    /**
     * Taken once when the manager is constructed and used for broadcasts, preferences and
     * resources.
     */
    private Context context = MeasurementModule.getAppContext();

    public Dongle dongle;

    public DataLoop dataLoop;

    /**
     * True from initWithPeripheralWithDongle until close handling; volatile so the background
     * command task that reads it in resetTimer sees the write made on close.
     */
    private volatile boolean isEnabled;

    public void initWithPeripheralWithDongle(BluetoothGatt peripheral, Dongle dongle) {
        this.peripheral = peripheral;
        this.dongle = dongle;
        isEnabled = true;

        // The observer keeps this manager so its fatalError can check isEnabled and run the close
        // handling.
        dataLoop = new DataLoop(this.dongle, new HGLoopObserver(this));


        // Unregistering first keeps a repeated init from registering the same receivers twice; the
        // close receiver is then registered for both the user-close and the no-connection actions.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnCloseConnection);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnInactiveScreen);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnActiveScreen);
        LocalBroadcastManager.getInstance(context).registerReceiver(handleOnCloseConnection, new IntentFilter("HGEventUserCloseConnection"));
        LocalBroadcastManager.getInstance(context).registerReceiver(handleOnCloseConnection, new IntentFilter("BasicBLEPeripheralDeviceNoConnection"));
        LocalBroadcastManager.getInstance(context).registerReceiver(handleOnInactiveScreen, new IntentFilter("HGEventInactiveScreen"));
        LocalBroadcastManager.getInstance(context).registerReceiver(handleOnActiveScreen, new IntentFilter("HGEventActiveScreen"));
    }


    /**
     * Runs on the AsyncTask's worker thread. A timeout is armed only when dongle.execute() reports
     * true; a false result leaves no timer, so nothing calls dongle.timeout() for that command.
     */
    private void issueCommandInBackground() {
        if (dongle.execute())
        {
            // The one-second timeout is armed after this 50 ms pause, so it counts from the end of
            // the pause.
            SystemClock.sleep(50);
            resetTimer();
        }
    }

    @Override
    public void issueCommand() {
        // A new task each time, because an AsyncTask instance can be executed only once;
        // doInBackground ignores the empty-string argument.
        new issueCommandInBackground().execute("");
    }

    /**
     * Reached from the timer thread while holding the manager's lock; the expired timer is
     * cancelled and the field cleared before the dongle handles the timeout.
     */
    public void commandTimeout() {
        invalidateTimer();
        dongle.timeout();
    }

    @Override
    public void resumeCommand() {
        // Tells the dongle its current command has timed out, then issues the next command the
        // normal way, which may arm a fresh timer.
        dongle.timeout();
        issueCommand();
    }

    /**
     * Cancels any earlier timer before arming a new one, so at most one timeout is pending; once
     * the manager is disabled no timer is armed.
     */
    private synchronized void resetTimer()
    {
        invalidateTimer();
        if (!isEnabled) {
            return;
        }
        final Timer t = new Timer();
        timer = t;
        // Fires once, 1000 ms after arming.
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Same lock as resetTimer and invalidateTimer, so the check and the timeout cannot
                // interleave with a replacement timer being armed.
                synchronized (FPDDongleManager.this) {
                    // A timer that was replaced or cleared after it fired but before it got the
                    // lock stops here, so a stale timer never times out a newer command.
                    if (timer != t) {
                        return;
                    }
                    commandTimeout();
                }
            }
        }, 1000);
    }

    /**
     * The field is cleared after cancelling, so repeated calls do nothing.
     */
    private synchronized void invalidateTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void sendBytes(byte[] bytes) {
        try {
            // Any exception from the lookup, the write or the wait is caught below and only
            // logged; the caller is not told the send failed.
            BluetoothGattCharacteristic writeChar = BasicBLEManager.getWritableCharacteristic(Constants.WT_SPP_DATA_UUID, BLEService.getBtGatt());
            writeChar.setValue(bytes);

            BLEService service = BLEService.getInstance();
            service.writeCharacteristic(writeChar);
            service.waitIdle(GATT_TIMEOUT);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public void start() {
        // Calls dataLoop.run() on the caller's thread; dataLoop is null until
        // initWithPeripheralWithDongle has run.
        dataLoop.run();
    }

    private BroadcastReceiver handleOnCloseConnection = new BroadcastReceiver ()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleOnCloseConnection();
        }
    };

    /**
     * Also reached from fatalError. Clearing isEnabled makes a later fatalError skip this. The
     * screen receivers are unregistered too.
     */
    private void handleOnCloseConnection() {
        // Stops the loop first so no further commands are driven while the rest is torn down.
        if (dataLoop != null) {
            dataLoop.setEnabled(false);
        }

        // The disconnected broadcast goes out only if a dongle was set.
        if (dongle != null) {
            Intent intent = new Intent("HGEventJL2Disconnected");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }


        // With the flag cleared, a later resetTimer returns without arming, so the timer cancelled
        // next is not replaced.
        isEnabled = false;
        invalidateTimer();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnCloseConnection);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnInactiveScreen);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(handleOnActiveScreen);
    }

    private BroadcastReceiver handleOnInactiveScreen = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Pause and unpause reach the dongle only when one is set.
            if (dongle != null) {
                dongle.pause();
            }
        }
    };

    private BroadcastReceiver handleOnActiveScreen = new BroadcastReceiver ()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (dongle != null) {
                dongle.unpause();
            }
        }
    };


    /**
     * Background wrapper for issueCommandInBackground(); only doInBackground does any work.
     */
    public class issueCommandInBackground extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            issueCommandInBackground();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String dat) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    public class sendMockOnMainThread extends AsyncTask<Response, Void, String> {

        @Override
        protected String doInBackground(Response... sResponse) {
            sendMockOnMainThread(sResponse[0]);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String dat) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Passes the mock reply to dongle.response on the calling thread.
     */
    private void sendMockOnMainThread(Response mock) {
        dongle.response(mock);
    }


    @Override
    public void sendMock(Response mock) {
        // Delivered on the caller's thread, not through an AsyncTask.
        sendMockOnMainThread(mock);
    }

    public void processResponse(byte[] resp) {
        // Raw reply bytes go to the byte-array overload of dongle.response; the mock path uses the
        // Response overload.
        dongle.response(resp);
    }

    // Mock
    @Override
    public SMAN4Data getSMAN4Data() {
        // Each mock getter waits 500 ms, then builds device data from preference strings, falling
        // back to string resources; the leading numbers and blank text fields are fixed.
        // Integer.valueOf and Float.valueOf throw NumberFormatException when a stored preference
        // is not a number, and the exception leaves the method.
        SystemClock.sleep(500);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return new SMAN4Data(100, 100, "15110799AJA4", "", "", "", "",
                Integer.valueOf(prefs.getString("mock_refrig", context.getString(R.string.default_mock_refrig))),
                Float.valueOf(prefs.getString("mock_slt", context.getString(R.string.default_mock_slt))),
                Float.valueOf(prefs.getString("mock_llt", context.getString(R.string.default_mock_llt))),
                Float.valueOf(prefs.getString("mock_slp", context.getString(R.string.default_mock_slp))),
                Float.valueOf(prefs.getString("mock_llp", context.getString(R.string.default_mock_llp))),
                Float.valueOf(prefs.getString("mock_oddb", context.getString(R.string.default_mock_oddb))),
                Float.valueOf(prefs.getString("mock_asc", context.getString(R.string.default_mock_asc))),
                Float.valueOf(prefs.getString("mock_ash", context.getString(R.string.default_mock_ash))),
                Float.valueOf(prefs.getString("mock_vacuum", context.getString(R.string.default_mock_vacuum))),
                Float.valueOf(prefs.getString("mock_idwb", context.getString(R.string.default_mock_idwb))),
                Integer.valueOf(prefs.getString("mock_idwbBattery", context.getString(R.string.default_mock_idwbBattery))),
                Integer.valueOf(prefs.getString("mock_oddbBattery", context.getString(R.string.default_mock_oddbBattery))),
                0,
                0,
                0,
                Float.valueOf(prefs.getString("mock_leakRate", context.getString(R.string.default_mock_leakRate)))
        );
    }

    @Override
    public SDP2Data getSDP2Data() {
        // Same pattern as getSMAN4Data, with ten float readings and no integer fields.
        SystemClock.sleep(500);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


        return new SDP2Data(100, 100, "2", "", "", "", "",
                Float.valueOf(prefs.getString("mock_rdb", context.getString(R.string.default_mock_rdb))),
                Float.valueOf(prefs.getString("mock_rwb", context.getString(R.string.default_mock_rwb))),
                Float.valueOf(prefs.getString("mock_sdb", context.getString(R.string.default_mock_sdb))),
                Float.valueOf(prefs.getString("mock_swb", context.getString(R.string.default_mock_swb))),
                Float.valueOf(prefs.getString("mock_rrh", context.getString(R.string.default_mock_rrh))),
                Float.valueOf(prefs.getString("mock_rdp", context.getString(R.string.default_mock_rdp))),
                Float.valueOf(prefs.getString("mock_rEnthalpy", context.getString(R.string.default_mock_rEnthalpy))),
                Float.valueOf(prefs.getString("mock_srh", context.getString(R.string.default_mock_srh))),
                Float.valueOf(prefs.getString("mock_sdp", context.getString(R.string.default_mock_sdp))),
                Float.valueOf(prefs.getString("mock_sEnthalpy", context.getString(R.string.default_mock_sEnthalpy)))
        );
    }

    @Override
    public SCData getSCData() {
        SystemClock.sleep(500);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The byte argument is fixed at zero; the a and b preference groups each give one float
        // followed by two integers.
        return new SCData(100, 100, "3", "", "", "", "", (byte)0,
            Float.valueOf(prefs.getString("mock_aData", context.getString(R.string.default_mock_aData))),
            Integer.valueOf(prefs.getString("mock_aDecimalPlaces", context.getString(R.string.default_mock_aDecimalPlaces))),
            Integer.valueOf(prefs.getString("mock_aParameterCode", context.getString(R.string.default_mock_aParameterCode))),
            Float.valueOf(prefs.getString("mock_bData", context.getString(R.string.default_mock_bData))),
            Integer.valueOf(prefs.getString("mock_bDecimalPlaces", context.getString(R.string.default_mock_bDecimalPlaces))),
            Integer.valueOf(prefs.getString("mock_bParameterCode", context.getString(R.string.default_mock_bParameterCode)))
        );
    }

    /**
     * Turns DataLoop callbacks into local broadcasts and, on a fatal error, into the manager's
     * close handling.
     */
    private class HGLoopObserver implements LoopObserver
    {
        FPDDongleManager dongleManager;
        Context context;

        public HGLoopObserver(FPDDongleManager dongleManager)
        {
            this.dongleManager = dongleManager;
            this.context = MeasurementModule.getAppContext();
        }

        /**
         * Takes the device's JSON data object, as DataLoop passes Device.getJSONData(). Returns
         * true if any number in it is 3000 or more; text values (serial number, versions) are
         * skipped. For example, {"rdb": 120, "sdb": 3000} gives true, and {} gives false.
         */
        @Override
        public boolean areProbesDisconnected(String json)
        {
            // readings at or above this value mean a probe is disconnected
            final Integer PROBE_MAX = 3000;

            boolean areDisconnected = false;
            try
            {
                // A parse failure is logged and the result stays false.
                JSONObject readings = new JSONObject(json);
                for (Iterator<String> keys = readings.keys(); keys.hasNext(); )
                {
                    Object v = readings.get(keys.next());
                    if ((v instanceof Number) && (((Number) v).doubleValue() >= PROBE_MAX))
                    {
                        areDisconnected = true;
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
            return areDisconnected;
        }

        @Override
        public void jl2Connected(JL2Data data)
        {
            // Receivers of HGEventJL2Connected get it twice here: first with jl2Data attached,
            // then with no extras.
            webCallJL2Connected(data);

            Intent jl2Event = new Intent("HGEventJL2Connected");
            LocalBroadcastManager.getInstance(context).sendBroadcast(jl2Event);

            // HGGAToolConnection carries serialNumber and toolType for JL2 and for other devices
            // alike.
            Intent toolEvent = new Intent("HGGAToolConnection");
            toolEvent.putExtra("serialNumber", data.serialNumber);
            toolEvent.putExtra("toolType", "JL2");

            LocalBroadcastManager.getInstance(context).sendBroadcast(toolEvent);
        }

        @Override
        public void deviceConnected(Device device)
        {
            // The device goes in as a direct extra here, while deviceDataUpdated puts it in a
            // Bundle as Serializable under the same key.
            Intent legacyToolEvent = new Intent("HGEventLegacyToolConnected");
            legacyToolEvent.putExtra("device", device);
            LocalBroadcastManager.getInstance(context).sendBroadcast(legacyToolEvent);

            Intent toolEvent = new Intent("HGGAToolConnection");
            toolEvent.putExtra("serialNumber", device.getSerialNumber());
            toolEvent.putExtra("toolType", device.getDeviceType());

            LocalBroadcastManager.getInstance(context).sendBroadcast(toolEvent);
        }

        @Override
        public void deviceDataUpdated(Device device)
        {
            // A null device sends nothing.
            if (device != null) {
                Intent deviceEvent = new Intent("HGEventLegacyToolUpdated");
                Bundle b = new Bundle();
                b.putSerializable("device", device);
                deviceEvent.putExtras(b);
                LocalBroadcastManager.getInstance(context).sendBroadcast(deviceEvent);
            }
        }

        @Override
        public void deviceDisconnected(Device device)
        {
            Intent myEvent = new Intent("HGEventLegacyToolDisconnected");
            myEvent.putExtra("device", device);
            LocalBroadcastManager.getInstance(context).sendBroadcast(myEvent);
        }

        @Override
        public void fatalError()
        {
            // Close handling and the fatal broadcast run only while the manager is enabled. The
            // fatal event goes out after the receivers are unregistered, and HGDataController
            // listens for it to end the connection.
            if (dongleManager.isEnabled()) {
                dongleManager.handleOnCloseConnection();
                Intent fatalEvent = new Intent("HGEventDongleFatalError");
                LocalBroadcastManager.getInstance(context).sendBroadcast(fatalEvent);
            }
        }

        /**
         * Sends the JL2 data as a Serializable extra.
         */
        private void webCallJL2Connected(JL2Data data)
        {
            Intent myEvent = new Intent("HGEventJL2Connected");
            myEvent.putExtra("jl2Data", data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(myEvent);
        }

        private void webCallCancelConnection()
        {
            Intent myEvent = new Intent("HGEventJL2Connected");
            myEvent.putExtra("jl2Data", (Serializable) null);
            LocalBroadcastManager.getInstance(context).sendBroadcast(myEvent);
        }
    }

    /**
     * Read by the loop observer's fatalError.
     */
    public boolean isEnabled() {
        return isEnabled;
    }
}
