/*
 * Shows a single create-report button inflated from the create_report layout. A tap asks the
 * hosting activity to show the shared report, passing null. It keeps no state beyond the activity
 * and context given to its constructor.
 */
package com.dallevan.decom.Measurements;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

public class MeasurementReport extends RelativeLayout {

    // log
    String LOG_TAG = "measurementReport";
    MeasurementsViewActivity activity;
    Context context;


    public MeasurementReport(Context context, MeasurementsViewActivity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        init();
    }

    private void init() {

        View view = inflate(getContext(), R.layout.create_report, this);

        RelativeLayout reportButton = (RelativeLayout) view.findViewById(R.id.btn_create_report);

        reportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null, so what the report covers is left to the activity's
                // showSharedReport.
                activity.showSharedReport(null);

            }
        });

    }

}
