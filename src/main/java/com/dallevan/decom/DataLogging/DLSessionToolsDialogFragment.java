/*
 * Shows a dialog listing nearby tools that can do data logging, then starts a logging session or
 * downloads logged data from them, depending on the process code held by initialDLFragment (0
 * starts a session, 1 downloads). Tools arrive as "SIKResponseFound" local broadcasts;
 * onSIKPackagedFound filters them, adds new ones to tools and stamps each in lastUpdateTool. A
 * timer calls checkSikToolUpdate every 3000 ms to drop tools not heard from within 5000 ms and to
 * refresh the list, the empty state and the action button. initialDLFragment must be set before
 * the dialog is created, and the receiver and timer are released in onDestroy.
 */
package com.dallevan.decom.DataLogging;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.DataLogging.refrigerantType.RefrigerantTypeCellAdapter;
import com.dallevan.decom.ErrorDialog;
import com.dallevan.decom.FPD.MeasurementCalculations;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.ViewConfirmDialog;
import com.dallevan.decom.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DLSessionToolsDialogFragment extends DialogFragment {

    /**
     * Must be assigned before onCreateDialog runs; its data-logging object supplies the process
     * code, validation and session settings, and it is dismissed once a session or download
     * starts.
     */
    public DLInitialDialogFragment initialDLFragment;
    /**
     * Dismissed along with this dialog when a session starts; the download path does not use it.
     */
    public DLSessionSetUpDialogFragment setupValuesDLFragment;
    DLCSVListDialogFragment DLCsvDialogFragment;
    private Context context;
    MeasurementsViewActivity activity;
    /**
     * Milliseconds a listed tool may go without a broadcast before checkSikToolUpdate drops it.
     */
    private static final int SIK_TOOL_CONNECTION_TIMEOUT = 5000;
    /**
     * Minimum gap in ms between timestamp refreshes for a known tool; multiplied by 60 it also
     * gives the 3000 ms timer period.
     */
    public static final int READ_SIK_TOOL_INTERVAL_TIME = 50;
    long sikToolLatestUpdate = 0;
    /**
     * Last-seen time per tool, keyed by serial number and device type joined with "|"; entries are
     * added and removed together with the matching tool in tools, which checkSikToolUpdate relies
     * on when it unboxes the lookup.
     */
    Map<String, Long> lastUpdateTool = new HashMap();
    /**
     * Tools currently shown; the same list object is handed to the adapter, so changes here appear
     * after notifyDataSetChanged.
     */
    List<SIKTool> tools = new ArrayList<>();

    Timer timer;
    ViewConfirmDialog dialog;
    /**
     * Refrigerant chosen for the download, or "-1" when no tool of type BG is present;
     * startDownload turns it into an index.
     */
    String dlRefrigerantValue = "";
    ImageView btnBack;
    TextView btnStartSession;
    TextView btnStartDownload;
    LinearLayout emptyStateContainer;
    LinearLayout toolContainer;
    private DLToolCellAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView refrigerantRecyclerView;
    /**
     * Snapshot of tools taken when download is pressed, so the refrigerant prompt and
     * startDownload work on a fixed set while tools keeps changing.
     */
    List<SIKTool> toolsAuxDownload = null;
    Dialog refrigerantDialog;
    private RefrigerantTypeCellAdapter refrigerantAdapter;

    /**
     * Whatever is set here is replaced by the activity when onCreateDialog runs.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        View view = inflater.inflate(R.layout.data_logging_session_tool_pop_up, null, false);

        builder.setCancelable(false);

        // The host must be a MeasurementsViewActivity; the cast fails otherwise.
        activity = (MeasurementsViewActivity)getActivity();
        this.context = activity;
        // Clear state left from an earlier creation of this fragment so stale tools are not
        // listed.
        tools.clear();
        lastUpdateTool.clear();

        /*Set up UI: Instantiate views of the dialog*/
        emptyStateContainer = view.findViewById(R.id.data_session_empty_state_container);
        toolContainer = view.findViewById(R.id.data_session_tools_container);
        btnStartSession = view.findViewById(R.id.data_session_btn_start_session);
        btnBack = view.findViewById(R.id.data_logging_setup_back);
        btnStartDownload = view.findViewById(R.id.data_session_btn_start_get_data);

        TextView title = view.findViewById(R.id.data_logging_title);
        TextView subtitle = view.findViewById(R.id.data_logging_subtitle);

        // Process code 1 switches the dialog into download mode: the session button is hidden and
        // the download button and texts take its place.
        if(initialDLFragment.getObjDataLogging().getDLProcess() == 1){
            btnStartSession.setVisibility(View.GONE);
            btnStartDownload.setVisibility(View.VISIBLE);
            title.setText(getActivity().getResources().getString(R.string.data_logging_get_data_title));
            subtitle.setText(getActivity().getResources().getString(R.string.data_logging_get_data_subtitle));
        }

        // Tools are fed in by this receiver from here on; it stays registered until onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(onSIKPackagedFound,
                new IntentFilter("SIKResponseFound"));

        activity.getMVDelegate().resetScan();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_data_logging_tool);
        mRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new DLToolCellAdapter(tools);
        mRecyclerView.setAdapter(mAdapter);

        /*Set up UI: Back button of the managing session tool tab*/
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        /*Start the session*/
        this.btnStartSession.setOnClickListener(this.startSessionListener);

        /*Start the download*/
        this.btnStartDownload.setOnClickListener(this.startDownloadListener);

        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        timer = new Timer();
        // Timer tasks run on a background thread, so each tick posts checkSikToolUpdate to the UI
        // thread, where the broadcasts also arrive. First run at once, then every 3000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkSikToolUpdate();
                    }
                });
            }
        }, 0, READ_SIK_TOOL_INTERVAL_TIME*60);

        // Inflate and set the layout for the dialog
        builder.setView(view);
        return builder.create();
    }

    /**
     * Accepts a tool only if its device type is in the data-logging capable list and it is in OTA
     * mode. A new tool is added and the list refreshed at once; a known tool only has its
     * timestamp renewed, and only if more than 50 ms passed since the last renewal, e.g. stamped
     * at 1000 and heard at 1030 it stays at 1000, heard at 1060 it becomes 1060.
     */
    private BroadcastReceiver onSIKPackagedFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                SIKTool tool = (SIKTool) bundle.getSerializable("tool");

                if (!initialDLFragment.getObjDataLogging().toolWithDataLoggingCapability.contains(tool.getDeviceType()))
                    return;

                if (!tool.getOTAMode())
                    return;

                // Serial number and device type together form the key, so two tool types sharing a
                // serial stay separate.
                String toolUniqueId = tool.getSerialNumber() + "|" + tool.getDeviceType();
                
                if (sikToolLatestUpdate == 0) {
                    sikToolLatestUpdate = System.currentTimeMillis();
                }

                if (lastUpdateTool.containsKey(toolUniqueId)) {
                    long toolLastUpdate = lastUpdateTool.get(toolUniqueId);
                    if (System.currentTimeMillis() - toolLastUpdate > DLSessionToolsDialogFragment.READ_SIK_TOOL_INTERVAL_TIME) {
                        lastUpdateTool.put(toolUniqueId, System.currentTimeMillis());
                    }
                } else {
                    lastUpdateTool.put(toolUniqueId, System.currentTimeMillis());
                    tools.add(tool);
                    checkSikToolUpdate();
                }
            }
        }
    };

    /**
     * Stops the timer and unregisters the receiver so neither touches this fragment after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.purge();
        timer.cancel();
        timer = null;
        unregisterReceiversInDataLoggingScreen();
    }

    /**
     * Shared end of the download path, reached directly when no BG tool is present or from the
     * refrigerant confirmation. Marks data-logging mode as running, turns dlRefrigerantValue into
     * its position in the activity's refrigerant list (-1 for "-1", and also -1 from indexOf when
     * the name is absent), starts the download for toolsAuxDownload, shows a progress dialog sized
     * to that list and closes this dialog and the initial one.
     */
    public void startDownload(){
        activity.getToolsManager().setDLModeRunning(true);
        int refrigerantIndex = -1;
        if(!dlRefrigerantValue.equals("-1")){
            refrigerantIndex = activity.getRefrigerantsList().indexOf(dlRefrigerantValue);
        }

        activity.getMVDelegate().getUpdateManager().
                dataLoggingDownload(initialDLFragment.getObjDataLogging().getDLProcess(), toolsAuxDownload, refrigerantIndex);
        DLProgressDialogFragment dlProgressDialog = new DLProgressDialogFragment();
        dlProgressDialog.setNumTools(toolsAuxDownload.size());
        dlProgressDialog.setDlProcess(initialDLFragment.getObjDataLogging().getDLProcess());
        dlProgressDialog.show(getFragmentManager(), "DLprogressDialog");
        //close both screens
        getDialog().dismiss();
        initialDLFragment.dismiss();
    }

    /**
     * Starts a logging session. A connected JL2 blocks it with an alert. Otherwise each known
     * validation key from the initial setup adds one message line; if any was added, an error
     * dialog is shown and its OK button also closes this dialog. Keys matching none of the four
     * checks leave the message empty and do not block the session.
     */
    private View.OnClickListener startSessionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(activity.getToolsManager().isJL2Connected()){
                activity.createJL2AlertOnDataLoggingProcess(false);
                return;
            }else{

                List<String> msgs = initialDLFragment.getObjDataLogging().validateDataLoggingInitialSetUp();
                if (msgs.size() > 0){
                    String strMsgs = "";
                    if(msgs.contains("startTime"))
                        strMsgs += getActivity().getResources().getString(R.string.start_time_validation_msg) + "\n";
                    if(msgs.contains("duration"))
                        strMsgs += getActivity().getResources().getString(R.string.duration_validation_msg) + "\n";
                    if(msgs.contains("interval"))
                        strMsgs += getActivity().getResources().getString(R.string.interval_validation_msg) + "\n";
                    if(msgs.contains("interval-duration"))
                        strMsgs += getActivity().getResources().getString(R.string.interval_duration_validation_msg) + "\n";

                    if(!strMsgs.equals("")){
                        ErrorDialog errorDialogObj = new ErrorDialog();
                        if(getActivity()!= null){
                            errorDialogObj.showDialog(getActivity(), getActivity().getResources().getString(R.string.dl_validation_title),
                                    strMsgs, getActivity().getResources().getString(R.string.lbl_btn_ok));
                        }

                        errorDialogObj.dialogButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialogObj.closeDialog();
                                getDialog().dismiss();
                            }
                        });
                        return;
                    }
                }

                // Copy so the set sent to the tools and the progress count stay fixed while the
                // receiver and timer keep changing the field of the same name.
                List<SIKTool> tools = new ArrayList<>();
                tools.addAll(DLSessionToolsDialogFragment.this.tools);

                Log.d("starttime",initialDLFragment.getObjDataLogging().getStartTime());
                Log.d("duration","--"+initialDLFragment.getObjDataLogging().getDuration());
                Log.d("interval","--"+initialDLFragment.getObjDataLogging().getInterval());

                activity.getMVDelegate().getUpdateManager().
                        dataLoggingSetUp(initialDLFragment.getObjDataLogging().getStartTime(), initialDLFragment.getObjDataLogging().getDuration(),
                                initialDLFragment.getObjDataLogging().getInterval(),
                                initialDLFragment.getObjDataLogging().getDLProcess(), tools);

                DLProgressDialogFragment dlProgressDialog = new DLProgressDialogFragment();
                dlProgressDialog.setNumTools(tools.size());
                dlProgressDialog.setDlProcess(initialDLFragment.getObjDataLogging().getDLProcess());
                dlProgressDialog.show(getFragmentManager(), "DLprogressDialog");

                // Closes all three set-up screens; only the progress dialog remains.
                getDialog().dismiss();
                initialDLFragment.dismiss();
                setupValuesDLFragment.dismiss();
            }
        }
    };

    /**
     * Starts a download. A connected JL2 blocks it as for sessions. If any listed tool has device
     * type BG a refrigerant must be picked first; otherwise the value is set to "-1" and the
     * download starts directly.
     */
    private View.OnClickListener startDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(activity.getToolsManager().isJL2Connected()){
                activity.createJL2AlertOnDataLoggingProcess(false);
                return;
            }else{
                Boolean mustShowRefrigerantScreen = false;
                toolsAuxDownload = new ArrayList<>();
                toolsAuxDownload.addAll(DLSessionToolsDialogFragment.this.tools);
                for(SIKTool tool : toolsAuxDownload){
                    if(tool.getDeviceType().equals("BG")){
                        mustShowRefrigerantScreen = true;
                        break;
                    }
                }

                if(mustShowRefrigerantScreen){
                    onShowRefrigerantScreen();
                }else{
                    dlRefrigerantValue = "-1";
                    startDownload();
                }
            }
        }
    };

    /**
     * Asks the user to confirm a picked refrigerant. The no button stores rfValue, starts the
     * download and closes both this prompt and dlRefrigerant; the yes button only closes the
     * prompt and resets rfTextview's background to white, and cancelling the prompt also resets
     * that background.
     */
    public void displayDataLoggingRefrigerantAlert(final String rfValue, final Dialog dlRefrigerant, final TextView rfTextview){
        dialog = new ViewConfirmDialog();
        dialog.showConfirmDialog(getActivity(),getString(R.string.lbl_dl_refrigerant_title),"" , getString(R.string.lbl_dl_refrigerant_msg),
                getString(R.string.lbl_dl_refrigerant_cancel), getString(R.string.lbl_dl_refrigerant_continue));
        dialog.hideSubtitle();

        dialog.setCancelable(true);

        dialog.getConfirmDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                rfTextview.setBackgroundColor(Color.WHITE);
            }
        });

        dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rfTextview.setBackgroundColor(Color.WHITE);
                dialog.dismiss();
            }
        });

        dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlRefrigerantValue = rfValue;
                startDownload();
                dialog.dismiss();
                dlRefrigerant.dismiss();
            }
        });
    }

    public void unregisterReceiversInDataLoggingScreen(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onSIKPackagedFound);
    }

    /**
     * Builds and shows the refrigerant picker: a three-column grid of refrigerant names with null
     * and empty entries removed, sorted by Util.comparator. The adapter receives the dialog and
     * this fragment along with the names; the close button or a touch outside dismisses without
     * starting anything.
     */
    public void onShowRefrigerantScreen(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.refrigerant_type_container, null);

        //close button for alert container.
        ImageView closeBtn = view.findViewById(R.id.close_refrigerant_type_container);

        refrigerantRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_refrigerant_type);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        refrigerantRecyclerView.setLayoutManager(manager);
        refrigerantRecyclerView.setVisibility(View.VISIBLE);

        final List<String> refrigerantTypes = Arrays.asList(MeasurementCalculations.getRefrigerantTypes());
        List<String> nonEmptyRefrigerantTypes = new ArrayList<>(refrigerantTypes.size());
        for(int i=0; i < refrigerantTypes.size(); i++){
            if(refrigerantTypes.get(i) == null || refrigerantTypes.get(i).isEmpty())
                continue;
            nonEmptyRefrigerantTypes.add(refrigerantTypes.get(i));
        }
        Collections.sort(nonEmptyRefrigerantTypes, Util.comparator);

        builder.setView(view);
        refrigerantDialog = builder.create();
        refrigerantDialog.setCanceledOnTouchOutside(true);
        refrigerantAdapter = new RefrigerantTypeCellAdapter(nonEmptyRefrigerantTypes, refrigerantDialog, this);
        refrigerantRecyclerView.setAdapter(refrigerantAdapter);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refrigerantDialog.dismiss();
            }
        });

        refrigerantDialog.show();
    }

    /**
     * Drops every tool whose last broadcast is more than 5000 ms old, removing its timestamp too,
     * then refreshes the view. For example, a tool last stamped at 10000 is removed on a check at
     * 15001 (5001 > 5000) but kept at 15000. With no tools left the empty state shows and the
     * current process's button is disabled; otherwise the list shows and that button is enabled.
     */
    public void checkSikToolUpdate() {
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<SIKTool> toolEntryIterator = tools.iterator();
        while (toolEntryIterator.hasNext()) {
            SIKTool toolEntryValue = toolEntryIterator.next();
            String toolStoredId = toolEntryValue.getSerialNumber() + "|" + toolEntryValue.getDeviceType();
            long toolLastUpdateTime = lastUpdateTool.get(toolStoredId);
            if(System.currentTimeMillis() - toolLastUpdateTime > SIK_TOOL_CONNECTION_TIMEOUT) {
                toolEntryIterator.remove();
                lastUpdateTool.remove(toolStoredId);
            }
        }
        // Both callers already run on the UI thread (the timer posts there and local broadcasts
        // are delivered there), so this block runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                if (tools != null && tools.size() > 0) {
                    emptyStateContainer.setVisibility(View.GONE);
                    toolContainer.setVisibility(View.VISIBLE);
                    // Only the button for the current process code is toggled.
                    if (initialDLFragment.getObjDataLogging().getDLProcess() == 0) {
                        btnStartSession.setEnabled(true);
                    }
                    if (initialDLFragment.getObjDataLogging().getDLProcess() == 1) {
                        btnStartDownload.setEnabled(true);
                    }
                } else {
                    emptyStateContainer.setVisibility(View.VISIBLE);
                    toolContainer.setVisibility(View.GONE);
                    if (initialDLFragment.getObjDataLogging().getDLProcess() == 0) {
                        btnStartSession.setEnabled(false);
                    }
                    if (initialDLFragment.getObjDataLogging().getDLProcess() == 1) {
                        btnStartDownload.setEnabled(false);
                    }
                }
            }
        });

    }


}
