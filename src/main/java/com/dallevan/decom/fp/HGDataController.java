/*
 * Starts and ends the dongle's BLE connection. On start it picks a mock or real BLE manager from
 * the mock_dongle preference, creates or reuses one firmware update manager pointed at it, and
 * listens for user-close and fatal-error broadcasts. Either broadcast, or a direct call, ends the
 * connection: the manager is closed, its scan stopped and the reference dropped, and a cancel
 * script is broadcast to the web layer.
 */
package com.dallevan.decom.fp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FirmwareUpdate.FPDUpdateManager;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;

public class HGDataController
{
    /**
     * Created on the first start and kept across connections; later starts only swap its
     * bleManager.
     */
    private FPDUpdateManager updateManager = null;
    /**
     * Null when no connection is in progress; dongleConnectionIsBegun does nothing while it is
     * set.
     */
    private BasicBLEManager bleManager;
    public Context context;

    public HGDataController()
    {
        this.context = MeasurementModule.getAppContext();
    }

    public void dongleConnectionIsBegun()
    {
        if (bleManager == null)
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isMockMode = prefs.getBoolean("mock_dongle", false);

            // Unregistering first keeps repeated starts from stacking registrations.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
            LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("HGEventUserCloseConnection"));
            LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("HGEventDongleFatalError"));

            if (isMockMode)
            {
                bleManager = new MockManager();
                // The data-logging dialogs reach the update manager in mock mode too.
                if (this.updateManager == null) updateManager = new FPDUpdateManager(bleManager);
                else updateManager.bleManager = bleManager;
            }
            else
            {
                // Without a Bluetooth adapter, bleManager stays null and no update manager is
                // made, so a later call tries again.
                if(BluetoothAdapter.getDefaultAdapter() != null) {
                    bleManager = new BasicBLEManager();
                    if (this.updateManager == null)
                    {
                        updateManager = new FPDUpdateManager(bleManager);
                    }
                    else
                    {
                        updateManager.bleManager = bleManager;
                    }
                    bleManager.setUpdateManager(updateManager);
                }
            }
        }
    }

    public void dongleConnectionIsEnded()
    {
        if (this.bleManager != null)
        {
            this.bleManager.closeConnection();
            this.bleManager.stopTimerBLEScan();
            // Clearing it lets the next dongleConnectionIsBegun build a new manager.
            this.bleManager = null;
        }
        // Sent even when there was no manager to close.
        Intent intent = new Intent("HGEventWebCall");
        intent.putExtra("script", "fpDeviceShim.readingCancelled();");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void resetScan()
    {
        if (bleManager != null)
        {
            bleManager.resetScan();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes itself before ending, so one broadcast ends the connection once; the next
            // start registers it again.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
            dongleConnectionIsEnded();
        }
    };

    public FPDUpdateManager getUpdateManager() {
        return updateManager;
    }

}
