/*
 * Drives one clamp-meter card on the measurements screen, showing an A and a B reading, each with
 * its unit, extra text and a short serial suffix. Data comes in as JSON strings through
 * updateLiveValues (live readings) or setLoggedValues (a saved entry), which both go through
 * updateValuesFromJson and then updateValues. jsonData, the a/b value and unit strings, and a
 * two-slot trending list are shared by the button handlers, the delete flow and the trending
 * chart. Controllers register as delegates for log, tag, delete and table-reload events, and calls
 * are routed to them by checking their concrete type.
 */
package com.dallevan.decom.ClampMeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.ElectricalTrendingViewFragment;
import com.dallevan.decom.Trending.charts.TrendingAdapter.TrendingValue;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the views of one card plus the JSON it last parsed; the constructor must receive a
 * MeasurementsViewActivity as context, because it casts it and later uses its fragment manager and
 * side tab.
 */
public class ClampMeterLog {
    View clampMeterLog;
    String LOG_TAG = "ClampMeterLog LOG:";
    /**
     * Default to empty strings so the serial regex and the equals checks have non-null input
     * before any data arrives.
     */
    String aValue = "", bValue = "", aUnit = "", bUnit = "", tagLabel = "", sn = "";
    Context context = null;
    /**
     * Slot 0 holds the B reading and slot 1 the A reading once updateValues has run; the trending
     * fragment receives this same list object.
     */
    List<TrendingValue> clampMeterTrendingValues = new ArrayList<>();
    TrendingViewFragment trendingViewFragment = null;
    //callbacks
    String logCallback, tagCallback, deleteCallback, reloadTableCallback;
    /**
     * Checked only by type in updateValues; the name in reloadTableCallback plays no part in that
     * dispatch.
     */
    Object reloadTableDelegate;
    ClampMeterController saveCallbackDelegate, tagCallbackDelegate, deleteCallbackDelegate;
    JSONObject jsonData;
    /**
     * Set only by setCallbackForDeleteButton, yet also sent by the tag handler and by the reload
     * notification in updateValues.
     */
    Integer index;
    TextView titleLog, subtitleLog, valueALabel, valueBLabel, unitALabel, unitBLabel, aSerialNumber, bSerialNumber, extraBLabel, extraALabel, clampMeterButtonTrending;
    Button logButton, tagButton, deleteButton, testPowerButton;
    LinearLayout deleteTagContainer, mainContainerButtonsBlampMeter, logTrendingContainer;
    RelativeLayout deleteAButton, deleteBButton, containerB, containerA, clampMeterViewContainer;
    MeasurementsViewActivity activity;
    String emptyState;

