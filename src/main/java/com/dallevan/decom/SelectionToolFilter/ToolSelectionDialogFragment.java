/*
 * Shows a non-cancelable dialog listing the connected tools that can feed one measurement, and
 * routes the user's pick back to the host activity. onCreateDialog reads the arguments, builds the
 * title and message either from an existing measurement or from a refrigerant scale tool, fetches
 * the matching tools and hands them to a SelectionToolAdapter. Local broadcasts about tools
 * appearing, updating or disconnecting go through updateConnectedTools, which throttles refetches
 * with a main-thread Handler. Row-level methods take a ToolSelectionCell to select a tool, confirm
 * a switch, or open a pipe clamp calibration dialog whose result returns through
 * onFinishJL3PCCalibrationDialog.
 */
package com.dallevan.decom.SelectionToolFilter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.JL3PCCalibration.JL3PCCalibrationDialogFragment;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the calibration listener so a JL3PCCalibrationDialogFragment that targets this
 * fragment can hand its offset back here.
 */
public class ToolSelectionDialogFragment extends DialogFragment implements JL3PCCalibrationDialogFragment.JL3PCCalibrationDialogListener {

    /**
     * Minimum gap in milliseconds between two tool list refetches, and the length of the window a
     * deferred refetch waits out.
     */
    private static final int TIMEOUT_FOR_UPDATE_SELECTION_TABLE = 2000;

    RecyclerView rvToolSelection;
    TextView toolManagerButton, titleLabel, messageLabel;
    Context context;
    MeasurementsViewActivity activity;

    MeasurementValue measurement;
    List<Tool> connectedTools = new ArrayList<>();
    // Layout Manager
    private RecyclerView.LayoutManager mLayoutManager;
    // Adapter
    private SelectionToolAdapter mAdapter;

    /**
     * Time in milliseconds of the last refetch; 0 means no tool broadcast has been handled yet.
     */
    long timeLastUpdated = 0;
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the one pending refetch
     * before another is posted.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable pendingRefresh = () -> updateConnectedTools();

    /**
     * Set only on the refrigerant scale path, where it chooses the lbs or kg unit label.
     */
    boolean isStandardWeight;

    /**
     * Non-null while a pipe clamp calibration dialog is open; it blocks a second one and tells
     * checkForPipeClamp which tool to mirror.
     */
    JL3PCCalibrationDialogFragment calibrationDF = null;

    String toolTitle;
    String toolSide;
    int color;
    /**
     * Computed by changeTitleAndMessage and passed to the tools manager: true for names starting
     * with "s" and for "p1", false for other names.
     */
    Boolean returnSupply;

    //---------------------
    //OverRide
    //---------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with a null root, so the dialog builder supplies the layout parameters.
        View view = layoutInflater.inflate(R.layout.tool_selection_view, null, false);
        toolManagerButton = (TextView) view.findViewById(R.id.tool_selection_btn_dialog);
        rvToolSelection = (RecyclerView) view.findViewById(R.id.rv_tool_selection);
        titleLabel = (TextView)view.findViewById(R.id.tool_selection_title);
        messageLabel = (TextView)view.findViewById(R.id.tool_selection_message);

        // The arguments are dereferenced directly, so they must be set and hold either
        // "measurement" or a "tool" plus "isStandardWeight".
        Bundle savedBundle = getArguments();

        context = getActivity();
        // The cast requires the host to be a MeasurementsViewActivity; any other activity throws
        // ClassCastException here.
        activity = (MeasurementsViewActivity) getActivity();

        // One receiver is registered for four actions, so a single unregisterReceiver call later
        // removes it from all of them.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateConnectedTools, new IntentFilter("SIKResponseFound"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateConnectedTools, new IntentFilter("SIKToolLostConnection"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateConnectedTools, new IntentFilter("HGEventLegacyToolDisconnected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateConnectedTools, new IntentFilter("HGEventLegacyToolUpdated"));

        // With a measurement the dialog picks a tool for it; otherwise a weight scale measurement
        // is built from the passed tool, using its index and the lbs or kg unit.
        if (savedBundle.containsKey("measurement")) {
            measurement  = (MeasurementValue)  savedBundle.getSerializable("measurement");
            changeTitleAndMessage();
        } else {
            SIKTool tool  = (SIKTool)  savedBundle.getSerializable("tool");
            isStandardWeight = savedBundle.getBoolean("isStandardWeight");
            measurement = new MeasurementValue(context);
            measurement.setToolIndex(tool.getIndex());
            measurement.setTool(tool);
            measurement.name = "weightScale";
            measurement.unit = (isStandardWeight) ? context.getResources().getString(R.string.lbl_weight_scale_lbs) : context.getResources().getString(R.string.lbl_weight_scale_kg);
            changeTitleAndMessageRefrigerantScale();
        }

