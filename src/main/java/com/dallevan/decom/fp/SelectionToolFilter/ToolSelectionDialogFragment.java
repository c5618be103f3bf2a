/*
 * Runs a tool-picker dialog for one measurement cell. It opens either with an existing
 * MeasurementValue or with a SIKTool for a weight scale. onCreateDialog loads the arguments into
 * the shared measurement field and builds the header with updateContainerTitle, which also sets
 * toolSide, textColor and returnSupply. It then picks which tool list to load from the activity's
 * tools manager, based on the measurement name, and gives connectedTools to a SelectionToolAdapter
 * that receives this fragment. Local broadcasts about tools being found, lost or updated reach
 * updateConnectedTools, which throttles reloads of that list. The public select and set methods
 * take the chosen tool, then broadcast it or pass it to another fragment, and close the dialog.
 */
package com.dallevan.decom.fp.SelectionToolFilter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.SelectTrendingSetupPopUp;
import com.dallevan.decom.fp.ViewConfirmDialog;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ToolSelectionDialogFragment extends DialogFragment {

    public static String TAG = "ToolSelectionDialog";
    RecyclerView rvToolSelection;
    TextView containerLabel, titleLabel;
    View selectionView;
    LinearLayout llEmptyToolSelection, snackBarUpdateAvailable;
    ScrollView scrollViewTools;
    private SelectionToolAdapter mAdapter;
    /**
     * Each load replaces this list rather than changing it, so the new list reaches the adapter
     * only through updateRecords.
     */
    List<Tool> connectedTools = new ArrayList<>();
    /**
     * Stays null until a measurement name sets it. It is true for "microns" and for names starting
     * with "s", and is passed to the tools manager to filter by side.
     */
    Boolean returnSupply;
    /**
     * toolSide and textColor are set by updateContainerTitle and passed to the adapter through
     * setType, so they must be set before the adapter is built.
     */
    String toolSide;
    int textColor;
    /**
     * Chooses the header string in getContainerTitleByName. The default "" maps to R.string.title.
     */
    String containerName = "";
    boolean isStandardWeight;
    /**
     * For trending measurements, onCreateDialog replaces this with the trending fragment's own
     * list, so later adds change that shared list.
     */
    List<Tool> listToolsConnected = new ArrayList<>();
    private MeasurementsViewActivity activity;
    private MeasurementValue measurement;
    private Context context;
    /**
     * Zero means no tool event has arrived yet. Otherwise it holds the time of the last reload in
     * milliseconds.
     */
    long timeLastUpdated = 0L;
    /**
     * Uses the main looper, so a delayed refresh runs on the UI thread where the views are
     * changed.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the refresh that was scheduled
     * before.
     */
    private final Runnable pendingRefresh = () -> updateConnectedTools();
    private static final int TIMEOUT_FOR_UPDATE_SELECTION_TABLE = 2000;
    /**
     * One receiver instance is registered for four actions, so a single unregisterReceiver call
     * removes all of them.
     */
    private final BroadcastReceiver updateConnectedTools = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectedTools();
        }
    };


    /**
     * Android re-creates fragments through a public no-argument constructor. Inputs therefore
     * travel in the arguments Bundle set by newInstance, not through constructor parameters.
     */
    public ToolSelectionDialogFragment() {
    }

    /**
     * Weight-scale entry point. The tool may be null, and isStandardWeight later picks the lbs or
     * kg unit label.
     */
    public static ToolSelectionDialogFragment newInstance(SIKTool tool, boolean isStandardWeight) {
        ToolSelectionDialogFragment fragment = new ToolSelectionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("tool", tool);
        args.putBoolean("isStandardWeight", isStandardWeight);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Entry point for an existing measurement cell. Its name decides which tool list is loaded.
     */
    public static ToolSelectionDialogFragment newInstance(MeasurementValue measurement) {
        ToolSelectionDialogFragment fragment = new ToolSelectionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("measurement", measurement);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast means the hosting context must be a MeasurementsViewActivity; any other class
        // fails with ClassCastException at attach time.
        this.activity = (MeasurementsViewActivity)context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.selectionTheme);
        // Inflated with no parent; the dialog builder attaches the view below.
        selectionView = activity.getLayoutInflater().inflate(R.layout.tool_selection_view, null, false);

        Toolbar toolbar = selectionView.findViewById(R.id.toolbar);
        rvToolSelection = selectionView.findViewById(R.id.rv_tool_selection);
        containerLabel = selectionView.findViewById(R.id.txt_container_name);
        llEmptyToolSelection = selectionView.findViewById(R.id.empty_tool_selection);
        scrollViewTools = selectionView.findViewById(R.id.scrollView_tools);
        snackBarUpdateAvailable = selectionView.findViewById(R.id.update_available_snack_bar);
        titleLabel = selectionView.findViewById(R.id.title);
        titleLabel.setText(R.string.tool_selection_title);

        // Tool discovery, lost connection, legacy disconnect and legacy update all go to the same
        // throttled refresh.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateConnectedTools,
        new IntentFilter("SIKResponseFound"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateConnectedTools,
                new IntentFilter("SIKToolLostConnection"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateConnectedTools,
                new IntentFilter("HGEventLegacyToolDisconnected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateConnectedTools,
                new IntentFilter("HGEventLegacyToolUpdated"));

        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey("measurement")) {
                this.measurement = (MeasurementValue) args.getSerializable("measurement");
                // Only "microns" sets returnSupply here. Other names get it from
                // updateContainerTitle.
                if (this.measurement.name != null && !this.measurement.getShowLineType()) {
                    if (this.measurement.name != null && this.measurement.name.equals("microns")) {
                        returnSupply = true;
                    }
                }

            } else {
                // Opened from a weight scale: build a measurement for it
                SIKTool tool = (SIKTool) args.getSerializable("tool");
                isStandardWeight = args.getBoolean("isStandardWeight");

                // Builds a new measurement for the scale. It takes the tool's index when a tool is
                // given and index 0 otherwise.
                this.measurement = new MeasurementValue(context);
                if (tool != null) {
                    measurement.setToolIndex(tool.getIndex());
                    measurement.setTool(tool);
                } else {
                    measurement.setToolIndex(0);
                }
                measurement.name = "weightScale";
                measurement.unit = (isStandardWeight ? context.getResources().getString(R.string.lbl_weight_scale_lbs) : context.getResources().getString(R.string.lbl_weight_scale_kg));
            }


            // Runs before the adapter is created, so the toolSide and textColor it sets are ready
            // when setType is called.
            updateContainerTitle();
        }
        // A null name or a line-type cell loads trending tools, "tdb" and "tp" load tightness
        // tools, and any other name loads tools for that measurement and side.
        if(measurement.name == null || measurement.getShowLineType()){
            getConnectedTrendingTools();
            listToolsConnected = activity.getTrendingFragment().getListToolsConnected();
        }else{
            if(measurement.name!=null) {
                if (measurement.name.equals("tdb") || measurement.name.equals("tp")) {
                    getConnectedTightnessTools();
                } else {
                    getConnectedTools();
                }
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rvToolSelection.setLayoutManager(layoutManager);

        // mAdapter was still null during the first load above, so that load skipped updateRecords
        // and the adapter gets the list here instead.
        mAdapter = new SelectionToolAdapter(connectedTools, this, measurement);
        rvToolSelection.setAdapter(mAdapter);
        mAdapter.setType(toolSide, textColor);

        // A view can have only one parent. It is detached first so builder.setView can attach it
        // to the new dialog.
        if (selectionView.getParent() != null) {
            ((ViewGroup) selectionView.getParent()).removeView(selectionView);
        }
        selectionView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.trans_left_in));
        builder.setView(selectionView);
        // Back presses and outside taps do not close the dialog; only the toolbar's navigation
        // button or a row selection does.
        builder.setCancelable(false);
        toolbar.setNavigationOnClickListener(view -> {
            onBackButtonTapped();
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Whenever the host pauses, the dialog is dismissed rather than kept. The receivers are
     * dropped and the calling cell is enabled again.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiversInSelectionScreen();
        if(measurement.getCellView() != null)
            measurement.getCellView().setEnabled(true);

        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
            activity.setToolSelectionDialogFragment(null);
        }
    }

    /**
     * Removes any pending refresh so it cannot run after destruction, and unregisters the receiver
     * once more in case onPause did not run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.setToolSelectionDialogFragment(null);
        refreshHandler.removeCallbacks(pendingRefresh);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateConnectedTools);
    }

    /**
     * Unregisters first so no refresh changes the list while the closing animation runs, then
     * re-enables the calling cell.
     */
    private void onBackButtonTapped() {
        unregisterReceiversInSelectionScreen();
        Util.closeAnimationAction(selectionView, context, getDialog());
        if(measurement.getCellView() != null)
            measurement.getCellView().setEnabled(true);
    }

    /**
     * Sets the header text and, for side-specific cells, sets toolSide, textColor and
     * returnSupply. Example: name "rdb" with tool index 0 goes to the last branch. There
     * returnSupply becomes false, the color is red, toolSide is the return label, and the header
     * reads "container title - return label".
     */
    private void updateContainerTitle() {

        String title = "";
        if(measurement.name != null && !measurement.getShowLineType()) {
            // Weight scale, microns and outdoor dry bulb show only the container title and keep
            // the adapter defaults.
            if (measurement.name != null && (measurement.name.equalsIgnoreCase("weightScale") ||
                    measurement.name.equalsIgnoreCase("microns") ||
                    measurement.name.equalsIgnoreCase("oddb"))) {
                title = getString(getContainerTitleByName());
                containerLabel.setText(title);

            } else if (measurement.name.equalsIgnoreCase("tdb") || measurement.name.equalsIgnoreCase("tp")) {
                title = getString(getContainerTitleByName());
                containerLabel.setText(title);
                // Tightness cells show their own label in upper case as the side.
                toolSide = measurement.getLabel().toUpperCase();
                textColor = Color.BLACK;
            } else {
                if (measurement.name != null) {
                    returnSupply = true;
                    textColor = Color.BLACK;
                    if (measurement.name.equalsIgnoreCase("p1")) {
                        toolSide = measurement.name.toUpperCase();
                    } else if (measurement.name.equalsIgnoreCase("p2")) {
                        returnSupply = false;
                        toolSide = measurement.name.toUpperCase();
                    } else if (measurement.name.substring(0, 1).equals("s")) {
                        textColor = context.getResources().getColor(R.color.popup_blue_sik_tool_name);
                        if (measurement.name.equalsIgnoreCase("sdb")) {
                            toolSide = getString(R.string.tool_manager_supply_label);
                        } else {
                            toolSide = getString(R.string.tool_manager_low_side_label);
                        }
                    } else {
                        returnSupply = false;
                        textColor = context.getResources().getColor(R.color.live_measurements_red_cell);
                        if (measurement.name.equalsIgnoreCase("rdb")) {
                            toolSide = getString(R.string.tool_manager_return_label);
                        } else {
                            toolSide = getString(R.string.tool_manager_high_side_label);
                        }
                    }

                    // "dis_pre" has tool index 2 forced. It starts with "d", so it already took
                    // the red high-side branch above, and no switch case matches index 2.
                    if (measurement.name.equalsIgnoreCase("dis_pre")) {
                        measurement.setToolIndex(2);
                    }
                    String format = "%s - %s";
                    // Tool index overrides the side text set above. Index 3 shows supply or return
                    // depending on returnSupply. Indexes 9 and 8 drop the dash from the format,
                    // index 4 clears the side, and index 7 shows the name in upper case.
                    switch (measurement.getToolIndex()) {
                        case 3:
                            toolSide = getString(returnSupply ? R.string.tool_manager_supply_label : R.string.tool_manager_return_label);
                            break;
                        case 9:
                            toolSide = "";
                            textColor = Color.BLACK;
                            format = "%s %s";
                            break;
                        case 4:
                            toolSide = "";
                            break;
                        case 8:
                            toolSide = "";
                            format = "%s %s";
                            break;
                        case 7:
                            toolSide = measurement.name.toUpperCase();
                            break;
                    }

                    title = String.format(format, getString(getContainerTitleByName()), toolSide);
                    containerLabel.setText(title);
                }
            }
        }else{
            // Trending cells show a slot counter instead. Example: cellIndex 0 with 4 link values
            // gives "1/4".
            int limitCell = activity.getTrendingFragment().trending.getLinkToolsValues().size();
            String label = String.format(
                    activity.getResources().getString(R.string.trending_label)
                            + " - " +
                            activity.getResources().getString(R.string.trending_slot)
                            + " %d/%d", measurement.cellIndex + 1,
                    limitCell);

            containerLabel.setText(label);
        }
    }

    /**
     * The first call only records the time and schedules a refresh for the end of the window.
     * After that, an event refreshes at once when more than 2000 ms have passed since the last
     * refresh, and events inside the window schedule one refresh at the end of it. Example: events
     * at 0, 1500 and 2500 ms refresh just after 2000 and again just after 4000.
     */
    public void updateConnectedTools() {

        // Before this the first-call state is zero; after it the difference is 0 ms, so the first
        // event always takes the scheduling branch.
        if(timeLastUpdated == 0)
            timeLastUpdated = System.currentTimeMillis();

        // Refresh the list at most once per timeout interval
        if(System.currentTimeMillis() - timeLastUpdated  > TIMEOUT_FOR_UPDATE_SELECTION_TABLE) {
            timeLastUpdated = System.currentTimeMillis();
            // Refreshing now, so any refresh scheduled for the end of the window would be
            // redundant.
            refreshHandler.removeCallbacks(pendingRefresh);
            if (measurement.name == null || measurement.getShowLineType()) {
                getConnectedTrendingTools();
            } else {
                if(measurement.name != null) {
                    if (measurement.name.equals("tdb") || measurement.name.equals("tp")) {
                        getConnectedTightnessTools();
                    } else {
                        getConnectedTools();
                    }
                }
            }
        } else {
            refreshHandler.removeCallbacks(pendingRefresh);
            // The delay lands one millisecond past the window because the check above uses a
            // strict greater-than. Example: last update at 1000 and now 1500 gives 2000 - 500 + 1
            // = 1501 ms. The refresh then runs at 3001, where 2001 > 2000 passes.
            refreshHandler.postDelayed(pendingRefresh,
                    TIMEOUT_FOR_UPDATE_SELECTION_TABLE - (System.currentTimeMillis() - timeLastUpdated) + 1);
        }
    }


    /**
     * Asks the tools manager for tools matching this measurement and returnSupply, then updates
     * the adapter and the empty-state views on the UI thread.
     */
    public void getConnectedTools() {
        connectedTools = activity.getToolsManager().getConnectedToolsWithIndex(measurement, returnSupply);
        activity.runOnUiThread(() -> {
            if (mAdapter != null)
                mAdapter.updateRecords(connectedTools);
            // Hidden first; the loop shows it again if any SIKTool reports an available version.
            snackBarUpdateAvailable.setVisibility(View.GONE);
            if (connectedTools.size() == 0) {
                llEmptyToolSelection.setVisibility(View.VISIBLE);
                scrollViewTools.setVisibility(View.GONE);
            } else {
                // An Iterator is used so tools can be removed during the traversal; calling remove
                // on the list inside a for-each loop throws ConcurrentModificationException.
                Iterator<Tool> iterator = connectedTools.iterator();
                while (iterator.hasNext()) {
                    Tool tool = iterator.next();
                    // For "dis_pre" only tools of device type "BG" are kept.
                    if (measurement.name.equalsIgnoreCase("dis_pre")) {
                        if (!tool.getDeviceType().equalsIgnoreCase("BG")) {
                            iterator.remove();
                            continue;
                        }
                    }
                    if (tool instanceof SIKTool && ((SIKTool) tool).getVersionAvailable() != null) {
                        snackBarUpdateAvailable.setVisibility(View.VISIBLE);
                    }
                }
                // Filtering can leave "dis_pre" with no tools even though the list from the
                // manager was not empty, so the empty state is checked again.
                if (measurement.name.equalsIgnoreCase("dis_pre") && connectedTools.size() == 0) {
                    llEmptyToolSelection.setVisibility(View.VISIBLE);
                    scrollViewTools.setVisibility(View.GONE);
                } else {
                    llEmptyToolSelection.setVisibility(View.GONE);
                    scrollViewTools.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void getConnectedTrendingTools() {
        connectedTools = activity.getToolsManager().getConnectedTrendingTools();
        updateViewWithConnectedTools();
    }

    public void getConnectedTightnessTools() {
        connectedTools = activity.getToolsManager().getTightnessTools(measurement);
        updateViewWithConnectedTools();
    }

    /**
     * Shared by the trending and tightness loads. It toggles the list and empty state on the UI
     * thread.
     */
    public void updateViewWithConnectedTools(){
        activity.runOnUiThread(() -> {
            if (mAdapter != null)
                mAdapter.updateRecords(connectedTools);

            if (connectedTools.size() == 0) {
                llEmptyToolSelection.setVisibility(View.VISIBLE);
                scrollViewTools.setVisibility(View.GONE);
            } else {
                llEmptyToolSelection.setVisibility(View.GONE);
                scrollViewTools.setVisibility(View.VISIBLE);
            }
        });
        // The update banner is set on the calling thread: it is hidden, then shown if any SIKTool
        // in the list reports an available version.
        snackBarUpdateAvailable.setVisibility(View.GONE);
        for(Tool tool : connectedTools) {
            if (tool instanceof SIKTool && ((SIKTool) tool).getVersionAvailable() != null) {

                snackBarUpdateAvailable.setVisibility(View.VISIBLE);
            }
        }
    }

    public void unregisterReceiversInSelectionScreen(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateConnectedTools);
    }


    /**
     * Called with the chosen row. It first stops further refreshes, then hearts an unhearted SIK
     * tool, routes the tool by device type and tool index, and closes the dialog.
     */
    public void selectToolRow(Tool tool, ToolSelectionCell cell) {
        unregisterReceiversInSelectionScreen();
        if (tool instanceof SIKTool) {
            if (!((SIKTool) tool).getIsHearted()) {
                cell.onHeartButtonTapped();;
            }
        }

        // Refrigerant scale types "BO", "CK" and "CL" always go to the scale handler, whatever the
        // tool index. Otherwise index 9 goes to combustion, index 4 to evacuation, index 8 to the
        // electrical tab, and the rest to the side tab.
        if (tool.getDeviceType().equals("BO") || tool.getDeviceType().equals("CK") || tool.getDeviceType().equals("CL")) {
            Intent intent = new Intent("HGEventChangeRefrigerantScaleFromTools");
            intent.putExtra("tool", tool);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {

            if (measurement.getToolIndex() == 9) {
                Intent intent = new Intent("HGEventChangeCombustionFromTools");
                intent.putExtra("tool", tool);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (measurement.getToolIndex() == 4) {
                Intent intent = new Intent("HGEventChangeEvacuationFromTools");
                intent.putExtra("tool", tool);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (measurement.getToolIndex() == 8) {
                activity.getClampMeterFragment().changeToTool(tool);
            } else {
                // The side tab gets the cell's measurement name and this measurement's container
                // index, so it can place the tool in the right cell.
                activity.getMeasurementsSideTab().onChangeMeasurementsWithTool(tool, cell.measurementName, "", measurement.containerIndex);

            }
        }
        Util.closeAnimationAction(selectionView, context, getDialog());
        if(measurement.getCellView() != null)
            measurement.getCellView().setEnabled(true);
    }

    /**
     * Trending rows are refused when checkToolFromList reports that the tool already fills all its
     * slots. Otherwise the view slides out, and the rest runs when that animation ends.
     */
    public void selectTrendingToolRow(final Tool tool, final  ToolSelectionCell cell) {

        if(checkToolFromList(tool))
            return;

        Animation animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.trans_right_out);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                unregisterReceiversInSelectionScreen();
                getDialog().dismiss();

                SelectTrendingSetupPopUp trendingSetupDialog = new SelectTrendingSetupPopUp();
                // When the cell already had a named parameter from a known serial, the old
                // relation is removed before the cell is reset.
                if(measurement.name != null && !measurement.name.equals("") && measurement.getSerialNumber() != null) {
                    MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.removeRelationBySerialNumberFromCellNameWithRSLS(measurement.getSerialNumber(), measurement.name, measurement.isAirSide);
                }
                measurement.name = null;
                measurement.setHasAnyRelation(false);
                // The name is cleared and the relation flag reset before the setup popup opens, so
                // the popup starts from an empty cell.
                trendingSetupDialog.showTrendingSetupDialog(activity, (String) cell.toolName.getText(), tool, measurement);

                listToolsConnected.add(tool);

                // Settings are saved once right away with the popup's initial parameter, and again
                // with the user's choices when Done is pressed.
                saveMeasurementSettings(trendingSetupDialog, tool, cell);
                trendingSetupDialog.getDoneButton().setOnClickListener(view -> {

                    saveMeasurementSettings(trendingSetupDialog, tool, cell);
                    trendingSetupDialog.dismiss();
                });
                trendingSetupDialog.getRemoveButton().setText(R.string.trending_remove_btn);
                trendingSetupDialog.getRemoveButton().setOnClickListener(view -> {

                    // Remove sets the cell back to empty defaults, takes the tool out of the
                    // connected list and drops every trending relation that uses the tool.
                    removeToolFromList(tool);
                    measurement.setDecimalFormat("0.0");
                    measurement.setIsCellSelected(false);
                    measurement.setHasAnyRelation(false);
                    measurement.setLabel(null);
                    measurement.setName(null);
                    measurement.setShowLineType(false);
                    measurement.setUnit("");
                    measurement.resetMeasurementEmpty();
                    MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.cellsRemoveRelationByTool(tool);
                    trendingSetupDialog.dismiss();
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        selectionView.startAnimation(animationFadeOut);
    }

    // Returns true when the tool already fills all the trending slots it can provide
    public boolean checkToolFromList(Tool tool) {
        // An empty or null link list returns false at once, so the first trending selection is
        // always allowed.
        List<MeasurementValue> toolsValues = activity.getTrendingFragment().trending.getLinkToolsValues();
        if(toolsValues == null || toolsValues.size() == 0)
            return false;
        int totalElements = getNumberOfItemsPerTool(tool);
        int currentSize = 0;

        // Counts link values with this tool's serial. For SIK tools only values on the tool's own
        // air side count. Example: a Device of type "SC" allows 2, so two matching values give 2
        // >= 2 and the selection is refused. A type not listed gives 0, so once link values exist
        // the check returns true for it.
        for (MeasurementValue value : toolsValues) {
            if (value.getSerialNumber().equals(tool.getSerialNumber())) {
                if(tool instanceof SIKTool) {
                    if (value.isAirSide == ((SIKTool) tool).getReturnSupply())
                        currentSize++;
                }else{
                    currentSize++;
                }
            }
        }
        return (currentSize >= totalElements);
    }

    /**
     * The class check sets a first value, and the device-type switch may then replace it. Example:
     * a SIKSMAN whose device type is "BH" ends at 5, not 8. Unknown types stay at 0.
     */
    public int getNumberOfItemsPerTool(Tool tool){
        int number = 0;

        if(tool instanceof SIKTool){
            if(tool instanceof SIKSMAN){
                number = 8;
            }else if(tool instanceof VACUUM){
                number = 1;
            }
            switch (((SIKTool) tool).getDeviceType()){
                case "CA":
                case "CB":
                    number = 2;
                    break;
                case "BF":
                case "BG":
                    number = 1;
                    break;
                case "BH":
                    number = 5;
                    break;
            }
        }else if(tool instanceof Device){

            switch (((Device) tool).getDeviceType()) {
                case "SC":
                    number = 2;
                    break;
                case "SMAN":
                    number = 8;
                    break;
                case "SDP2":
                    number = 10;
                    break;
            }
        }
        return number;
    }

    /**
     * The popup's getParametersInfo must run first so that itemCode and txtParameter hold the
     * chosen parameter. Other cells are deselected before this one is set up, so only this cell
     * stays selected.
     */
    public void saveMeasurementSettings(SelectTrendingSetupPopUp trendingSetupDialog, Tool tool, ToolSelectionCell cell){
        if(tool instanceof SIKTool) {

            SIKTool sikTool = (SIKTool) tool;
            if (!sikTool.getIsHearted()) {
                cell.onHeartButtonTapped();;
            }

            trendingSetupDialog.getParametersInfo();
            cleanSelectedCells();
            measurement.initMeasurementValues(trendingSetupDialog.itemCode, (String) trendingSetupDialog.txtParameter.getText(), "", null, false, false);
            measurement.setSerialNumber(sikTool.getSerialNumber());
            measurement.setTool(sikTool);
            measurement.isAirSide = sikTool.getReturnSupply();
        }else if(tool instanceof  Device){
            trendingSetupDialog.getParametersInfo();
            cleanSelectedCells();
            measurement.initMeasurementValues(trendingSetupDialog.itemCode, (String) trendingSetupDialog.txtParameter.getText(), "", null, false, false);
            measurement.setSerialNumber(tool.getSerialNumber());
            measurement.setLegacyTool((Device)tool);
        }

        // These steps run for every tool type, even one matching neither branch. The cell is
        // marked as a selected line with the popup's style and color, linked in trending, and
        // announced with "TrendingDataSettingUpdated".
        measurement.setIsCellSelected(true);
        measurement.setShowLineType(true);
        measurement.lineStyle = trendingSetupDialog.lineStyle;
        measurement.lineColor = trendingSetupDialog.lineColor;
        measurement.updateCell();
        activity.getTrendingFragment().trending.cellsHasRelationByMeasurement(measurement);
        Intent intent = new Intent("TrendingDataSettingUpdated");
        intent.putExtra("isDataUpdated", true);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Links the cell to exactly one kind of tool: setting the SIK tool clears the legacy one, and
     * the reverse. It then closes the dialog and broadcasts the choice.
     */
    public void setTightnessToolMeasurement(Tool tool, ToolSelectionCell cell){

        if(tool instanceof  SIKTool){
            SIKTool sikTool = ((SIKTool) tool);
            if (!sikTool.getIsHearted()) {
                cell.onHeartButtonTapped();;
            }
            measurement.setSerialNumber(sikTool.getSerialNumber());
            measurement.setTool(sikTool);
            measurement.setLegacyTool(null);
        }else if(tool instanceof  Device){
            measurement.setSerialNumber(tool.getSerialNumber());
            measurement.setLegacyTool((Device) tool);
            measurement.setTool(null);
        }
        measurement.setIsCellSelected(true);
        measurement.updateCell();
        Util.closeAnimationAction(selectionView, context, getDialog());
        if(measurement.getCellView() != null)
            measurement.getCellView().setEnabled(true);
        // Example: serial "S1" with device type "BG" is stored as "S1-BG".
        String selection = String.format("%s-%s", tool.getSerialNumber(), tool.getDeviceType());
        measurement.setPrevSelection(selection);
        Intent intent = new Intent("HGEventChangeTightnessTools");
        intent.putExtra("tool", tool);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only entries that are selected and have a non-null getTool are deselected and redrawn; the
     * others are left as they are.
     */
    public void cleanSelectedCells(){
        List<MeasurementValue> toolsValues = activity.getTrendingFragment().trending.getLinkToolsValues();
        for(int i=0; i<toolsValues.size(); i++){
            if(toolsValues.get(i).getTool() != null && toolsValues.get(i).getIsCellSelected()){
                toolsValues.get(i).setIsCellSelected(false);
                toolsValues.get(i).updateCell();
            }
        }
    }

    /**
     * Static, so it reaches the trending list through the activity instance rather than through
     * this fragment.
     */
    public static void removeToolFromList(Tool tool) {

        List<Tool> toolsConnected = MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().getListToolsConnected();

        if(toolsConnected == null)
            return;
        if(toolsConnected.size() > 0){
            for(int i=0; i<toolsConnected.size(); i++){
                // Decrementing i after a removal re-checks the element that shifted into that
                // slot, so every equal entry is removed, not just every other one.
                if(toolsConnected.get(i).equals(tool))
                    toolsConnected.remove(i--);
            }
        }
        // With no tools left, the Y-axis unit label is hidden and the trending buttons are
        // disabled.
        if(toolsConnected.size() == 0){
            MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.unitTextYLabel.setVisibility(View.GONE);
            MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.setEnableButtons(false);
        }
    }

    /**
     * Asks before switching the microns tool. Yes clears the microns logs and then runs the normal
     * selection; No only closes the confirmation and leaves the picker open.
     */
    public void confirmationAlertMicron(final Tool tool, final ToolSelectionCell toolCell){

        ViewConfirmDialog confirmDialog = new ViewConfirmDialog();
        String title = context.getString(R.string.warning_pop_up_title);
        String message = context.getString(R.string.confirmation_switching_tool_description);
        String txtYes = context.getString(R.string.confirmation_switching_tool_title);
        confirmDialog.showConfirmDialog(activity, title, message, txtYes, "", "");
        confirmDialog.getYesButton().setOnClickListener(view -> {
            activity.getEvacuationModeFragment().resetMicronsLogs();
            selectToolRow(tool, toolCell);
            confirmDialog.dismiss();

        });

        confirmDialog.getNoButton().setOnClickListener(view -> confirmDialog.dismiss());
    }

    public boolean hasMicronsLogs(){
        return activity.getEvacuationModeFragment().hasMicronsLogs();
    }

    /**
     * Maps containerName to a header string. Unknown names fall back to R.string.title, and both
     * diagnostics names share one title. A null name would throw NullPointerException in the
     * String switch.
     */
    private int getContainerTitleByName() {
        int id = R.string.title;
        switch (containerName) {
            case "measurements_air":
                id = R.string.measurement_title;
                break;
            case "diagnostics":
            case "diagnostics_air":
                id = R.string.air_side_diagnostic_title;
                break;
            case "weightScale":
                id = R.string.weight_scale;
                break;
            case "outdoor_dry_bulb":
                id = R.string.outdoor_dry_bulb_main_title;
                break;
            case "measurements_refrigerant":
                id = R.string.refrigerant_title;
                break;
            case "manometer":
                id = R.string.manometer_container_title;
                break;
            case "evacuation":
                id = R.string.evacuation;
                break;
            case "pressure_differential":
                id = R.string.pressure_diff_container_title;
                break;
            case "combustion":
                id = R.string.combustion_title;
                break;
            case "electrical":
                id = R.string.electrical;
                break;
            case "tightness":
                id = R.string.tightness_tightness_title;
                break;
        }
        return id;
    }

    /**
     * The header is built only in onCreateDialog, so this must be called before the dialog is
     * created to affect the title.
     */
    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }
}
