/*
 * Simulates a dongle connection. init takes the app context and schedules a start two seconds
 * later on a Handler. That start builds an FPDDongleManager around a MockDongle whose three flags
 * come from default shared preferences, starts it, and restarts the MockDongleSikTools check. A
 * local broadcast named StopAndRemoveMockSikToolsTimers closes and drops the sik tools object.
 * closeConnection cancels any pending start, unregisters that receiver and closes the sik tools
 * object.
 */
package com.dallevan.decom.fp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.MockDongle;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;

public class MockManager extends BasicBLEManager {


    private Context context;

    private String LOG_TAG = "MockManager -- LOG";

    private FPDDongleManager dongleManager;

    private MockDongleSikTools objMockDongleSikTools = null;

    private Handler handler;


    @Override
    protected void init(){

        // The context has to be set before the delayed start runs, since that start reads
        // preferences and registers the receiver with it.
        context =  MeasurementModule.getAppContext();

        startDongleManager();

    }






    @Override
    public void closeConnection() {
        if(handler != null){
            // A null token removes every pending callback and message, so a start that has not run
            // yet is cancelled.
            handler.removeCallbacksAndMessages(null);
        }
        if(context != null){
            LocalBroadcastManager.getInstance(context).unregisterReceiver(stopAndRecoverSikToolsTimers);
        }
        if(objMockDongleSikTools != null){
            objMockDongleSikTools.closeConnection();
        }
    }


    private void startDongleManager() {


        handler = new Handler();


        int delay = 2000;


        handler.postDelayed(new Runnable() {


            @Override

            public void run() {


                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);


                // Each mock flag is true when its preference has never been stored.
                boolean sman4 = settings.getBoolean("mock_sman4", true);

                boolean sdp2 = settings.getBoolean("mock_sdp2", true);

                boolean sc = settings.getBoolean("mock_sc", true);


                dongleManager = new FPDDongleManager();

                dongleManager.initWithPeripheralWithDongle(null,new MockDongle(dongleManager,sman4 ,sdp2,sc));

                dongleManager.start();


                // The existing object is reused but closed before checkForSikTool, so a repeated
                // start begins from a closed state.
                if(objMockDongleSikTools == null){
                    objMockDongleSikTools = new MockDongleSikTools();
                }
                objMockDongleSikTools.closeConnection();

                objMockDongleSikTools.checkForSikTool();


                // The receiver is registered again on every delayed start.
                LocalBroadcastManager.getInstance(context).registerReceiver(stopAndRecoverSikToolsTimers, new IntentFilter("StopAndRemoveMockSikToolsTimers"));



            }

        }, delay);

    }


    private BroadcastReceiver stopAndRecoverSikToolsTimers = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Afterwards the field is null: closeConnection skips it, and the next delayed start
            // creates a new instance.
            objMockDongleSikTools.closeConnection();
            objMockDongleSikTools = null;
            // The receiver unregisters itself, so each registration reacts to the broadcast once.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(stopAndRecoverSikToolsTimers);

        }

    };


    private void checkStatusOfPeripheralConnectionAndSetNotifications() {

        // Repeats the delayed start, which builds a new dongle manager.
        startDongleManager();


    }


}