    public ClampMeterLog (View clampMeterLog, Context context){
        this.clampMeterLog = clampMeterLog;
        this.context = context;
        this.deleteButton = clampMeterLog.findViewById(R.id.delete_log_btn_clamp_meter);
        this.deleteTagContainer = clampMeterLog.findViewById(R.id.delete_tag_buttons_container);
        this.tagButton = clampMeterLog.findViewById(R.id.tag_button_clamp_meter);
        this.logButton = clampMeterLog.findViewById(R.id.log_button_clamp_meter);
        this.testPowerButton = clampMeterLog.findViewById(R.id.test_power_btn);

        this.titleLog = clampMeterLog.findViewById(R.id.clamp_meter_log_title);
        this.subtitleLog = clampMeterLog.findViewById(R.id.clamp_meter_log_subtitle);
        this.mainContainerButtonsBlampMeter = clampMeterLog.findViewById(R.id.main_container_buttons_clamp_meter);
        this.logTrendingContainer = clampMeterLog.findViewById(R.id.log_trending_container);

        this.deleteAButton = clampMeterLog.findViewById(R.id.deleteA_button_clamp_meter);
        this.deleteBButton = clampMeterLog.findViewById(R.id.deleteB_button_clamp_meter);
        this.valueALabel = clampMeterLog.findViewById(R.id.valueA_textview);
        this.valueBLabel = clampMeterLog.findViewById(R.id.valueB_textview);
        this.unitALabel = clampMeterLog.findViewById(R.id.unitA_textview);
        this.unitBLabel = clampMeterLog.findViewById(R.id.unitB_textview);
        this.aSerialNumber = clampMeterLog.findViewById(R.id.serialA_textview);
        this.bSerialNumber = clampMeterLog.findViewById(R.id.serialB_textview);
        this.containerB = clampMeterLog.findViewById(R.id.container_B);
        this.containerA = clampMeterLog.findViewById(R.id.container_A);
        this.clampMeterViewContainer = clampMeterLog.findViewById(R.id.clamp_meter_view);
        this.extraBLabel = clampMeterLog.findViewById(R.id.extraB_textview);
        this.extraALabel = clampMeterLog.findViewById(R.id.extraA_textview);
        this.clampMeterButtonTrending = clampMeterLog.findViewById(R.id.log_button_trending);

        this.activity = (MeasurementsViewActivity) context;

        // Placeholder text that scToolDisconnected puts into both value labels until a reading
        // arrives.
        this.emptyState = context.getResources().getString(R.string.connect_tools);

        // Puts the card into its disconnected live state; this first updateValues call also fills
        // the empty trending list with its two entries.
        scToolDisconnected();

        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fires only when a log delegate is set and the registered name is exactly
                // "onLogSCValues"; the whole current JSON is passed on as a string.
                if(saveCallbackDelegate != null && logCallback.equals("onLogSCValues")) {
                    if (saveCallbackDelegate instanceof ClampMeterFragment) {
                        ((ClampMeterFragment) saveCallbackDelegate).onLogSCValues(jsonData.toString());
                    } else if (saveCallbackDelegate instanceof ClampMeterPowerEfficiencyTest) {
                        ((ClampMeterPowerEfficiencyTest) saveCallbackDelegate).onLogSCValues(jsonData.toString());
                    }
                }
            }
        });

        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index here is whatever setCallbackForDeleteButton stored, because
                // setCallbackForTagButton does not keep its own index argument.
                if(tagCallbackDelegate != null && tagCallback.equals("onTagButtonTapped") ){
                    if (tagCallbackDelegate instanceof ClampMeterFragment)
                        ((ClampMeterFragment)tagCallbackDelegate).onTagButtonTapped(index);
                }
            }
        });

        this.testPowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The power test starts only if the side tab already holds an "airflow"
                // measurement; otherwise a blocking dialog with an OK button explains the capacity
                // error instead.
                if (activity.getMeasurementsSideTab().findMeasurement(activity.getMeasurementsSideTab().values, "airflow") != null) {
                    activity.getClampMeterFragment().onTestPowerButtonTapped();
                }else{
                    final Dialog dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Not cancelable, so only the OK button closes it.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.default_alert_pop_up_style);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    TextView title = dialog.findViewById(R.id.txt_default_dialog_title);
                    TextView subtitle = dialog.findViewById(R.id.txt_default_dialog_subtitle);
                    TextView msg = dialog.findViewById(R.id.txt_default_dialog_msg);
                    TextView okBtn = dialog.findViewById(R.id.btn_default_ok_dialog);
                    title.setText(activity.getResources().getString(R.string.lbl_clamp_meter_alert_capacity_error));
                    subtitle.setText(activity.getResources().getString(R.string.lbl_clamp_meter_alert_capacity_error_detail));
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        this.clampMeterButtonTrending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Resources resources = context.getResources();

                int voltageColor = resources.getColor(R.color.trending_voltage_color);
                int amperageColor = resources.getColor(R.color.white);

                // The chart fragment is built once and reused, either here or through
                // setTrendingViewFragment, and it is handed the live trending list rather than a
                // snapshot taken at click time.
                if (trendingViewFragment == null) {
                    ElectricalTrendingViewFragment fragment = new ElectricalTrendingViewFragment();
                    fragment.setTitle(context.getString(R.string.electrical_title));
                    fragment.setMeasurementValues(clampMeterTrendingValues);
                    fragment.setType("electrical");
                    fragment.setLabelOne(resources.getString(R.string.electrical_amperage), amperageColor);
                    fragment.setLabelTwo(resources.getString(R.string.electrical_voltage), voltageColor);

                    trendingViewFragment = fragment;
                }

                // Guards against showing the same dialog fragment a second time while it is
                // already attached.
                if (!trendingViewFragment.isAdded()) {
                    trendingViewFragment.show(((MeasurementsViewActivity) context).getSupportFragmentManager(), "trendingView");
                }
            }
        });

        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteButtonTapped(view);
            }
        });

        this.deleteAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteAButtonTapped();
            }
        });

        this.deleteBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteBButtonTapped();
            }
        });
    }

    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
        this.trendingViewFragment = trendingViewFragment;
    }

    public TrendingViewFragment getTrendingViewFragment() {
        return trendingViewFragment;
    }

    /**
     * A null serial is ignored, so the previous one (initially empty) stays in place.
     */
    public void setSerialNumber(String sn){
       if(sn != null){
           this.sn = sn;
       }
    }

    public void setSplitSystem(Boolean isSplitSystem) {
    }

    /**
     * A null view marks the internal path from checkViewPostDelete, which deletes the whole entry
     * straight away; a real click first asks for confirmation.
     */
    public void onDeleteButtonTapped(View view){
        if(view == null){
            // No null check on the delegate here; only a ClampMeterFragment delegate receives the
            // delete.
            if(this.deleteCallback.equals("onDeleteSCValues")) {
                if (this.deleteCallbackDelegate instanceof ClampMeterFragment)
                    ((ClampMeterFragment) this.deleteCallbackDelegate).onDeleteSCValues(this.index);

            }
        }else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.custom_confirmation_pop_up, null, false);
            final TextView btnNo = dialogView.findViewById(R.id.confirmation_btn_no);
            final TextView btnYes = dialogView.findViewById(R.id.confirmation_btn_yes);
            TextView confirmationMsg = dialogView.findViewById(R.id.confirmation_text_dialog);
            confirmationMsg.setText(context.getString(R.string.confirmation_delete_logged_values));
            dialogBuilder.setView(dialogView);
            final Dialog alertDialogMoreMenu = dialogBuilder.create();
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
                    // The dialog closes only after the delete has been handed to a
                    // ClampMeterFragment delegate.
                    if (deleteCallbackDelegate != null && deleteCallback.equals("onDeleteSCValues")) {
                        if (deleteCallbackDelegate instanceof ClampMeterFragment) {
                            ((ClampMeterFragment) deleteCallbackDelegate).onDeleteSCValues(index);
                            alertDialogMoreMenu.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears one side of a logged entry after confirmation: aSide true clears A, false clears B.
     * jsonData must already be set, since the Yes handler writes into it.
     */
    public void showConfirmationDeleteValue(final Boolean aSide){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.custom_confirmation_pop_up, null, false);
        final TextView btnNo = dialogView.findViewById(R.id.confirmation_btn_no);
        final TextView btnYes = dialogView.findViewById(R.id.confirmation_btn_yes);
        TextView confirmationMsg = dialogView.findViewById(R.id.confirmation_text_dialog);
        confirmationMsg.setText(context.getString(R.string.confirmation_delete_logged_values));
        dialogBuilder.setView(dialogView);
        final Dialog alertDialogMoreMenu = dialogBuilder.create();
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
                try {
                    // Emptying the parameter code is what marks the side as absent;
                    // checkViewPostDelete and updateValues then treat an empty unit as "no
                    // reading".
                    if(aSide){
                        jsonData.put("aData", "");
                        jsonData.put("aParameterCode", "");
                        aValue = "";
                    }else{
                        jsonData.put("bData", "");
                        jsonData.put("bParameterCode", "");
                        bValue = "";
                    }
                } catch (JSONException e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                // Recompute the display and decide whether anything is left before closing the
                // dialog.
                checkViewPostDelete();
                alertDialogMoreMenu.dismiss();
            }
        });
    }

    public void onDeleteAButtonTapped(){
        showConfirmationDeleteValue(true);
    }

    public void onDeleteBButtonTapped(){
        showConfirmationDeleteValue(false);
    }

    /**
     * Reloads aUnit and bUnit from jsonData and redraws. If either key is missing, the redraw is
     * skipped and the old units are compared. Equal units end the entry: for example, after A is
     * cleared aUnit is "" and bUnit is still set, so the entry stays; after B is also cleared both
     * are "", so onDeleteButtonTapped(null) deletes the whole logged entry without a second
     * prompt.
     */
    public void checkViewPostDelete(){
        try {
            aUnit = jsonData.getString("aParameterCode");
            bUnit = jsonData.getString("bParameterCode");

            updateValues();
        } catch (JSONException e) {
        }
        if(aUnit.equals(bUnit)){
            onDeleteButtonTapped(null);
        }

    }

    /**
     * The callback name must be "onLogSCValues" for the log button to act.
     */
    public void setCallbackForLogButton(ClampMeterController clampMeterController, String callbackMethod){
        this.saveCallbackDelegate = clampMeterController;
        this.logCallback = callbackMethod;
    }

    public void setCallbackForTagButton(ClampMeterController clampMeterController, String callbackMethod,  Integer index){
        this.tagCallback = callbackMethod;
        this.tagCallbackDelegate = clampMeterController;
    }
    /**
     * Stores the index that identifies this card's entry in the controller's table; the delete,
     * tag and reload notifications all send it.
     */
    public void setCallbackForDeleteButton(ClampMeterController clampMeterController,String callbackMethod,  Integer index){
        this.deleteCallbackDelegate = clampMeterController;
        this.deleteCallback = callbackMethod;
        this.index = index;
    }

    /**
     * Path for live readings: parses and shows the values, enables logging, then shows the last
     * four serial digits on each side that has a unit.
     */
    public void updateLiveValues(String jsonDataString){
        updateValuesFromJson(jsonDataString);
        logButton.setEnabled(true);
        // Needs at least five digits, and the greedy first group leaves exactly four for the
        // capture. For example, "123456789" gives "6789", and "1234567A" gives "4567". A serial
        // with fewer than five digits never matches, so both serial labels stay hidden.
        Pattern p = Pattern.compile("[0-9]+([0-9]{4})[A-z]?");
        Matcher m = p.matcher(sn);
        aSerialNumber.setVisibility(View.INVISIBLE);
        if(!aUnit.equals("") && m.find()){
            aSerialNumber.setText(m.group(1));
            aSerialNumber.setVisibility(View.VISIBLE);
        }else{
            aSerialNumber.setVisibility(View.INVISIBLE);
        }
        // A fresh matcher is needed because find() on the old one would carry on after the first
        // match and fail on the same string.
        m = p.matcher(sn);
        bSerialNumber.setVisibility(View.INVISIBLE);
        if(!bUnit.equals("") && m.find()){
            bSerialNumber.setText(m.group(1));
            bSerialNumber.setVisibility(View.VISIBLE);
        }else{
            bSerialNumber.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches the card into its logged-entry layout: live actions (test power, log, trending) are
     * hidden and the delete and tag controls are shown. The colour change has to come before
     * parsing so that updateValuesFromJson sees the button container hidden and leaves the logged
     * colour alone.
     */
    public void setLoggedValues(String data){
        this.testPowerButton.setVisibility(View.GONE);
        this.deleteAButton.setVisibility(View.VISIBLE);
        this.deleteBButton.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
        this.logButton.setVisibility(View.GONE);
        this.logTrendingContainer.setVisibility(View.GONE);
        this.tagButton.setVisibility(View.VISIBLE);
        this.deleteTagContainer.setVisibility(View.VISIBLE);
        this.changeClampMeterLogViewColor();
        updateValuesFromJson(data);
        Pattern p = Pattern.compile("[0-9]+([0-9]{4})[A-z]?");
        Matcher m = p.matcher(sn);
        aSerialNumber.setVisibility(View.INVISIBLE);
        // The suffix is shown only when the unit label already has text after parsing and the
        // serial matches the same five-digit pattern as in updateLiveValues.
        if(!unitBLabel.getText().toString().equals("") && m.find()){
            aSerialNumber.setText(m.group(1));
            aSerialNumber.setVisibility(View.VISIBLE);
        }else{
            aSerialNumber.setVisibility(View.INVISIBLE);
        }
        m = p.matcher(sn);
        bSerialNumber.setVisibility(View.INVISIBLE);
        if(!unitALabel.getText().toString().equals("") && m.find()){
            bSerialNumber.setText(m.group(1));
            bSerialNumber.setVisibility(View.VISIBLE);
        }else{
            bSerialNumber.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Hiding mainContainerButtonsBlampMeter also works as a mode flag: updateValuesFromJson checks
     * its visibility to decide whether to reset the value colours to black.
     */
    public void changeClampMeterLogViewColor(){

        this.valueALabel.setTextColor(context.getResources().getColor( R.color.electrical_logged_value));
        this.valueBLabel.setTextColor(context.getResources().getColor( R.color.electrical_logged_value));
        this.aSerialNumber.setTextColor(context.getResources().getColor( R.color.electrical_logged_value));
        this.bSerialNumber.setTextColor(context.getResources().getColor( R.color.electrical_logged_value));
        this.mainContainerButtonsBlampMeter.setVisibility(View.GONE);

    }

    /**
     * Parses one reading and copies it into the fields and labels. aData and bData are required:
     * if either is missing, JSONException is thrown before any field changes and the update is
     * dropped. The extra and parameter-code keys default to "" when absent.
     */
    public void updateValuesFromJson(String jsonData) {

        try {
            JSONObject json = new JSONObject(jsonData);
            String aData = json.getString("aData");
            String aDataExtra, bDataExtra;
            if(json.has("aDataExtra"))
                aDataExtra = json.getString("aDataExtra");
            else{
                aDataExtra = "";
            }
            String bData = json.getString("bData");
            if(json.has("bDataExtra"))
                bDataExtra = json.getString("bDataExtra");
            else{
                bDataExtra = "";
            }
            String unitA, unitB;
            if(json.has("aParameterCode"))
                unitA = json.getString("aParameterCode");
            else{
                unitA = "";
            }

            if(json.has("bParameterCode"))
                unitB = json.getString("bParameterCode");
            else{
                unitB = "";
            }
            // A side with no parameter code shows an empty value and an empty unit; only a
            // non-empty code shows the real data and makes the unit, serial and extra labels
            // visible.
            this.aValue = this.aUnit = unitA;
            this.extraALabel.setText((aDataExtra != null) ? aDataExtra : "");
            if(!unitA.equals("")){
                this.aValue = aData;
                this.unitALabel.setVisibility(View.VISIBLE);
                this.aSerialNumber.setVisibility(View.VISIBLE);
                this.extraALabel.setText(aDataExtra);
                // Extra text takes up its space but stays invisible when empty, so the layout does
                // not shift.
                this.extraALabel.setVisibility((aDataExtra.equals("")) ? View.INVISIBLE : View.VISIBLE);
            }

            this.bValue = this.bUnit = unitB;
            this.extraBLabel.setText((bDataExtra != null) ? bDataExtra : "");
            if(!unitB.equals("")){
                this.bValue = bData;
                this.unitBLabel.setVisibility(View.VISIBLE);
                this.bSerialNumber.setVisibility(View.VISIBLE);
                this.extraBLabel.setText(bDataExtra);
                this.extraBLabel.setVisibility((bDataExtra.equals("")) ? View.INVISIBLE : View.VISIBLE);
            }
            // Visible buttons mean live mode, where values are drawn in black; in logged mode the
            // logged colour set earlier is kept.
            if(this.mainContainerButtonsBlampMeter.getVisibility() == View.VISIBLE){

                this.valueALabel.setTextColor(Color.BLACK);
                this.valueBLabel.setTextColor(Color.BLACK);
            }
            //checking for tag label
            if(json.has("tag") && json.getString("tag").equals("")){
                this.tagLabel = json.getString("tag");
            }else if(this.tagLabel != null && !this.tagLabel.equals("")) {
                json.put("tag", this.tagLabel);
            }

            // The parsed object becomes the shared state that the log button, the delete flow and
            // the reload notification read from.
            this.jsonData = json;
            updateValues();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Resets to the live, disconnected look: logging is disabled, tag and delete controls are
     * hidden, and both values show the connect prompt in blue. The units keep their current
     * strings, which are empty until the first reading.
     */
    public void scToolDisconnected(){

        this.unitBLabel.setVisibility(View.INVISIBLE);
        this.unitALabel.setVisibility(View.INVISIBLE);
        this.aSerialNumber.setVisibility(View.INVISIBLE);
        this.bSerialNumber.setVisibility(View.INVISIBLE);
        this.logButton.setEnabled(false);
        this.logButton.setVisibility(View.VISIBLE);
        this.logTrendingContainer.setVisibility(View.VISIBLE);
        this.tagButton.setVisibility(View.GONE);
        this.deleteButton.setVisibility(View.GONE);
        this.deleteTagContainer.setVisibility(View.GONE);
        this.aValue = this.bValue = this.emptyState;
        this.valueALabel.setTextColor(context.getResources().getColor( R.color.live_measurements_blue_cell));
        this.valueBLabel.setTextColor(context.getResources().getColor( R.color.live_measurements_blue_cell));
        this.logButton.setTextColor(context.getResources().getColor( R.color.live_measurements_blue_cell));
        updateValues();
    }

    /**
     * Pushes aValue, bValue and the units to the labels and the trending list, then notifies the
     * reload delegate. The reload delegate requires jsonData to be non-null, because it is
     * serialised here.
     */
    public void updateValues(){
        this.valueALabel.setText(aValue);
        this.valueBLabel.setText(bValue);
        try {
            // On the first call the list is empty, so set throws and the two entries are appended
            // at 0 and 1; on later calls they are replaced in place, so the list always keeps
            // exactly two items.
            this.clampMeterTrendingValues.set(0, new TrendingValue("b", bValue, bUnit));
            this.clampMeterTrendingValues.set(1, new TrendingValue("a", aValue, aUnit));
        } catch (IndexOutOfBoundsException e) {
            this.clampMeterTrendingValues.add(0, new TrendingValue("b", bValue, bUnit));
            this.clampMeterTrendingValues.add(1, new TrendingValue("a", aValue, aUnit));
        }
        this.unitALabel.setText(aUnit);
        // Delete buttons are only ever hidden here for sides without a unit; setLoggedValues is
        // what makes them visible again.
        if(this.aUnit.equals("")) this.deleteAButton.setVisibility(View.INVISIBLE);
        this.unitBLabel.setText(bUnit);
        if(this.bUnit.equals("")) this.deleteBButton.setVisibility(View.INVISIBLE);
        //Calling method onUpdateSCValues for updating json in container
        if(reloadTableDelegate != null && reloadTableDelegate instanceof ClampMeterFragment) {
            ((ClampMeterFragment) reloadTableDelegate).onUpdateSCValues(new Object[]{this.index, this.jsonData.toString()});
        }
    }
    /**
     * A non-empty tag becomes the title; in both cases the subtitle is cleared.
     */
    public void setTagName(String tagName){
        if(!tagName.equals("")){
            this.titleLog.setText(tagName);
            this.subtitleLog.setText("");
        }else{
            this.titleLog.setText("");
            this.subtitleLog.setText("");
        }
    }
    /**
     * Only the delegate's type is used when updateValues sends its reload notification.
     */
    public void setCallbackForReloadTable(ClampMeterController clampMeterController, String method) {
        this.reloadTableCallback = method;
        this.reloadTableDelegate = clampMeterController;
    }
}