        // Runs before the adapter exists, so getConnectedTools skips updateRecords and the
        // constructor below receives the list instead.
        getConnectedTools();
        mLayoutManager = new LinearLayoutManager(context);
        rvToolSelection.setLayoutManager(mLayoutManager);
        // Later refreshes replace the connectedTools field with a new list, so they reach the
        // adapter only through updateRecords, not through this reference.
        mAdapter = new SelectionToolAdapter(connectedTools, this, measurement);
        rvToolSelection.setAdapter(mAdapter);

        // A view that still has a parent cannot be added to the dialog, so it is detached first.
        if (view.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            viewGroup.removeView(view);
        }
        alertDialogBuilder.setView(view);
        // Back presses and outside taps do not close it; the button, a row selection or onPause
        // do.
        alertDialogBuilder.setCancelable(false);

        //---------------------
        //Activity Events
        //---------------------
        toolManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without a choice: the receiver goes first so no refresh touches a
                // dismissed dialog, then the measurement's cell is enabled again if it has one.
                unregisterReceiversInSelectionScreen();
                getDialog().dismiss();
                if (measurement.getCellView() != null) {
                    measurement.getCellView().setEnabled(true);
                }
            }
        });

        return alertDialogBuilder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes the dialog rather than keeping it, and clears the activity's
        // reference to it.
        unregisterReceiversInSelectionScreen();
        if (measurement.getCellView() != null) {
            measurement.getCellView().setEnabled(true);
        }
        if (this.getDialog() != null && this.getDialog().isShowing()) {
            this.getDialog().dismiss();
            activity.setToolSelectionDialogFragment(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.setToolSelectionDialogFragment(null);
        // Cancels a deferred refetch so it cannot run against a destroyed fragment.
        refreshHandler.removeCallbacks(pendingRefresh);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateConnectedTools);
    }

    public void changeTitleAndMessage () {
        String message = context.getResources().getString(R.string.tool_selection_message);
        // Takes the first character, so the name must not be empty; "s" selects the low side in
        // blue, anything else the high side in red.
        String supply = measurement.name.substring(0, 1);
        toolSide = getString(R.string.tool_manager_low_side_label);
        returnSupply = true;
        color = context.getResources().getColor(R.color.popup_blue_sik_tool_name);
        if (!supply.equals("s")) {
            returnSupply = false;
            toolSide = getString(R.string.tool_manager_high_side_label);
            color = context.getResources().getColor(R.color.live_measurements_red_cell);
        }

        // "p1" is forced onto the low side even though it does not start with "s".
        if(measurement.name.equalsIgnoreCase("p1")) {
            toolSide = getString(R.string.tool_manager_low_side_label);
            returnSupply = true;
            color =  context.getResources().getColor(R.color.popup_blue_sik_tool_name);
        }

        // For "dis_pre" the leading "d" gives the high side, and the forced index 2 below gives
        // the pressure title.
        if(measurement.name.equalsIgnoreCase("dis_pre")) {
            measurement.setToolIndex(2);
        }

        // The template takes the side and then the title. Index 0 chooses pressure when the name
        // ends in "p", index 3 swaps the side for a supply or return label from returnSupply,
        // index 4 shows no side, and index 7 shows the upper-cased name as the side.
        switch (measurement.getToolIndex()) {
            case 0: {
                if (measurement.name.substring(measurement.name.length() - 1).equalsIgnoreCase("p")) {
                    toolTitle = getString(R.string.tool_title_pressure);
                } else {
                    toolTitle = getString(R.string.tool_title_pipe_clamp_label);
                }
                message = String.format(message, toolSide, toolTitle);
                break;
            }
            case 1: {
                toolTitle = getString(R.string.tool_title_pipe_clamp_label);
                message = String.format(message, toolSide, toolTitle);
                break;
            }
            case 2: {
                toolTitle = getString(R.string.tool_title_pressure);
                message = String.format(message, toolSide, toolTitle);
                break;
            }
            case 3: {
                String tmpSide =  (returnSupply) ? getString(R.string.tool_manager_supply_label) : getString(R.string.tool_manager_return_label);
                toolTitle = getString(R.string.tool_title_psych);
                toolSide = tmpSide;
                message = String.format(message, toolSide, toolTitle);
                break;
            }
            case 4: {
                toolTitle = getString(R.string.tool_title_vacuum);
                toolSide = "";
                message = String.format(message, toolSide, toolTitle);
                break;
            }
            case 7: {
                toolTitle = getString(R.string.tool_title_manometer);
                toolSide = measurement.name.toUpperCase();
                message = String.format(message, toolSide, toolTitle);
                break;
            }
        }

        titleLabel.setText(toolTitle);
        Spannable wordtoSpan = new SpannableString(message);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);

        // The bold colored span covers the first occurrence of toolSide in the formatted text; if
        // the side label sits at offset 10 and is 8 characters long, offsets 10 to 18 are styled.
        int start = message.indexOf(toolSide);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, start + toolSide.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(colorSpan, start, start + toolSide.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageLabel.setText(wordtoSpan);
    }

    /**
     * The scale template takes only the tool name, made bold by wrapping it in b tags and parsing
     * with Html.fromHtml.
     */
    public void changeTitleAndMessageRefrigerantScale () {
        String message = context.getResources().getString(R.string.tool_selection_message_only_tool_name);
        toolTitle = context.getResources().getString(R.string.tool_title_srs3);
        color = Color.BLACK;
        message = String.format(message, "<b>" + toolTitle + "</b>");
        titleLabel.setText(toolTitle);
        messageLabel.setText(Html.fromHtml(message));
    }

    //---------------------
    //CustomFunctions
    //---------------------

    public void updateConnectedTools() {
        // The first broadcast stamps the time. The list is refetched at once when more than
        // TIMEOUT_FOR_UPDATE_SELECTION_TABLE ms have passed since the last refresh; events inside
        // that window schedule one refetch at its end, so bursts of tool events cost at most one
        // fetch every two seconds and the last event is not lost.
        if (timeLastUpdated == 0) {
            // Stamping now on the first event makes the gap 0, so that first event is deferred by
            // 2001 ms rather than fetched at once.
            timeLastUpdated = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - timeLastUpdated > TIMEOUT_FOR_UPDATE_SELECTION_TABLE) {
            timeLastUpdated = System.currentTimeMillis();
            refreshHandler.removeCallbacks(pendingRefresh);
            getConnectedTools();
        } else {
            refreshHandler.removeCallbacks(pendingRefresh);
            // Example: last refresh at 1000 ms and an event at 2500 ms gives a gap of 1500, so the
            // refetch is posted 2000 - 1500 + 1 = 501 ms later, at 3001, where the gap of 2001
            // exceeds the limit and the fetch runs.
            refreshHandler.postDelayed(pendingRefresh,
                    TIMEOUT_FOR_UPDATE_SELECTION_TABLE - (System.currentTimeMillis() - timeLastUpdated) + 1);
        }
    }

    public void getConnectedTools() {
        // This reassigns connectedTools to a new list and hands it to the adapter. returnSupply
        // must already be set by changeTitleAndMessage, which is why that call comes before this
        // one in onCreateDialog. On the refrigerant scale path returnSupply is still null here.
        connectedTools = activity.getToolsManager().getConnectedToolsWithIndex(measurement, returnSupply);
        // For "dis_pre" only tools whose device type is "BG", in any case, remain; Iterator.remove
        // drops the others during the loop without a ConcurrentModificationException.
        if(measurement.name.equalsIgnoreCase("dis_pre")) {
            for (Iterator<Tool> iterator = connectedTools.iterator(); iterator.hasNext();) {
                Tool tempTool = iterator.next();
                if (!tempTool.getDeviceType().equalsIgnoreCase("BG")) {
                    iterator.remove();
                }
            }
        }
        // Null only during the first call from onCreateDialog, before the adapter is built.
        if (mAdapter != null) {
            mAdapter.updateRecords(connectedTools);
        }
    }

    public void unregisterReceiversInSelectionScreen(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateConnectedTools);
    }

    /**
     * Unregisters first so no refresh rebuilds the list while the choice is being handled.
     */
    public void selectToolRow(final Tool tool, final ToolSelectionCell cell) {
        unregisterReceiversInSelectionScreen();

        // A SIK tool that is not yet hearted is hearted through its cell when picked.
        if (tool instanceof SIKTool && !((SIKTool)tool).getIsHearted()) {
            cell.onHeartButtonTapped();
        }

        // Device type "BO" is checked first, so such a tool goes to the refrigerant scale
        // broadcast even on a vacuum measurement; index 4 goes to evacuation, and all others to
        // the side tab with the cell's displayed value and the measurement's container index.
        if(tool.getDeviceType().equals("BO")){
            Intent intent = new Intent("HGEventChangeRefrigerantScaleFromTools");
            intent.putExtra("tool", tool);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (measurement.getToolIndex() == 4) {
            Intent intent = new Intent("HGEventChangeEvacuationFromTools");
            intent.putExtra("tool", tool);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            activity.getMeasurementsSideTab().onChangeMeasurementsWithTool(tool, cell.measurementName, cell.toolValue.getText().toString(), measurement.containerIndex);
        }

        // The dialog closes and the measurement's cell is enabled again after any of the three
        // routes.
        getDialog().dismiss();
        if (measurement.getCellView() != null) {
            measurement.getCellView().setEnabled(true);
        }
    }

    /**
     * Asks before switching: No closes only this confirmation and leaves the selection dialog
     * open, while Yes resets the evacuation logs and then selects the row as usual.
     */
    public void confirmationAlertMicron(final Tool t, final ToolSelectionCell cell){
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
        final View promptConfirmationView = LayoutInflater.from(context).inflate(R.layout.custom2_confirmation_pop_up, null, false);

        final TextView btnNo = promptConfirmationView.findViewById(R.id.confirmation_btn_no);
        final TextView btnYes = promptConfirmationView.findViewById(R.id.confirmation_btn_yes);

        final TextView title = promptConfirmationView.findViewById(R.id.confirmation_text_dialog);
        final TextView message = promptConfirmationView.findViewById(R.id.txt_confirm_default_dialog_msg);

        title.setText(context.getString(R.string.confirmation_switching_tool_title));
        message.setText(context.getString(R.string.confirmation_switching_tool_description));

        alertDialogBuilder.setView(promptConfirmationView);
        final Dialog alertDialogMoreMenu = alertDialogBuilder.create();
        alertDialogMoreMenu.setCancelable(false);
        alertDialogMoreMenu.show();

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogMoreMenu.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getEvacuationModeFragment().resetLogs();
                selectToolRow(t, cell);
                alertDialogMoreMenu.dismiss();
            }
        });
    }

    public int getMicronLogs() {
        // Returns the count of micron log entries held by the evacuation mode fragment.
        return activity.getEvacuationModeFragment().getMicronsLogs().size();
    }

    public void checkForPipeClamp(final SIKTool tool, final ToolSelectionCell cell) {
        // Index 1 marks a pipe clamp, and the cast assumes every SIK tool with that index is a
        // PIPECLAMP.
        if (tool != null && tool.getIndex() == 1) {
            final PIPECLAMP pc = (PIPECLAMP) tool;

            // The value becomes blue and tappable to show it opens calibration.
            cell.toolValue.setClickable(true);
            cell.toolValue.setFocusable(true);
            cell.toolValue.setTextColor(context.getResources().getColor(R.color.live_measurements_blue_cell));
            cell.toolValue.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The null check keeps one calibration dialog at a time; its request code 100
                    // and target fragment send the result back to this fragment.
                    if (calibrationDF == null) {
                        calibrationDF = JL3PCCalibrationDialogFragment.newInstance(cell.toolValue.getText().toString());

                        calibrationDF.setTargetFragment(ToolSelectionDialogFragment.this, 100);
                        calibrationDF.setCancelable(false);
                        calibrationDF.show(getFragmentManager(), "pipeClampCalibration");
                        calibrationDF.tool = pc;
                        calibrationDF.setUnitLabel(cell.toolUnit.getText().toString());
                    }
                    // Returning true consumes the touch, so no click handling follows on the value
                    // view.
                    return true;
                }
            });
            // Keep an open calibration dialog in sync with the live reading of its tool
            if (calibrationDF != null && pc.isEqualToTool(calibrationDF.tool)) {
                calibrationDF.updateValueFromTool(cell.toolValue.getText().toString());
            }
        } else {
            // Rows for other tools lose the tappable blue value, and the touch listener that a
            // recycled cell may still hold from a pipe clamp.
            cell.toolValue.setOnTouchListener(null);
            // Rows for other tools turn the value back to a plain black, non-focusable label.
            cell.toolValue.setClickable(false);
            cell.toolValue.setFocusable(false);
            cell.toolValue.setTextColor(context.getResources().getColor(android.R.color.black));
        }
    }

    //---------------------
    //Overrides
    //---------------------

    @Override
    public void onFinishJL3PCCalibrationDialog(float offset) {
        // A NaN offset skips saving and the web call; a real one is stored by serial number and
        // device type before being sent on.
        if (!Float.isNaN(offset)) {
            activity.getToolsManager().setCalibrationOffset(offset, calibrationDF.tool.getSerialNumber(), calibrationDF.tool.getDeviceType());
            // Locale.US keeps a dot as the decimal separator inside the script, for example 1.5
            // becomes "1.500000". The tool JSON goes in as a string literal, escaped by
            // JSONObject.quote.
            String webScript = String.format(Locale.US, "App.getApplication().getController('Tool').setToolCalibrationOffset(%s, %f)", JSONObject.quote(calibrationDF.tool.getJSONData()), offset);

            // send values to web
            Intent intent = new Intent("HGEventWebCall");
            // The script goes out as a local broadcast carrying the "script" extra.
            intent.putExtra("script", webScript);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // Cleared in every case so the next touch on a pipe clamp value can open a new calibration
        // dialog.
        calibrationDF = null;
    }

    //---------------------
    //BroadcastReceivers
    //---------------------

    private BroadcastReceiver updateConnectedTools = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every matching broadcast goes through the throttled update rather than refetching
            // directly; LocalBroadcastManager delivers on the main thread, so the adapter is
            // updated there.
            updateConnectedTools();
        }
    };
}
