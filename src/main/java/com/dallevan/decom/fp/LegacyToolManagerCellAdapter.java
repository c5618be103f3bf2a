/*
 * Builds one list row per legacy tool. Each row is newly inflated from legacy_tool_cell and given
 * the default value for its position. The row is filled with JSON data only when the hosting
 * MeasurementsViewActivity's toolsManager returns a device at that position that has a time
 * channel.
 */
package com.dallevan.decom.fp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dallevan.decom.fp.FPD.Device;

import java.util.List;

public class LegacyToolManagerCellAdapter extends ArrayAdapter< LegacyToolCell > {

    private final Context context;
    private final List< LegacyToolCell > legacyTools;

    public LegacyToolManagerCellAdapter(Context context, List< LegacyToolCell > legacyTools) {

        // The layout resource passed here is -1 because getView below inflates its own layout.
        super(context, -1, legacyTools);

        this.context = context;
        this.legacyTools = legacyTools;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // convertView is ignored, so every call inflates and returns a new view.
        View legacyToolCellView = inflater.inflate(R.layout.legacy_tool_cell, parent, false);
        LegacyToolCell legacyToolCell = new LegacyToolCell(legacyToolCellView, context);

        legacyToolCell.setToolDefaultValue(position);

        // The adapter must be created with a MeasurementsViewActivity as its context, or this cast
        // throws ClassCastException.
        MeasurementsViewActivity measurementsViewActivity = (MeasurementsViewActivity) context;

        Device legacyTool = measurementsViewActivity.toolsManager.getLegacyToolWithIndex(position, true);

        // A missing device, or one without a time channel, leaves the row with the defaults set
        // above.
        if (legacyTool != null && legacyTool.getTimeChannel() != null) {

            legacyToolCell.updateCellWithData(legacyTool.getJSONData());
        }

        return legacyToolCellView;
    }
}
