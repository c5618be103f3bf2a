/*
 * Lists nearby tools that can take a data-logging session, then starts either a session set-up or
 * a download for them. Tool responses arrive as local broadcasts. The receiver keeps only tools
 * that have data-logging capability and are in OTA mode, keys them by serial and device type, and
 * adds new ones to the list that backs the RecyclerView adapter. A 3 s timer prunes tools not
 * heard from in 5 s and switches between the tool list and the searching view, while a 1 s timer
 * animates the searching dots. The process value of the initial fragment's data-logging object
 * picks the mode (0 shows the start-session button, 1 the download button), and a download that
 * includes a "BG" tool first asks for a refrigerant.
 */
package com.dallevan.decom.fp.DataLogging;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.fp.DataLogging.refrigerantType.RefrigerantTypeCellAdapter;
import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.ViewConfirmDialog;
import com.dallevan.decom.fp.util.Util;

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
     * Age in ms after which checkSikToolUpdate drops a tool whose last stored update is older.
     */
    private static final int SIK_TOOL_CONNECTION_TIMEOUT = 5000;
    MeasurementsViewActivity activity;
    TextView btnStartDownload;
    TextView btnStartSession;
    private Context context;
    View dataSessionSetUpView;
    DLCSVListDialogFragment DLCsvDialogFragment;
    ViewConfirmDialog dialog;
    TextView dlMsg;
    TextView dotLabel;
    LinearLayout emptyStateContainer;
    public DLInitialDialogFragment initialDLFragment;
    private DLToolCellAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private RefrigerantTypeCellAdapter refrigerantAdapter;
    Dialog refrigerantDialog;
    private RecyclerView refrigerantRecyclerView;
    RelativeLayout rlDLContainer;
    Timer searchTimer;
    RelativeLayout searchingContainer;
    public DLSessionSetUpDialogFragment setupValuesDLFragment;
    Timer timer;
    LinearLayout toolContainer;
    Toolbar toolbar;
    TextView tvErrorMsg;
    /**
     * Set once, to the time of the first broadcast that passes the capability and OTA filters, and
     * not reset in this class.
     */
    long sikToolLatestUpdate = 0;
    /**
     * Last update time per "serial|type" key. Every tool in tools has an entry here, which
     * checkSikToolUpdate relies on when it reads the map without a null check.
     */
    Map<String, Long> lastUpdateTool = new HashMap();
    /**
     * Dot phase for the searching label, cycling 1, 2, 3; it is changed only on the search timer
     * thread.
     */
    Integer searchingCounter = 1;
    /**
     * Tools currently shown. The same list object is handed to the adapter, so changes here appear
     * after notifyDataSetChanged.
     */
    List<SIKTool> tools = new ArrayList();
    /**
     * Refrigerant chosen for a download, or "-1" when no "BG" tool is present; startDownload reads
     * it.
     */
    String dlRefrigerantValue = "";
    /**
     * Snapshot of tools taken when download is pressed, so pruning during the refrigerant prompt
     * does not change what is downloaded or the count shown.
     */
    List<SIKTool> toolsAuxDownload = null;
    /**
     * The 50 ms threshold that the receiver uses to skip repeated broadcasts.
     */
    public static final int READ_SIK_TOOL_INTERVAL_TIME = 50;

    /**
     * Builds the dialog, resets tool state, wires the buttons, registers for tool broadcasts and
     * starts both timers. initialDLFragment must be set before this runs, because the mode is read
     * from it here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.confirmationDialogTheme);
        this.dataSessionSetUpView = getActivity().getLayoutInflater().inflate(R.layout.data_logging_session_tool_pop_up, (ViewGroup) null, false);
        // Not cancelable, so the dialog closes only through the toolbar navigation or the start
        // buttons.
        builder.setCancelable(false);
        MeasurementsViewActivity measurementsViewActivity = (MeasurementsViewActivity) getActivity();
        this.activity = measurementsViewActivity;
        this.context = measurementsViewActivity;
        // Clearing both structures together keeps the invariant that each listed tool has a
        // timestamp entry.
        this.tools.clear();
        this.lastUpdateTool.clear();
        this.toolbar = (Toolbar) this.dataSessionSetUpView.findViewById(R.id.toolbar);
        this.emptyStateContainer = (LinearLayout) this.dataSessionSetUpView.findViewById(R.id.data_session_empty_state_container);
        this.toolContainer = (LinearLayout) this.dataSessionSetUpView.findViewById(R.id.data_session_tools_container);
        this.searchingContainer = (RelativeLayout) this.dataSessionSetUpView.findViewById(R.id.data_session_searching_container);
        this.rlDLContainer = (RelativeLayout) this.dataSessionSetUpView.findViewById(R.id.rl_dl_container);
        this.dlMsg = (TextView) this.dataSessionSetUpView.findViewById(R.id.data_logging_msg);
        this.tvErrorMsg = (TextView) this.dataSessionSetUpView.findViewById(R.id.tv_error_msg);
        this.btnStartSession = (TextView) this.dataSessionSetUpView.findViewById(R.id.data_session_btn_start_session);
        this.dotLabel = (TextView) this.dataSessionSetUpView.findViewById(R.id.dot_label);
        this.btnStartDownload = (TextView) this.dataSessionSetUpView.findViewById(R.id.data_session_btn_start_get_data);
        TextView title = (TextView) this.dataSessionSetUpView.findViewById(R.id.title);
        TextView dataLoggingTitle = (TextView) this.dataSessionSetUpView.findViewById(R.id.data_logging_title);
        title.setText(R.string.data_logging_bar_title);
        // Process 1 is the download mode: it swaps the start button for the download button and
        // switches to the view-data titles.
        if (this.initialDLFragment.getObjDataLogging().getDLProcess().intValue() == 1) {
            this.btnStartSession.setVisibility(8);
            this.btnStartDownload.setVisibility(0);
            title.setText(getActivity().getResources().getString(R.string.dl_log_view_data));
            dataLoggingTitle.setText(getActivity().getResources().getString(R.string.data_logging_view_data));
        }
        // Registered before resetScan so responses produced by the new scan are not missed;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onSIKPackagedFound, new IntentFilter("SIKResponseFound"));
        this.activity.getMVDelegate().resetScan();
        RecyclerView recyclerView = (RecyclerView) this.dataSessionSetUpView.findViewById(R.id.recycler_view_data_logging_tool);
        this.mRecyclerView = recyclerView;
        recyclerView.setHasFixedSize(false);
        this.mLayoutManager = new LinearLayoutManager(this.context);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        // The adapter shares the tools list rather than copying it.
        DLToolCellAdapter dLToolCellAdapter = new DLToolCellAdapter(this.tools);
        this.mAdapter = dLToolCellAdapter;
        this.mRecyclerView.setAdapter(dLToolCellAdapter);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                DLSessionToolsDialogFragment.this.onToolbarNavigationClick(view);
            }
        });
        this.btnStartSession.setOnClickListener(this.startSessionListener);
        this.btnStartDownload.setOnClickListener(this.startDownloadListener);
        // The inflated view is kept in a field; a view can have only one parent, so any earlier
        // parent is detached before it is given to the builder.
        if (this.dataSessionSetUpView.getParent() != null) {
            ((ViewGroup) this.dataSessionSetUpView.getParent()).removeView(this.dataSessionSetUpView);
        }
        // Every 3 s, prunes tools that have gone silent and refreshes the UI. The check is posted
        // to the UI thread so tools and lastUpdateTool are only touched there.
        Timer timer = new Timer();
        this.timer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DLSessionToolsDialogFragment.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DLSessionToolsDialogFragment.this.checkSikToolUpdate();
                    }
                });
            }
        }, 0L, 3000L);
        // This timer calls updateSearchingLabel on its own thread; only the setText inside it is
        // posted to the UI thread.
        Timer timer2 = new Timer();
        this.searchTimer = timer2;
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                DLSessionToolsDialogFragment.this.updateSearchingLabel();
            }
        }, 0L, 1000L);
        this.dataSessionSetUpView.setAnimation(AnimationUtils.loadAnimation(this.context, R.anim.trans_left_in));
        builder.setView(this.dataSessionSetUpView);
        return builder.create();
    }

    private void onToolbarNavigationClick(View v) {
        Util.closeAnimationAction(this.dataSessionSetUpView, this.context, getDialog());
    }

    /**
     * Advances the dot phase and shows it: 1 gives "." and moves to 2, 2 gives ".." and moves to
     * 3, 3 gives "..." and returns to 1.
     */
    public void updateSearchingLabel() {
        String val = ".";
        if (this.searchingCounter.intValue() == 1) {
            val = ".";
            this.searchingCounter = 2;
        } else if (this.searchingCounter.intValue() == 2) {
            val = "..";
            this.searchingCounter = 3;
        } else if (this.searchingCounter.intValue() == 3) {
            val = "...";
            this.searchingCounter = 1;
        }
        final String point = val;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLSessionToolsDialogFragment.this.dotLabel.setText(point);
            }
        });
    }

    public void setContext(Context c) {
        this.context = c;
    }

    /**
     * Stops both timers and removes the receiver, undoing what onCreateDialog started, so no more
     * ticks or broadcasts reach this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.timer.purge();
        this.timer.cancel();
        this.timer = null;
        this.searchTimer.purge();
        this.searchTimer.cancel();
        this.searchTimer = null;
        unregisterReceiversInDataLoggingScreen();
    }

    /**
     * Handles each tool response. A known key only has its timestamp refreshed; an unknown key
     * adds the tool to the list and refreshes the UI at once instead of waiting for the next timer
     * tick.
     */
    private BroadcastReceiver onSIKPackagedFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                SIKTool tool = (SIKTool) bundle.getSerializable("tool");
                // Device types not in the data-logging object's capability list are ignored.
                if (!DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().toolWithDataLoggingCapability.contains(tool.getDeviceType())) {
                    return;
                }
                // Only tools reporting OTA mode are listed.
                if (!tool.getOTAMode()) {
                    return;
                }
                // Tools are tracked by "serial|type"
                String newKey = tool.getSerialNumber() + "|" + tool.getDeviceType();
                if (DLSessionToolsDialogFragment.this.sikToolLatestUpdate == 0) {
                    DLSessionToolsDialogFragment.this.sikToolLatestUpdate = System.currentTimeMillis();
                }
                // A tool already listed is never added again, so each serial and type pair appears
                // at most once.
                if (DLSessionToolsDialogFragment.this.lastUpdateTool.containsKey(newKey)) {
                    double oldValue = DLSessionToolsDialogFragment.this.lastUpdateTool.get(newKey).longValue();
                    double diff = System.currentTimeMillis() - oldValue;
                    // The timestamp is refreshed only when more than 50 ms have passed since the
                    // stored one. For example, with a stored time of 1000, a response at 1030
                    // (diff 30) changes nothing, while one at 1060 stores 1060.
                    if (diff > READ_SIK_TOOL_INTERVAL_TIME) {
                        DLSessionToolsDialogFragment.this.lastUpdateTool.put(newKey, Long.valueOf(System.currentTimeMillis()));
                        return;
                    }
                    return;
                }
                // The key goes into the map before the tool enters the list, which keeps the
                // lookup in checkSikToolUpdate valid.
                DLSessionToolsDialogFragment.this.lastUpdateTool.put(newKey, Long.valueOf(System.currentTimeMillis()));
                DLSessionToolsDialogFragment.this.tools.add(tool);
                DLSessionToolsDialogFragment.this.checkSikToolUpdate();
            }
        }
    };

    /**
     * Sends the download request for toolsAuxDownload and replaces this dialog and the initial
     * fragment with a progress dialog. toolsAuxDownload must already be set by the download
     * listener.
     */
    public void startDownload() {
        this.activity.getToolsManager().setDLModeRunning(true);
        int refrigerantIndex = -1;
        // "-1" means no refrigerant, so the index stays -1. Otherwise the index is the value's
        // position in the activity's refrigerant list, which is also -1 if the value is not found
        // there.
        if (!this.dlRefrigerantValue.equals("-1")) {
            refrigerantIndex = this.activity.getRefrigerantsList().indexOf(this.dlRefrigerantValue);
        }
        // Marks DL mode running before the request is sent.
        this.activity.getMVDelegate().getUpdateManager().dataLoggingDownload(this.initialDLFragment.getObjDataLogging().getDLProcess(), this.toolsAuxDownload, refrigerantIndex);
        DLProgressDialogFragment DLProgress = new DLProgressDialogFragment();
        DLProgress.setNumTools(this.toolsAuxDownload.size());
        DLProgress.setDlProcess(this.initialDLFragment.getObjDataLogging().getDLProcess());
        DLProgress.show(getFragmentManager(), "DLprogressDialog");
        getDialog().dismiss();
        this.initialDLFragment.dismiss();
    }

    /**
     * Asks the user to confirm the picked refrigerant. On Yes it stores the value, starts the
     * download and closes both the confirmation and the picker dialog passed in. On No or cancel
     * it puts the picked cell's textView back to its unselected look.
     */
    public void displayDataLoggingRefrigerantAlert(final String value, final Dialog dialog, final TextView textView) {
        ViewConfirmDialog viewConfirmDialog = new ViewConfirmDialog();
        this.dialog = viewConfirmDialog;
        viewConfirmDialog.showConfirmDialog(getActivity(), getString(R.string.lbl_dl_refrigerant_title), "", getString(R.string.lbl_dl_refrigerant_msg), getString(R.string.lbl_dl_refrigerant_continue), getString(R.string.lbl_dl_refrigerant_cancel));
        this.dialog.hideSubtitle();
        this.dialog.setCancelable(true);
        // Cancel gets the same visual reset as the No button, because setCancelable(true) lets the
        // user dismiss the dialog without pressing either button.
        this.dialog.getConfirmDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog2) {
                textView.setBackground(DLSessionToolsDialogFragment.this.context.getResources().getDrawable(R.drawable.measurement_btn));
                textView.setTextColor(DLSessionToolsDialogFragment.this.context.getResources().getColor(R.color.gray_11));
            }
        });
        // startDownload reads dlRefrigerantValue, so the value is stored before the call.
        this.dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLSessionToolsDialogFragment.this.dlRefrigerantValue = value;
                DLSessionToolsDialogFragment.this.startDownload();
                DLSessionToolsDialogFragment.this.dialog.dismiss();
                dialog.dismiss();
            }
        });
        this.dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textView.setBackground(DLSessionToolsDialogFragment.this.context.getResources().getDrawable(R.drawable.measurement_btn));
                textView.setTextColor(DLSessionToolsDialogFragment.this.context.getResources().getColor(R.color.gray_11));
                DLSessionToolsDialogFragment.this.dialog.dismiss();
            }
        });
    }

    public void unregisterReceiversInDataLoggingScreen() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onSIKPackagedFound);
    }

    /**
     * Opens a three-column picker of refrigerant names. Null and empty names are removed and the
     * rest are sorted with Util.comparator. The adapter receives this fragment and the picker
     * dialog so a selection can lead on to the confirmation alert.
     */
    public void onShowRefrigerantScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.liveMeasurementsRefrigerantDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.refrigerant_type_container, (ViewGroup) null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        this.refrigerantRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_refrigerant_type);
        this.refrigerantRecyclerView.setLayoutManager(new GridLayoutManager((Context) getActivity(), 3));
        this.refrigerantRecyclerView.setVisibility(0);
        String[] refrigerantTypes = MeasurementCalculations.getRefrigerantTypes();
        List<String> refrigerantList = Arrays.asList(refrigerantTypes);
        List<String> arrayListCopy = new ArrayList<>(refrigerantList.size());
        // Copying into a new ArrayList also gives a list that can be sorted, which Arrays.asList
        // on its own cannot guarantee for removals.
        for (int i = 0; i < refrigerantList.size(); i++) {
            if (refrigerantList.get(i) != null && !refrigerantList.get(i).isEmpty()) {
                arrayListCopy.add(refrigerantList.get(i));
            }
        }
        Collections.sort(arrayListCopy, Util.comparator);
        builder.setView(view);
        this.refrigerantDialog = builder.create();
        this.refrigerantDialog.setCanceledOnTouchOutside(true);
        this.refrigerantAdapter = new RefrigerantTypeCellAdapter(arrayListCopy, this.refrigerantDialog, this);
        this.refrigerantRecyclerView.setAdapter(this.refrigerantAdapter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                DLSessionToolsDialogFragment.this.onRefrigerantToolbarNavigationClick(view2);
            }
        });
        this.refrigerantDialog.show();
    }

    private void onRefrigerantToolbarNavigationClick(View v) {
        this.refrigerantDialog.dismiss();
    }

    /**
     * Called on the UI thread from the timer and from the receiver. Removes any tool whose last stored
     * update is more than 5000 ms old. For example, a tool stored at t=10000 is dropped by a check
     * at t=15001 (diff 5001). Removal goes through the iterator to avoid a
     * ConcurrentModificationException.
     */
    public void checkSikToolUpdate() {
        // Drop tools that have not reported within the connection timeout
        Iterator<SIKTool> iterator = this.tools.iterator();
        while (iterator.hasNext()) {
            SIKTool tool = iterator.next();
            String toolKey = tool.getSerialNumber() + "|" + tool.getDeviceType();
            // Each listed tool has a map entry, because the receiver stores the key before adding
            // and removal below drops both together.
            long lastUpdate = this.lastUpdateTool.get(toolKey).longValue();
            long diff = System.currentTimeMillis() - lastUpdate;
            if (diff > SIK_TOOL_CONNECTION_TIMEOUT) {
                iterator.remove();
                this.lastUpdateTool.remove(toolKey);
            }
        }
        // Rebuilds the visible state from the pruned list: a non-empty list shows the tools and
        // the mode's start button, and an empty list hides that button and shows the searching
        // view again.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLSessionToolsDialogFragment.this.mAdapter.notifyDataSetChanged();
                if (DLSessionToolsDialogFragment.this.tools != null && DLSessionToolsDialogFragment.this.tools.size() > 0) {
                    DLSessionToolsDialogFragment.this.emptyStateContainer.setVisibility(8);
                    DLSessionToolsDialogFragment.this.toolContainer.setVisibility(0);
                    if (DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getDLProcess().intValue() == 0) {
                        DLSessionToolsDialogFragment.this.dlMsg.setText(DLSessionToolsDialogFragment.this.getActivity().getResources().getString(R.string.data_session_tool_set_up));
                        DLSessionToolsDialogFragment.this.btnStartSession.setVisibility(0);
                    }
                    if (DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getDLProcess().intValue() == 1) {
                        DLSessionToolsDialogFragment.this.dlMsg.setText(DLSessionToolsDialogFragment.this.getActivity().getResources().getString(R.string.data_logging_get_data_subtitle));
                        DLSessionToolsDialogFragment.this.btnStartDownload.setVisibility(0);
                    }
                    DLSessionToolsDialogFragment.this.searchingContainer.setVisibility(8);
                    DLSessionToolsDialogFragment.this.rlDLContainer.setBackground(DLSessionToolsDialogFragment.this.getActivity().getResources().getDrawable(R.drawable.bordered_top_corners_gray_bg));
                    return;
                }
                // Reached when every tool has timed out or none has been found yet, so the start
                // button for the current mode is hidden until a tool reappears.
                DLSessionToolsDialogFragment.this.emptyStateContainer.setVisibility(0);
                DLSessionToolsDialogFragment.this.toolContainer.setVisibility(8);
                if (DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getDLProcess().intValue() == 0) {
                    DLSessionToolsDialogFragment.this.btnStartSession.setVisibility(8);
                }
                if (DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getDLProcess().intValue() == 1) {
                    DLSessionToolsDialogFragment.this.btnStartDownload.setVisibility(8);
                }
                DLSessionToolsDialogFragment.this.searchingContainer.setVisibility(0);
                DLSessionToolsDialogFragment.this.rlDLContainer.setBackground(DLSessionToolsDialogFragment.this.getActivity().getResources().getDrawable(R.drawable.bordered_top_corners_white_bg));
                DLSessionToolsDialogFragment.this.dlMsg.setText(DLSessionToolsDialogFragment.this.getActivity().getResources().getString(R.string.dl_ensure_dl_mode));
            }
        });
    }

    /**
     * Starts a set-up session for every listed tool. A connected JL2 blocks the start and shows an
     * alert instead.
     */
    private View.OnClickListener startSessionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DLSessionToolsDialogFragment.this.activity.getToolsManager().isJL2Connected()) {
                DLSessionToolsDialogFragment.this.activity.createJL2AlertOnDataLoggingProcess(false);
                return;
            }
            // Only a "startTime" entry in the validation result shows the error text and stops the
            // start; any other result hides the error and continues.
            List<String> validationMessage = DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().validateDataLoggingStartTime();
            if (validationMessage.size() > 0 && validationMessage.contains("startTime")) {
                String msg = DLSessionToolsDialogFragment.this.getActivity().getResources().getString(R.string.start_time_validation_msg) + "\n";
                if (!msg.equals("")) {
                    DLSessionToolsDialogFragment.this.tvErrorMsg.setVisibility(0);
                    DLSessionToolsDialogFragment.this.tvErrorMsg.setText(msg);
                    return;
                }
            } else {
                DLSessionToolsDialogFragment.this.tvErrorMsg.setVisibility(8);
            }
            // Copy taken so later pruning of tools cannot change the list sent for set-up or the
            // tool count shown in the progress dialog.
            final List<SIKTool> toolsModelArrayList = new ArrayList<>();
            toolsModelArrayList.addAll(DLSessionToolsDialogFragment.this.tools);
            String str = "starttime";
            Log.d(str, DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getStartTime());
            Log.d("duration", "--" + DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getDuration());
            Log.d("interval", "--" + DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getInterval());
            // Start time, duration, interval and process all come from the initial fragment's
            // data-logging object.
            DLSessionToolsDialogFragment.this.activity.getMVDelegate().getUpdateManager().dataLoggingSetUp(DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getStartTime(), DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getDuration(), DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getInterval(), DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getDLProcess(), toolsModelArrayList);
            DLProgressDialogFragment DLProgress = new DLProgressDialogFragment();
            DLProgress.setNumTools(toolsModelArrayList.size());
            DLProgress.setDlProcess(DLSessionToolsDialogFragment.this.initialDLFragment.getObjDataLogging().getDLProcess());
            DLProgress.show(DLSessionToolsDialogFragment.this.getFragmentManager(), "DLprogressDialog");
            // Closes this dialog, the initial fragment and the set-up values fragment, so
            // setupValuesDLFragment must be set before this runs.
            DLSessionToolsDialogFragment.this.getDialog().dismiss();
            DLSessionToolsDialogFragment.this.initialDLFragment.dismiss();
            DLSessionToolsDialogFragment.this.setupValuesDLFragment.dismiss();
        }
    };
    /**
     * Snapshots the tools and routes the download: with any "BG" device type it opens the
     * refrigerant picker first, otherwise it downloads at once with no refrigerant.
     */
    private View.OnClickListener startDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DLSessionToolsDialogFragment.this.activity.getToolsManager().isJL2Connected()) {
                DLSessionToolsDialogFragment.this.activity.createJL2AlertOnDataLoggingProcess(false);
                return;
            }
            DLSessionToolsDialogFragment.this.toolsAuxDownload = new ArrayList();
            DLSessionToolsDialogFragment.this.toolsAuxDownload.addAll(DLSessionToolsDialogFragment.this.tools);
            boolean isThereBGTool = false;
            // Stops at the first "BG" tool; one is enough to require a refrigerant.
            Iterator<SIKTool> it = DLSessionToolsDialogFragment.this.toolsAuxDownload.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                SIKTool auxTool = it.next();
                if (auxTool.getDeviceType().equals("BG")) {
                    isThereBGTool = true;
                    break;
                }
            }
            if (isThereBGTool) {
                DLSessionToolsDialogFragment.this.onShowRefrigerantScreen();
            } else {
                // "-1" tells startDownload to pass refrigerant index -1.
                DLSessionToolsDialogFragment.this.dlRefrigerantValue = "-1";
                DLSessionToolsDialogFragment.this.startDownload();
            }
        }
    };
}
