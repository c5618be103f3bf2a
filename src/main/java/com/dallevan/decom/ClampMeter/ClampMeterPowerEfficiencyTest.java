/*
 * Drives a clamp-meter power and efficiency test screen. It builds an indoor cell list, and for
 * split systems an outdoor one, for single- or three-phase wiring, fills them pair by pair as
 * voltage and current readings arrive, computes power, EER and SEER, and draws each list as a
 * two-column table. The shared counter leg tracks the next slot, counting outdoor slots first and
 * then indoor ones, and checkAndPerformTest uses it to decide when to calculate and when to hand
 * results to the fragment for logging. Logged results travel as a four-element array (indoor
 * cells, outdoor cells, power factor text, tag) built by toDictionary or createPEDictionary and
 * read back by setLoggedValues. setSplitSystem must be called before setPhase, because setPhase
 * rebuilds the lists through populateData, which reads both flags.
 */
package com.dallevan.decom.ClampMeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dallevan.decom.R;
import com.dallevan.decom.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ClampMeterController only to satisfy the interface; its single override below does
 * nothing.
 */
public class ClampMeterPowerEfficiencyTest implements ClampMeterController {

    static String LOG_TAG = "ClampMeterPEf LOG:";

    //Attributes
    View powerEfficiencyView = null;
    Context context = null;
    TableLayout tableIndoorClampMeter;
    TableLayout tableOutdoorClampMeter;
    Button tagButton;
    Button deleteButton;
    RelativeLayout deleteEERButton;
    RelativeLayout deleteSEERButton;
    ImageView deleteIndoorContainerButton;
    TextView titleLog;
    TextView subtitleLog;
    TextView indoorLabel;
    TextView outdoorLabel;
    Boolean singlePhase;
    /**
     * Next reading slot. It indexes outdoorDataArr while below the outdoor size minus one, and
     * otherwise dataArr at leg minus the outdoor size. It advances by 2 per accepted pair and is
     * reset to 0 by populateData.
     */
    Integer leg;
    /**
     * Multiplier on the averaged volt-amp product. It is 0.90 by default and is replaced from the
     * PF dialog or from logged values.
     */
    float powerFactor;
    Boolean isSplitSystem;
    Boolean isLogged;

    // Complete table arrays
    List<ClampMeterCell> dataArr;
    /**
     * Filled only for split systems; populateData pads it to an even length so it holds whole
     * reading pairs.
     */
    List<ClampMeterCell> outdoorDataArr;

    //Delegates and callbacks
    ClampMeterController saveCallbackDelegate;
    ClampMeterController deleteCallbackDelegate;
    ClampMeterController tagCallbackDelegate;
    Object reloadTableDelegate;
    /**
     * These strings name the fragment method that is expected. Delete, tag and reload dispatch
     * only when the stored string equals that method's name, while logCallback is stored but never
     * compared.
     */
    String logCallback;
    String deleteCallback;
    String tagCallback;
    String reloadTableCallback;

