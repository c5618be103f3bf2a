/*
 * Shows one report section as a title above a non-scrolling RecyclerView of its measurement
 * values, and exports those values as a JSON string. The constructor inflates the layout, and
 * setValues must be called next to set the name, title, list and adapter, because updateAdapter
 * and getJSONValue use what it sets.
 */
package com.dallevan.decom.fp.Combustion.Containers;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.Combustion.Adapter.ReportMeasurementAdapter;
import com.dallevan.decom.fp.Combustion.CombustionMeasurementValue;
import com.dallevan.decom.fp.Constants;
import com.dallevan.decom.fp.R;

import java.util.List;

public class TestContainer extends LinearLayout {
    ReportMeasurementAdapter combustionReportAdapter;
    TextView testTitle;
    RecyclerView recyclerView;
    private String testName;
    private List<CombustionMeasurementValue> measurementValues;
    private boolean hasSavedValues = false;
    private final Context context;

    /**
     * Inflates at once, so testTitle and recyclerView exist before setValues is called.
     */
    public TestContainer(Context context) {
        super(context);
        this.context = context;
        createView();
    }

    public void createView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the element layout becomes a child of this container.
        inflater.inflate(R.layout.report_container_element, this, true);
        testTitle = findViewById(R.id.test_title);
        recyclerView = findViewById(R.id.combustion_report_measurements_recycle_view);
    }

    /**
     * Builds a new adapter over the given list on each call; turning off nested scrolling lets the
     * rows scroll with the enclosing report instead of on their own.
     */
    public void setValues(String name, String title, List<CombustionMeasurementValue> measurements) {
        this.testName = name;
        testTitle.setText(title);
        this.measurementValues = measurements;
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        combustionReportAdapter = new ReportMeasurementAdapter(this.measurementValues, context);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(combustionReportAdapter);
    }

    /**
     * A full refresh: callers change values in place and then call this.
     */
    public void updateAdapter() {
        combustionReportAdapter.notifyDataSetChanged();
    }

    /**
     * Produces {"name":"<testName>", "data":[...]} with one name/raw-value object per value,
     * skipping values whose raw value is null, that are hidden, or whose displayed text is NA or
     * NS. Example: draft with dd raw "0.020", df shown as NA and dof raw "0.010" gives
     * {"name":"draft", "data":[{"name":"dd","value":"0.020"},{"name":"dof","value":"0.010"}]};
     * with none left, data is [].
     */
    public String getJSONValue(){

        StringBuilder JSONValue = new StringBuilder();
        int measurementsCount = this.measurementValues.size();
        JSONValue.append("{\"name\":\"" + this.testName + "\", \"data\":[");
        int validatedValuesCount = 0;

        for (int i = 0; i < measurementsCount; i++) {
            CombustionMeasurementValue measurement = this.measurementValues.get(i);
            String name = measurement.getName();
            String text = measurement.getValue();
            String rawValue = measurement.getRawValue();

            if (rawValue == null) continue;
            if (measurement.isHidden()) continue;
            if (text.equals(Constants.NA_VAL) || text.equals(Constants.NS_VAL)) continue;

            validatedValuesCount++;
            // The count of written values, not the loop index, decides the comma, so skipped
            // values never leave a leading comma.
            JSONValue.append((validatedValuesCount == 1) ? "{" : ",{");
            JSONValue.append(String.format("\"name\":\"%s\",", name));
            JSONValue.append(String.format("\"value\":\"%s\"", rawValue));
            JSONValue.append("}");
        }
        JSONValue.append("]}");
        return JSONValue.toString();
    }

    public boolean getHasSavedValues() {
        return hasSavedValues;
    }

    public List<CombustionMeasurementValue> getMeasurementValues() {
        return measurementValues;
    }

    public String getTestName() {
        return testName;
    }

    public void setHasSavedValues(boolean saved) {
        hasSavedValues = saved;
    }

    /**
     * Replaces only the list; the adapter built by setValues is not replaced.
     */
    public void setMeasurementValues(List<CombustionMeasurementValue> measurementValues) {
        this.measurementValues = measurementValues;
    }
}
