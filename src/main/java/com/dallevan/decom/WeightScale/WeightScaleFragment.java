/*
 * Shows live readings from a connected scale tool in one of six units, with tare, hold and
 * continue, one tagged log entry, and a read-only view of an archived log. A reading arrives
 * through updateWeightScaleValue or the tool-change broadcast, is bound to tool, and goes through
 * getAdjustedWeight. The tare in retainWeight or the hold offset from holdWeight and gw1 is
 * applied there, then setAndUpdateValue sends the value to the formatter that selectedWeightUnit
 * selects. Tags and device data travel as script strings in "HGEventWebCall" broadcasts, and
 * replies arrive on the local receivers registered in onCreateView. All seven receivers are
 * removed together when the unregister broadcast arrives.
 */
package com.dallevan.decom.WeightScale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.ClampMeter.ClampMeterController;
import com.dallevan.decom.ClampMeter.Tags.ClampMeterTagsView;
import com.dallevan.decom.ErrorDialog;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.TOOLS.SCALEData;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.SelectionToolFilter.ToolSelectionDialogFragment;
import com.dallevan.decom.ViewConfirmDialog;
import com.dallevan.decom.models.Parameter;
import com.dallevan.decom.models.ParameterData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightScaleFragment extends Fragment implements ClampMeterController {
    Context context;
    View rootView;
    Button btnZero, btnHold, btnDoneLog;
    TextView lblLBSValue, lblLBSUnit, lblOZValue, lblOZUnit, lblActualWeightValue,lblActualWeightTitle, lblLogsWeight, lblLogsRecord;
    TextView lblSingleLBSValue, lblConnectTool, lblSRSValue;
    ImageView deleteLogIv;
    Button btnTag;
    LinearLayout topContainerDataWeightScale;
    RelativeLayout logsView;
    ImageView holdView;
    /**
     * Tare in raw measurement units (grams, as the conversions treat them), loaded from parameter
     * 3 and replaced by makeZeroWeight; in report mode it instead holds the archived logged weight
     * that getAdjustedWeight returns.
     */
    Float retainWeight;
    /**
     * Adjusted weight captured when hold starts; a nonzero value makes getAdjustedWeight use the
     * hold offset instead of the tare, and makeZeroWeight sets it back to 0.
     */
    public Float holdWeight;
    /**
     * Raw measurement stored on the first reading after connect and on every reading that arrives
     * while hold is shown; deleteWeightLog redisplays from it.
     */
    Float firstTimeWeight;
    /**
     * True until the first accepted reading has enabled the controls and shown the serial digits;
     * deleteWeightLog sets it back to true.
     */
    Boolean isForFirstTime;
    Dialog alertLoaderDialog;
    /**
     * Last adjusted weight as a Locale.US string with two decimals, such as "123.45"; it is reused
     * to redraw on a unit change and read by getActualWeightToSave.
     */
    String actualWeight1;
    /**
     * Raw measurement at the moment Continue was pressed, subtracted in getAdjustedWeight so the
     * display resumes from the held value; holdTheStablizedWeight sets it back to 0.
     */
    Float gw1;

    public ImageView getHoldView() {
        return holdView;
    }

    int blueColor;
    /**
     * Set when a log is first opened and cleared once logs are handed to the web layer, deleted,
     * or loaded from an archive.
     */
    public Boolean unsavedLogs;
    /**
     * When true, live tool readings are ignored and the screen shows an archived log.
     */
    public Boolean isReport = false;
    public Integer tabSelected = null;
    public Boolean isStandardWeight = false;
    /**
     * Tool whose readings are shown; updateWeightScaleValue drops readings from any other tool
     * once this is set.
     */
    public SIKTool tool = null;
    /**
     * Maps the localized recovered and charged labels back to the fixed keys "recovery" and
     * "charge".
     */
    HashMap<String, String> logRecordList = new HashMap<>();

    /**
     * Index into unitsArr: 0 lb, 1 lb-oz, 2 oz, 3 kg, 4 kg-g, 5 g. It drives both the label text
     * and the choice of formatter.
     */
    Integer selectedWeightUnit;
    List<String> unitsArr = new ArrayList<>();
    /**
     * JSON array text holding at most one log object; "[]" means no log.
     */
    String loggedValue = "[]";
    /**
     * Key "recovery" or "charge" for the current log, derived from the log label text.
     */
    public String logRecordValue;
    List<JSONObject> tags = new ArrayList<>();
    String LOG_TAG = "ClampMeterFragment";

    /**
     * Inflates and wires the view only once; later calls return the cached rootView, so receivers
     * and click listeners are not registered twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab4_weight_scale, container, false);
            context = getActivity();

            blueColor = context.getResources().getColor(R.color.blue_color_weight_scale);

            // Order matters: the index of each entry is the value of selectedWeightUnit and is
            // also the unit name written into logs.
            unitsArr.add("lb");
            unitsArr.add("lb-oz");
            unitsArr.add("oz");
            unitsArr.add("kg");
            unitsArr.add("kg-g");
            unitsArr.add("g");

            logRecordList.put(context.getString(R.string.weight_scale_recovered), "recovery");
            logRecordList.put(context.getString(R.string.weight_scale_charged), "charge");

            btnZero = (Button) rootView.findViewById(R.id.btn_zero_weight_scale);
            btnHold = (Button) rootView.findViewById(R.id.btn_hold_weight_scale);
            btnDoneLog = (Button) rootView.findViewById(R.id.btn_done_log_weight_scale);

            lblLBSValue = (TextView) rootView.findViewById(R.id.weight_scale_lbs_value);
            lblLBSUnit = (TextView) rootView.findViewById(R.id.weight_scale_lbs_unit);
            lblOZValue = (TextView) rootView.findViewById(R.id.weight_scale_oz_value);
            lblOZUnit = (TextView) rootView.findViewById(R.id.weight_scale_oz_unit);
            lblActualWeightValue = (TextView) rootView.findViewById(R.id.actual_weight_scale_value);
            lblActualWeightTitle = (TextView) rootView.findViewById(R.id.actual_weight_on_scale_title);
            lblLogsWeight = (TextView) rootView.findViewById(R.id.weight_scale_log_value);
            lblLogsRecord = (TextView) rootView.findViewById(R.id.lbl_log_record);

            lblSingleLBSValue = (TextView) rootView.findViewById(R.id.weight_scale_lbs_SingleLBSValue);
            lblConnectTool = (TextView) rootView.findViewById(R.id.weight_scale_lbs_connected_tool);
            lblSRSValue = (TextView) rootView.findViewById(R.id.weight_scale_serial_number);
            topContainerDataWeightScale = (LinearLayout) rootView.findViewById(R.id.top_container_data_weight_scale);

            deleteLogIv = (ImageView) rootView.findViewById(R.id.delete_btn_log_weight_scale);
            btnTag = (Button) rootView.findViewById(R.id.btn_tag_weight_scale);
            logsView = (RelativeLayout) rootView.findViewById(R.id.log_weight_scale_container);
            holdView = (ImageView) rootView.findViewById(R.id.pause_iv_weight_scale);

            // updateUI enables the unit label here, but the setup call that follows disables it
            // again until a tool connects.
            unsavedLogs = false;
            isForFirstTime = true;
            holdWeight = 0f;
            gw1 = 0f;
            updateUI();

            setupWeightScaleViewWithStandardType(isStandardWeight);

            // Each receiver registered here is unregistered when the
            // "UnregisterListenerWeightScaleFragment" broadcast arrives.
            LocalBroadcastManager.getInstance(context).registerReceiver(EventGetClampMeterTagsWeightScale, new IntentFilter("EventGetClampMeterTagsWeightScale"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerWeightScaleFragment, new IntentFilter("UnregisterListenerWeightScaleFragment"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onPrepareWeightScaleMeasurements,new IntentFilter("prepareWeightScaleMeasurements"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onEventSetSelectedWeightUnit,new IntentFilter("EventSetSelectedWeightUnit"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onChangeRefrigerantScaleFromTools,new IntentFilter("HGEventChangeRefrigerantScaleFromTools"));
            LocalBroadcastManager.getInstance(context).registerReceiver(LoadingTagsWeightScale,new IntentFilter("LoadingTagsWeightScale"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onEventUpdateLogs,new IntentFilter("HGEventArchivedRefrigerantScaleLogsUpdate"));

            // On first run this creates parameter 3 with "0" and returns null, so the tare starts
            // at 0.
            String tareWeight = this.getTareWeightFromDatabase();
            retainWeight = tareWeight != null ? Float.valueOf(tareWeight) : 0.0f;

            // Starts at "0" so a unit change before any reading redraws zero.
            actualWeight1 = "0";

            btnZero.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnZeroClicked();
                }
            });
            btnHold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnHoldClicked();
                }
            });
            btnDoneLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnDoneLogClicked();
                }
            });
            deleteLogIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnLogsCloseClicked();
                }
            });
            btnTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnLogsTagClicked();
                }
            });


            // The unit picker is blocked while the hold image is shown, so a held value is never
            // reformatted into another unit.
            lblLBSUnit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!holdView.isShown() )showUnitsPopUp();
                }
            });

            lblOZUnit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!holdView.isShown() )showUnitsPopUp();
                }
            });

            // Only for an archived report opened on tab index 3; the cast requires the host
            // activity to be MeasurementsViewActivity.
            if (isReport && this.tabSelected != null && this.tabSelected == 3) {
                MeasurementsViewActivity parent = (MeasurementsViewActivity) getActivity();
                parent.displayArchivedReport();
            }

        } else container.removeView(rootView);

        return rootView;
    }

    /**
     * Passes the standard-unit flag so the dialog can offer the matching unit set.
     */
    public void showUnitsPopUp() {
        WeightUnitDialogFragment frag = new WeightUnitDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("unit",this.isStandardWeight);
        frag.setArguments(bundle);
        frag.show(getFragmentManager(), "");
    }

    public Boolean hasUnsavedLogs() {
        return unsavedLogs;
    }

    /**
     * An empty array "[]" or any text of three characters or fewer counts as no logs.
     */
    public boolean hasLogs() {
        return this.loggedValue != null
                && !this.loggedValue.equals("[]")
                && this.loggedValue.length() > 3;
    }

    /**
     * Truncates the two-decimal string toward zero, so "123.75" gives 123 and "-0.50" gives 0.
     */
    public Integer getActualWeightToSave(){
        return Float.valueOf(actualWeight1).intValue();
    }

    /**
     * Standard selects lb-oz (index 1) and metric selects kg-g (index 4); the view is then reset
     * to zero and to the disconnected layout.
     */
    public void setupWeightScaleViewWithStandardType(Boolean isStandard) {
        isStandardWeight = isStandard;
        selectedWeightUnit = isStandard ? 1 : 4;
        setAndUpdateValue(0f);
        setWeightUnitLabels();
        showHideComponentsIfToolConnected(false);
    }

    /**
     * Disconnected: shows a "0 lbs" or "0 Kg" placeholder, hides the value labels, shows the
     * connect prompt and disables the unit, zero and hold controls. Connected: reverses only the
     * prompt and control states, because the next reading redraws the values.
     */
    public void showHideComponentsIfToolConnected(Boolean isConnected) {
        if (!isConnected) {
            if( selectedWeightUnit == 0 || selectedWeightUnit == 1 || selectedWeightUnit == 2 ) this.lblActualWeightValue.setText("0 lbs");
            else if ( selectedWeightUnit == 3 || selectedWeightUnit == 4 || selectedWeightUnit == 5 ) this.lblActualWeightValue.setText("0 Kg");
            if (!shouldDisplayTwoValues()) lblSingleLBSValue.setVisibility(View.INVISIBLE);
            else {
                lblLBSValue.setVisibility(View.INVISIBLE);
                lblOZValue.setVisibility(View.INVISIBLE);
            }
            lblConnectTool.setVisibility(View.VISIBLE);
            lblLBSUnit.setEnabled(false);
            lblSRSValue.setText("");
            btnZero.setEnabled(false);
            btnZero.setTextColor(blueColor);
            btnHold.setEnabled(false);
            btnHold.setTextColor(blueColor);
        } else {
            lblConnectTool.setVisibility(View.GONE);
            lblLBSUnit.setEnabled(true);
            btnZero.setEnabled(true);
            btnHold.setEnabled(true);
        }
    }


    /**
     * Readings are dropped in report mode and when they come from a tool other than the bound one.
     * An overloaded reading shows the tool's own weight text and returns before the tool is bound.
     */
    public void updateWeightScaleValue(SIKTool value ) {
        try {
            if(this.isReport) return;
            if(this.tool != null && (!value.isEqualToTool(this.tool))) return;

            String toolString = value.getJSONData();
            JSONObject toolJson = new JSONObject(toolString);
            String serialNumber = toolJson.getString("serialNumber");
            Double wValue = (double) value.getValueFormMeasurement("weight");
            // For an overloaded reading the raw "weight" string from the tool JSON is shown
            // instead of a converted number, and the two-value labels are hidden.
            if( wValue > SCALEData.positiveOL  ){
                String olWeight = toolJson.getString("weight");
                showHideComponents(true);
                lblSingleLBSValue.setText(olWeight);
                lblActualWeightValue.setText(olWeight);
                return;
            }
            this.tool = value;
            // While the hold image is shown the display stays frozen; only firstTimeWeight follows
            // the raw reading.
            if(!holdView.isShown()){
                Float wFloat = this.getAdjustedWeight();
                // Kept with Locale.US so Float.valueOf can parse it back whatever the device
                // locale is.
                actualWeight1 = String.format(Locale.US, "%.2f", wFloat);
                setWeightUnitLabels();
                setAndUpdateValue(wFloat);
                // The first accepted reading enables the controls and shows the serial digits;
                // later readings skip this block until deleteWeightLog sets the flag back.
                if(isForFirstTime){
                    this.tool = value;
                    showHideComponentsIfToolConnected(true);
                    // Show the last four digits of the serial number
                    Pattern digitPattern = Pattern.compile("[0-9]+([0-9]{4})[a-zA-Z]?");
                    // find() matches any run of digits that ends in four digits and an optional
                    // letter, so "AB12345678C" gives group(1) "5678".
                    Matcher matcher = digitPattern.matcher(serialNumber);
                    if (matcher.find()) {
                        lblSRSValue.setText(matcher.group(1));
                    } else {
                        // Without such a run the last four characters are shown, or the whole
                        // string if it is shorter than four.
                        int len = Math.max(serialNumber.length() - 4, 0);
                        lblSRSValue.setText(serialNumber.substring(len));
                    }
                    isForFirstTime = false;
                    firstTimeWeight = wValue.floatValue();
                }

                // The listener is set again on every reading that is not held; it opens the tool
                // picker with the current tool and unit type, but only when not on hold.
                this.lblSRSValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!holdView.isShown()) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("tool", tool);
                            bundle.putSerializable("isStandardWeight", isStandardWeight);
                            DialogFragment editNameDialog = new ToolSelectionDialogFragment();
                            editNameDialog.setArguments(bundle);
                            editNameDialog.show(getFragmentManager(), "");
                        }
                    }
                });

            }else firstTimeWeight = wValue.floatValue();
            // Uses the raw measurement, not the tared value, so this line shows what is physically
            // on the scale.
            showActualWeightFromSettings(wValue.floatValue());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts two scripts in order: first the device-connected call with the serial, device
     * type and {"logs": loggedValue}, then the measurement call with the tool's JSON. Handing the
     * logs over clears unsavedLogs.
     */
    public void prepareWeightScaleMeasurements(SIKTool tool) {
        unsavedLogs = false;
        // loggedValue is inserted as raw JSON, so it must stay a valid array; "[]" gives
        // {"logs":[]}.
        String logsString = "{\"logs\":" + loggedValue + "}";
        String scriptReceived = "fpDeviceShim.deviceConnected('" + tool.getSerialNumber() + "', '" + tool.getDeviceType() + "', " + logsString + ");";
        Intent intent = new Intent("HGEventWebCall");
        intent.putExtra("script", scriptReceived);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        String dataScript = "fpDeviceShim.measurementsReceived('" + tool.getSerialNumber() + "'," + tool.getJSONData() + ");";
        Intent dataIntent = new Intent("HGEventWebCall");
        dataIntent.putExtra("script", dataScript);
        LocalBroadcastManager.getInstance(context).sendBroadcast(dataIntent);
    }

    public void setKGFromGram(Float weightInGram) {
        String resultWeight = convertToKGFromGram(weightInGram);
        lblSingleLBSValue.setText(resultWeight);
    }

    /**
     * Splits grams into whole kilograms and tens of grams. From 1000 g up or below 0, the grams
     * are truncated to tens: 1234.7 g shows 1 and 230, and -1234 g shows -1 and 230. From 0 to 999
     * g they are rounded up to tens: 123.4 g shows 0 and 130.
     */
    public void setKGAndGFromGram(Float weightInGram) {
        Integer kgValue, gValue;
        if (weightInGram > 999 || weightInGram < 0) {
            // The cast to int comes before the division, so this is integer division and truncates
            // toward zero.
            kgValue = (int)(float)weightInGram / 1000;
            // The inner division is also integer division, so ceil has no effect here and 234
            // becomes 230.
            gValue = (int)Math.ceil((float)((int)(float)weightInGram % 1000  / 10)) * 10;
        } else {
            kgValue = 0;
            gValue = (int)Math.ceil(weightInGram / 10) * 10;
        }
        lblLBSValue.setText(String.format(Locale.US, "%d", (long)(int)kgValue));
        // With negative kilograms the grams are shown positive, so only the first label carries
        // the minus sign; -500 g keeps kilograms at 0 and shows "-500" in the grams label.
        if(kgValue < 0) lblOZValue.setText(String.format(Locale.US, "%d", (long)(int)gValue * -1));
        else lblOZValue.setText(String.format(Locale.US, "%d", (long)(int)gValue));
    }

    /**
     * Rounds up to the next ten grams: 123.4 g shows 130 and -123.4 g shows -120.
     */
    public void setGFromGram(Float weightInGram) {
        Float gValue = (int)Math.ceil(weightInGram / 10) * 10f;
        if (gValue > 0f) {
            lblSingleLBSValue.setText(String.format(Locale.US, "%d", gValue.longValue()));
        } else {
            lblSingleLBSValue.setText(String.format(Locale.US, "%d", gValue.longValue()));
        }
    }

    /**
     * Fills both labels: whole pounds in the first, and in the second the ounces with two
     * decimals, snapped to quarters by getDecimalForOZ.
     */
    public void setLBSAndOZFromGram(Float weightInGram) {
        Float ozValue;
        // The factor is 0.002205 pounds per gram. Example: 1000 g gives 2.205 lb, which is 2 lb
        // plus 0.205 × 16 = 3.28 oz, taken to the nearest quarter ounce, i.e. 3.25.
        Float lbsValueInKG = Math.round(0.002205f * weightInGram * 64) / 64f;
        Integer lbsValue = lbsValueInKG.intValue();
        ozValue = (lbsValueInKG - lbsValue) * 16;
        lblLBSValue.setText(String.format(Locale.US, "%d", (long) (int) lbsValue));
        // With a negative pound part the ounces are made positive, so the minus sign appears only
        // before the pounds. For example, -1000 g shows -2 and 3.25. Under one pound the minus
        // sign is placed before the ounces instead.
        String ozSign = ( lbsValue == 0 && ozValue < 0 ) ? "-" : "";
        if( ozValue < 0 ) ozValue *= -1f;
        // For 3.25 oz the fraction formats as "0.25", and substring(2) below keeps "25".
        String tempValue = String.format(Locale.US, "%.02f", ozValue - ozValue.intValue());
        String s = ozSign + String.format(Locale.US, "%d", (int)ozValue.intValue());
        String decimalFormat = tempValue.substring(2);
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols dfSymbols = df.getDecimalFormatSymbols();
        // The separator comes from the default-locale DecimalFormat, so 3.25 oz shows as "3.25" or
        // "3,25"; isZeroButtonSelected converts it back before parsing.
        String finalValue = String.format(Locale.US,"%s" + dfSymbols.getDecimalSeparator() + "%s", s, getDecimalForOZ(decimalFormat));
        lblOZValue.setText(finalValue);
    }

    public void setLBSFromGram(Float weightInGram){
        String resultWeight = convertToLBSFromGram(weightInGram);
        lblSingleLBSValue.setText(resultWeight);
    }

    /**
     * Uses the same pounds factor times 16 ounces. For example, 100 g gives 0.2205 lb, which is
     * 3.528 oz, taken to the nearest quarter ounce, 3.50.
     */
    public void setOZFromGram(Float weightInKG) {
        Float ozValue;
        Float lbsValueInKG = Math.round(0.002205f * weightInKG * 64) / 64f;
        ozValue = (lbsValueInKG) * 16;
        // The fraction is taken as an absolute value so that a negative weight never puts a second
        // minus sign after the separator.
        String tempValue = String.format(Locale.US, "%.02f", Math.abs(ozValue - ozValue.intValue()));
        // intValue of a value between -1 and 0 is 0, which would drop the sign, so "-" is added:
        // -0.5 oz shows "-0.50".
        String s = (ozValue < 0 && ozValue.intValue() == 0 ? "-" : "") + String.format(Locale.US, "%d", (int)ozValue.intValue());
        String decimalFormat = tempValue.substring(2);
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols dfSymbols = df.getDecimalFormatSymbols();
        String ozText = String.format(Locale.US,"%s" + dfSymbols.getDecimalSeparator() + "%s", s, getDecimalForOZ(decimalFormat));
        lblSingleLBSValue.setText(ozText);
    }

    /**
     * Maps two-digit hundredths to a quarter: 13-37 gives "25", 38-62 "50", 63-87 "75", and 0-12
     * or 88-99 give "00". The integer part is never changed.
     */
    public String getDecimalForOZ(String value) {
        Float aDecimalValue = Float.valueOf(value);
        // "00" parses to 0 and returns at once; for any other input the string must be a plain
        // integer for Integer.valueOf.
        if( aDecimalValue < 1 ) return "00";

        Integer realDecimalValue = Integer.valueOf(value);
        if( realDecimalValue > 87 ) return "00";
        if( realDecimalValue > 62 ) return "75";
        if( realDecimalValue > 37 ) return "50";
        if( realDecimalValue > 12 ) return "25";
        return "00";
    }

    /**
     * Single-value units 0, 2, 3 and 5 each use their own formatter; lb-oz and kg-g fill the
     * two-label layout.
     */
    public void setAndUpdateValue(Float weightValue) {
        if (!shouldDisplayTwoValues()) {
            showHideComponents(true);
            if (selectedWeightUnit == 0) setLBSFromGram(weightValue);
            else if (selectedWeightUnit == 3) setKGFromGram(weightValue);
            else if (selectedWeightUnit == 2) setOZFromGram(weightValue);
            else if (selectedWeightUnit == 5) setGFromGram(weightValue);
        } else {
            showHideComponents(false);
            if(selectedWeightUnit == 1) setLBSAndOZFromGram(weightValue);
            else if(selectedWeightUnit == 4) setKGAndGFromGram(weightValue);
        }
    }

    /**
     * Formats grams as kilograms with one decimal. For 1234 g: 1.234, fraction "0.2", result
     * "1.2". For -1234 g the fraction is "-0.2", so three characters are skipped to get "2",
     * giving "-1.2". For -500 g the whole part is 0, so "-" is added, giving "-0.5".
     */
    public static String convertToKGFromGram(Float weightInGram){
        Float wValue = weightInGram / 1000;
        String rawValue = String.format(Locale.US, "%.01f", wValue - wValue.intValue());
        String s = (wValue < 0 && wValue.intValue() == 0 ? "-" : "") + String.format(Locale.US, "%d", (int) wValue.intValue());
        String decimalFormat = rawValue.substring(rawValue.contains("-") ? 3 : 2);
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols dfSymbols = df.getDecimalFormatSymbols();
        // Default-locale formatting with the default-locale separator, so a comma locale gives
        // "1,2".
        String resultWeight = String.format(Locale.getDefault(),"%s" + dfSymbols.getDecimalSeparator() + "%s", s, decimalFormat);
        return resultWeight;
    }

    /**
     * Same steps as convertToKGFromGram with 0.002205 lb per gram: 1000 g gives 2.205 lb and shows
     * "2.2".
     */
    public static String convertToLBSFromGram(Float weightInKG){
        Float lbsValueInKG = weightInKG * 0.002205f;
        String rawValue = String.format(Locale.US, "%.01f", lbsValueInKG - lbsValueInKG.intValue());
        String s = (lbsValueInKG < 0 && lbsValueInKG.intValue() == 0 ? "-" : "") + String.format(Locale.US, "%d", (int) lbsValueInKG.intValue());
        String decimalFormat = rawValue.substring(rawValue.contains("-") ? 3 : 2);
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols dfSymbols = df.getDecimalFormatSymbols();
        String resultWeight = String.format(Locale.getDefault(),"%s" + dfSymbols.getDecimalSeparator() + "%s", s, decimalFormat);
        return resultWeight;
    }

    public void updateUI() {
            lblLBSUnit.setEnabled(true);
    }

    /**
     * True only for lb-oz and kg-g; the final return also treats any index outside 0-5 as
     * two-value.
     */
    public Boolean shouldDisplayTwoValues() {
        if (selectedWeightUnit == 0 || selectedWeightUnit == 2 || selectedWeightUnit == 3 || selectedWeightUnit == 5)
            return false;
        else if (selectedWeightUnit == 1 || selectedWeightUnit == 4)
            return true;
        return true;
    }

    /**
     * Passing true shows only the single-value label; false shows the pound/kilogram and
     * ounce/gram labels and the second unit. The first unit label stays visible in both layouts.
     */
    public void showHideComponents(Boolean isSingleValue) {
        lblLBSValue.setVisibility(isSingleValue ? View.INVISIBLE : View.VISIBLE);
        lblOZValue.setVisibility(isSingleValue ? View.INVISIBLE : View.VISIBLE);
        lblOZUnit.setVisibility(isSingleValue ? View.INVISIBLE : View.VISIBLE);
        lblSingleLBSValue.setVisibility(isSingleValue ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The hold button's selected state marks an active hold, so a press asks to continue when held
     * and to hold otherwise; No closes the dialog without changes.
     */
    public void btnHoldClicked() {
        if (btnHold.isSelected()) {
            final ViewConfirmDialog dialog = new ViewConfirmDialog();
            dialog.showConfirmDialog(getActivity(), context.getString(R.string.lbl_continue_title), "", "", "", "");
            dialog.hideSubtitle();
            dialog.hideMessage();
            dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnHold.setSelected(false);
                    continueWeightScale();
                    dialog.dismiss();
                }
            });
            dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            final ViewConfirmDialog dialog = new ViewConfirmDialog();
            dialog.showConfirmDialog(getActivity(), context.getString(R.string.lbl_hold_title), "", "", "", "");
            dialog.hideMessage();
            dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holdTheStablizedWeight();
                    dialog.dismiss();
                }
            });
            dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Does nothing until a tool has sent a reading. The current adjusted weight becomes
     * holdWeight, and zero and log are disabled until Continue is pressed.
     */
    public void holdTheStablizedWeight() {
        if (tool == null) {
            return;
        }
        btnHold.setSelected(true);
        holdView.setVisibility(View.VISIBLE);
        holdWeight = getAdjustedWeight();
        // Clearing gw1 keeps the hold offset from counting an earlier resume point again.
        gw1 = 0f;
        if (!shouldDisplayTwoValues()) lblSingleLBSValue.setTextColor(Color.rgb(132, 132, 132));
        else {
            lblLBSValue.setTextColor(Color.rgb(132, 132, 132));
            lblOZValue.setTextColor(Color.rgb(132, 132, 132));
        }
        btnZero.setTextColor(Color.rgb(186, 184, 184));
        btnDoneLog.setTextColor(Color.rgb(186, 184, 184));

        btnZero.setEnabled(false);
        btnDoneLog.setEnabled(false);

        btnHold.setText(R.string.lbl_continue);
        btnHold.setTextColor(Color.rgb(42, 148, 56));
    }

    /**
     * Shows only the whole major unit of the raw weight, truncated toward zero: 1000 g gives 2 in
     * the pound modes and 1234 g gives 1 in the kilogram modes. The ounce mode shows pounds, and
     * the grams mode shows kilograms.
     */
    public void showActualWeightFromSettings(Float weightValue) {
        Integer displayValueWeight = 0;
        switch (selectedWeightUnit) {
            case 0:
                Float lbsValueInKG = 0.002205f * weightValue;
                lblActualWeightValue.setText(String.format(Locale.US, "%d %s", lbsValueInKG.longValue(), lblLBSUnit.getText().toString()));
                break;
            case 1:
                displayValueWeight = Float.valueOf(0.002205f * weightValue).intValue();
                lblActualWeightValue.setText(String.format(Locale.US, "%d %s", (long)(int)displayValueWeight, lblLBSUnit.getText().toString()));
                break;
            case 2:
                lbsValueInKG = 0.002205f * weightValue;
                lblActualWeightValue.setText(String.format(Locale.US, "%d lbs", lbsValueInKG.longValue()));
                break;
            case 3:
                Float kgValue = weightValue / 1000;
                lblActualWeightValue.setText(String.format(Locale.US, "%d %s", kgValue.longValue(), lblLBSUnit.getText().toString()));
                break;
            case 4:
                // From 0 to 999 g this gives 0; otherwise the same truncated quotient, so -1500 g
                // shows -1.
                if (weightValue > 999 || weightValue < 0) {
                    displayValueWeight = Float.valueOf((weightValue / 1000)).intValue();
                } else displayValueWeight = Integer.valueOf(0);
                lblActualWeightValue.setText(String.format(Locale.US, "%d %s", (long)(int)displayValueWeight, lblLBSUnit.getText().toString()));
                break;
            case 5:
                if (weightValue > 999 || weightValue < 0)
                    displayValueWeight = Float.valueOf((weightValue / 1000)).intValue();
                else displayValueWeight = Integer.valueOf(0);
                lblActualWeightValue.setText(String.format(Locale.US, "%d Kg", (long)(int)displayValueWeight));
                break;
        }
    }

    public void btnDoneLogClicked() {
        // Logging needs a bound tool, because logNewWeightValue reads the tool's measurement.
        if (tool == null) return;
        // The first log only opens the container. Once it is visible, a new log asks to replace
        // the current one and resets the tag button, and No keeps both.
        if (!logsView.isShown()) {
            logsView.setVisibility(View.VISIBLE);
            unsavedLogs = true;
            logNewWeightValue();
        } else {
            final ViewConfirmDialog dialog = new ViewConfirmDialog();
            dialog.showConfirmDialog(getActivity(), context.getString(R.string.lbl_newlog_title), context.getString(R.string.lbl_newlog_subtitle), context.getString(R.string.lbl_newlog_message), "", "");
            dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logNewWeightValue();
                    resetTagLog();
                    dialog.dismiss();
                }
            });

            dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds a one-element log with the weight as a string, the unit name from unitsArr, and the
     * placeholder tag "Tag" that assignTagLog replaces. Zero is enabled again here.
     */
    public void logNewWeightValue() {
        Float wValue = getAdjustedWeight();
        btnZero.setTextColor(blueColor);
        btnZero.setEnabled(true);
        loggedValue = "[{\"weight\": \"" + wValue + "\",\"weight_unit\": \"" + unitsArr.get(selectedWeightUnit) + "\",\"tag\": \"Tag\"}]";
        setValuesOnLogContainer(wValue);
        // Must run after setValuesOnLogContainer, which sets the label text that is mapped here to
        // "recovery" or "charge".
        logRecordValue = logRecordList.get((String) lblLogsRecord.getText().toString());
    }

    /**
     * Zero or more counts as recovered, and a negative value as charged. The weight text is copied
     * from the value labels already on screen, so they must show this weight first.
     */
    public void setValuesOnLogContainer(float weightValue) {
        lblLogsRecord.setText(weightValue >= 0 ? context.getString(R.string.weight_scale_recovered) : context.getString(R.string.weight_scale_charged));
        if (!shouldDisplayTwoValues()) lblLogsWeight.setText(String.format(Locale.US, "%s %s", lblSingleLBSValue.getText(), lblLBSUnit.getText()));
        else lblLogsWeight.setText(String.format(Locale.US, "%s %s %s %s", lblLBSValue.getText(), lblLBSUnit.getText(), lblOZValue.getText(), lblOZUnit.getText()));
    }

    /**
     * Taring happens only after the confirmation dialog's Yes is pressed.
     */
    public void btnZeroClicked() {
        final ViewConfirmDialog dialog = new ViewConfirmDialog();
        dialog.showConfirmDialog(getActivity(), context.getString(R.string.lbl_zero_title), context.getString(R.string.lbl_zero_subtitle), context.getString(R.string.lbl_zero_message), "", "");
        dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeZeroWeight();
                dialog.dismiss();
            }
        });
        dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Deleting the log happens only after Yes; No leaves it in place.
     */
    public void btnLogsCloseClicked() {
        final ViewConfirmDialog dialog = new ViewConfirmDialog();
        dialog.showConfirmDialog(getActivity(), context.getString(R.string.lbl_delete_log_title), context.getString(R.string.lbl_delete_log_subtitle), context.getString(R.string.lbl_delete_log_message), "", "");
        dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteWeightLog();
                dialog.dismiss();
            }
        });
        dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the request for the tag list to the web layer; the tag popup opens when
     * onClampMeterTagsReceived runs with the reply.
     */
    public void btnLogsTagClicked() {
        loadTagsFromSencha();
    }

    /**
     * Only tags whose "status" is "active" are offered. A tag without a "status" key throws
     * JSONException, which is logged, and the popup is then not shown.
     */
    public void createTagsViewPopUp(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.toolManagerDialogTheme);
        LayoutInflater factory = LayoutInflater.from(this.context);
        View rootViewPopUp = factory.inflate(R.layout.clamp_meter_tags, null, false);
        builder.setView(rootViewPopUp);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        try{
            List<JSONObject> activeTags = new ArrayList<>();
            if(tags != null){
                for(JSONObject objTag : tags ){
                    if(objTag.getString("status").equals("active")) activeTags.add(objTag);
                }
            }
            ClampMeterTagsView tagsView = new ClampMeterTagsView(rootViewPopUp, getActivity(), activeTags, 0);
            // The callback is given by its method name as a string, so this string must match
            // assignTagLog.
            tagsView.setDelegate(this,"assignTagLog");
            tagsView.setAlertDialog(alertDialog);
            alertDialog.show();

        }catch (JSONException e){
            Log.d(this.LOG_TAG, e.getMessage());
        }
    }

    public void errorDialogRepeatedTags() {
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.setShowTitle(false);
        errorDialog.showDialog(this.context,this.context.getResources().getString(R.string.lbl_title_error_remove_tag),  this.context.getResources().getString(R.string.lbl_msg_repeated_tag), this.context.getResources().getString(R.string.lbl_btn_ok) );
    }

    /**
     * Shows an empty loader dialog at the bottom that a touch outside cannot dismiss; the
     * LoadingTagsWeightScale receiver hides it.
     */
    public void loadingMask() {
        alertLoaderDialog = new AlertDialog.Builder(getActivity(), R.style.liveMeasurementsDialogTheme).create();
        alertLoaderDialog.setCanceledOnTouchOutside(false);
        Window window = alertLoaderDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        alertLoaderDialog.show();
    }

    /**
     * The whole array is parsed before the shared list is touched, so malformed JSON leaves the
     * previous tags in place and opens no popup.
     */
    @Override
    public void onClampMeterTagsReceived(String tagsArray) {
        try {
            JSONArray array = new JSONArray(tagsArray);
            List<JSONObject> aux = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                aux.add(array.getJSONObject(i));
            }
            this.tags.clear();
            this.tags.addAll(aux);
            createTagsViewPopUp();
        }catch (JSONException e){
            Log.d(this.LOG_TAG, e.getMessage());
        }
    }

    /**
     * Asks the web layer to encode the data of every item in its 'ClampMeterTags' store and return
     * it under the key 'loadWSTags'.
     */
    public void loadTagsFromSencha(){
        String scriptToSend = "App.getApplication().getController('Sites').getResultFunction(" + "Ext.encode(Ext.pluck(Ext.getStore('ClampMeterTags').data.items, 'data')), 'loadWSTags');";
        Intent intent = new Intent("HGEventWebCall");
        intent.putExtra("script", scriptToSend);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A tag index of -1 marks a name typed by the user, which is added and sent to the web layer
     * first. The name then replaces the placeholder and is written into the log's "tag" field.
     */
    public void assignTagLog(JSONObject tagObj) {
        try {
            Integer tIndex = tagObj.getInt("tag");
            String tagName = tagObj.getString("name");
            if( tIndex == -1 ) tIndex = this.addTag(tagName);
            // JSONObject.quote escapes the name, so quotes in it keep loggedValue valid JSON.
            this.loggedValue = this.loggedValue.replace("\"Tag\"", JSONObject.quote(tagName) );
            JSONArray array = new JSONArray(this.loggedValue);
            // Setting the field directly also covers a second assignment, when "Tag" has already
            // been replaced and the text replace finds nothing.
            array.getJSONObject(0).put("tag", tagName);
            this.loggedValue = array.toString();
            this.btnTag.setText(tagName);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Appends the new tag to the local list and returns its index, or -1 if building the JSON
     * fails.
     */
    public Integer addTag(String name){
        try {
            JSONObject newTag = new JSONObject();
            newTag.put("name", name);
            newTag.put("status","active");
            tags.add(newTag);
            // The tag name is passed as an escaped string literal to the web script
            String scriptToSend = "App.getApplication().getController('SystemProperties').addTagFromNative(" + JSONObject.quote(name) + ", 'loadingWSTags');";
            Intent intent = new Intent("HGEventWebCall");
            intent.putExtra("script", scriptToSend);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return tags.size() - 1;
        }catch (JSONException e) {
            return -1;
        }
    }

    public void resetTagLog() {
        btnTag.setText(context.getString(R.string.btn_tag_weight_scale));
    }

    // Measured weight corrected by the tare weight, or by the held weight while on hold
    Float getAdjustedWeight(){
        // tool must be non-null, because the measurement is read before the report check.
        Float measuredWeight = tool.getValueFormMeasurement("weight");
        if(isReport)return retainWeight;
        // Example: held at 500, resumed when the raw value is 800; a later raw 850 gives 850 - 800
        // + 500 = 550.
        if(holdWeight != 0) return measuredWeight - gw1 + holdWeight;
        else return measuredWeight - retainWeight;
    }

    /**
     * Tares to the current raw measurement and saves it: raw 1500 becomes the tare, so a later raw
     * 1600 shows 100. The displayed zero is written at once instead of waiting for the next
     * reading.
     */
    public void makeZeroWeight() {
        if (tool == null) return;
        this.retainWeight = tool.getValueFormMeasurement("weight");
        // Assumes parameter 3 exists; onCreateView's call to getTareWeightFromDatabase creates it
        // on first run.
        this.setTareWeightFromDatabase(this.retainWeight);
        holdWeight = 0f;
        if (!shouldDisplayTwoValues()) lblSingleLBSValue.setText("0");
        else {
            lblLBSValue.setText("0");
            lblOZValue.setText("0.00");
        }
    }

    /**
     * Zero is not re-enabled here; it stays disabled after a hold until a log is made or deleted.
     */
    public void continueWeightScale() {
        holdView.setVisibility(View.INVISIBLE);
        // Recording the raw value at resume makes getAdjustedWeight continue from holdWeight
        // instead of jumping by the change made during the hold.
        gw1 = tool.getValueFormMeasurement("weight");

        if (!shouldDisplayTwoValues()) lblSingleLBSValue.setTextColor(Color.BLACK);
        else {
            lblLBSValue.setTextColor(Color.BLACK);
            lblOZValue.setTextColor(Color.BLACK);
        }

        btnDoneLog.setTextColor(blueColor);
        btnDoneLog.setEnabled(true);
        btnHold.setText(getString(R.string.weight_scale_hold));
        btnHold.setTextColor(blueColor);
    }

    /**
     * Clears the log and restores the log and zero buttons. Setting isForFirstTime makes the next
     * reading redo the connect setup and the serial display.
     */
    public void deleteWeightLog() {
        unsavedLogs = false;
        loggedValue = "[]";
        logsView.setVisibility(View.INVISIBLE);
        btnDoneLog.setTextColor(blueColor);
        btnDoneLog.setEnabled(true);
        btnZero.setTextColor(blueColor);
        btnZero.setEnabled(true);
        isForFirstTime = true;
        // Redraws from firstTimeWeight, adding the last adjusted weight only when a tare is set:
        // 500 with a tare and "300.00" gives 800.
        setAndUpdateValue( firstTimeWeight + ( (retainWeight == 0f) ? 0 : Float.valueOf(actualWeight1) ) ) ;
        // The tare is cleared in memory only; the saved parameter 3 keeps its value.
        retainWeight = 0f;
    }

    /**
     * Only the labels used by the current layout are set; in two-value modes the ounce/gram label
     * gets the minor unit.
     */
    public void setWeightUnitLabels() {
        switch (selectedWeightUnit) {
            case 0:
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_lbs).toLowerCase());
                break;
            case 1:
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_lbs).toLowerCase());
                lblOZUnit.setText(context.getString(R.string.lbl_weight_scale_oz).toLowerCase());
                break;
            case 2:
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_oz).toLowerCase());
                break;
            case 3:
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_kg).toLowerCase());
                break;
            case 4:
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_kg).toLowerCase());
                lblOZUnit.setText(context.getString(R.string.lbl_weight_scale_g).toLowerCase());
                break;
            case 5:
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_g).toLowerCase());
                break;
        }
    }

    /**
     * Truncates the shown numbers toward zero, so 0.75 oz counts as zero. In two-value mode both
     * parts must be zero, and the locale separator is turned back into '.' before parsing.
     */
    public Boolean isZeroButtonSelected() {
        if (!shouldDisplayTwoValues())  return (Float.valueOf(lblSingleLBSValue.getText().toString()).longValue() == 0) ? true : false;
        else  return (Float.valueOf(lblLBSValue.getText().toString()).longValue() == 0
                && Float.valueOf(lblOZValue.getText().toString().replace(new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator(), '.')).longValue() == 0) ? true : false;
    }

    /**
     * Loads the first archived log and switches to report mode. Live readings are then ignored,
     * and getAdjustedWeight returns the logged weight.
     */
    public void displayArchivedLogs(JSONArray logArray){
        try {
            JSONObject logObj = logArray.getJSONObject(0);
            Double logValue = logObj.getDouble("weight");
            String logValueUnit = logObj.getString("weight_unit");
            String logTag = logObj.getString("tag");

            this.isReport = true;
            this.retainWeight = logValue.floatValue();
            // The unit comes from the position of the stored unit name in unitsArr, so the list
            // order must match the one used when logging.
            this.selectedWeightUnit = unitsArr.indexOf(logValueUnit);
            this.setWeightUnitLabels();
            // Must run before setValuesOnLogContainer, which copies the text of these value
            // labels.
            this.setAndUpdateValue(logValue.floatValue());
            this.logsView.setVisibility(View.VISIBLE);
            // Hides the live controls and widens the log container; in this view the log cannot be
            // deleted or retagged.
            this.topContainerDataWeightScale.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            this.logsView.setLayoutParams(params);
            this.setValuesOnLogContainer(logValue.floatValue());

            this.deleteLogIv.setVisibility(View.GONE);
            this.btnTag.setText(logTag);
            this.btnTag.setEnabled(false);
            this.unsavedLogs = false;

        }catch (JSONException error){
            Log.e(LOG_TAG, error.getMessage());
        }
    }

    /**
     * Reads tare parameter 3. If it is missing, it saves a new "tare_weight" with value "0" and
     * returns null, which the caller treats as 0.
     */
    public String getTareWeightFromDatabase() {
        ParameterData parameterData = new ParameterData(context);
        Parameter param = new Parameter();
        param = parameterData.getParameter(3);
        if (param == null) {
            param = new Parameter(3, "tare_weight", "0");
            parameterData.save(param);
            return null;
        }
        return param.getValue();
    }

    /**
     * Overwrites the stored value with the float's string form, such as "1500.0", which
     * Float.valueOf reads back.
     */
    public void setTareWeightFromDatabase(Float tWeight) {
        ParameterData parameterData = new ParameterData(context);
        Parameter param = new Parameter();
        param = parameterData.getParameter(3);
        param.setValue(tWeight.toString());
        parameterData.save(param);
    }

    /**
     * Expects a JSON array string under "tags"; onClampMeterTagsReceived replaces the tag list and
     * opens the popup.
     */
    private BroadcastReceiver EventGetClampMeterTagsWeightScale = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String tags = extras.getString("tags");
            onClampMeterTagsReceived(tags);
        }
    };

    /**
     * Removes all seven receivers registered in onCreateView, including itself.
     */
    private BroadcastReceiver onUnregisterListenerWeightScaleFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(EventGetClampMeterTagsWeightScale);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onPrepareWeightScaleMeasurements);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventSetSelectedWeightUnit);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventUpdateLogs);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerWeightScaleFragment);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(LoadingTagsWeightScale);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onChangeRefrigerantScaleFromTools);
        }
    };

    /**
     * The extras must carry a serialized SIKTool under "tool".
     */
    private BroadcastReceiver onPrepareWeightScaleMeasurements = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            SIKTool theTool = (SIKTool) extras.getSerializable("tool");
            prepareWeightScaleMeasurements(theTool);
        }
    };

    /**
     * Applies a unit index from the unit dialog and redraws the last adjusted weight in that unit
     * without waiting for a new reading.
     */
    private BroadcastReceiver onEventSetSelectedWeightUnit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            selectedWeightUnit = extras.getInt("unit");
            setWeightUnitLabels();
            setAndUpdateValue( Float.valueOf(actualWeight1) );
        }
    };

    private BroadcastReceiver onEventUpdateLogs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String logsString = extras.getString("logs");
            try {
                JSONArray logsArray = new JSONArray(logsString);
                displayArchivedLogs(logsArray);
            }catch (JSONException error){
                Log.e(LOG_TAG, error.getMessage());
            }
        }
    };

    /**
     * Hides the loader from loadingMask. If "action_status" is "error", it shows a single-button
     * dialog titled with the uppercased status and the tag error message.
     */
    private BroadcastReceiver LoadingTagsWeightScale = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String status = extras.getString("action_status");
            if (alertLoaderDialog != null) alertLoaderDialog.hide();
            if (status.equals("error")) {
                String message_error = WeightScaleFragment.this.context.getString(R.string.error_message_tag);
                final Dialog dialog = new Dialog(getActivity(), R.style.optClampMeterDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.default_alert_pop_up_style);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView lblTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_title);
                TextView lblSubtitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle);
                TextView btnOk = (TextView) dialog.findViewById(R.id.btn_default_ok_dialog);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                lblTitle.setText(status.toUpperCase());
                lblSubtitle.setText((CharSequence) message_error);
                dialog.show();
            }
        }
    };

    /**
     * Updates the display for a tool sent on the tool-change event. Unlike updateWeightScaleValue,
     * it binds the tool without comparing it to the current one, has no overload branch, and
     * leaves isForFirstTime and the connect prompt unchanged.
     */
    private BroadcastReceiver onChangeRefrigerantScaleFromTools = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(isReport)return;

                Bundle extras = intent.getExtras();
                SIKTool updatedTool = (SIKTool) extras.getSerializable("tool");
                String toolString = updatedTool.getJSONData();
                JSONObject toolJson = new JSONObject(toolString);
                String serialNumber = toolJson.getString("serialNumber");
                // The raw weight is read from the tool's JSON rather than through
                // getValueFormMeasurement; it feeds only firstTimeWeight during hold and the
                // actual-weight line.
                Double wValue = toolJson.getDouble("weight");

                tool = updatedTool;
                if (!holdView.isShown()) {
                    Float wFloat = getAdjustedWeight();
                    actualWeight1 = String.format(Locale.US, "%.2f", wFloat);
                    setWeightUnitLabels();
                    setAndUpdateValue(wFloat);
                    // Same serial-digit extraction as on the first reading, so switching tools
                    // updates the shown digits unless hold is active.
                    Pattern digitPattern = Pattern.compile("[0-9]+([0-9]{4})[a-zA-Z]?");
                    Matcher matcher = digitPattern.matcher(serialNumber);
                    if (matcher.find()) {
                        lblSRSValue.setText(matcher.group(1));
                    } else {
                        int len = Math.max(serialNumber.length() - 4, 0);
                        lblSRSValue.setText(serialNumber.substring(len));
                    }
                }else firstTimeWeight = wValue.floatValue();
                showActualWeightFromSettings(wValue.floatValue());
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    };

}
