/*
 * Drives one power-efficiency card for clamp-meter readings. It builds indoor cell lists for
 * single- or three-phase wiring, plus outdoor lists for split systems, and fills them pair by pair
 * from incoming meter JSON. From averaged current, voltage, power factor and capacity it derives
 * kW, EER and SEER. The leg counter walks the outdoor slots first and then the indoor slots, and
 * after each pair checkAndPerformTest decides whether to calculate and whether to hand the results
 * to the owning fragment for logging. Logged cards are rebuilt from the same four-slot array that
 * saveMeasurements sends out, and UI events reach the fragment only through delegates that are
 * ClampMeterFragment instances.
 */
package com.dallevan.decom.fp.ClampMeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dallevan.decom.fp.IconTextView;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.ViewConfirmDialog;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ClampMeterController, though its only override, onClampMeterTagsReceived, does
 * nothing.
 */
public class ClampMeterPowerEfficiencyTest implements ClampMeterController {
    static String LOG_TAG = "ClampMeterPEf LOG:";
    View powerEfficiencyView;
    ClampMeterController delegate;
    Context context;

    //UI components
    TableLayout tableIndoorClampMeter;
    TableLayout tableOutdoorClampMeter;
    TextView tagButton;
    IconTextView deleteButton;
    IconTextView deleteIndoorContainerButton;
    IconTextView deleteEERButton;
    IconTextView deleteSEERButton;
    TextView titleLog;
    LinearLayout titleLogContainer;
    ImageView toggleContainer;
    LinearLayout phasesLl;
    TextView tvPhase;
    ImageView collapseExpandIv;
    RelativeLayout expandedView;
    TextView indoorLabel;
    TextView outdoorLabel;


    //Logic variables
    Boolean singlePhase = false;
    /**
     * Index of the next slot that onLogSCValues fills. It counts through the outdoor slots first,
     * then continues into dataArr at leg minus the outdoor list size, and moves on by two per
     * reading.
     */
    Integer leg = 0;
    /**
     * Multiplier used in calculatePowerAndEfficiency. It is edited through the PF cell and
     * restored from the logged text in setLoggedValues.
     */
    float powerFactor = 0.90f;
    Boolean isSplitSystem = false;
    /**
     * Read in calculatePowerAndEfficiency to choose between computing EER/SEER and showing the
     * reconnect message. It has no default here, so it must be set before a calculation runs.
     */
    Boolean isSDP2Connected;
    /**
     * Capacity divided by power gives EER. A null value makes the calculation show the enter_CFM
     * message instead.
     */
    public Long capacity;
    /**
     * When true, cell taps are ignored and the phase toggle does nothing.
     */
    Boolean isLogged = false;

    ClampMeterController saveCallbackDelegate;
    String logCallback;
    ClampMeterController deleteCallbackDelegate;
    String deleteCallback;
    /**
     * Position of this card in the fragment's list. It is set only by setCallbackForDeleteButton,
     * but the tag, collapse, delete and reload callbacks all send it.
     */
    Integer index;

    /**
     * Tag text sent in the fourth slot of toDictionary.
     */
    String tagLabel;
    ClampMeterController tagCallbackDelegate;
    String tagCallback;
    Object reloadTableDelegate;
    String reloadTableCallback;

    /**
     * Indoor cells in display order, filled two at a time by onLogSCValues. Within the measured
     * slots, even positions hold AAC cells and odd positions hold VAC cells or the blank spot.
     */
    List<ClampMeterCell> dataArr = new ArrayList<>(0);
    /**
     * Outdoor copies of the L-prefixed cells, with names prefixed OUTDOOR_. The list stays empty
     * unless the card is a split system when populateData runs.
     */
    List<ClampMeterCell> outdoorDataArr = new ArrayList<>(0);