    /**
     * Every id looked up here must exist in the given view, because the buttons are used as soon
     * as they are found.
     */
    public ClampMeterPowerEfficiencyTest(View clampMeterParameters, Context context) {
        powerEfficiencyView = clampMeterParameters;
        this.context = context;

        tableIndoorClampMeter = (TableLayout) powerEfficiencyView.findViewById(R.id.table_indoor_clamp_meter_power_effi_test);
        tableOutdoorClampMeter = (TableLayout) powerEfficiencyView.findViewById(R.id.table_outdoor_clamp_meter_power_effi_test);
        tagButton = (Button) powerEfficiencyView.findViewById(R.id.tag_button_clamp_meter_power_effi_test);
        deleteButton = (Button) powerEfficiencyView.findViewById(R.id.delete_btn_clamp_meter_power_effi_test);
        deleteEERButton = (RelativeLayout) powerEfficiencyView.findViewById(R.id.deleteEER_button_clamp_meter);
        deleteSEERButton = (RelativeLayout) powerEfficiencyView.findViewById(R.id.deleteSERR_button_clamp_meter);
        deleteIndoorContainerButton = (ImageView) powerEfficiencyView.findViewById(R.id.deleteIndoor_button_clamp_meter);
        titleLog= (TextView) powerEfficiencyView.findViewById(R.id.clamp_meter_pe_log_title);
        subtitleLog = (TextView) powerEfficiencyView.findViewById(R.id.clamp_meter_pe_log_subtitle);
        indoorLabel = (TextView) powerEfficiencyView.findViewById(R.id.lbl_indoor);
        outdoorLabel = (TextView) powerEfficiencyView.findViewById(R.id.lbl_outdoor);
        // The defaults describe an unlogged, three-phase, non-split test; both lists stay empty
        // until setPhase or setLoggedValues fills them.
        singlePhase = false;
        leg = 0;
        powerFactor = 0.90f;
        isSplitSystem = false;
        isLogged = false;

        dataArr = new ArrayList<>(0);
        outdoorDataArr = new ArrayList<>(0);

        // Set buttons
        tagButton.setVisibility(View.GONE);
        // Logging controls stay hidden until setLoggedMode(true).
        deleteButton.setVisibility(View.GONE);
        deleteEERButton.setVisibility(View.GONE);
        deleteSEERButton.setVisibility(View.GONE);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteButtonTapped();
            }
        });

        deleteSEERButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSeerDeleteButtonTapped();
            }
        });

        deleteEERButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEerDeleteButtonTapped();
            }
        });

        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tagCallbackDelegate != null && tagCallback.equals("onTagButtonTapped")) {
                    if(tagCallbackDelegate instanceof ClampMeterFragment)
                    {
                        ((ClampMeterFragment) tagCallbackDelegate).onTagButtonTapped(index);
                    }
                }

            }
        });

        deleteIndoorContainerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteIndoorContainerButtonTapped();
            }
        });
    }

    /**
     * Identifier sent back to the fragment with the tag, delete and reload callbacks.
     */
    Integer index;
    /**
     * Numerator of the EER ratio. While it is null, calculatePowerAndEfficiency writes the
     * enter-CFM message into EER and SEER instead of numbers.
     */
    public Long capacity;
    /**
     * Unboxed at the start of the EER branch in calculatePowerAndEfficiency, so it must be
     * assigned before any calculation runs.
     */
    Boolean isSDP2Connected;
    /**
     * Stored by setTagName and carried as the fourth element of toDictionary.
     */
    String tagLabel;

    /**
     * Rebuilds both cell lists from a fixed template and resets leg, discarding any readings
     * already stored.
     */
    public void populateData() {
        leg = 0;
        dataArr = new ArrayList<>(0);
        outdoorDataArr = new ArrayList<>(0);

        // Each entry's first three strings go to initWith. A fourth element marks rows kept only
        // for three-phase, so single-phase keeps L1, L1L2, L2, PF, SEER and EER (6 cells) and
        // three-phase keeps all 10.
        List<String[]> dataToPopulate = new ArrayList<>();
        dataToPopulate.add(new String[]{"L1","L1","AAC"});
        dataToPopulate.add(new String[]{"L1L2","L1L2","VAC"});
        dataToPopulate.add(new String[]{"L2","L2","AAC"});
        dataToPopulate.add(new String[]{"L2L3","L2L3","VAC","false"});
        dataToPopulate.add(new String[]{"L3","L3","AAC","false"});
        dataToPopulate.add(new String[]{"L1L3","L1L3","VAC","false"});
        dataToPopulate.add(new String[]{"","","","false"});
        dataToPopulate.add(new String[]{"PF","PF","kW",});
        dataToPopulate.add(new String[]{"","SEER","SEER"});
        dataToPopulate.add(new String[]{"","EER","EER"});
        for (String[] data:dataToPopulate)
        {
            if (!singlePhase || data.length == 3) {
                ClampMeterCell dataCell = new ClampMeterCell();
                dataCell.initWith(data[0],data[1],data[2]);
                dataArr.add(dataCell);
                // Outdoor copies are made only for line rows (those starting with L), with the
                // second string prefixed OUTDOOR_. Single-phase yields 3 of them and three-phase
                // 6.
                if (isSplitSystem && data[0].startsWith("L"))
                {
                    ClampMeterCell outdoorDataCell = new ClampMeterCell();
                    outdoorDataCell.initWith(data[0],"OUTDOOR_" + data[1],data[2]);
                    outdoorDataArr.add(outdoorDataCell);
                }
            }
        }

        // Padding keeps the outdoor part in whole pairs. Single-phase 3 becomes 4, so legs 0 and 2
        // both land outdoors, since leg 2 stays below 4 - 1.
        if (outdoorDataArr.size()% 2 != 0)
        {
            ClampMeterCell dataCell = new ClampMeterCell();
            dataCell.initWith("","","");
            outdoorDataArr.add(dataCell);
        }
    }

    /**
     * The flag is copied into each cell view built afterwards, which is what blocks cell taps in
     * logged mode. The indoor-container delete button is hidden here, opposite to the other
     * controls.
     */
    public void setLoggedMode(Boolean isLogged)
    {
        this.isLogged = isLogged;
        tagButton.setVisibility(isLogged? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(isLogged? View.VISIBLE : View.GONE);
        deleteSEERButton.setVisibility(isLogged? View.VISIBLE : View.GONE);
        deleteEERButton.setVisibility(isLogged? View.VISIBLE : View.GONE);
        deleteIndoorContainerButton.setVisibility(isLogged? View.GONE : View.VISIBLE);
    }

    /**
     * Expects the array layout from toDictionary or createPEDictionary: [0] indoor cells, [1]
     * outdoor cells, [2] power factor as text; [3] is not read here. Each element is cast to
     * ClampMeterCell, so a list of another type throws ClassCastException.
     */
    public void setLoggedValues(Object [] values)
    {
        List<ClampMeterCell> clampMeterCells = new ArrayList<>();
        for(Object object : (List) values[0]) {
            clampMeterCells.add(ClampMeterCell.class.cast(object));
        }
        this.dataArr = clampMeterCells;

        clampMeterCells = new ArrayList<>();
        List<Object> outdoorDataArray = (List) values[1];
        // Float.valueOf needs a dot decimal, which matches the Locale.ENGLISH formatting used when
        // the array was built.
        this.powerFactor = Float.valueOf((String) values[2]);

        for(Object object : outdoorDataArray) {
            clampMeterCells.add(ClampMeterCell.class.cast(object));
        }
        this.outdoorDataArr = clampMeterCells;

        // A log with no outdoor cells is shown as non-split, which hides the indoor and outdoor
        // labels.
        if (outdoorDataArr.size() == 0)
            setSplitSystem(false);

        setLoggedMode(true);

        // Without an EER cell, the EER and SEER delete buttons have nothing to clear, so they stay
        // hidden even in logged mode.
        if (getCellWithName("EER") == null)
        {
            deleteEERButton.setVisibility(View.GONE);
            deleteSEERButton.setVisibility(View.GONE);
        }
        else
        {
            // Here seer holds the EER cell and ser the SEER cell. Numeric values are rounded to
            // two decimals, so SEER text 11.147700 becomes 11.15. Each placeholder stored in its
            // lbl_ form is swapped for its display string, and any other text is left unchanged.
            ClampMeterCell seer = getCellWithName("EER");
            ClampMeterCell ser = getCellWithName("SEER");

            if (Util.isValueNumeric(seer.value))
                seer.value = String.format(Locale.US, "%.2f",Float.valueOf(seer.value));
            else if (seer.value.equals(context.getString(R.string.lbl_enter_cfm)))
                seer.value = context.getString(R.string.enter_CFM);
            else if (seer.value.equals(context.getString(R.string.lbl_not_calculable)))
                seer.value = context.getString(R.string.not_calculable);
            else if (seer.value.equals(context.getString(R.string.lbl_sync_sdp2)))
                seer.value = context.getString(R.string.sync_sdp2);
            else
                seer.value = seer.value;


            if (Util.isValueNumeric(ser.value))
                ser.value = String.format(Locale.US, "%.2f",Float.valueOf(ser.value));
            else if (ser.value.equals(context.getString(R.string.lbl_enter_cfm)))
                ser.value = context.getString(R.string.enter_CFM);
            else if (ser.value.equals(context.getString(R.string.lbl_not_calculable)))
                ser.value = context.getString(R.string.not_calculable);
            else if (ser.value.equals(context.getString(R.string.lbl_sync_sdp2)))
                ser.value = context.getString(R.string.sync_sdp2);
            else
                ser.value = ser.value;

        }

        // Both tables are redrawn from the restored lists, and the redraw also picks up the logged
        // flag set just above.
        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter,dataArr);
        loadPowerEfficiencyWithClampMeterCells(tableOutdoorClampMeter,outdoorDataArr);
    }

    /**
     * Phase 1 means single-phase and any other value means three-phase. The call wipes readings
     * through populateData and then redraws both tables.
     */
    public void setPhase(Integer phase)
    {
        this.singlePhase = (phase == 1);
        populateData();
        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter,dataArr);
        loadPowerEfficiencyWithClampMeterCells(tableOutdoorClampMeter,outdoorDataArr);
    }

    /**
     * Clears the table and lays out the cells two per row, each row a horizontal LinearLayout with
     * weight 2. An odd count puts a blank placeholder before the last cell, so 5 cells give the
     * rows (0,1), (2,3) and (blank,4).
     */
    public void loadPowerEfficiencyWithClampMeterCells(TableLayout table_layout_clamp_meter,
                                                       List<ClampMeterCell> clampMeterCells)
    {
        if (table_layout_clamp_meter != null)
            table_layout_clamp_meter.removeAllViews();

        for (int i = 0; i < clampMeterCells.size(); i += 2) {
            TableRow.LayoutParams rowParams;
            rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 2f);

            TableRow tableRow = new TableRow(context);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(rowParams);

            if ((i + 1) == clampMeterCells.size() && (clampMeterCells.size() % 2 != 0))
            {
                linearLayout.addView(createClampMeterCell(i, linearLayout, null));
                linearLayout.addView(createClampMeterCell(i, linearLayout,clampMeterCells.get(i)));
            }
            else
            {
                linearLayout.addView(createClampMeterCell(i, linearLayout,clampMeterCells.get(i)));
                linearLayout.addView(createClampMeterCell(i + 1, linearLayout,clampMeterCells.get(i + 1)));
            }

            tableRow.addView(linearLayout);
            table_layout_clamp_meter.addView(tableRow);
        }
    }

    /**
     * Inflates one cell view and wraps it in a separate display ClampMeterCell. The data cell
     * passed in is only read, except that an empty label is replaced by its name and written back
     * into it. A null data cell gives a blank placeholder.
     */
    public View createClampMeterCell(final Integer index,LinearLayout rootView,ClampMeterCell clampmeterCell)
    {
        View myView = LayoutInflater.from(context).inflate(R.layout.clamp_meter_cell, rootView, false);
        final ClampMeterCell clampMeterCell = new ClampMeterCell(myView,context);
        clampMeterCell.isLogged = isLogged;
        final ClampMeterCell cell = clampmeterCell;

        if (clampmeterCell == null || clampmeterCell.label == null) {
            clampMeterCell.legLabel.setText("");
            clampMeterCell.unitLabel.setText("");
        } else {
            final String label = cell.label.equals("")? cell.name : cell.label;
            cell.label = label;
            clampMeterCell.updateCell(cell);
        }
        // The tap check reads the isLogged copied at build time, so a later setLoggedMode takes
        // effect only after the table is redrawn.
        myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!clampMeterCell.isLogged)
                {
                    selectClampMeterCell(index);
                }
            }
        });
        return  myView;
    }

    /**
     * Shown when a reading pair is not voltage plus current. Its one button only dismisses it, and
     * leg is unchanged, so the next valid pair fills the same slot.
     */
    public void showWrongPositionAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.pop_up_sc_position_alert, null, false);

        Button okButton = (Button) dialogView.findViewById(R.id.ok_btn_sc_position);

        dialogBuilder.setView(dialogView);
        final Dialog alertDialogMoreMenu = dialogBuilder.create();
        alertDialogMoreMenu.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogMoreMenu.dismiss();
            }
        });
    }

    /**
     * The index is looked up in dataArr, whichever table the tapped cell came from. Only the PF
     * cell reacts, opening a dialog that back or an outside tap cannot dismiss, prefilled with the
     * current power factor to two decimals.
     */
    public void selectClampMeterCell(final Integer index) {
        if (dataArr.get(index).name.equalsIgnoreCase("pf"))
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.power_factor_pop_up_style, null, false);

            final Button enterPFButton = (Button) dialogView.findViewById(R.id.pf_btn_dialog);
            final TextView txtValue = (TextView) dialogView.findViewById(R.id.pf_edit_text_value);
            final ImageView clearEditText = (ImageView) dialogView.findViewById(R.id.pf_clean_edit_view_iv);

            dialogBuilder.setView(dialogView);
            final Dialog alertDialogMoreMenu = dialogBuilder.create();
            alertDialogMoreMenu.setCancelable(false);
            alertDialogMoreMenu.show();

            final String value = String.format(Locale.US,"%.2f", powerFactor);
            txtValue.setText(value);
            txtValue.setHint(value);

            enterPFButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Non-blank input becomes the new power factor and redraws the indoor table,
                    // but stored results are not recalculated here. Blank input sets the factor to
                    // 0, which makes the next computed power 0.
                    if (!(txtValue.getText().toString().trim()).equals(""))
                    {
                        powerFactor = Float.valueOf(txtValue.getText().toString());
                        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter,dataArr);
                    }
                    else
                    {
                        powerFactor = 0.0f;
                    }
                    alertDialogMoreMenu.dismiss();
                }
            });
            clearEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    {
                        txtValue.setText("");
                    }
                }
            });
        }
    }

    /**
     * Averages the current (AAC) and voltage (VAC) raw values within each list, multiplies each
     * pair of averages, adds the indoor and outdoor products, and scales the sum by the power
     * factor and the square root of the leg count. Results go into the PF, SEER and EER cells of
     * dataArr. When one of these is missing, a throwaway cell receives its value instead.
     */
    public  void calculatePowerAndEfficiency()
    {
        Integer legCount = singlePhase? 1 : 3;
        int aacCounter = 0;
        int vacCounter = 0;
        double aacArote = 0.0;
        double vacArote = 0.0;
        ClampMeterCell energyConsumtion = new ClampMeterCell();
        ClampMeterCell seer = new ClampMeterCell();
        ClampMeterCell eer = new ClampMeterCell();

        for (ClampMeterCell clampMeterCell : dataArr)
        {
            if (clampMeterCell.unit.equals("AAC") )
            {
                aacArote = aacArote + clampMeterCell.raw_value;
                aacCounter++;
            }
            else if (clampMeterCell.unit.equals("VAC"))
            {
                vacArote = vacArote + clampMeterCell.raw_value;
                vacCounter++;
            }
            else if (clampMeterCell.name.equals("SEER"))
            {
                seer = clampMeterCell;
            }
            else if (clampMeterCell.name.equals("EER"))
            {
                eer = clampMeterCell;
            }
            else if (clampMeterCell.name.equals("PF"))
            {
                energyConsumtion = clampMeterCell;
            }
        }
        double indAmps = 0;
        // The counter guard avoids 0/0 when a unit has no cells. The outdoor averages below guard
        // on the sum, so an all-zero or empty outdoor list also gives 0.
        if (aacCounter > 0)
             indAmps = aacArote / aacCounter;

        double indVolts = 0;
        if (vacCounter > 0)
            indVolts = vacArote / vacCounter;

        aacCounter = 0;
        vacCounter = 0;
        aacArote = 0.0;
        vacArote = 0.0;

        for (ClampMeterCell clampMeterCell : outdoorDataArr)
        {
            if (clampMeterCell.unit.equals("AAC"))
            {
                aacArote = aacArote + clampMeterCell.raw_value;
                aacCounter++;
            }
            else if (clampMeterCell.unit.equals("VAC"))
            {
                vacArote = vacArote + clampMeterCell.raw_value;
                vacCounter++;
            }
        }
        double outdoorAmps = 0;
        if (aacArote > 0)
            outdoorAmps = aacArote / aacCounter;

        double outdoorVolts = 0;

        if (vacArote > 0)
            outdoorVolts = vacArote / vacCounter;

        // This is volts times amps; the division by 1000 happens only when the PF cell's text is
        // written.
        Double totalKilowatts = (indAmps * indVolts) + (outdoorAmps * outdoorVolts);
        // Example: single-phase non-split with 10 A and 230 V gives 2300, times 0.90 and sqrt(1)
        // is 2070, shown later as 2.07. Three-phase multiplies by sqrt(3), about 1.732.
        Double energyConsumptionVal = totalKilowatts * powerFactor * Math.sqrt(legCount);

        if (isSDP2Connected && capacity != null)
        {
            // With power 0 the ratio is infinite, or NaN if capacity is also 0; the not-calculable
            // text below replaces it.
            Double eerVal = capacity/energyConsumptionVal;
            eer.value = !eerVal.isNaN() ? String.format(Locale.US,"%.1f", eerVal.floatValue()) : "-";
            // The root of 1.2544 - 0.08*EER turns negative above EER 15.68 (1.2544/0.08) and gives
            // NaN. For example, EER 10 gives (1.12 - sqrt(0.4544))/0.04, about 11.15. SEER is
            // formatted with six decimals here, and setLoggedValues later rounds it to two.
            Double seerVal = (1.12 - Math.sqrt(1.2544 - 0.08 * eerVal))/0.04;
            seer.value = !seerVal.isNaN() ? String.format(Locale.US,"%f", seerVal.floatValue()) : "-";

            // From 15.68 upward the formula has no useful real result, so SEER shows the
            // not-calculable text.
            if (!(eer.value.equals("-")) && eerVal.floatValue() >= 15.68)
            {
                seer.value = context.getString(R.string.not_calculable);
            }

            if (energyConsumptionVal == 0)
            {
                eer.value = context.getString(R.string.not_calculable);
            }
        }
        else if (!isSDP2Connected && capacity != null)
        {
            // When capacity is known but the tool is disconnected, both cells show the reconnect
            // message.
            seer.value = eer.value = context.getResources().getString(R.string.reconnect_required_tool);
        }
        else if (capacity == null)
        {
            seer.value = eer.value = context.getResources().getString(R.string.enter_CFM);
        }
        // The power cell is always rewritten, in kilowatts with two decimals, whichever EER branch
        // ran.
        energyConsumtion.value = String.format(Locale.US, "%.2f",energyConsumptionVal.floatValue()/1000);

    }

    /**
     * Sends toDictionary's array to the fragment's onLogSCValues only when the log delegate is a
     * ClampMeterFragment; otherwise nothing is saved, though the button is still hidden.
     */
    public void saveMeasurements()
    {
        deleteIndoorContainerButton.setVisibility(View.INVISIBLE);
        if (saveCallbackDelegate != null) {
            if(saveCallbackDelegate instanceof ClampMeterFragment)
            {
                ((ClampMeterFragment) saveCallbackDelegate).onLogSCValues(toDictionary());
            }
        }
    }

    /**
     * The array holds the current list objects rather than copies. The power factor uses
     * Locale.ENGLISH so it always has a dot and parses back with Float.valueOf in setLoggedValues.
     */
    Object [] toDictionary()
    {
        Object [] dictionary = new Object[4];
        dictionary[0] = dataArr;
        dictionary[1] = outdoorDataArr;
        dictionary[2] = String.format(Locale.ENGLISH,"%.2f", powerFactor);
        dictionary[3] = tagLabel;
        return dictionary;
    }

    /**
     * Builds the same four-element array from stored JSON with the keys data, outdoorData,
     * power_factor and tag. A missing key or wrong type stops parsing at that point and is only
     * logged, so the remaining slots stay null.
     */
    public static Object [] createPEDictionary(JSONObject jsonData)
    {
        List<ClampMeterCell> dataArr = new ArrayList<>(0);
        List<ClampMeterCell> outdoorDataArr = new ArrayList<>(0);
        Object [] dictionary = new Object[4];
        try
        {
            JSONArray serializedDataArray = jsonData.getJSONArray("data");
            dictionary[0] = createListOfCells(serializedDataArray);

            serializedDataArray = jsonData.getJSONArray("outdoorData");
            dictionary[1] = createListOfCells(serializedDataArray);

            dictionary[2] = String.format(Locale.ENGLISH, "%.2f", jsonData.getDouble("power_factor"));
            dictionary[3] = jsonData.get("tag");

        }
        catch (JSONException ex)
        {
            Log.e(LOG_TAG, ex.getMessage());
        }
        return dictionary;
    }

    /**
     * Builds each cell from its label, name, unit and value strings. An entry that fails is logged
     * and skipped, so the result can be shorter than the array.
     */
    private static List<ClampMeterCell> createListOfCells (JSONArray cellsData){
        List<ClampMeterCell> clampMeterCells = new ArrayList<>(0);
        JSONObject cellData;
        ClampMeterCell clampMeterCell;
        for (int i = 0; i < cellsData.length(); i++) {
            try
            {
                cellData = cellsData.getJSONObject(i);
                clampMeterCell = new ClampMeterCell(cellData.getString("label"),cellData.getString("name"),cellData.getString("unit"),cellData.getString("value"));
                clampMeterCells.add(clampMeterCell);
            }
            catch (JSONException ex)
            {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
        return clampMeterCells;
    }

    /**
     * An empty name is still stored as the tag but leaves the title and subtitle as they were.
     */
    public void setTagName(String tagName)
    {
        this.tagLabel = tagName;
        if (!tagName.equals(""))
        {
            titleLog.setText(tagName);
            subtitleLog.setText("");
        }
    }

    /**
     * Accepts a JSON pair whose a code is VAC and whose b code is AAC. Any other pairing shows the
     * wrong-position alert and leaves leg unchanged.
     */
    public void onLogSCValues(String data)
    {
        try {
            JSONObject receivedValue = new JSONObject(data);
            String aValue = receivedValue.getString("aData");
            String bValue = receivedValue.getString("bData");
            String aName = receivedValue.getString("aParameterCode");
            String bName = receivedValue.getString("bParameterCode");


            if (aName.equals("VAC") && bName.equals("AAC"))
            {
                Boolean isOutdoorOperation = isSplitSystem;
                // Outdoor slots run out once leg reaches the outdoor size minus one. With split
                // three-phase and 6 outdoor cells, legs 0, 2 and 4 stay outdoors, and legs 6, 8
                // and 10 map to indoor indices 0, 2 and 4.
                if (isOutdoorOperation && (leg >= (outdoorDataArr.size() - 1)))
                    isOutdoorOperation = false;

                // The even slot takes the current (b) value and the odd slot the voltage (a)
                // value, matching the AAC-then-VAC order of the template.
                ClampMeterCell bCell = isOutdoorOperation ? outdoorDataArr.get(leg) : dataArr.get(leg - outdoorDataArr.size());
                ClampMeterCell aCell = isOutdoorOperation ? outdoorDataArr.get(leg + 1) : dataArr.get(leg + 1 - outdoorDataArr.size());
                bCell.value = bValue;
                // A non-numeric value makes Double.valueOf throw NumberFormatException, which the
                // JSONException handler does not catch.
                bCell.raw_value = Double.valueOf(bValue);

                // A slot with an empty unit keeps its previous value and raw reading.
                if (!aCell.unit.equals("")) {
                    aCell.value = aValue;
                    aCell.raw_value = Double.valueOf(aValue);
                }

                // The check runs before leg advances, so it sees the slot of the pair just stored.
                checkAndPerformTest();

                leg = leg + 2;
            }
            else {
                showWrongPositionAlert();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setCallbackForLogButton(ClampMeterFragment listener, String callback)
    {
        saveCallbackDelegate = listener;
        logCallback = callback;
    }

    /**
     * This is the only place index is set; the tag, delete and reload callbacks all send it back.
     */
    public void setCallbackForDeleteButton(ClampMeterFragment listener, String callback, Integer index)
    {
        deleteCallbackDelegate = listener;
        deleteCallback = callback;
        this.index = index;
    }

    /**
     * Only toggles the labels and the indoor-container delete button. The outdoor list changes
     * only on the next populateData, through setPhase.
     */
    public void setSplitSystem(Boolean isSplitSystem)
    {
        this.isSplitSystem = isSplitSystem;
        if (isSplitSystem)
        {
            outdoorLabel.setVisibility(View.VISIBLE);
            indoorLabel.setVisibility(View.VISIBLE);
            deleteIndoorContainerButton.setVisibility(View.VISIBLE);
        }
        else
        {
            outdoorLabel.setVisibility(View.GONE);
            indoorLabel.setVisibility(View.GONE);
            deleteIndoorContainerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turns an in-progress split test into a non-split one. The outdoor list is emptied, and leg
     * is shifted back by the outdoor slot count so that indoor pairs already stored keep their
     * dataArr positions.
     */
    public void onDeleteIndoorContainerButtonTapped()
    {
        setSplitSystem(false);
        outdoorDataArr.clear();
        Integer counterOutdoor = 0;
        for (ClampMeterCell clampMeterCell : outdoorDataArr)
        {
            ClampMeterCell indoorClampMeterCell =  dataArr.get(counterOutdoor);
            indoorClampMeterCell.value = clampMeterCell.value;
            indoorClampMeterCell.raw_value = clampMeterCell.raw_value;
            counterOutdoor ++;
        }

        // Example: three-phase with legs 6 and 8 done leaves leg at 10, which becomes 4, the next
        // indoor slot once the 6 outdoor slots are gone. With no indoor pair stored yet, leg
        // restarts at 0. Single-phase subtracts 4, the padded outdoor size.
        if (leg > 4 &&  singlePhase)
            leg = leg - 4;
        else if (leg <= 4 &&  singlePhase)
            leg = 0;
        else if (leg > 6 && !singlePhase)
            leg = leg - 6;
        else if (leg <= 6 && !singlePhase)
            leg = 0;

        // The check expects the slot of the last stored pair, which is two before the next slot.
        leg -= 2;
        // This redraws both tables, with the outdoor one now empty, and calculates only if the
        // shifted slot meets a completion rule.
        checkAndPerformTest();
        leg += 2;
    }

    /**
     * The confirmation dialog ignores back and outside taps. Yes sends index to the fragment's
     * onDeleteSCValues and closes the dialog only when the delegate and callback string match.
     */
    public void onDeleteButtonTapped()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_confirmation_pop_up, null, false);

        TextView clampMeterDeleteCancelButton = (TextView) dialogView.findViewById(R.id.confirmation_btn_no);
        TextView clampMeterDeleteOkButton = (TextView) dialogView.findViewById(R.id.confirmation_btn_yes);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.confirmation_text_dialog);
        dialogTitle.setText(context.getString(R.string.confirmation_delete_logged_values));
        dialogBuilder.setView(dialogView);
        final Dialog alertDialogMoreMenu = dialogBuilder.create();
        alertDialogMoreMenu.setCancelable(false);
        alertDialogMoreMenu.show();

        clampMeterDeleteCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogMoreMenu.dismiss();
            }
        });

        clampMeterDeleteOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (deleteCallbackDelegate != null && deleteCallback.equals("onDeleteSCValues")) {
                    if(deleteCallbackDelegate instanceof ClampMeterFragment)
                    {
                        ((ClampMeterFragment) deleteCallbackDelegate).onDeleteSCValues(index);
                        alertDialogMoreMenu.dismiss();
                    }
                }
            }
        });
    }

    /**
     * The SEER delete button is hidden before clearing, because removeValueFromCellWithName
     * compares both buttons' visibility to decide whether to drop the result cells.
     */
    public void onSeerDeleteButtonTapped()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_confirmation_pop_up, null, false);

        TextView clampMeterDeleteCancelButton = (TextView) dialogView.findViewById(R.id.confirmation_btn_no);
        TextView clampMeterDeleteOkButton = (TextView) dialogView.findViewById(R.id.confirmation_btn_yes);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.confirmation_text_dialog);
        dialogTitle.setText(context.getString(R.string.confirmation_delete_logged_values));
        dialogBuilder.setView(dialogView);
        final Dialog alertDialogMoreMenu = dialogBuilder.create();
        alertDialogMoreMenu.setCancelable(false);
        alertDialogMoreMenu.show();

        clampMeterDeleteCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogMoreMenu.dismiss();
            }
        });

        clampMeterDeleteOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSEERButton.setVisibility(View.GONE);
                removeValueFromCellWithName("SEER");
                alertDialogMoreMenu.dismiss();
            }
        });
    }

    /**
     * Same flow as the SEER dialog, applied to the EER cell. Hiding this button first is what lets
     * the second of the two deletions remove both result cells.
     */
    public void onEerDeleteButtonTapped()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_confirmation_pop_up, null, false);

        TextView clampMeterDeleteCancelButton = (TextView) dialogView.findViewById(R.id.confirmation_btn_no);
        TextView clampMeterDeleteOkButton = (TextView) dialogView.findViewById(R.id.confirmation_btn_yes);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.confirmation_text_dialog);
        dialogTitle.setText(context.getString(R.string.confirmation_delete_logged_values));
        dialogBuilder.setView(dialogView);
        final Dialog alertDialogMoreMenu = dialogBuilder.create();
        alertDialogMoreMenu.setCancelable(false);
        alertDialogMoreMenu.show();

        clampMeterDeleteCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogMoreMenu.dismiss();
            }
        });

        clampMeterDeleteOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteEERButton.setVisibility(View.GONE);
                removeValueFromCellWithName("EER");
                alertDialogMoreMenu.dismiss();
            }
        });
    }


    /**
     * Clears the named cell's value and label. When both delete buttons share a visibility, which
     * after the dialogs means both are hidden, both result cells are removed from dataArr and the
     * updated array is sent with index to the fragment. A missing cell goes straight to the indoor
     * redraw.
     */
    public void removeValueFromCellWithName (String name)
    {

        ClampMeterCell clampMeterCell = getCellWithName(name);
        if (!(clampMeterCell == null))
        {
            clampMeterCell.value = "";
            clampMeterCell.label = "";

            if (deleteSEERButton.getVisibility() == deleteEERButton.getVisibility())
            {
                dataArr.remove(getCellWithName("SEER"));
                dataArr.remove(getCellWithName("EER"));
                if (this.reloadTableDelegate != null && reloadTableCallback.equals("onUpdateSCValues")) {
                    if (reloadTableDelegate instanceof ClampMeterFragment) {
                        ((ClampMeterFragment) reloadTableDelegate).onUpdateSCValues(new Object[]{index, toDictionary()});
                    }
                }
            }
        }

        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter,dataArr);
    }

    /**
     * Searches dataArr only and returns the first cell whose name matches exactly, or null.
     */
    public ClampMeterCell getCellWithName(String name)
    {
        for (ClampMeterCell clampMeterCell : dataArr)
        {
            if (clampMeterCell.name.equals(name))
            {
                return clampMeterCell;
            }
        }

        return null;
    }
    /**
     * The index argument is ignored; the tag button uses the field set by
     * setCallbackForDeleteButton.
     */
    public void setCallbackForTagButton(ClampMeterController listener, String callback, Integer index)
    {
        tagCallbackDelegate = listener;
        tagCallback = callback;
    }

    public void setCallbackForReloadTable(ClampMeterController listener, String callback)
    {
        reloadTableCallback = callback;
        reloadTableDelegate = listener;
    }

    /**
     * Runs with leg at the pair just stored. In a split test, the outdoor part finishes at leg 2
     * (single-phase) or 4 (three-phase) and triggers only a calculation. The test is calculated
     * and saved at leg 2 for single-phase non-split, leg 4 for three-phase non-split, leg 6 for
     * single-phase split and leg 10 for three-phase split. Both tables are redrawn on every call.
     */
    public void checkAndPerformTest()
    {
        if ((isSplitSystem && singlePhase && leg == 2) || (isSplitSystem && !singlePhase && leg == 4) )
        {
            calculatePowerAndEfficiency();
        }

        if ((singlePhase && !isSplitSystem && leg == 2) || (leg > 3 && !isSplitSystem) || (singlePhase && isSplitSystem && leg == 6) || leg > 9)
        {
            calculatePowerAndEfficiency();
            saveMeasurements();
        }

        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter,dataArr);
        loadPowerEfficiencyWithClampMeterCells(tableOutdoorClampMeter,outdoorDataArr);
    }

    @Override
    public void onClampMeterTagsReceived(String sensorTagName) {
        // NO OP
    }
}
