/*
 * Shows a non-cancelable tool manager dialog listing SIK tools, legacy tools and a JL2 panel, all
 * taken from the host activity's toolsManager. onCreateDialog binds the views, registers
 * local-broadcast receivers, sizes both lists and may prompt to turn Bluetooth on. Connect,
 * disconnect and discovery broadcasts re-run the visibility check and the row counts, then notify
 * the adapters. Receivers are removed on the close button, on any pause except the one the
 * Bluetooth prompt causes, and on destroy. A single static instance is shared through getInstance
 * and cleared in onDestroy.
 */
package com.dallevan.decom.fp;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.DEV.JL2Data;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ToolManagerDialogFragment extends DialogFragment {
    //region JL2 Tool Manager Variables
    String LOG_TAG = "ToolManagerActivity LOG -- ";
    //endregion

    public static int REQUEST_ENABLE_BT = 1;
    /**
     * Both context and activity are assigned in onCreateDialog; every refresh and unregister call
     * depends on them being set there first.
     */
    private Context context;
    MeasurementsViewActivity activity;
    TextView toolManagerButton;
    ListView lvSikTool;
    ListView lvLegacyTool;
    TextView jl2SN;
    TextView jl2FW;
    SimpleDraweeView jl2Image;
    RelativeLayout toolView;
    TextView lblEmptyToolManagerPopUp;
    LinearLayout legacyToolContainerView;

    /**
     * The two adapters read the cell lists below; each list is refilled in place so the same list
     * object stays bound to its adapter.
     */
    SikToolManagerCellAdapter sikToolManagerCellAdapter;
    LegacyToolManagerCellAdapter legacyToolManagerCellAdapter;
    List<ToolManagerCell> sikToolCells;
    List<LegacyToolCell> legacyToolCells;

    /**
     * Hearted tools that are not connected; their count is added to the connected count for both
     * the SIK row count and the empty-state check.
     */
    List<SIKTool> disconnectedTools = new ArrayList<>();

    private static ToolManagerDialogFragment toolManagerDialogFragment;

    /**
     * True from the Bluetooth enable prompt's start until the pause of the host that it causes.
     */
    private boolean requestingBluetooth = false;

    /**
     * One shared instance is reused until it is destroyed. onCreateDialog reassigns every view, list and
     * receiver registration, so no per-showing state should live in the constructor.
     */
    public static synchronized ToolManagerDialogFragment getInstance() {
        if (toolManagerDialogFragment == null) {
            toolManagerDialogFragment = new ToolManagerDialogFragment();
        }
        return toolManagerDialogFragment;
    }

    public ToolManagerDialogFragment() {
        // Required empty public constructor
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.tool_manager_pop_up,null,false);

        // Not cancelable, so back and outside taps do nothing. It closes only through the close
        // button or onPause (not the one the Bluetooth prompt causes), and both unregister the
        // receivers.
        dialogBuilder.setCancelable(false);
        setCancelable(false);
        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();
        toolManagerButton = dialogView.findViewById(R.id.tool_manager_btn_dialog);
        lvSikTool = dialogView.findViewById(R.id.lv_sik_tool_container);
        lvLegacyTool = dialogView.findViewById(R.id.lv_legacy_tool_container);
        jl2SN = dialogView.findViewById(R.id.jl2_SN);
        jl2FW = dialogView.findViewById(R.id.jl2_FW);
        jl2Image = dialogView.findViewById(R.id.jl2_image);
        toolView = dialogView.findViewById(R.id.tables_container);
        lblEmptyToolManagerPopUp = dialogView.findViewById(R.id.lbl_empty_tool_manager);
        legacyToolContainerView = dialogView.findViewById(R.id.tool_manager_legacy_tool_container);

        // Connect and disconnect events share one receiver registered under two filters; a single
        // unregisterReceiver call later drops both registrations.
        LocalBroadcastManager.getInstance(context).registerReceiver(checkConnectedTools, new IntentFilter("HGEventJL2Connected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(checkConnectedTools, new IntentFilter("HGEventJL2Disconnected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(addRemoveToolSIKToolDeviceFound, new IntentFilter("SIKToolDeviceFound"));
        LocalBroadcastManager.getInstance(context).registerReceiver(addRemoveToolSIKToolLostConnection, new IntentFilter("SIKToolLostConnection"));
        LocalBroadcastManager.getInstance(context).registerReceiver(addRemoveLegacyTool, new IntentFilter("HGEventLegacyToolConnected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(addRemoveLegacyTool, new IntentFilter("HGEventLegacyToolDisconnected"));

        // Must run before checkConnectedToolsView and numberOfRowsInSikToolAdapter, because both
        // read disconnectedTools.size().
        disconnectedTools = activity.toolsManager.getDisconnectedHeartedToolsWithIndex(-1);
        checkConnectedToolsView();

        // The cell list is created before the row count fills it and before the adapter takes it,
        // so the adapter starts with the current size.
        legacyToolCells = new ArrayList<>();
        numberOfRowsInLegacyToolAdapter();
        legacyToolManagerCellAdapter = new LegacyToolManagerCellAdapter(context, legacyToolCells);
        lvLegacyTool.setAdapter(legacyToolManagerCellAdapter);
        lvLegacyTool.setDivider(null);
        lvLegacyTool.setDividerHeight(0);

        sikToolCells = new ArrayList<>();
        numberOfRowsInSikToolAdapter();
        sikToolManagerCellAdapter = new SikToolManagerCellAdapter(context, sikToolCells, this);
        lvSikTool.setAdapter(sikToolManagerCellAdapter);
        lvSikTool.setDivider(null);
        lvSikTool.setDividerHeight(0);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Device does not support Bluetooth
        if(mBluetoothAdapter == null) {
            String errorText = getString(R.string.ble_not_supported);
            String errorMessage = getString(R.string.error_bluetooth_not_supported);

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(errorText);
            alertDialogBuilder.setMessage(errorMessage);
            alertDialogBuilder.setNeutralButton(R.string.btn_dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }// If Bluetooth is not enabled
        else if (!mBluetoothAdapter.isEnabled()) {
            // Ask user to enable Bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Set before the prompt starts so that the pause the prompt causes is recognized in
            // onPause and the dialog stays open.
            requestingBluetooth = true;
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // A view can have only one parent, so any existing parent is detached before the view goes
        // into the builder.
        if (dialogView.getParent() != null)
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        dialogBuilder.setView(dialogView);
        toolManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receivers are removed before dismissing so that no broadcast refreshes views of
                // a closed dialog.
                unregisterReceiversInToolManagerScreen();
                getDialog().dismiss();
            }
        });
        return dialogBuilder.create();
    }

    private BroadcastReceiver checkConnectedTools = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectedToolsView();
        }
    };

    /**
     * A legacy connect or disconnect also re-runs the JL2 and visibility check, then resizes the
     * legacy list to the current legacy tool count.
     */
    private BroadcastReceiver addRemoveLegacyTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            checkConnectedToolsView();
            numberOfRowsInLegacyToolAdapter();
            legacyToolManagerCellAdapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver addRemoveToolSIKToolDeviceFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addRemoveTool();
        }
    };

    private BroadcastReceiver addRemoveToolSIKToolLostConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addRemoveTool();
        }
    };
    /**
     * Refreshes in dependency order: the disconnected list first, then the visibility check and
     * the SIK row count that both use its size, and finally the adapter notification.
     */
    public void addRemoveTool(){
        disconnectedTools = activity.toolsManager.getDisconnectedHeartedToolsWithIndex(-1);
        checkConnectedToolsView();
        numberOfRowsInSikToolAdapter();
        sikToolManagerCellAdapter.notifyDataSetChanged();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The pause that the Bluetooth enable prompt causes keeps the dialog and its receivers,
        // so it is there when the prompt returns.
        if (requestingBluetooth) {
            requestingBluetooth = false;
            return;
        }
        // Any other pause closes the dialog. Showing it again goes through onCreateDialog, which
        // registers the receivers anew.
        unregisterReceiversInToolManagerScreen();

        if(getDialog() != null) {
            if(getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiversInToolManagerScreen();
        synchronized (ToolManagerDialogFragment.class) {
            // The static reference is cleared only when it still points to this instance, so
            // destroying an older instance does not drop a newer one.
            if (toolManagerDialogFragment == this) {
                toolManagerDialogFragment = null;
            }
        }
    }

    public void checkConnectedToolsView(){
        // The UI updates run on the UI thread because receivers call this method; when it is
        // called from onCreateDialog on the UI thread, the Runnable runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!activity.toolsManager.isJL2Connected()){
                    legacyToolContainerView.setVisibility(View.GONE);
                }
                else{
                    legacyToolContainerView.setVisibility(View.VISIBLE);
                }
                setJL2Values();
                // For example, 2 connected SIK tools and 1 disconnected hearted tool give 3, so
                // the tool tables show even with no JL2 connected.
                int numberOfTool = activity.toolsManager.getConnectedToolsCount() + disconnectedTools.size();
                // The empty label appears only when there are no SIK tools at all and the JL2 is
                // disconnected. Otherwise the label turns INVISIBLE rather than GONE, so it keeps
                // its layout space.
                if(numberOfTool == 0 && !activity.toolsManager.isJL2Connected()){
                    toolView.setVisibility(View.GONE);
                    lblEmptyToolManagerPopUp.setVisibility(View.VISIBLE);
                }
                else{
                    toolView.setVisibility(View.VISIBLE);
                    lblEmptyToolManagerPopUp.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void setJL2Values(){
        JL2Data jl2 = activity.toolsManager.getJL2Data();

        String serialNumber,bootVersion;
        // Starts empty so the error path can show whatever serial was read before parsing stopped.
        serialNumber = "";

        // If jl2 is null or its JSON lacks a key, the Exception branch fills the labels anyway.
        // For example, a JSON with serialNumber but no bootVersion shows the serial and a blank
        // firmware field.
        try {
            String jsonJl2 = jl2.getJSONData();
            JSONObject jObject = new JSONObject(jsonJl2);
            serialNumber = jObject.getString("serialNumber");
            bootVersion = jObject.getString("bootVersion");
        } catch (Exception e) {
            jl2SN.setText(getString(R.string.tool_sn) + " " +serialNumber);
            jl2FW.setText(getString(R.string.tool_fw) + " ");
            return;
        } catch (Throwable e) {
            jl2SN.setText(getString(R.string.tool_sn) + " " +serialNumber);
            jl2FW.setText(getString(R.string.tool_fw) + " ");
            throw e;
        }
        jl2SN.setText(getString(R.string.tool_sn) + " " +serialNumber);
        jl2FW.setText(getString(R.string.tool_fw) + " " + bootVersion);
    }
    public void unregisterReceiversInToolManagerScreen(){

        LocalBroadcastManager.getInstance(context).unregisterReceiver(addRemoveToolSIKToolDeviceFound);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(addRemoveToolSIKToolLostConnection);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(addRemoveLegacyTool);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(checkConnectedTools);

    }
    /**
     * Each cell is a null placeholder; only the list size, connected plus disconnected tools,
     * matters to the adapter. For example, 2 connected and 1 disconnected give three null entries.
     */
    public void numberOfRowsInSikToolAdapter(){
        sikToolCells.clear();
        Integer connectedTools = activity.toolsManager.getConnectedToolsCount();
        int numberOfTool = connectedTools + disconnectedTools.size();

        for (int i = 0; i < numberOfTool; i++) {
            sikToolCells.add(null);
        }
    }

    /**
     * As with the SIK list, only the number of null entries matters: one per legacy tool reported
     * by toolsManager.
     */
    public void numberOfRowsInLegacyToolAdapter(){
        legacyToolCells.clear();
        int tools = activity.toolsManager.getLegacyToolsCount();
        for (int i = 0; i < tools; i++) {
            legacyToolCells.add(null);
        }
    }


}
