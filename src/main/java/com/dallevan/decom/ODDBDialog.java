/*
 * Shows a modal dialog where the user types an ODDB reading for one measurement, checks it against
 * a range while typing, and writes the result back through the hosting activity's measurement side
 * tab. Callers set the public flags and setters (title, hint, temperature unit, system mode,
 * cancelable, SMAN button, stored value) before showDialog, because showDialog reads them only
 * once while building the views. showDialog stores the range bounds in fields, and validateODDB
 * reads them later from the text watcher. The confirm button either stores the typed value or, in
 * cool mode below the minimum, shows a caution dialog instead. The optional SMAN button stores
 * oddbValue.
 */
package com.dallevan.decom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.decom.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.util.Util;

import java.util.Locale;

public class ODDBDialog {
    public Context context;
    public MeasurementsViewActivity activity;
    public TextView dialogButton;
    public TextView fromSMANButton;
    /**
     * Only showDialog assigns these bounds, so they stay null until it runs. validateODDB unboxes
     * them and would throw if called first.
     */
    private Float minBaseODDB, minODDB, maxODDB;
    private boolean showFromSMANBtn = false;
    /**
     * The SMAN button applies this value. An empty string makes that button store an empty value.
     */
    private String oddbValue = "";
    public boolean showTitle = true;
    /**
     * Applied as the hint only when non-null, so null keeps the layout's own hint.
     */
    public String hintEditText= "";
    public boolean showEditText = true;
    public boolean cancelable = false;
    /**
     * Compared with the system_mode_cool string resource to decide whether a low value triggers
     * the caution dialog.
     */
    public String systemMode= "";
    /**
     * Only "C" selects unit-converted bounds. Any other text, including the empty default, keeps
     * the raw numbers 0, 50 and 120.
     */
    public String temperature = "";


    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setOddbValue(String value){
        this.oddbValue = value;
    }

    public void setShowFromSMANBtn(boolean show) {
        this.showFromSMANBtn = show;
    }

    public void setSystemMode(String mode) { this.systemMode = mode; }

    public void setTemperature(String temp) { this.temperature = temp; }
    public void setCancelable(Boolean cancelable) { this.cancelable = cancelable; }

