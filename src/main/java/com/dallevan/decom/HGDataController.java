/*
 * Starts and ends a dongle connection session, choosing a mock or real BLE manager from the
 * mock_dongle preference. bleManager serves as the session flag: null means no session, and
 * dongleConnectionIsBegun does nothing while one exists. The firmware update manager outlives
 * sessions and is rebound to each new real BLE manager.
 */
package com.dallevan.decom;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FirmwareUpdate.FPDUpdateManager;

public class HGDataController {

    private BasicBLEManager bleManager;
    private FPDUpdateManager updateManager = null;
    public Context context;

    public FPDUpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * Unregisters itself before ending the connection, so one close or fatal-error broadcast ends
     * one session; dongleConnectionIsBegun registers it again.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
            dongleConnectionIsEnded();
        }
    };

    public HGDataController() {
        context = ADApp.getAppContext();
    }
    public void dongleConnectionIsBegun() {

        // Disregard if a connection is already started
        if (bleManager == null)
        {
            // Set pref for mock or real FPD Dongle
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean mock_dongle = settings.getBoolean("mock_dongle", false);

            // Register for close connection and fatal error notifications:
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
            // The unregister just above drops earlier registrations, so a repeat call leaves each
            // action registered once.
            LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                    new IntentFilter("HGEventUserCloseConnection"));
            LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                    new IntentFilter("HGEventDongleFatalError"));

            // The mock path gets no update manager. Without a Bluetooth adapter bleManager stays
            // null, although the receiver is already registered.
            if (mock_dongle) { bleManager = new MockManager(); }
            else if (BluetoothAdapter.getDefaultAdapter() != null) {
                bleManager = new BasicBLEManager();
                if (updateManager == null) {
                    updateManager = new FPDUpdateManager(bleManager); }
                else {
                    // Assign the new bleManager to the existing updateManager object
                    updateManager.bleManager = bleManager;
                }
                bleManager.setUpdateManager(updateManager);
            }
        }
    }

    public void dongleConnectionIsEnded() {

        if (bleManager != null) {
            // Close BLE connection:
            bleManager.closeConnection();
            // Remove the bleManager:
            bleManager = null;
        }

        // Post message to web shim:
        Intent intent = new Intent("HGEventWebCall");
        // Posted even when no manager existed, so the web shim hears the reading was cancelled on
        // every call.
        intent.putExtra("script", "fpDeviceShim.readingCancelled();");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void resetScan() {
        if (bleManager != null) { bleManager.resetScan(); }
    }
}
