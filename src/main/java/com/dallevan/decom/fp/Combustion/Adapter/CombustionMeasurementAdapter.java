/*
 * Binds combustion readings into grid or meter-graph cells of a RecyclerView, with one
 * CombustionMeasurementValue per row. For each row, onBindViewHolder fills in the unit, value and
 * label. For the stack temperature, oxygen and two CO rows it also asks FlamewalkerCalculations
 * for low and high limits, using the equipment and fuel types set through the setters. It then
 * places a ruler cursor and marks out-of-range values. setAdditionalStyles and validateValueColor
 * pick text size, padding and colour from the value, hold, error and receiver-mode state. The
 * context must be a MeasurementsViewActivity, since the styling code casts it to read receiver
 * mode.
 */
package com.dallevan.decom.fp.Combustion.Adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.Combustion.CombustionMeasurementValue;
import com.dallevan.decom.fp.FPD.FlamewalkerCalculations;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import java.text.DecimalFormat;
import java.util.List;

public class CombustionMeasurementAdapter extends RecyclerView.Adapter<CombustionMeasurementAdapter.MeasurementViewHolder> {
    int deviceType = 1;
    private FlamewalkerCalculations flamewalkerCalculations;
    private String equipmentType;
    private String fuelType;
    /**
     * Read only in onCreateViewHolder, so a change affects only holders inflated after it; cells
     * already created keep their layout.
     */
    private boolean meterGraph = false;
    private Context context;
    /**
     * Kept as the caller's list reference, so edits the owner makes to that list show up once the
     * adapter is notified.
     */
    private final List<CombustionMeasurementValue> mDataset;

