/*
 * Shows a non-cancelable dialog listing nearby tools that have a firmware update available.
 * refreshList takes tool sightings, keeps a last-seen time per serial|type key and asks the
 * activity whether an update exists. A Timer calls checkSikToolUpdate every 3000 ms on its own
 * thread to drop tools not seen for 5000 ms, then refreshes the adapter on the UI thread. The
 * dialog closes on its button or an HGRemoveFirmwareUpdatePopup broadcast; onDestroy stops the
 * timer and unregisters.
 */
package com.dallevan.decom.fp.FirmwareUpdate;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareDialogFragment extends DialogFragment {

    private Context context;
    private RecyclerView mRecyclerView;
    private FirmwareToolCellAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    String LOG_TAG = "FirmwareUpdateActivity LOG -- ";
    MeasurementsViewActivity activity;
    List<SIKTool> tools;
    /**
     * Age in ms after which checkSikToolUpdate removes a listed tool.
     */
    private static final int SIK_TOOL_CONNECTION_TIMEOUT = 5000;
    /**
     * Minimum ms between update checks for a known tool; times 60 it is also the pruning period,
     * 3000 ms.
     */
    public static final int READ_SIK_TOOL_INTERVAL_TIME = 50;
    long sikToolLatestUpdate = 0;
    /**
     * Last-seen time in ms per serial|type key.
     */
    Map<String, Long> lastUpdateTool = new HashMap<>();
    Timer timer;
    /**
     * Unregisters itself and dismisses the dialog only if it is showing.
     */
    private BroadcastReceiver onHGRemoveFirmwareUpdatePopup = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LocalBroadcastManager.getInstance(context).unregisterReceiver(onHGRemoveFirmwareUpdatePopup);
            if (getDialog() != null && getDialog().isShowing())getDialog().dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View customView = inflater.inflate(R.layout.firmware_pop_up, null, false);
        builder.setCancelable(false);

        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();
        tools = new ArrayList<>();

        tools.clear();

        timer = new Timer();
        // First run at once, then every 50 * 60 = 3000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkSikToolUpdate();
            }
        }, 0, READ_SIK_TOOL_INTERVAL_TIME * 60);


        mRecyclerView = (RecyclerView) customView.findViewById(R.id.recycler_view_firmware_update);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter holds the same list that refreshList and checkSikToolUpdate change, so
        // notifyDataSetChanged shows their edits.
        mAdapter = new FirmwareToolCellAdapter(tools);
        mRecyclerView.setAdapter(mAdapter);

        TextView btn = (TextView) customView.findViewById(R.id.firmware_btn_dialog);
        btn.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       getDialog().dismiss();
                                   }
                               }

        );

        LocalBroadcastManager.getInstance(context).registerReceiver(onHGRemoveFirmwareUpdatePopup, new IntentFilter("HGRemoveFirmwareUpdatePopup"));

        // Detaches the view from any parent before handing it to the builder.
        ViewGroup parent = (ViewGroup) customView.getParent();
        if (parent != null) {
            parent.removeView(customView);
        }

        builder.setView(customView);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.purge();
        timer.cancel();
        timer = null;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onHGRemoveFirmwareUpdatePopup);
    }

    /**
     * Only the first sighting of a key can add the tool, and only if an update is available; later
     * sightings more than 50 ms apart refresh the time only while an update is still available.
     * E.g. a listed tool whose check turns false stops refreshing and is dropped about 5 s later.
     */
    public void refreshList(SIKTool tool) {
        if (context == null) return;    // dialog not created yet

        String lastUpdateToolSerialNumber = tool.getSerialNumber() + "|" + tool.getDeviceType();
        if (sikToolLatestUpdate == 0) {
            sikToolLatestUpdate = System.currentTimeMillis();
        }

        if (lastUpdateTool.containsKey(lastUpdateToolSerialNumber)) {
            double lastUpdate = lastUpdateTool.get(lastUpdateToolSerialNumber);
            double timeDiff = System.currentTimeMillis() - lastUpdate;
            if (timeDiff > READ_SIK_TOOL_INTERVAL_TIME) {
                if (activity.checkIfUpdateIsAvailable(tool)) {
                    lastUpdateTool.put(lastUpdateToolSerialNumber, System.currentTimeMillis());
                }
            }
        } else {
            lastUpdateTool.put(lastUpdateToolSerialNumber, System.currentTimeMillis());
            if (activity.checkIfUpdateIsAvailable(tool)) {
                tools.add(tool);
            }
            // Prunes right away so a newly added tool shows without waiting for the timer.
            checkSikToolUpdate();
        }
    }

    public void checkSikToolUpdate() {
        Iterator<SIKTool> iter = tools.iterator();
        while (iter.hasNext()) {
            SIKTool tool = iter.next();
            String serialNumber = tool.getSerialNumber() + "|" + tool.getDeviceType();
            // Each listed tool has a key, put in refreshList before the tool is added and removed
            // together with it.
            long lastUpdate = lastUpdateTool.get(serialNumber);
            double timeDiff = System.currentTimeMillis() - lastUpdate;
            if (timeDiff > SIK_TOOL_CONNECTION_TIMEOUT) {
                iter.remove();
                // tool is out of reach
                lastUpdateTool.remove(serialNumber);
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

}