    /**
     * Looks up the card's views and wires taps to their handlers. toggleContainer and
     * collapseExpandIv resolve to the same view id.
     */
    public ClampMeterPowerEfficiencyTest(View powerEfficiencyView, Context context) {
        this.powerEfficiencyView = powerEfficiencyView;
        this.context = context;
        tableIndoorClampMeter = powerEfficiencyView.findViewById(R.id.table_indoor_clamp_meter_power_effi_test);
        tableOutdoorClampMeter = powerEfficiencyView.findViewById(R.id.table_outdoor_clamp_meter_power_effi_test);
        tagButton = powerEfficiencyView.findViewById(R.id.tag_button_clamp_meter_power_effi_test);
        deleteButton = powerEfficiencyView.findViewById(R.id.delete_btn_clamp_meter_power_effi_test);
        deleteEERButton = powerEfficiencyView.findViewById(R.id.deleteEER_button_clamp_meter);
        deleteSEERButton = powerEfficiencyView.findViewById(R.id.deleteSERR_button_clamp_meter);
        deleteIndoorContainerButton = powerEfficiencyView.findViewById(R.id.deleteIndoor_button_clamp_meter);
        titleLog = powerEfficiencyView.findViewById(R.id.clamp_meter_pe_log_title);
        titleLogContainer = powerEfficiencyView.findViewById(R.id.clamp_meter_log_title_container);
        toggleContainer = powerEfficiencyView.findViewById(R.id.iv_toggle_container);
        phasesLl = powerEfficiencyView.findViewById(R.id.phases_container);
        tvPhase = powerEfficiencyView.findViewById(R.id.tv_phase_selection);
        collapseExpandIv = powerEfficiencyView.findViewById(R.id.iv_toggle_container);
        expandedView = powerEfficiencyView.findViewById(R.id.electrical_expanded_view);
        indoorLabel = powerEfficiencyView.findViewById(R.id.lbl_indoor);
        outdoorLabel = powerEfficiencyView.findViewById(R.id.lbl_outdoor);

        // Tag, delete, title and toggle controls start hidden; setLoggedMode shows them for logged
        // cards.
        tagButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        deleteEERButton.setVisibility(View.GONE);
        deleteSEERButton.setVisibility(View.GONE);
        titleLogContainer.setVisibility(View.GONE);
        toggleContainer.setVisibility(View.GONE);

        phasesLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTogglePhaseButtonTapped();
            }
        });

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
                // The tag tap reaches the fragment only when the registered callback name is
                // exactly onTagButtonTapped. The index it sends is the one stored by
                // setCallbackForDeleteButton.
                if (tagCallbackDelegate != null && tagCallback.equals("onTagButtonTapped") && tagCallbackDelegate instanceof ClampMeterFragment) {
                    ((ClampMeterFragment)tagCallbackDelegate).onTagButtonTapped(index);
                }
            }
        });

        deleteIndoorContainerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteIndoorContainerButtonTapped();
            }
        });

        collapseExpandIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap changes nothing here. The fragment is told the card index, and the icon
                // and body change only through setCollapsedExpandedValue.
                if (delegate != null && delegate instanceof ClampMeterFragment) {
                    ((ClampMeterFragment)delegate).onCollapseExpandTapped(index);
                }
            }
        });
    }

    /**
     * Rebuilds both cell lists from scratch for the current phase and split setting, rewinds leg
     * to the first slot and discards any stored readings. setSplitSystem must be called before it
     * for outdoor cells to appear.
     */
    public void populateData() {
        leg = 0;
        dataArr = new ArrayList<>(0);
        outdoorDataArr = new ArrayList<>(0);
        List<String[]> labels = new ArrayList<>();

        // Each entry is display label, cell name and unit. A fourth element marks the entries that
        // exist only in three-phase mode.
        String[] labels1 =  {"L1", "L1", "AAC"};
        labels.add(labels1);

        String[] labels2 =  {"L1/L2", "L1L2", "VAC"};
        labels.add(labels2);

        String[] labels3 =  {"L2", "L2", "AAC"};
        labels.add(labels3);

        String[] labels4 =  {"L2/L3", "L2L3", "VAC", "false"};
        labels.add(labels4);

        String[] labels5 =  {"L3", "L3", "AAC", "false"};
        labels.add(labels5);

        String[] labels6 =  {"L1/L3", "L1L3", "VAC", "false"};
        labels.add(labels6);

        // Single-phase keeps this blank so cells stay paired in rows: L2 shares a row with it,
        // which leaves PF/POWER and SEER/EER on rows of their own.
        String[] labels7 =  {"", "", ""}; // empty spot
        labels.add(labels7);

        String[] labels8 =  {context.getResources().getString(R.string.power_factor), "PF", ""};
        labels.add(labels8);

        String[] labels9 =  {"kW", "POWER", ""};
        labels.add(labels9);

        String[] labels10 =  {"", "SEER", "SEER"};
        labels.add(labels10);

        String[] labels11 =  {"", "EER", "EER"};
        labels.add(labels11);

        for (String[] label : labels) {

            // Single-phase skips the four-element entries and three-phase skips the blank spot.
            // That gives eight indoor cells (L1, L1L2, L2, blank, PF, POWER, SEER, EER) or ten
            // (the six line cells, PF, POWER, SEER, EER).
            if (singlePhase && label.length != 3  || !singlePhase && label[1].equals("")) {
                continue;
            }

            ClampMeterCell cell = new ClampMeterCell();
            cell.initWith(label[0], label[1], label[2]);

            // PF starts from the current powerFactor, so a value edited or restored earlier
            // survives a rebuild. It is shown with two decimals, for example 0.90.
            if (cell.name.equals("PF")){
                cell.value = String.format(Locale.ENGLISH, "%.2f", powerFactor);
                cell.raw_value = powerFactor;
            }

            // Only the blank spot has an empty name in this table, and it shows a dash.
            if (cell.name.equals("")) {
                cell.value = "--";
            }

            dataArr.add(cell);

            // Outdoor cells mirror the line entries whose label starts with L. Each is named
            // OUTDOOR_ plus the indoor name, such as OUTDOOR_L1L2.
            if (isSplitSystem && label[0].startsWith("L")) {
                ClampMeterCell outdoorCell = new ClampMeterCell();
                outdoorCell.initWith(label[0], "OUTDOOR_" + label[1], label[2]);
                outdoorDataArr.add(outdoorCell);
            }
        }

        // Single-phase gives three outdoor line cells, so a blank is appended to make four.
        // onLogSCValues relies on this: the second cell of its L2 pair lands on the blank, which
        // is skipped because its unit is empty.
        if (outdoorDataArr.size() % 2 != 0) {
            ClampMeterCell emptyCell = new ClampMeterCell();
            emptyCell.initWith("", "", "");
            outdoorDataArr.add(emptyCell);
        }
    }


    /**
     * Same as setPhase: 1 means single-phase and any other value three-phase.
     */
    public void setLoggedPhase(Integer phase) {
        setPhase(phase);
    }

    /**
     * Switches between live and logged presentation. Turning it on also disables the phase
     * selector and shows the stored phase in gray.
     */
    public void setLoggedMode(Boolean value) {
        isLogged = value;
        tagButton.setVisibility(value ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(value ? View.VISIBLE : View.GONE);
        deleteIndoorContainerButton.setVisibility(value ? View.GONE : View.VISIBLE);
        titleLogContainer.setVisibility(value ? View.VISIBLE : View.GONE);
        toggleContainer.setVisibility(value ? View.VISIBLE : View.GONE);

        if (value) {
            phasesLl.setEnabled(false);
            String phaseLbl = singlePhase ? context.getResources().getString(R.string.opt_single_phase) : context.getResources().getString(R.string.opt_three_phase);
            tvPhase.setText(phaseLbl);
            tvPhase.setTextColor(context.getResources().getColor(R.color.gray_1));
        }
    }

    /**
     * Refreshes only the phase text; the selection state and the cell lists are untouched.
     */
    public void setPhaseLabel(){
        tvPhase.setText(singlePhase ? context.getResources().getString(R.string.opt_single_phase) : context.getResources().getString(R.string.opt_three_phase));
    }

    /**
     * Restores a logged card from the array built by toDictionary or createPEDictionary. Slot 0
     * holds the indoor cells, slot 1 the outdoor cells and slot 2 the power factor text; slot 3,
     * the tag, is not read here.
     */
    public void setLoggedValues(Object[] cellList){
        List<ClampMeterCell> bluetoothCellList = new ArrayList<>();
        for (Object cell: (List<Object>) cellList[0]) {
            bluetoothCellList.add((ClampMeterCell) ClampMeterCell.class.cast(cell));
        }
        dataArr = bluetoothCellList;

        List<ClampMeterCell> manualCellList = new ArrayList<>();
        for (Object cell: (List<Object>) cellList[1]) {
            manualCellList.add((ClampMeterCell) ClampMeterCell.class.cast(cell));
        }
        // Parses the two-decimal text written by toDictionary, for example "0.90" back to 0.9.
        powerFactor = Float.valueOf((String) cellList[2]);
        outdoorDataArr = manualCellList;

        // A logged card without outdoor cells is shown as not split, which hides the
        // indoor/outdoor labels.
        if (manualCellList.size() == 0) {
            setSplitSystem(false);
        }

        // Logged mode is set before redrawing so that the new cell views copy isLogged and ignore
        // taps.
        setLoggedMode(true);

        // Without an EER cell, both the EER and SEER delete buttons stay hidden. With one, the
        // stored values are reformatted for display.
        if (getCellWithName("EER") == null) {
            deleteEERButton.setVisibility(View.GONE);
            deleteSEERButton.setVisibility(View.GONE);
        } else {
            ClampMeterCell EERCell = getCellWithName("EER");
            ClampMeterCell SEERCell = getCellWithName("SEER");

            // Numeric text is shown with two decimals, for example 12.3456 becomes 12.35. The
            // known message labels are swapped for their display strings, and anything else is
            // left as it is.
            if (Util.isValueNumeric(EERCell.value)) {
                EERCell.value = String.format(java.util.Locale.US, "%.2f", Float.valueOf(EERCell.value));
            } else if (EERCell.value.equals(context.getString(R.string.lbl_enter_cfm))) {
                EERCell.value = context.getString(R.string.enter_CFM);
            } else if (EERCell.value.equals(context.getString(R.string.lbl_not_calculable))) {
                EERCell.value = context.getString(R.string.not_calculable);
            } else if (EERCell.value.equals(context.getString(R.string.lbl_sync_sdp2))) {
                EERCell.value = context.getString(R.string.sync_sdp2);
            } else {
                EERCell.value = EERCell.value;
            }


            // SEER follows the same mapping as EER, which assumes a SEER cell exists whenever an
            // EER cell does.
            if (Util.isValueNumeric(SEERCell.value)) {
                SEERCell.value = String.format(java.util.Locale.US, "%.2f", Float.valueOf(SEERCell.value));
            } else if (SEERCell.value.equals(context.getString(R.string.lbl_enter_cfm))) {
                SEERCell.value = context.getString(R.string.enter_CFM);
            } else if (SEERCell.value.equals(context.getString(R.string.lbl_not_calculable))) {
                SEERCell.value = context.getString(R.string.not_calculable);
            } else if (SEERCell.value.equals(context.getString(R.string.lbl_sync_sdp2))) {
                SEERCell.value = context.getString(R.string.sync_sdp2);
            } else {
                SEERCell.value = SEERCell.value;
            }
        }


        // Both tables are redrawn from the restored lists; the outdoor list is empty when the card
        // was not split.
        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter, dataArr);
        loadPowerEfficiencyWithClampMeterCells(tableOutdoorClampMeter, outdoorDataArr);
    }

    /**
     * Any phase other than 1, such as 3, selects three-phase. The selector is marked selected for
     * single-phase, matching onTogglePhaseButtonTapped.
     */
    public void setPhase(Integer phase) {
        singlePhase = phase == 1 ? true : false;
        phasesLl.setSelected(singlePhase);
        // Rebuilding resets leg and clears stored readings before both tables are redrawn.
        populateData();
        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter, dataArr);
        loadPowerEfficiencyWithClampMeterCells(tableOutdoorClampMeter, outdoorDataArr);
    }

    /**
     * Clears the table and adds one row per pair of cells, so ten cells give five rows. With an
     * odd count, the last row holds a blank placeholder followed by the last cell, which puts that
     * cell in the right column.
     */
    public void loadPowerEfficiencyWithClampMeterCells(TableLayout tableCellGroup, List<ClampMeterCell> dataArray) {

        if (tableCellGroup != null) {
            tableCellGroup.removeAllViews();
        }
        for (int i = 0; i < dataArray.size(); i += 2) {

            TableRow.LayoutParams tableRowParams =
                    new TableRow.LayoutParams
                            (TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 2);

            TableRow tableRow = new TableRow(context);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(tableRowParams);
            final int currentIndex = i;
            int nextIndex = i + 1;

            // nextIndex equals the size only on the last pass over an odd-length list, for example
            // i = 4 with five cells.
            if (nextIndex == dataArray.size() && dataArray.size() % 2 != 0) {
                linearLayout.addView(createClampMeterCell(currentIndex, linearLayout, null));
                linearLayout.addView(createClampMeterCell(currentIndex, linearLayout, dataArray.get(currentIndex)));
            } else {
                linearLayout.addView(createClampMeterCell(currentIndex, linearLayout, dataArray.get(currentIndex)));
                linearLayout.addView(createClampMeterCell(nextIndex, linearLayout, dataArray.get(nextIndex)));
            }
            tableRow.addView(linearLayout);
            tableCellGroup.addView(tableRow);
        }
    }

    /**
     * Inflates one cell view, copies the card's logged flag into it and fills it from measureCell.
     * A null measureCell gives a blank placeholder with no leg or unit text. Taps on an unlogged
     * cell go to selectClampMeterCell with this index.
     */
    public View createClampMeterCell(final Integer cellIndex, LinearLayout cellGroup, final ClampMeterCell measureCell) {
        final View clampMeterView = LayoutInflater.from(context).inflate(R.layout.clamp_meter_cell, cellGroup, false);
        final ClampMeterCell clampMeterCell = new ClampMeterCell(clampMeterView, context);

        clampMeterCell.isLogged = isLogged;
        dataArr.get(cellIndex).clampMeterCell = clampMeterView;

        // mutate lets the gray filter apply to this cell's edit-field background alone rather than
        // to a drawable state shared with other views.
        clampMeterCell.edValueLabel.getBackground().mutate().setColorFilter(context.getResources().getColor(R.color.gray_4), PorterDuff.Mode.SRC_ATOP);

        if (measureCell != null && measureCell.label != null) {
            // A cell with an empty label is shown under its name, so SEER and EER display those
            // names. The change is written back into the cell. The blank spot stays empty because
            // its name is empty too.
            measureCell.label = (measureCell.label.equals("") ? measureCell.name : measureCell.label);
            clampMeterCell.updateCell(measureCell);
        } else {
            clampMeterCell.legLabel.setText("");
            clampMeterCell.unitLabel.setText("");
        }

        clampMeterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the flag captured at creation, so a view drawn before setLoggedMode(true)
                // stays tappable until the table is redrawn.
                if (!clampMeterCell.isLogged) {
                    selectClampMeterCell(cellIndex, clampMeterView);
                }
            }
        });
        return clampMeterView;
    }

    /**
     * Modal notice whose single OK button only dismisses it. onLogSCValues shows it and drops the
     * reading when the parameter codes are not the expected ones.
     */
    public void showWrongPositionAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.pop_up_sc_position_alert, null, false);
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
     * Only the PF cell reacts to taps. Its value label is swapped for a decimal-number field
     * seeded with the shown text, the keyboard is forced open, and edits are tracked until Done or
     * loss of focus.
     */
    public void selectClampMeterCell(Integer cellIndex, View cellView) {
        if (dataArr.get(cellIndex).name.equalsIgnoreCase("pf")) {
            final EditText editText = cellView.findViewById(R.id.ed_measure_value);
            final TextView valueLbl = cellView.findViewById(R.id.clamp_meter_value_lbl);
            editText.setVisibility(View.VISIBLE);
            valueLbl.setVisibility(View.GONE);
            editText.setText(valueLbl.getText().toString());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            addOnChangeListener(editText, cellIndex);
            captureAction(editText, valueLbl);
        }

    }

    /**
     * Each text change rewrites powerFactor and the PF cell. Text that passes Util.isNumeric
     * becomes the factor, for example 0.85. Anything else, such as an empty field, sets the factor
     * to 0 while the cell still holds the raw text.
     */
    public void addOnChangeListener(final TextView textView, final int cellIndex) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (Util.isNumeric(textView.getText().toString())) {
                    powerFactor = Float.valueOf(textView.getText().toString());
                } else {
                    powerFactor = 0f;
                }

                ClampMeterCell pfCell = dataArr.get(cellIndex);
                pfCell.raw_value = powerFactor;
                pfCell.value = textView.getText().toString();
            }
        });
    }

    /**
     * Done on the keyboard and loss of focus both end editing the same way: hide the field, show
     * the label, dismiss the keyboard, and redraw only the indoor table so the PF cell shows its
     * new value.
     */
    public void captureAction(final EditText editText, final TextView valueTxt){
        editText.setOnEditorActionListener (new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v,int actionId,KeyEvent event){
                // 6 is the value of EditorInfo.IME_ACTION_DONE. Other actions return false so
                // their default handling continues.
                if (actionId == 6){
                    editText.setVisibility(View.GONE);
                    valueTxt.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter, dataArr);
                    return true;
                }
                return false;
            }
        });

        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if(!hasFocus){
                editText.setVisibility(View.GONE);
                valueTxt.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter, dataArr);
            }
        });
    }

    /**
     * Averages the AAC and VAC cells of each list and multiplies the products by powerFactor and
     * the square root of the phase count. It writes kW into POWER and, when capacity and a
     * connected tool allow, writes EER and SEER.
     */
    public void calculatePowerAndEfficiency() {
        int numberOfPhases = (singlePhase ? 1 : 3);
        // These stand in when a named cell is missing from dataArr, so later writes land in a cell
        // that is not in any list.
        ClampMeterCell powerCell = new ClampMeterCell();
        ClampMeterCell seerCell = new ClampMeterCell();
        ClampMeterCell eerCell = new ClampMeterCell();

        int aCount = 0;
        double aTotal = 0;
        int vCount = 0;
        double vTotal = 0;

        // Unit is checked before name, so the line cells are averaged and only cells with neither
        // unit are matched by name; PF falls into no branch.
        for (ClampMeterCell data: dataArr) {
            if (data.unit.equals("AAC")) {
                aCount+=1;
                aTotal += data.raw_value;
            } else if (data.unit.equals("VAC")) {
                vCount+=1;
                vTotal += data.raw_value;
            } else if (data.name.equals("SEER")) {
                seerCell = data;
            } else if (data.name.equals("EER")) {
                eerCell = data;
            } else if (data.name.equals("POWER")) {
                powerCell = data;
            }
        }

        // Every cell with the unit is counted, filled or not, and an empty group gives 0.
        double aAvg = (aCount > 0 ? aTotal/aCount : 0);
        double vAvg = (vCount > 0 ? vTotal/vCount : 0);

        int outdoorAcount = 0;
        double outdoorAtotal = 0;
        int outdoorVCount = 0;
        double outdoorVTotal = 0;

        for (ClampMeterCell outdoorData: outdoorDataArr) {
            if (outdoorData.unit.equals("AAC")) {
                outdoorAcount+=1;
                outdoorAtotal += outdoorData.raw_value;
            } else if (outdoorData.unit.equals("VAC")) {
                outdoorVCount+=1;
                outdoorVTotal += outdoorData.raw_value;
            }
        }

        // The outdoor averages are guarded by the total rather than the count, so an empty list or
        // all-zero readings give 0.
        double outdoorAavg = (outdoorAtotal > 0 ? outdoorAtotal/outdoorAcount : 0);
        double outdoorVavg = (outdoorVTotal > 0 ? outdoorVTotal/outdoorVCount : 0);

        // Example: single-phase with no outdoor side, 10 A and 240 V averages and PF 0.90 give 10
        // × 240 × 0.90 × 1 = 2160 W. Three-phase multiplies by √3 ≈ 1.732 instead. A split system
        // adds the outdoor current-voltage product before scaling.
        double powerValue = ((aAvg*vAvg) + (outdoorAavg*outdoorVavg)) * powerFactor * Math.sqrt(numberOfPhases);

        // Three outcomes. With a capacity and a connected tool, the ratios are computed. With a
        // capacity but no tool, both cells ask for reconnection. With no capacity, both ask for it
        // to be entered.
        if (isSDP2Connected && capacity != null) {

            //Calculate EER
            double EERValue = capacity/powerValue;
            // EER is capacity over watts, for example 24000 / 2160 ≈ 11.1. The self-comparison is
            // false only for NaN, as from 0/0, which becomes a dash.
            eerCell.value = (EERValue == EERValue?  String.format(java.util.Locale.US, "%.1f", (float) EERValue) : "-");

            //Calculate SEER
            double SEERValue = (1.12 - Math.sqrt(1.2544-(0.08*EERValue)))/0.04;
            // Inverts EER = 1.12·SEER − 0.02·SEER² by taking the smaller root. The square root
            // turns NaN once EER exceeds 1.2544 / 0.08 = 15.68. Example: EER 10 gives (1.12 −
            // √0.4544) / 0.04 ≈ 11.15. It is formatted with six decimals here, and setLoggedValues
            // later shows two.
            seerCell.value = (SEERValue == SEERValue?  String.format(java.util.Locale.US, "%f", (float) SEERValue) : "-");


            // At 15.68 and above, SEER is replaced by the not-calculable text. That includes the
            // boundary itself, where the formula gives exactly 28.
            if (!eerCell.value.equals("-") && (Float.valueOf((float) EERValue) >= 15.68)) {
                seerCell.value = context.getString(R.string.not_calculable);
            }

            // With capacity above zero, zero power makes EER infinite. That value passes the check
            // above, so SEER is already hidden, and EER itself is then replaced by the same text.
            if (powerValue == 0) {
                eerCell.value = context.getString(R.string.not_calculable);
            }
        } else if (!isSDP2Connected && capacity != null) {
            seerCell.value = eerCell.value = context.getResources().getString(R.string.reconnect_required_tool);
        } else if (capacity == null) {
            seerCell.value = eerCell.value = context.getResources().getString(R.string.enter_CFM);
        }

        // Converts watts to kW with two decimals, for example 2160 becomes 2.16. POWER is written
        // in every branch, including when EER and SEER are not computed.
        powerCell.value = String.format(Locale.US, "%.2f", (float) powerValue/1000);
    }

    /**
     * Hides the indoor-removal button while keeping its space, then passes the four-slot array to
     * the fragment.
     */
    public void saveMeasurements() {
        deleteIndoorContainerButton.setVisibility(View.INVISIBLE);
        if (saveCallbackDelegate != null && saveCallbackDelegate instanceof ClampMeterFragment) {
            ((ClampMeterFragment)saveCallbackDelegate).onLogSCValues(toDictionary());
        }
    }

    /**
     * Slot order is indoor list, outdoor list, power factor as two-decimal text, then tag;
     * setLoggedValues reads the first three by position. The lists are the live fields themselves.
     */
    Object[] toDictionary(){
        return new Object[]{dataArr, outdoorDataArr, String.format(Locale.ENGLISH, "%.2f", powerFactor), tagLabel};
    }

    /**
     * Builds the same four-slot array from the stored JSON keys data, outdoorData, power_factor
     * and tag. Reading stops at the first JSONException, which is logged, and later slots stay
     * null; for example, a missing outdoorData leaves slots 1 to 3 null.
     */
    public static Object[] createPEDictionary(JSONObject jsonObject) {
        List<ClampMeterCell> dataArr = new ArrayList<>(0);
        List<ClampMeterCell> outdoorDataArr = new ArrayList<>(0);
        Object[] data = new Object[4];
        try {
            data[0] = createListOfCells(jsonObject.getJSONArray("data"));
            data[1] = createListOfCells(jsonObject.getJSONArray("outdoorData"));
            // The stored double is turned back into two-decimal text, for example 0.9 becomes
            // "0.90", matching toDictionary.
            data[2] = String.format(Locale.ENGLISH, "%.2f", jsonObject.getDouble("power_factor"));
            data[3] = jsonObject.get("tag");
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return data;
    }

    /**
     * Each element needs the string fields label, name, unit and value. An element missing one is
     * logged and skipped, while the rest are still read.
     */
    private static List<ClampMeterCell> createListOfCells(JSONArray dataArray) {
        List<ClampMeterCell> customData = new ArrayList<>(0);
        final int array_size = dataArray.length();
        for (int i = 0; i < array_size; i++) {
            try {
                JSONObject obj = dataArray.getJSONObject(i);
                customData.add(new ClampMeterCell(obj.getString("label"), obj.getString("name"), obj.getString("unit"), obj.getString("value")));
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return customData;
    }

    /**
     * The tag is always stored for toDictionary, but an empty one leaves the title text unchanged.
     */
    public void setTagName(String tagName) {
        tagLabel = tagName;
        if (!tagName.equals("")) {
            titleLog.setText(tagName);
        }
    }

    /**
     * Only ever switches the text to edit; false leaves the current text alone.
     */
    public void setTagButtonText(Boolean tagAdded) {
        if (tagAdded){
            tagButton.setText("edit");
        }
    }

    /**
     * Stores one meter reading in the two cells at leg: bData, whose code must be AAC, goes to the
     * first cell, and aData, coded VAC, to the second. checkAndPerformTest then runs with leg
     * still on this pair, and only afterwards does leg move on by two.
     */
    public void onLogSCValues(String data) {
        try {
            JSONObject sdpData = new JSONObject(data);
            String aValue = sdpData.getString("aData");
            String vValue = sdpData.getString("bData");
            String aUnit = sdpData.getString("aParameterCode");
            String vUnit = sdpData.getString("bParameterCode");

            // Any other pairing of codes shows the position alert; nothing is stored and leg stays
            // where it is.
            if (!aUnit.equals("VAC") || !vUnit.equals("AAC")) {
                showWrongPositionAlert();
                return;
            }

            // Outdoor cells are filled first while a split system still has free outdoor slots
            boolean isOutdoorCell = isSplitSystem && leg < outdoorDataArr.size() - 1;
            // Indoor positions are offset by the outdoor count. A three-phase split has six
            // outdoor slots, so leg 6 fills dataArr 0 and 1; a single-phase split has four, so leg
            // 4 fills dataArr 0 and 1. Without a split the offset is 0.
            ClampMeterCell measurementCell = (ClampMeterCell)(isOutdoorCell ?  outdoorDataArr.get(leg): dataArr.get(leg - outdoorDataArr.size()));
            ClampMeterCell measurementCell2 = (ClampMeterCell)(isOutdoorCell ? outdoorDataArr.get(leg + 1): dataArr.get((leg + 1) - outdoorDataArr.size()));

            measurementCell.value = vValue;
            // The cell keeps the meter's text for display, while raw_value holds the parsed number
            // used in the averages.
            measurementCell.raw_value = Double.valueOf(vValue);

            // A second cell with an empty unit is the blank spot or the outdoor padding, so its
            // text is left untouched.
            if (!measurementCell2.unit.equals("")) {
                measurementCell2.value = aValue;
                measurementCell2.raw_value = Double.valueOf(aValue);
            }

            checkAndPerformTest();
            leg +=2;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the flag and the visibility of the labels and button. The outdoor list is
     * rebuilt by the next populateData, for example through setPhase.
     */
    public void setSplitSystem(Boolean value) {
        isSplitSystem = value;
        if (value) {
            outdoorLabel.setVisibility(View.VISIBLE);
            indoorLabel.setVisibility(View.VISIBLE);
            deleteIndoorContainerButton.setVisibility(View.VISIBLE);
        } else {
            outdoorLabel.setVisibility(View.GONE);
            indoorLabel.setVisibility(View.GONE);
            deleteIndoorContainerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the outdoor measurements and shifts leg so it points at the same indoor slot without
     * the outdoor offset.
     */
    public void onDeleteIndoorContainerButtonTapped() {
        setSplitSystem(false);
        outdoorDataArr.clear();
        int i = 0;
        for (ClampMeterCell cell: outdoorDataArr) {
            dataArr.get(i).value = cell.value;
            dataArr.get(i).raw_value = cell.raw_value;
            i++;
        }

        // Example: three-phase leg 8 (outdoor done plus one indoor pair) becomes 2, and
        // single-phase leg 6 becomes 2. A leg at or below the outdoor count, meaning no indoor
        // reading yet, becomes 0.
        if (leg > 4 && singlePhase) {
            leg = leg - 4;
        } else if (leg <= 4 && singlePhase){
            leg = 0;
        } else if (leg > 6 && !singlePhase) {
            leg = leg -6;
        } else if (leg <= 6 && !singlePhase) {
            leg = 0;
        }
        // The check expects the slot of the last stored pair, which is two before the next slot.
        leg -= 2;
        // With the split flag now off, the non-split thresholds apply. A card whose indoor pairs
        // are all stored is therefore calculated and saved, for example three-phase leg 12 checked
        // as 4.
        checkAndPerformTest();
        leg += 2;
    }

    /**
     * Ignored on logged cards. Flips the selector and asks the fragment to switch to 1 phase
     * (selected) or 3 phases; singlePhase itself is not changed here.
     */
    public void onTogglePhaseButtonTapped() {
        if (isLogged) {
            return;
        }

        phasesLl.setSelected(!phasesLl.isSelected());
        Integer phase = (phasesLl.isSelected() ? 1 : 3);
        if (delegate != null && delegate instanceof ClampMeterFragment) {
            ((ClampMeterFragment) delegate).togglePhase(phase);
        }
    }


    /**
     * True means collapsed, with a down arrow and the body hidden. False shows the body with an up
     * arrow.
     */
    public void setCollapsedExpandedValue(Boolean value) {
        if (!value) {
            collapseExpandIv.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_arrow_up));
            expandedView.setVisibility(View.VISIBLE);
        } else {
            collapseExpandIv.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_arrow_down));
            expandedView.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms before asking the fragment to delete this logged card by index. The fragment is
     * called only when the delete callback is registered as onDeleteSCValues on a
     * ClampMeterFragment.
     */
    public void onDeleteButtonTapped() {
        final ViewConfirmDialog confirmDialog = new ViewConfirmDialog();
        // The context must be a MeasurementsViewActivity, since the dialog is shown from it.
        confirmDialog.showConfirmDialog((MeasurementsViewActivity) context, context.getString(R.string.warning_pop_up_title), context.getString(R.string.confirmation_delete_logged_values_subtitle), context.getString(R.string.confirmation_delete_logged_values), "", "");

        confirmDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteCallbackDelegate != null && deleteCallback.equals("onDeleteSCValues") && deleteCallbackDelegate instanceof ClampMeterFragment) {
                    ((ClampMeterFragment)deleteCallbackDelegate).onDeleteSCValues(index);
                    confirmDialog.dismiss();
                }
            }
        });

        confirmDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               confirmDialog.dismiss();
            }
        });

    }

    /**
     * After confirmation, hides the SEER delete button first and then clears the cell. The order
     * matters because removeValueFromCellWithName compares the two buttons' visibility.
     */
    public void onSeerDeleteButtonTapped() {
        final ViewConfirmDialog confirmDialog = new ViewConfirmDialog();
        confirmDialog.showConfirmDialog((MeasurementsViewActivity) context, context.getString(R.string.warning_pop_up_title), context.getString(R.string.confirmation_delete_logged_values_subtitle), context.getString(R.string.confirmation_delete_logged_values), "", "");

        confirmDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSEERButton.setVisibility(View.GONE);
                removeValueFromCellWithName("SEER");
                confirmDialog.dismiss();
            }
        });

        confirmDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Same flow for EER: the button is hidden before clearing so that the visibility comparison
     * sees the change.
     */
    public void onEerDeleteButtonTapped() {
        final ViewConfirmDialog confirmDialog = new ViewConfirmDialog();
        confirmDialog.showConfirmDialog((MeasurementsViewActivity) context, context.getString(R.string.warning_pop_up_title), context.getString(R.string.confirmation_delete_logged_values_subtitle), context.getString(R.string.confirmation_delete_logged_values), "", "");

        confirmDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteEERButton.setVisibility(View.GONE);
                removeValueFromCellWithName("EER");
                confirmDialog.dismiss();
            }
        });

        confirmDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Blanks the named cell's value and label; a blank label is redrawn as the cell name. Once the
     * EER and SEER delete buttons share a visibility, for example after both are hidden, both
     * cells are removed from dataArr. The fragment then gets the card index and the updated array
     * to reload. The indoor table is redrawn in every case.
     */
    public void removeValueFromCellWithName(String cellName) {
        ClampMeterCell measurementCell = getCellWithName(cellName);
        if (measurementCell != null) {
            measurementCell.value = "";
            measurementCell.label = "";
            if (deleteSEERButton.getVisibility() == deleteEERButton.getVisibility()) {
                dataArr.remove(getCellWithName("SEER"));
                dataArr.remove(getCellWithName("EER"));
                if (reloadTableDelegate != null && reloadTableCallback.equals("onUpdateSCValues") && reloadTableDelegate instanceof ClampMeterFragment) {
                    ((ClampMeterFragment)reloadTableDelegate).onUpdateSCValues(new Object[]{index, toDictionary()});
                }
            }
        }
        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter, dataArr);
    }

    /**
     * Searches the indoor list only and returns the first cell whose name matches exactly, or
     * null.
     */
    public ClampMeterCell getCellWithName(String cellName) {
        for (ClampMeterCell measurementCell: dataArr) {
            if (measurementCell.name.equals(cellName)) {
                return measurementCell;
            }
        }

        return null;
    }


    /**
     * Runs with leg on the pair just stored. A split system computes without saving once its
     * outdoor side is complete: single-phase at leg 2, three-phase at leg 4. Calculation plus
     * saving happens when the indoor side is complete: non-split single-phase at leg 2, any
     * non-split card from leg 4, split single-phase at leg 6, and any leg above 9, which covers
     * split three-phase at leg 10. Both tables are redrawn every time.
     */
    public void checkAndPerformTest() {
        if (
                (isSplitSystem && singlePhase && leg == 2)
                        || (isSplitSystem && !singlePhase && leg == 4)
        ) {
            calculatePowerAndEfficiency();
        }

        if (
                (singlePhase && !isSplitSystem && leg == 2)
                        || (leg > 3 && !isSplitSystem)
                        || (singlePhase && isSplitSystem && leg == 6)
                        || (leg > 9)
        ) {
            calculatePowerAndEfficiency();
            saveMeasurements();
        }

        loadPowerEfficiencyWithClampMeterCells(tableIndoorClampMeter, dataArr);
        loadPowerEfficiencyWithClampMeterCells(tableOutdoorClampMeter, outdoorDataArr);
    }

    /**
     * Does nothing for this card.
     */
    @Override
    public void onClampMeterTagsReceived(String tagsArray) {

    }

    //Delegate setters
    public void setCallbackForDeleteButton(ClampMeterFragment saveButtonCallbackDelegate, String dataMethod, Integer index1) {
        // This is the only place index is set, so it must be called before tag, collapse or reload
        // actions send the index.
        this.deleteCallbackDelegate = saveButtonCallbackDelegate;
        this.deleteCallback = dataMethod;
        this.index = index1;
    }

    public void setCallbackForLogButton(ClampMeterFragment saveButtonCallbackDelegate,String saveMethod) {
        this.saveCallbackDelegate = saveButtonCallbackDelegate;
        this.logCallback = saveMethod;
    }

    /**
     * reloadTableDelegate is held as Object, so the instanceof check in
     * removeValueFromCellWithName decides whether it is called.
     */
    public void setCallbackForReloadTable(ClampMeterController reloadTableCallbackDelegate, String dataMethod) {
        this.reloadTableCallback = dataMethod;
        this.reloadTableDelegate = reloadTableCallbackDelegate;
    }

    public void setCallbackForTagButton(ClampMeterController tagButtonCallbackDelegate, String dataMethod, Integer index1) {
        this.tagCallbackDelegate = tagButtonCallbackDelegate;
        this.tagCallback = dataMethod;
    }
    /**
     * Receives the phase toggles and collapse taps; both are skipped while it is null.
     */
    public void setDelegate(ClampMeterFragment callbackDelegate) {
        this.delegate = callbackDelegate;
    }
}