    public static class MeasurementViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public MeasurementViewHolder(View v) {
            super(v);
            mView = v;
        }
    }

    public CombustionMeasurementAdapter(List<CombustionMeasurementValue> myDataset) {
        mDataset = myDataset;
    }

    public CombustionMeasurementAdapter(List<CombustionMeasurementValue> myDataset, Context tContext, int type) {
        this(myDataset);
        context = tContext;
        deviceType = type;
    }

    public CombustionMeasurementAdapter(List<CombustionMeasurementValue> myDataset, Context tContext, int type, FlamewalkerCalculations calculator) {
        this(myDataset, tContext, type);
        flamewalkerCalculations = calculator;
    }

    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View mItemView = LayoutInflater.from(parent.getContext())
                .inflate(meterGraph ? R.layout.combustion_measurement_cell_meter_graph : R.layout.combustion_measurement_cell_grid, parent, false);
        MeasurementViewHolder vh = new MeasurementViewHolder(mItemView);
        return vh;

    }

    @Override
    public void onBindViewHolder(MeasurementViewHolder holder, int position) {
        View v = holder.mView;
        final CombustionMeasurementValue record = mDataset.get(position);
        TextView unitLabel = (TextView) v.findViewById(R.id.combustion_measurement_unit_label);
        TextView valueView = (TextView) v.findViewById(R.id.combustion_measurement_value);
        TextView nameLabel = (TextView) v.findViewById(R.id.combustion_measurement_name_label);
        TextView highLimitText = (TextView) v.findViewById(R.id.combustion_high_limit_text_view);
        TextView lowLimitText = (TextView) v.findViewById(R.id.combustion_low_limit_text_view);
        ImageView rulerCursor = (ImageView) v.findViewById(R.id.combustion_ruler_cursor);
        ImageView rulerImage = (ImageView) v.findViewById(R.id.combustion_ruler_img);
        RelativeLayout ruler = (RelativeLayout) v.findViewById(R.id.combustion_ruler);

        // "inWC" in any letter case is shown with the localized label; every other unit is shown
        // as stored.
        if (record.getUnit().equalsIgnoreCase("inWC")) {
            unitLabel.setText(context.getResources().getString(R.string.lbl_inWC));
        } else {
            unitLabel.setText(record.getUnit());
        }

        String recordValue = record.getValue();
        // NA and NS readings display a dash, and that dash, not the stored value, is what the
        // ruler and range checks below test.
        if (record.isNaVal() || record.isNsVal()) {
            recordValue = context.getResources().getString(R.string.dash_sign);
        }

        valueView.setText(recordValue);
        boolean outOfRange = false;
        nameLabel.setText(record.getLabel());

        // Only these four measurements carry a ruler. They use flamewalkerCalculations, which only
        // the four-argument constructor sets. They also pass equipmentType and fuelType to
        // getLimits as they are, null if the setters were not called.
        if (record.getName().equals("stackTemp") || record.getName().equals("oxygen") ||
                record.getName().equals("co") || record.getName().equals("coAir")) {

            // The ruler shows for numeric readings and for the overload markers +OL and -OL; a
            // dash or other text hides it.
            if (Util.isValueNumeric(recordValue) || recordValue.equals("+OL") || recordValue.equals("-OL")) {
                ruler.setVisibility(View.VISIBLE);
            } else {
                ruler.setVisibility(View.GONE);
            }

            // limits[0] is the low limit and limits[1] the high one; if either is null the ruler
            // is hidden and outOfRange stays false.
            Float[] limits = flamewalkerCalculations.getLimits(record.getName(), equipmentType, fuelType);
            Float lowLim = limits[0];
            Float highLim = limits[1];

            if (lowLim == null || highLim == null) {
                ruler.setVisibility(View.GONE);
            } else {
                // The "0" pattern prints limits without decimals, e.g. 10.6 becomes "11".
                DecimalFormat df = new DecimalFormat("0");
                lowLimitText.setText(df.format(lowLim));
                highLimitText.setText(df.format(highLim));

                float val = Util.parseFloatWithDefault(recordValue, 0f); // Used for the text color and the ruler cursor
                // Overloads are pushed just past a limit so they count as out of range: with
                // limits 0 and 500, "+OL" becomes 501 and "-OL" becomes -1.
                if (recordValue.equals("+OL")) {
                    val = highLim + 1;
                } else if (recordValue.equals("-OL")) {
                    val = lowLim - 1;
                }

                // Non-numeric text leaves outOfRange false, so its parsed default of 0 never
                // colours the value yellow.
                if (Util.isValueNumeric(recordValue) || recordValue.equals("+OL") || recordValue.equals("-OL")) {
                    if (val < lowLim || val > highLim) {
                        outOfRange = true;
                    } else {
                        outOfRange = false;
                    }
                }

                setRulerCursorStyles(rulerImage, rulerCursor, valueView, val, lowLim, highLim);
            }
        } else if (ruler != null) {
            ruler.setVisibility(View.GONE);
        }

        setAdditionalStyles(record, valueView, outOfRange);

        // Clearing first stops a recycled cell from keeping the listener of the row it showed
        // before; disabled rows and rows without onPressed end up with no listener.
        valueView.setOnClickListener(null);
        if (record.isEnabled()) {
            View.OnClickListener op = record.getOnPressed();

            if (op != null) {
                valueView.setOnClickListener(op);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    private void setAdditionalStyles(CombustionMeasurementValue record, TextView valueView, boolean outOfRange) {
        // The connect prompt is matched against the stored value, not the dashed display value,
        // and gets smaller text with padding in blue, or gray in receiver mode.
        if (record.getValue().equals(context.getResources().getString(R.string.lbl_combustion_connect))) {

            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            valueView.setPadding(0, Util.convertDpToPx(context, 10), 0, Util.convertDpToPx(context, 7));
            valueView.setTextColor(context.getResources().getColor(R.color.blue_2));

            if (((MeasurementsViewActivity) context).getIsLiveLookInReceiverMode()) {
                valueView.setTextColor(context.getResources().getColor(R.color.gray_1));
            }
        } else {
            // "--" keeps the default colour regardless of hold, error or range.
            if (record.getValue().equals("--")) {
                valueView.setTextColor(context.getResources().getColor(R.color.default_text_combustion));
            } else {
                validateValueColor(record, valueView, outOfRange);
            }

            // Padding and the 28dp size are reset here to undo the prompt styling when a cell that
            // showed the prompt is recycled.
            valueView.setPadding(0, 0, 0, 0);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        }
    }

    private void validateValueColor(CombustionMeasurementValue record, TextView valueView, boolean outOfRange) {
        // Gray for held readings or receiver mode takes precedence over the range colour, which is
        // yellow when outOfRange and the default otherwise.
        if (record.getIsHold() || ((MeasurementsViewActivity) context).getIsLiveLookInReceiverMode()) {
            valueView.setTextColor(context.getResources().getColor(R.color.gray_1));
        } else { // resetting the default color
            if (outOfRange) {
                valueView.setTextColor(context.getResources().getColor(R.color.yellow_button));
            } else {
                valueView.setTextColor(context.getResources().getColor(R.color.default_text_combustion));
            }
        }

        // Checked last so an error's red overrides both gray and yellow.
        if (record.getHasError()) {
            valueView.setTextColor(context.getResources().getColor(R.color.live_measurements_red_cell));
        }
    }

    /**
     * Maps val onto the ruler image from bottom (lowLim) to top (highLim), with a 6-pixel offset
     * on every position. For example, with height 200 and limits 0 and 10, val 5 gives 200 × (1 −
     * 0.5) + 6 = 106. val 10 gives 6 and val 0 gives 206, the same spots used for out-of-range
     * values. Before the image is laid out, getHeight returns 0, so every cursor lands at 6.
     */
    private void setRulerCursorStyles(ImageView rulerImage, ImageView rulerCursor, TextView valueView, float val, float lowLim, float highLim) {
        if (val >= lowLim && val <= highLim) {
            rulerCursor.setColorFilter(context.getResources().getColor(R.color.green));
            rulerCursor.setY(rulerImage.getHeight() * (1 - ((val - lowLim) / (highLim - lowLim))) + 6);
        } else {
            rulerCursor.setColorFilter(context.getResources().getColor(R.color.yellow_button));
            if (val < lowLim) {
                rulerCursor.setY(rulerImage.getHeight() + 6); // bottom
            } else {
                rulerCursor.setY(6); // top
            }
        }
    }

    /**
     * Equipment and fuel type feed getLimits during binding, so set both before rows are bound.
     */
    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setMeterGraph(boolean meterGraph) {
        this.meterGraph = meterGraph;
    }
}
