/*
 * Feeds a RecyclerView with clamp-meter log rows built from three lists read at the same position:
 * loggedValues holds each entry's payload, logData its collapsed, tagged and phase state, and
 * logsTag its tag name. getItemViewType picks a layout from the payload's runtime type, and
 * onCreateViewHolder inflates it. onBindViewHolder wraps the inflated view in a
 * ClampMeterPowerEfficiencyTest or ClampMeterLog helper and wires its buttons back to the
 * ClampMeterFragment by method name and row position. Report mode hides the delete buttons and
 * disables tagging.
 */
package com.dallevan.decom.fp.ClampMeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.R;

import java.util.List;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.MyViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder: an
     * Object[] entry maps to 1 and a String entry maps to 2.
     */
    private static final int POWER_EFFICIENCY_LOG_VIEW = 1;
    private static final int CLAMPMETER_LOG_VIEW = 2;
    ClampMeterFragment clampMeterFragment;
    private Context context;
    /**
     * Each entry's class decides its row kind; logData and logsTag are indexed with the same
     * position, so the three lists have to stay aligned.
     */
    private final List<Object> loggedValues;
    Boolean isSplitSystem;
    List<String> logsTag;
    List<LogData> logData;
    /**
     * Defaults to false and is not a constructor argument; when true, bound rows lose their delete
     * buttons and get a disabled tag button.
     */
    Boolean isReport = false;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;

        }
    }

    public LogAdapter(Context context, List<Object> loggedValues, ClampMeterFragment clampMeterFragment, Boolean isSplitSystem, List<String> logsTag, List<LogData> logData) {
        this.context = context;
        this.loggedValues = loggedValues;
        this.clampMeterFragment = clampMeterFragment;
        this.isSplitSystem = isSplitSystem;
        this.logsTag = logsTag;
        this.logData = logData;
    }


    @Override
    public LogAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogAdapter.MyViewHolder itemHolder = null;
        // Replaces the constructor's context with the parent's, and that context is what the bind
        // helpers receive.
        context = parent.getContext();
        View view;
        switch (viewType) {
            case POWER_EFFICIENCY_LOG_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.clamp_meter_power_efficiency_test, parent, false);
                itemHolder = new MyViewHolder(view);
                break;
            case CLAMPMETER_LOG_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.clamp_meter_log, parent, false);
                itemHolder = new LogAdapter.MyViewHolder(view);
                break;

        }
        return itemHolder;
    }

    @Override
    public int getItemViewType(int position) {
        if (loggedValues.size() > 0) {
            Object logess = loggedValues.get(position);
            if (logess instanceof Object[]) {
                return POWER_EFFICIENCY_LOG_VIEW;
            } else if (logess instanceof String) {
                return CLAMPMETER_LOG_VIEW;
            }
        }
        // Entries that are neither Object[] nor String, and the case of an empty list, get -1.
        return -1;
    }

    @Override
    public int getItemCount() {
        return loggedValues.size();
    }

    @Override
    public void onBindViewHolder(LogAdapter.MyViewHolder holder, int position) {
        View view = holder.view;
        Object obj = loggedValues.get(position);
        LogData data = logData.get(position);
        if (obj instanceof Object[]) {
            // A fresh helper is created on each bind and given the fragment as its delegate; its
            // callbacks are passed as the fragment, a method name string and this row's position.
            ClampMeterPowerEfficiencyTest test = new ClampMeterPowerEfficiencyTest(view, context);
            test.setDelegate(clampMeterFragment);
            Object[] logessLog = (Object[]) obj;
            test.setSplitSystem(isSplitSystem);
            // The phase is applied only when logData has an entry at this position.
            if (logData.size() > position) {
                test.setLoggedPhase(logData.get(position).getPhase());
            }
            ImageView toggle = view.findViewById(R.id.iv_toggle_container);
            // The lambda captures position at bind time, so the toggle reports the index this row
            // had when it was last bound.
            toggle.setOnClickListener(v -> clampMeterFragment.onCollapseExpandTapped(position));
            test.setCallbackForDeleteButton(clampMeterFragment, "onDeleteSCValues", position);
            test.setCallbackForTagButton(clampMeterFragment, "onTagButtonTapped", position);
            test.setCallbackForReloadTable(clampMeterFragment, "onUpdateSCValues");
            test.setLoggedValues(logessLog);
            test.setCollapsedExpandedValue(data.getCollapsed());
            test.setTagButtonText(data.getTagged());
            test.setTagName(logsTag.get(position));
            // Inside this branch isReport is true, so setEnabled(!isReport) always disables the
            // tag button.
            if (isReport) {
                test.deleteEERButton.setVisibility(View.GONE);
                test.deleteSEERButton.setVisibility(View.GONE);
                test.deleteButton.setVisibility(View.GONE);
                test.tagButton.setEnabled(!isReport);
            }
        } else if (obj instanceof String) {
            // String entries reach ClampMeterLog through toString, together with the fragment's sn
            // field as the serial number.
            ClampMeterLog log = new ClampMeterLog(view, context);
            log.setSplitSystem(isSplitSystem);
            log.setCallbackForDeleteButton(clampMeterFragment, "onDeleteSCValues", position);
            log.setCallbackForTagButton(clampMeterFragment, "onTagButtonTapped", position);
            log.setCallbackForReloadTable(clampMeterFragment, "onUpdateSCValues");
            log.setSerialNumber(clampMeterFragment.sn);
            log.setDelegate(clampMeterFragment);
            log.setLoggedValues(obj.toString());
            log.setCollapsedExpandedValue(data.getCollapsed());
            log.setTagButtonText(data.getTagged());
            log.setTagName(logsTag.get(position));
            // Same report-mode handling as above, but here the A and B delete buttons are hidden
            // instead of EER and SEER.
            if (isReport) {
                log.deleteA_button.setVisibility(View.GONE);
                log.deleteB_button.setVisibility(View.GONE);
                log.deleteButton.setVisibility(View.GONE);
                log.tagButton.setEnabled(!isReport);
            }
        }
    }
}