    /**
     * activity must be a MeasurementsViewActivity because it is cast below, and measurement
     * supplies the containerIndex used to pick the unit container before any of the later null
     * checks.
     */
    public void showDialog(Activity activity, String title, String msg, String btnText, final MeasurementValue measurement, Context _context) {
        this.context = _context;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setContentView(R.layout.pop_up_style);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titleView = (TextView) dialog.findViewById(R.id.title_dialog);
        final EditText editTextValue = (EditText) dialog.findViewById(R.id.edit_text_value);
        ImageView cleanEditView = (ImageView) dialog.findViewById(R.id.clean_edit_view_iv);

        final MeasurementsViewActivity measurementsViewActivityTemp = this.activity = (MeasurementsViewActivity) activity;

        //Configure Minimum base ODDB, Minimum  ODDB and Maximum ODDB values
        MeasurementContainerAbstract mca = this.activity.getMeasurementsSideTab()._arrContainers.get(measurement.containerIndex);
        // With "C", each bound comes from the container's "oddb" conversion of the raw number.
        // Otherwise 0, 50 and 120 are used unchanged. minBaseODDB and maxODDB bound the accepted
        // input, while minODDB is only the cool-mode caution threshold.
        this.minBaseODDB = "C".equals(temperature)?Float.valueOf(mca.convertUnitsValue("oddb", "0")):0.0f;
        this.minODDB = "C".equals(temperature)?Float.valueOf(mca.convertUnitsValue("oddb", "50")):50.0f;
        this.maxODDB = "C".equals(temperature)?Float.valueOf(mca.convertUnitsValue("oddb", "120")):120.0f;
        if("C".equals(temperature)) {
            // msg must hold two placeholders for the lower and upper bound. Here they are
            // formatted with two decimals under Locale.US, so the decimal mark is a dot.
            msg = String.format(msg, String.format(Locale.US, "%.2f", this.minBaseODDB), String.format(Locale.US, "%.2f", this.maxODDB));
            // Only in "C" mode does the keyboard accept a decimal point and a minus sign.
            editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            // intValue truncates, so the bounds 0.0 and 120.0 appear as "0" and "120".
            msg = String.format(Locale.US, msg, String.valueOf(this.minBaseODDB.intValue()), String.valueOf(this.maxODDB.intValue()));
        }

        titleView.setText(title);
        if(!this.showTitle){titleView.setVisibility(View.GONE);}
        if(!this.showEditText){editTextValue.setVisibility(View.GONE);}

        TextView messageView = (TextView) dialog.findViewById(R.id.text_dialog);
        messageView.setText(msg);

        dialogButton = (TextView) dialog.findViewById(R.id.btn_dialog);
        dialogButton.setText(btnText);

        // fromSMANButton is assigned only inside this branch, so the listener below must be
        // guarded by the same flag.
        if(this.showFromSMANBtn){
            fromSMANButton = (TextView) dialog.findViewById(R.id.btn_from_sman);
            fromSMANButton.setText(R.string.btn_from_sman);
            fromSMANButton.setVisibility(View.VISIBLE);
        }

        // A placeholder label or a non-numeric value leaves the field empty and the button
        // disabled. A numeric value is prefilled, and the button is enabled only if that value is
        // in range.
        if (measurement != null) {
            if (measurement.getValue().equals(_context.getString(R.string.lbl_enter)) || !Util.isNumeric(measurement.getValue())) {
                dialogButton.setEnabled(false);
            } else {
                dialogButton.setEnabled(validateODDB(measurement.getValue()));
                editTextValue.setText(measurement.getValue());
            }
        }

        if (this.hintEditText != null) {
            editTextValue.setHint(this.hintEditText);
            editTextValue.setHintTextColor(_context.getResources().getColor(R.color.hint_color));
        }

        // Places the cursor after any prefilled text.
        int _length = editTextValue.getText().length();
        editTextValue.setSelection(_length, _length);
        editTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so confirm stays enabled only while the text is numeric and
                // within minBaseODDB to maxODDB inclusive.
                dialogButton.setEnabled(validateODDB(editTextValue.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(measurement != null) {
                    String value = "";
                    if(Util.isNumeric(editTextValue.getText().toString())) {
                        // Rounds to one decimal with a dot, for example "72.46" becomes "72.5".
                        // Non-numeric text leaves value empty.
                        value = String.format(Locale.US, "%.1f", Float.valueOf(editTextValue.getText().toString()));
                    }
                    // In cool mode, a value that passed the range check but lies below minODDB
                    // (for example 45 against the raw threshold 50) is not stored. A caution
                    // dialog shows the threshold as an integer with the unit instead. The input
                    // dialog is still dismissed afterwards.
                    if(ODDBDialog.this.systemMode!=null && ODDBDialog.this.context.getResources().getString(R.string.system_mode_cool).equals(ODDBDialog.this.systemMode) && Util.isNumeric(value) && Float.valueOf(value)<minODDB ) {
                        // Only for Cool Mode
                        final Dialog userAlertDialog = new Dialog(ODDBDialog.this.context);
                        userAlertDialog.setCancelable(false);
                        userAlertDialog.setContentView(R.layout.default_alert_pop_up_style);
                        userAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        userAlertDialog.getWindow().setGravity(Gravity.BOTTOM);

                        TextView userAlertTitle = userAlertDialog.findViewById(R.id.txt_default_dialog_title);
                        TextView userAlertSubTitle = userAlertDialog.findViewById(R.id.txt_default_dialog_subtitle);
                        TextView okBtn = userAlertDialog.findViewById(R.id.btn_default_ok_dialog);

                        userAlertTitle.setText(ODDBDialog.this.context.getResources().getString(R.string.lbl_no_log_weight_scale_title));
                        userAlertSubTitle.setText(ODDBDialog.this.context.getResources().getString(R.string.lbl_heat_system_mode_temperature_caution, String.valueOf(minODDB.intValue()), temperature));
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                userAlertDialog.dismiss();
                            }
                        });

                        userAlertDialog.show();

                    } else {
                        // Detaches the measurement from any tool and serial number and locks it to
                        // probes before storing the value. The side tab is then notified with the
                        // flag true.
                        measurement.legacyTool = null;
                        measurement.tool = null;
                        measurement.setSerialNumber("");
                        measurement.setLockToTool(Constants.LOCK_PROBES);
                        measurement.setValue(value);
                        measurementsViewActivityTemp.getMeasurementsSideTab().onODDBValueChange(measurement, measurement.getValue(), true);
                    }
                }
                dialog.dismiss();
            }
        });

        if(this.showFromSMANBtn){
            fromSMANButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (measurement != null) {
                        String value = "";
                        // Stores the SMAN value without any range check: empty stays empty, and
                        // otherwise it is parsed and formatted to one decimal. The side tab is
                        // notified with the flag false.
                        if(!oddbValue.equals("")){
                            value = String.format(Locale.US, "%.1f", Float.valueOf(oddbValue));
                        }
                        measurement.setValue(value);
                        measurementsViewActivityTemp.getMeasurementsSideTab().onODDBValueChange(measurement, measurement.getValue(), false);
                    }
                    dialog.dismiss();
                }
            });
        }

        cleanEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextValue.setText("");
            }
        });
        dialog.show();
    }

    /**
     * The && short-circuits, so Float.valueOf runs only after the text is non-empty and numeric.
     * For example, with raw bounds "0" and "120" pass, while "120.1" and "-1" fail.
     */
    private boolean validateODDB(String value) {
        return !value.equals("") && Util.isNumeric(value) && Float.valueOf(value) >= minBaseODDB && Float.valueOf(value) <= maxODDB;
    }

}
