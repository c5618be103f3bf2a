/*
 * Drives one clamp meter entry on the measurements screen, holding two readings, A and B, each
 * with a parameter code shown as its unit and an optional extra text. The row starts in a
 * disconnected state. It is then either fed live JSON through updateLiveValues or switched to a
 * logged entry through setLoggedValues, and both paths parse the JSON in updateValuesFromJson,
 * keep it in jsonData and redraw through updateValues. Several taps are reported to
 * ClampMeterController objects set through the setCallback methods and setDelegate, after an
 * instanceof check and, for log, tag and delete, a match on the stored callback name. The same A
 * and B values also fill a two-item list that backs the trending dialog.
 */
package com.dallevan.decom.fp.ClampMeter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dallevan.decom.fp.IconTextView;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.OldTrending.ElectricalTrendingViewFragment;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.TrendingValue;
import com.dallevan.decom.fp.ViewConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClampMeterLog {

    /**
     * Tag for the debug log written when clearing a channel in jsonData fails.
     */
    String LOG_TAG = "ClampMeterLog LOG:";

    /**
     * Text shown in the A and B value labels; scToolDisconnected sets them to "--" and the
     * connect-tool message, and a cleared or uncoded channel holds "".
     */
    String aValue = "";
    String bValue = "";
    /**
     * Parameter codes of the two channels, shown as the unit labels; an empty code hides that
     * channel's delete button, and equal codes after a delete remove the whole entry.
     */
    String aUnit = "";
    String bUnit = "";
    String tagLabel = "";
    String sn = "";
    MeasurementsViewActivity activity;
    Context context = null;
    
    /**
     * Last JSON parsed by updateValuesFromJson; it is edited per channel on delete, sent as a
     * string by the log button and passed to the reload callback, so those paths need it to be set
     * first.
     */
    JSONObject jsonData;
    /**
     * Position of this entry as given to setCallbackForDeleteButton; it is reported with tag,
     * collapse, delete and reload callbacks.
     */
    Integer index;
    /**
     * Two trending entries, B at position 0 and A at position 1, filled by updateValues; this same
     * list instance is given to the trending fragment.
     */
    List<TrendingValue> clampMeterTrendingValues = new ArrayList<TrendingValue>();
    /**
     * Created on the first trending tap unless set from outside, then reused.
     */
    TrendingViewFragment trendingViewFragment = null;
    /**
     * Connect-tool message shown as B while no tool is connected.
     */
    String emptyState;
    /**
     * Flipped on each test power tap that passes the airflow check, and applied to the button in
     * scToolConnected.
     */
    boolean isTestPowerButtonSelected = false;

    RelativeLayout clampMeterViewContainer, deleteB_button;

    RelativeLayout deleteA_button, containerA, containerB, deleteTagContainer, expandedView;
    TextView valueA_label, valueB_label, tagButton, logButton, unitA_label, unitB_label, clampMeterButtonTrending, titleLog, extraA_label, extraB_label;
    IconTextView testPowerButton;
    IconTextView deleteButton;
    LinearLayout main_container_buttons_clampMeter, logTrendingContainer;
    ImageView collapseExpandIv;

    View clampMeterLog;

    ClampMeterController delegate;
    /**
     * Held as Object; updateValues only calls it when it is a ClampMeterFragment.
     */
    Object reloadTableDelegate;
    ClampMeterController deleteCallbackDelegate, saveCallbackDelegate, tagCallbackDelegate;
    /**
     * Callback names act as gates: log, tag and delete taps fire only when these equal
     * onLogSCValues, onTagButtonTapped and onDeleteSCValues.
     */
    String logCallback, deleteCallback, reloadTableCallback, tagCallback;

    /**
     * Looks up the child views, shows the disconnected state and then wires the listeners; ctx
     * must be a MeasurementsViewActivity, since it is cast to one.
     */
    public ClampMeterLog(View clampMeterLog, Context ctx) {

        this.clampMeterLog = clampMeterLog;
        this.context = ctx;
        deleteButton = clampMeterLog.findViewById(R.id.delete_log_btn_clamp_meter);
        deleteTagContainer = clampMeterLog.findViewById(R.id.delete_tag_buttons_container);
        tagButton = clampMeterLog.findViewById(R.id.tag_button_clamp_meter);
        logButton = clampMeterLog.findViewById(R.id.log_button_clamp_meter);
        testPowerButton = clampMeterLog.findViewById(R.id.test_power_btn);
        titleLog = clampMeterLog.findViewById(R.id.clamp_meter_log_title);
        main_container_buttons_clampMeter = clampMeterLog.findViewById(R.id.main_container_buttons_clamp_meter);
        logTrendingContainer = clampMeterLog.findViewById(R.id.log_trending_container);
        deleteA_button = clampMeterLog.findViewById(R.id.deleteA_button_clamp_meter);
        deleteB_button = clampMeterLog.findViewById(R.id.deleteB_button_clamp_meter);
        valueA_label = clampMeterLog.findViewById(R.id.valueA_textview);
        valueB_label = clampMeterLog.findViewById(R.id.valueB_textview);
        unitA_label = clampMeterLog.findViewById(R.id.unitA_textview);
        unitB_label = clampMeterLog.findViewById(R.id.unitB_textview);
        containerB = clampMeterLog.findViewById(R.id.container_B);
        containerA = clampMeterLog.findViewById(R.id.container_A);
        clampMeterViewContainer = clampMeterLog.findViewById(R.id.clamp_meter_view);
        extraB_label = clampMeterLog.findViewById(R.id.extraB_textview);
        extraA_label = clampMeterLog.findViewById(R.id.extraA_textview);
        clampMeterButtonTrending = clampMeterLog.findViewById(R.id.log_button_trending);
        collapseExpandIv = clampMeterLog.findViewById(R.id.iv_toggle_container);
        expandedView = clampMeterLog.findViewById(R.id.electrical_expanded_view);
        activity = (MeasurementsViewActivity) context;
        // Loaded before scToolDisconnected, which copies it into bValue.
        emptyState = context.getResources().getString(R.string.connect_required_tool);

        scToolDisconnected();

        // Tapping the B container asks the fragment to switch to electrical mode.
        containerB.setOnClickListener(v -> {

            if (saveCallbackDelegate != null) {
                if (saveCallbackDelegate instanceof ClampMeterFragment) {
                    ((ClampMeterFragment) saveCallbackDelegate).setElectricalMode();
                }
            }

        });
        // Sends the current jsonData as a string; either a fragment or a power efficiency test can
        // receive it.
        logButton.setOnClickListener(view -> {

            if ((saveCallbackDelegate != null) && (logCallback.equals("onLogSCValues"))) {

                if (saveCallbackDelegate instanceof ClampMeterFragment) {
                    ((ClampMeterFragment) saveCallbackDelegate).onLogSCValues(jsonData.toString());
                } else if (saveCallbackDelegate instanceof ClampMeterPowerEfficiencyTest) {
                    ((ClampMeterPowerEfficiencyTest) saveCallbackDelegate).onLogSCValues(jsonData.toString());
                }

            }

        });
        tagButton.setOnClickListener(view -> {
            // Reports this entry's index, which comes from setCallbackForDeleteButton.
            if ((tagCallbackDelegate != null) && (tagCallback.equals("onTagButtonTapped"))) {

                if (tagCallbackDelegate instanceof ClampMeterFragment) {
                    ((ClampMeterFragment) tagCallbackDelegate).onTagButtonTapped(index);
                }

            }
        });

        testPowerButton.setOnClickListener(v -> {

            // Without an airflow measurement the capacity error is shown instead
            if (activity.getMeasurementsSideTab().findMeasurement(activity.getMeasurementsSideTab().getValues(), "airflow") == null) {

                // Non-cancelable dialog with a transparent window background, closed only through
                // its OK button.
                Dialog dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.default_alert_pop_up_style);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView title = dialog.findViewById(R.id.txt_default_dialog_title);
                TextView subtitle = dialog.findViewById(R.id.txt_default_dialog_subtitle);
                TextView msg = dialog.findViewById(R.id.txt_default_dialog_msg);
                TextView btnOk = dialog.findViewById(R.id.btn_default_ok_dialog);

                title.setText(activity.getResources().getString(R.string.lbl_clamp_meter_alert_capacity_error));

                subtitle.setText(activity.getResources().getString(R.string.lbl_clamp_meter_alert_capacity_error_detail));

                btnOk.setOnClickListener(buttonElement -> dialog.dismiss());

                dialog.show();
            } else {
                // The flag flips before the fragment is told, and scToolConnected later copies it
                // onto the button's selected state.
                isTestPowerButtonSelected = (!isTestPowerButtonSelected);

                activity.getClampMeterFragment().onTestPowerButtonTapped();
            }

        });
        collapseExpandIv.setOnClickListener(v -> {
            if ((delegate != null) && (delegate instanceof ClampMeterFragment)) {
                ((ClampMeterFragment)delegate).onCollapseExpandTapped(index);
            }
        });
        // Builds the electrical trending dialog on first use over the shared trending list, with
        // amperage and voltage labels in their own colors.
        clampMeterButtonTrending.setOnClickListener(v -> {
            Resources r = context.getResources();
            if (trendingViewFragment == null) {
                ElectricalTrendingViewFragment electricalFragment = new ElectricalTrendingViewFragment();
                electricalFragment.setTitle(context.getString(R.string.lbl_electrical));
                electricalFragment.setMeasurementValues(clampMeterTrendingValues);
                electricalFragment.setType("electrical");
                electricalFragment.setLabelOne(r.getString(R.string.electrical_amperage), r.getColor(R.color.white));
                electricalFragment.setLabelTwo(r.getString(R.string.electrical_voltage), r.getColor(R.color.trending_voltage_color));
                trendingViewFragment = electricalFragment;
            }

            // The isAdded check keeps a second tap from showing the same fragment again while it
            // is still added.
            if (!trendingViewFragment.isAdded()) {
                trendingViewFragment.show(((MeasurementsViewActivity) context).getSupportFragmentManager(), "trendingView");
            }

        });

        // Delete passes the tapped view, which marks it as a user tap that needs confirmation.
        deleteButton.setOnClickListener(this::onDeleteButtonTapped);
        deleteA_button.setOnClickListener(v -> onDeleteAButtonTapped());
        deleteB_button.setOnClickListener(v -> onDeleteBButtonTapped());


    }


    /**
     * A non-null view means a user tap, so confirmation is asked first; null is the internal path
     * from checkViewPostDelete, which deletes at once.
     */
    public void onDeleteButtonTapped(View v) {

        if (v != null) {
            ViewConfirmDialog dialogM = new ViewConfirmDialog();
            dialogM.showConfirmDialog((MeasurementsViewActivity) context, context.getString(R.string.warning_pop_up_title), context.getString(R.string.confirmation_delete_logged_values_subtitle), context.getString(R.string.confirmation_delete_logged_values), "", "");


            dialogM.getYesButton().setOnClickListener(view -> {

                if ((deleteCallbackDelegate != null) && (deleteCallback.equals("onDeleteSCValues"))) {

                    if (deleteCallbackDelegate instanceof ClampMeterFragment) {
                        ((ClampMeterFragment) deleteCallbackDelegate).onDeleteSCValues(index);
                        dialogM.dismiss();
                    }

                }

            });

            dialogM.getNoButton().setOnClickListener(view -> dialogM.dismiss());

        } else {
            if (deleteCallback.equals("onDeleteSCValues")) {

                if (deleteCallbackDelegate instanceof ClampMeterFragment) {
                    ((ClampMeterFragment) deleteCallbackDelegate).onDeleteSCValues(index);
                }

            }
        }
    }

    /**
     * Confirms and then clears one channel, A when isA is true and B otherwise: both its data and
     * its parameter code become "" in jsonData, and the shown value is emptied.
     */
    public void showConfirmationDeleteValue(Boolean isA) {
        ViewConfirmDialog dialogM = new ViewConfirmDialog();
        dialogM.showConfirmDialog((MeasurementsViewActivity) context, context.getString(R.string.warning_pop_up_title), context.getString(R.string.confirmation_delete_logged_values_subtitle), context.getString(R.string.confirmation_delete_logged_values), "", "");

        dialogM.getYesButton().setOnClickListener(view -> {

            try {
                if (isA) {
                    jsonData.put("aData", "");
                    jsonData.put("aParameterCode", "");
                    aValue = "";
                } else {
                    jsonData.put("bData", "");
                    jsonData.put("bParameterCode", "");
                    bValue = "";
                }

            } catch (JSONException e) {
                Log.d(LOG_TAG, e.getMessage());
            }

            // Runs even if the JSON edit failed, re-reading the codes to redraw and possibly
            // delete the whole entry.
            checkViewPostDelete();
            dialogM.dismiss();
        });

        dialogM.getNoButton().setOnClickListener(view -> dialogM.dismiss());

    }

    public void onDeleteAButtonTapped() {
        showConfirmationDeleteValue(true);

    }

    public void onDeleteBButtonTapped() {
        showConfirmationDeleteValue(false);

    }

    /**
     * Reads both parameter codes back from jsonData and redraws; if a code is missing, the old
     * units are kept for the comparison below.
     */
    public void checkViewPostDelete() {
        try {
            aUnit = jsonData.getString("aParameterCode");
            bUnit = jsonData.getString("bParameterCode");
            updateValues();
        } catch (JSONException e) {
            // Do nothing
        }

        // For example, if B was already cleared and A is now cleared, both codes are "" and the
        // entry is deleted through onDeleteButtonTapped(null) with no second prompt.
        if (aUnit.equals(bUnit)) {
            onDeleteButtonTapped(null);
        }
    }

    /**
     * Live path: parses the reading, then enables log and trending, which scToolDisconnected
     * disables.
     */
    public void updateLiveValues(String jsonString) {

        updateValuesFromJson(jsonString);

        // Enable Log to could store values
        logButton.setEnabled(true);
        clampMeterButtonTrending.setEnabled(true);
    }

    /**
     * Turns the row into a logged entry: hides test power, log and trending, shows the delete, tag
     * and collapse controls, and shrinks the value and unit text.
     */
    public void setLoggedValues(String jsonString) {
        testPowerButton.setVisibility(View.GONE);
        deleteA_button.setVisibility(View.VISIBLE);
        deleteB_button.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        logButton.setVisibility(View.GONE);
        logTrendingContainer.setVisibility(View.GONE);
        tagButton.setVisibility(View.VISIBLE);
        deleteTagContainer.setVisibility(View.VISIBLE);
        collapseExpandIv.setVisibility(View.VISIBLE);
        valueB_label.setPadding(0, 0, 0, 0);
        valueA_label.setPadding(0, 0, 0, 0);
        valueB_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        valueA_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        unitA_label.setGravity(Gravity.LEFT);
        unitB_label.setGravity(Gravity.LEFT);
        unitA_label.setTextColor(context.getResources().getColor(R.color.gray_1));
        unitB_label.setTextColor(context.getResources().getColor(R.color.gray_1));
        unitA_label.setPadding(0, 0, 0, 0);
        unitB_label.setPadding(0, 0, 0, 0);
        unitA_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        unitB_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

        // 40 dp in pixels for the current density, for example 80 px at density 2.0, used as the
        // height of both value labels.
        int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) valueA_label.getLayoutParams();
        layoutParams.height = sizeInPixels;

        // Margins are in pixels, unlike the 40 dp height above.
        layoutParams.topMargin = 1;
        valueA_label.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParamsb = (RelativeLayout.LayoutParams) valueB_label.getLayoutParams();
        layoutParamsb.height = sizeInPixels;

        layoutParamsb.topMargin = 1;
        valueB_label.setLayoutParams(layoutParamsb);

        // Hides the button container before parsing, so updateValuesFromJson skips its black text
        // and the logged color stays.
        changeClampMeterLogViewColor();
        updateValuesFromJson(jsonString);

    }

    /**
     * Gives logged values their own color and hides the live buttons; the hidden container also
     * tells updateValuesFromJson not to recolor the values.
     */
    public void changeClampMeterLogViewColor() {
        valueA_label.setTextColor(context.getResources().getColor(R.color.electrical_logged_value));
        valueB_label.setTextColor(context.getResources().getColor(R.color.electrical_logged_value));
        main_container_buttons_clampMeter.setVisibility(View.GONE);
    }

    /**
     * aData and bData are required and are read before any field changes, so a missing one leaves
     * the row unchanged and only prints the stack trace; extras and parameter codes default to "".
     */
    public void updateValuesFromJson(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);

            String newAValue = json.getString("aData");
            String newAValueExtra = json.has("aDataExtra") ? json.getString("aDataExtra") : "";
            String newBValue = json.getString("bData");
            String newBValueExtra = json.has("bDataExtra") ? json.getString("bDataExtra") : "";
            String newAUnit = json.has("aParameterCode") ? json.getString("aParameterCode") : "";
            String newBUnit = json.has("bParameterCode") ? json.getString("bParameterCode") : "";

            // A channel without a parameter code ends with an empty value, since aValue starts as
            // that empty code and is replaced by the data only when a code exists.
            aValue = newAUnit;
            aUnit = newAUnit;
            extraA_label.setText(newAValueExtra != null ? newAValueExtra : "");
            if (!newAUnit.equals("")) {
                aValue = newAValue;
                // Unit labels are made visible here but never hidden again in this method.
                unitA_label.setVisibility(View.VISIBLE);

                extraA_label.setText(newAValueExtra);
                extraA_label.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the empty extra label's space in the layout.
                if (newAValueExtra.equals("")) {
                    extraA_label.setVisibility(View.INVISIBLE);
                }
            }


            bValue = newBUnit;
            bUnit = newBUnit;
            extraB_label.setText(newBValueExtra != null ? newBValueExtra : "");
            if (!newBUnit.equals("")) {
                bValue = newBValue;
                unitB_label.setVisibility(View.VISIBLE);

                extraB_label.setText(newBValueExtra);
                extraB_label.setVisibility(View.VISIBLE);

                if (newBValueExtra.equals("")) {
                    extraB_label.setVisibility(View.INVISIBLE);
                }
            }

            // Black values apply only while the live button container is visible; logged rows keep
            // the color from changeClampMeterLogViewColor.
            if (main_container_buttons_clampMeter.getVisibility() == View.VISIBLE) {
                valueA_label.setTextColor(Color.BLACK);
                valueB_label.setTextColor(Color.BLACK);
            }


            if (json.has("tag") && json.getString("tag").equals("")) {
                tagLabel = json.getString("tag");
            } else {
                if (tagLabel != null && !(tagLabel.equals(""))) {
                    json.put("tag", tagLabel);
                }
            }

            // Stored before updateValues so the reload callback receives this JSON.
            jsonData = json;

            updateValues();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the row to the no-tool state: log and trending are disabled and grayed, tag and
     * delete are hidden, and A shows "--" while B shows the connect message in smaller, padded
     * text.
     */
    public void scToolDisconnected() {

        unitB_label.setVisibility(View.INVISIBLE);
        unitA_label.setVisibility(View.INVISIBLE);
        logButton.setEnabled(false);
        clampMeterButtonTrending.setEnabled(false);
        logButton.setVisibility(View.VISIBLE);
        logTrendingContainer.setVisibility(View.VISIBLE);
        tagButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        deleteTagContainer.setVisibility(View.GONE);
        aValue = "--";
        bValue = emptyState;
        testPowerButton.setEnabled(false);
        valueA_label.setTextColor(context.getResources().getColor(R.color.k_black));
        valueB_label.setTextColor(context.getResources().getColor(R.color.live_measurements_blue_cell));
        logButton.setTextColor(context.getResources().getColor(R.color.live_measurements_blue_cell));

        //Set border background color
        updateBorderColor(logButton, context.getResources().getColor(R.color.gray_1), ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));
        updateBorderColor(testPowerButton, context.getResources().getColor(R.color.gray_1), ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));
        updateBorderColor(clampMeterButtonTrending, context.getResources().getColor(R.color.gray_1), ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));

        valueB_label.setPadding(0, 50, 0, 0);
        valueB_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // During construction no reload delegate is set yet, so this only fills the labels and the
        // trending list.
        updateValues();
    }

    /**
     * Restores full-size B text and active button styles; test power is re-enabled and restyled
     * only when it is currently disabled, so repeated calls leave its style alone.
     */
    public void scToolConnected() {
        valueB_label.setPadding(0, 0, 0, 0);
        valueB_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46);
        testPowerButton.setSelected(isTestPowerButtonSelected);

        if (!testPowerButton.isEnabled()) {
            testPowerButton.setEnabled(true);

            // The selected state set just above picks the blue selected style or the plain one.
            if (testPowerButton.isSelected()) {
                //Set blue border color
                updateBorderColor(testPowerButton, context.getResources().getColor(R.color.blue_2), ContextCompat.getDrawable(context, R.drawable.blue_selected_btn));
            } else {
                updateBorderColor(testPowerButton, context.getResources().getColor(R.color.k_black), ContextCompat.getDrawable(context, R.drawable.measurement_btn));
            }

        }

        //Set border background color
        updateBorderColor(clampMeterButtonTrending, context.getResources().getColor(R.color.k_black), ContextCompat.getDrawable(context, R.drawable.measurement_btn));
        updateBorderColor(logButton, context.getResources().getColor(R.color.k_black), ContextCompat.getDrawable(context, R.drawable.measurement_btn));
    }

    /**
     * Sets text color and background drawable together; used for the log, test power and trending
     * buttons.
     */
    public void updateBorderColor(TextView textView, int color, Drawable drawable) {
        textView.setTextColor(color);
        textView.setBackground(drawable);
    }

    /**
     * Pushes aValue, bValue and the units into the labels and the trending list, hides the delete
     * button of any channel with an empty code, then reports the index and jsonData to the reload
     * delegate.
     */
    public void updateValues() {
        valueA_label.setText(aValue);
        valueB_label.setText(bValue);
        valueB_label.setLetterSpacing(.02f);
        valueA_label.setLetterSpacing(.02f);

        // On the first call the list is empty, so set(0) throws and the two entries are appended
        // instead; later calls replace them in place, keeping B at 0 and A at 1.
        try {
            clampMeterTrendingValues.set(0, new TrendingValue("b", bValue, bUnit));
            clampMeterTrendingValues.set(1, new TrendingValue("a", aValue, aUnit));
        } catch (IndexOutOfBoundsException e) {

            clampMeterTrendingValues.add(0, new TrendingValue("b", bValue, bUnit));
            clampMeterTrendingValues.add(1, new TrendingValue("a", aValue, aUnit));
        }

        unitA_label.setText(aUnit);
        // Delete buttons are only hidden here; setLoggedValues is what shows them.
        if (aUnit.equals("")) {
            deleteA_button.setVisibility(View.INVISIBLE);
        }
        unitB_label.setText(bUnit);
        if (bUnit.equals("")) {
            deleteB_button.setVisibility(View.INVISIBLE);
        }

        // Only the delegate's type is checked here, not reloadTableCallback.
        if ((reloadTableDelegate != null) && (reloadTableDelegate instanceof ClampMeterFragment)) {
            ((ClampMeterFragment) reloadTableDelegate).onUpdateSCValues(new Object[]{index, jsonData.toString()});
        }

    }

    /**
     * An empty tag clears the title.
     */
    public void setTagName(String tagName) {
        if (!(tagName.equals(""))) {
            titleLog.setText(tagName);
        } else {
            titleLog.setText("");
        }

    }

    /**
     * Switches the text to the edit label only for the last position; other calls leave it as it
     * is.
     */
    public void setTagButtonText(Boolean isLastPosition) {
        if (isLastPosition) {
            tagButton.setText(context.getResources().getString(R.string.lbl_btn_edit));
        }
    }

    /**
     * Expanded shows the up arrow and the expanded view; collapsed shows the down arrow and
     * removes the view from the layout.
     */
    public void setCollapsedExpandedValue(Boolean isCollapsed) {
        if (!isCollapsed) {
            collapseExpandIv.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_arrow_up));
            expandedView.setVisibility(View.VISIBLE);

        } else {
            collapseExpandIv.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_arrow_down));
            expandedView.setVisibility(View.GONE);
        }

    }

    public void setSplitSystem(Boolean isSplitSystem) {
    }

    /**
     * A null serial number keeps the previous one.
     */
    public void setSerialNumber(String sNumber) {
        if (sNumber != null) {
            sn = sNumber;
        }
    }

    /**
     * Returns null until the first trending tap or a call to setTrendingViewFragment.
     */
    public TrendingViewFragment getTrendingViewFragment() {
        return trendingViewFragment;
    }

    /**
     * A fragment set here is shown as is by the trending button, instead of an electrical one
     * being built.
     */
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
        this.trendingViewFragment = trendingViewFragment;
    }

    public void setCallbackForReloadTable(ClampMeterController delegate, String callback) {
        reloadTableCallback = callback;
        reloadTableDelegate = delegate;
    }

    /**
     * This is the only place index is set.
     */
    public void setCallbackForDeleteButton(ClampMeterController delegate, String callback, Integer indx) {
        deleteCallbackDelegate = delegate;
        deleteCallback = callback;
        index = indx;
    }

    public void setCallbackForTagButton(ClampMeterController delegate, String callback, Integer indx) {
        tagCallback = callback;
        tagCallbackDelegate = delegate;
    }

    public void setCallbackForLogButton(ClampMeterController delegate, String callback) {
        saveCallbackDelegate = delegate;
        logCallback = callback;
    }

    /**
     * Receives collapse and expand taps when it is a ClampMeterFragment.
     */
    public void setDelegate(ClampMeterController delegate) {
        this.delegate = delegate;
    }
}
