/*
 * Builds and shows a modal dialog where the user picks which measurement of one tool to trend,
 * plus its line style, line colour and Y-axis limits. showTrendingSetupDialog drives everything.
 * It fills parallel code and display-name lists for the tool through setToolItems and
 * setParameterType. It then removes parameters and colours already used by other trended values
 * held by the activity's trending fragment, loads what remains into NumberPickers and, when
 * editing, preselects the previous choice. Each picker sits behind a summary TextView: tapping the
 * text opens the picker, and its confirm button writes the choice back into the text and into
 * itemCode, lineStyle or lineColor, while getParametersInfo reports the confirmed choices as a
 * string map.
 */
package com.dallevan.decom.fp.Trending;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One instance holds the state of one dialog; the populate methods append to the list fields
 * rather than replacing them, and setColorsAvailable and checkParameterTypeNotUsed later remove
 * entries from them.
 */
public class SelectTrendingSetupPopUp {

    /**
     * Created in showTrendingSetupDialog; every populate method reads strings and colours through
     * its context, so none of them can run before the dialog exists.
     */
    Dialog dialog;
    TextView closeBtn;
    MeasurementsViewActivity activity;
    public NumberPicker parameterPicker;
    public TextView txtParameter, txtLineStyle;
    TextView txtYMax, txtYMin, txtTitle, btnRemove, btnDone;
    NumberPicker lineStylePicker, lineColorPicker;
    public Tool toolSelected;
    LinearLayout buttonsContainer;
    /**
     * Labels for the style picker; index 0 starts as the solid-line label and index 1 as the dash
     * label, until setColorsAvailable drops a style whose colours are all taken.
     */
    final List<String> lineTypeOptionsList = new ArrayList<>();
    /**
     * Colour names offered for solid lines, kept index-aligned with currentLineColorsItems so that
     * removing a colour removes it from both lists at the same position.
     */
    final List<String> lineColorsOptionsList = new ArrayList<>();
    /**
     * Colour names offered for dashes, kept index-aligned with currentDashColorsItems in the same
     * way.
     */
    final List<String> dashColorsOptionsList = new ArrayList<>();
    /**
     * Parameter codes for the selected tool, index-aligned with currentToolItemsNames; one picker
     * position selects both the name to show and the code to store in itemCode.
     */
    List<String> currentToolCodeItems = new ArrayList<>();
    List<String> currentToolItemsNames = new ArrayList<>();
    final List<String> airSideItems = new ArrayList<>();
    final List<String> refrigerantItems = new ArrayList<>();
    final List<String> electricalItems = new ArrayList<>();
    final List<String> evacuationItems = new ArrayList<>();
    /**
     * Colour ints added in the same order as the colour names in populateLineOptions, so position
     * i here matches position i in both colour-name lists before any pruning.
     */
    final List<Integer> colorsItems = new ArrayList<>();
    /**
     * Colours still free for solid lines, a pruned copy of colorsItems made by setColorsAvailable;
     * setLineStyleOption maps colour-picker positions back to ints through it.
     */
    List<Integer>  currentLineColorsItems = new ArrayList<>();
    List<Integer> currentDashColorsItems = new ArrayList<>();
    /**
     * Code of the chosen parameter, taken from the parameter picker or from the previous parameter
     * being edited.
     */
    public String itemCode;
    /**
     * lineStyle holds the label text (trending_line_label or trending_dash_label), the form
     * compared against stored values; lineColor holds a colour int written as a decimal string and
     * later read back with Integer.parseInt.
     */
    public String lineStyle, lineColor;
    final List<String> airSideCodeItems = new ArrayList<>();
    final List<String> refrigerantCodeItems = new ArrayList<>();
    final List<String> clampMeterCodeItems = new ArrayList<>();
    final List<String> evacuationCodeItems = new ArrayList<>();

    /**
     * These five codes line up by position with the five names from populateAirSideItemsName;
     * setParameterType adds the return legend to each name.
     */
    private void populateReturnAirSideCodeItems() {
        airSideCodeItems.add("rdb");
        airSideCodeItems.add("rwb");
        airSideCodeItems.add("rrh");
        airSideCodeItems.add("rdp");
        airSideCodeItems.add("rEnthalpy");
    }

    private void populateSupplyAirSideCodeItems() {
        airSideCodeItems.add("sdb");
        airSideCodeItems.add("swb");
        airSideCodeItems.add("srh");
        airSideCodeItems.add("sdp");
        airSideCodeItems.add("sEnthalpy");
    }

    /**
     * Interleaves return and supply codes, matching position for position the return/supply name
     * pairs from populateLegacyAirSideItemsName.
     */
    private void populateLegacyAirSideCodeItems(){
        airSideCodeItems.add("rdb");
        airSideCodeItems.add("sdb");
        airSideCodeItems.add("rwb");
        airSideCodeItems.add("swb");
        airSideCodeItems.add("rrh");
        airSideCodeItems.add("srh");
        airSideCodeItems.add("rdp");
        airSideCodeItems.add("sdp");
        airSideCodeItems.add("rEnthalpy");
        airSideCodeItems.add("sEnthalpy");
    }

    private void populateSuctionRefrigerantSideCodeItemsPressure() {
        refrigerantCodeItems.add("slp");
    }

    private void populateLiquidRefrigerantSideCodeItemsPressure() {
        refrigerantCodeItems.add("llp");
    }

    private void populateSuctionRefrigerantSideCodeItemsTemperature() {
        refrigerantCodeItems.add("slt");
    }

    private void populateLiquidRefrigerantSideCodeItemsTemperature() {
        refrigerantCodeItems.add("llt");
    }

    /**
     * Eight codes whose order must match the eight names from populateLegacyRefrigerantItemsName,
     * since removals and lookups use shared indexes.
     */
    private void populateLegacyRefrigerantCodeItems() {
        refrigerantCodeItems.add("slp");
        refrigerantCodeItems.add("llp");
        refrigerantCodeItems.add("slt");
        refrigerantCodeItems.add("llt");
        refrigerantCodeItems.add("slv");
        refrigerantCodeItems.add("llv");
        refrigerantCodeItems.add("ash");
        refrigerantCodeItems.add("asc");
    }

    /**
     * Same eight codes in the same order as the legacy list, aligned with
     * populateSMANRefrigerantItemsName.
     */
    private void populateSMANRefrigerantCodeItems() {
        refrigerantCodeItems.add("slp");
        refrigerantCodeItems.add("llp");
        refrigerantCodeItems.add("slt");
        refrigerantCodeItems.add("llt");
        refrigerantCodeItems.add("slv");
        refrigerantCodeItems.add("llv");
        refrigerantCodeItems.add("ash");
        refrigerantCodeItems.add("asc");
    }

    /**
     * Two codes matched by position to the two names from populateElectricalItemsName.
     */
    private void populateClampMeterCodeItems() {
        clampMeterCodeItems.add("cm_aData");
        clampMeterCodeItems.add("cm_bData");
    }

    private void populateEvacuationCodeItems() {
        evacuationCodeItems.add("microns");
    }

    /**
     * Names without a side prefix; setParameterType prepends the supply or return legend to each
     * one.
     */
    public void populateAirSideItemsName() {
        airSideItems.add(dialog.getContext().getResources().getString(R.string.lbl_dry_bulb));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.lbl_wet_bulb));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.lbl_relative_humidity));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.lbl_dew_point));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.lbl_enthalpy));
    }

    /**
     * Ten names in return/supply pairs, matching populateLegacyAirSideCodeItems entry for entry.
     */
    public void populateLegacyAirSideItemsName() {
        airSideItems.add(dialog.getContext().getResources().getString(R.string.return_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_dry_bulb));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.supply_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_dry_bulb));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.return_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_wet_bulb));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.supply_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_wet_bulb));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.return_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_relative_humidity));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.supply_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_relative_humidity));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.return_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_dew_point));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.supply_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_dew_point));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.return_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_enthalpy));
        airSideItems.add(dialog.getContext().getResources().getString(R.string.supply_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_enthalpy));
    }

    private void populateLegacyRefrigerantItemsName() {
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.suction_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_pressure));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.liquid_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_pressure));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.suction_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_temperature));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.liquid_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_temperature));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.lbl_vapor_saturation));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.lbl_liquid_saturation));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.lbl_actual_superheat));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.lbl_actual_subcooling));
    }

    private void populateSMANRefrigerantItemsName() {
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.suction_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_pressure));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.liquid_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_pressure));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.suction_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_temperature));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.liquid_label) + " " + dialog.getContext().getResources().getString(R.string.lbl_temperature));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.lbl_vapor_saturation));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.lbl_liquid_saturation));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.lbl_actual_superheat));
        refrigerantItems.add(dialog.getContext().getResources().getString(R.string.lbl_actual_subcooling));
    }

    public void populateElectricalItemsName() {
        electricalItems.add(dialog.getContext().getString(R.string.electrical) + " " + dialog.getContext().getString(R.string.trending_a_data_label));
        electricalItems.add(dialog.getContext().getString(R.string.electrical) + " " + dialog.getContext().getString(R.string.trending_b_data_label));
    }

    public void populateEvacuationItemsName() {
        evacuationItems.add(dialog.getContext().getString(R.string.evacuation));
    }

    /**
     * Must run before setColorsAvailable, which copies this list to build the free line and dash
     * colour lists.
     */
    public void populateColorItems() {
        colorsItems.add(dialog.getContext().getResources().getColor(R.color.blue_2));
        colorsItems.add(dialog.getContext().getResources().getColor(R.color.red));
        colorsItems.add(dialog.getContext().getResources().getColor(R.color.k_black));
        colorsItems.add(dialog.getContext().getResources().getColor(R.color.yellow_button));
        colorsItems.add(dialog.getContext().getResources().getColor(R.color.green));
    }

    /**
     * Fills the style labels and both colour-name lists; setColorsAvailable calls it and then
     * prunes the results.
     */
    public void populateLineOptions() {
        lineTypeOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_line_label));
        lineTypeOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_dash_label));

        lineColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_blue_label));
        lineColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_red_label));
        lineColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_black_label));
        lineColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_yellow_label));
        lineColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_green_label));

        dashColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_blue_label));
        dashColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_red_label));
        dashColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_black_label));
        dashColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_yellow_label));
        dashColorsOptionsList.add(dialog.getContext().getResources().getString(R.string.trending_green_label));
    }

    /**
     * The activity must be a MeasurementsViewActivity or the cast throws ClassCastException. When
     * previousParameter has a null name, the first free parameter is chosen and style and colour
     * come from the pickers; otherwise that parameter, style and colour are preselected.
     */
    public void showTrendingSetupDialog(Activity activity, String tile, Tool toolSelected, MeasurementValue previousParameter) {
        this.activity = (MeasurementsViewActivity) activity;
        dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close the dialog; the close view wired below
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.select_trending_setup_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn = dialog.findViewById(R.id.trending_setup_close_btn);
        txtTitle = dialog.findViewById(R.id.txt_trending_dialog_title);
        txtParameter = dialog.findViewById(R.id.trending_parameter_value_label);
        txtLineStyle = dialog.findViewById(R.id.trending_line_style_value_label);
        txtYMax = dialog.findViewById(R.id.trending_y_max_value_label);
        txtYMin = dialog.findViewById(R.id.trending_y_min_value_label);
        btnRemove = dialog.findViewById(R.id.btn_remove_dialog);
        btnDone = dialog.findViewById(R.id.btn_done_dialog);
        LinearLayout pickerContainerParameter = dialog.findViewById(R.id.trending_picker_container_parameter);
        LinearLayout pickerContainerLineStyle = dialog.findViewById(R.id.trending_picker_container_line_style);
        LinearLayout pickerContainerYMax = dialog.findViewById(R.id.y_max_picker_container);
        LinearLayout pickerContainerYMin = dialog.findViewById(R.id.y_min_picker_container);
        buttonsContainer = dialog.findViewById(R.id.trending_btn_container);
        parameterPicker = dialog.findViewById(R.id.trending_picker_parameter);
        lineStylePicker = dialog.findViewById(R.id.picker_line_style);
        lineColorPicker = dialog.findViewById(R.id.picker_colors);
        NumberPicker yMaxPicker = dialog.findViewById(R.id.y_max_picker);
        NumberPicker yMinPicker = dialog.findViewById(R.id.y_min_picker);
        Button btnNumberParameterPicker = dialog.findViewById(R.id.btn_number_picker_parameter);
        Button btnNumberLineStylePicker = dialog.findViewById(R.id.btn_number_picker_line_style);
        Button btnYMax = dialog.findViewById(R.id.btn_y_max_picker);
        Button btnYMin = dialog.findViewById(R.id.btn_y_min_picker);
        // Codes are built before names, and both before checkParameterTypeNotUsed, which removes
        // entries from both lists at the same index to keep them aligned.
        currentToolCodeItems = setToolItems(toolSelected);
        currentToolItemsNames = setParameterType(toolSelected);
        this.toolSelected = toolSelected;
        checkParameterTypeNotUsed(toolSelected, previousParameter);
        // Taken after pruning, so a picker position indexes both this array and
        // currentToolCodeItems.
        String[] parameterArray = currentToolItemsNames.toArray(new String[0]);
        populateColorItems();
        // Passing the edited entry's code keeps its own colour selectable while removing colours
        // used by every other trended entry.
        setColorsAvailable(previousParameter.name);

        // Switching style refills the colour picker with that style's free colours and resets it
        // to the first one, because a position in one colour list does not match the other list.
        lineStylePicker.setOnValueChangedListener((NumberPicker.OnValueChangeListener) (picker, oldVal, newVal) -> {
            String[] lineColors;
            if(newVal==0){
                lineColors = lineColorsOptionsList.toArray(new String[0]);
            }else{
                lineColors = dashColorsOptionsList.toArray(new String[0]);
            }
            setPickerOptions(lineColorPicker, lineColors, lineColors[0]);
        });

        // With a single parameter the picker is not loaded and the summary text gets no click
        // listener, so that parameter cannot be changed.
        if (parameterArray.length != 1) {
            setPickerOptions(parameterPicker, parameterArray, parameterArray[0]);
            txtParameter.setOnClickListener(view -> {
                txtParameter.setVisibility(View.GONE);
                pickerContainerParameter.setVisibility(View.VISIBLE);
                displayButtons();
            });
        }

        // New entry: the first remaining parameter is chosen, and setLineStyleOption reads the
        // style and colour pickers at the positions setColorsAvailable left them.
        if (previousParameter == null || previousParameter.name == null) {
            txtParameter.setText(parameterArray[0]);
            itemCode = currentToolCodeItems.get(0);
            setLineStyleOption();
        } else {
            // The edited code was exempt from pruning, so indexOf finds it, and the same index
            // picks its display name because the two lists are aligned.
            txtParameter.setText(parameterArray[currentToolCodeItems.indexOf(previousParameter.name)]);
            parameterPicker.setValue(currentToolCodeItems.indexOf(previousParameter.name));
            itemCode = previousParameter.name;
            int indexLineColor;
            // The stored style is the label text, so it is compared with trending_line_label,
            // while the summary shows the trending_line title instead.
            if (previousParameter.lineStyle.equals(dialog.getContext().getResources().getText(R.string.trending_line_label))) {
                lineStylePicker.setValue(0);
                txtLineStyle.setText(dialog.getContext().getResources().getText(R.string.trending_line));
                // The stored colour string is parsed back to an int and looked up among free line
                // colours; setColorsAvailable kept this entry's colour free, so the index names a
                // real colour-picker row.
                indexLineColor = currentLineColorsItems.indexOf(Integer.parseInt(previousParameter.lineColor));
            } else {
                // If only one style survived it sits at index 0, so the dash choice is position 0
                // rather than 1.
                lineStylePicker.setValue(lineTypeOptionsList.size() <= 1 ? 0 : 1);
                String[] dashColors = dashColorsOptionsList.toArray(new String[0]);
                // When both styles exist the colour picker still holds line colours from
                // setColorsAvailable, so it is reloaded with dash colours before the stored index
                // is applied.
                setPickerOptions(lineColorPicker, dashColors, dashColors[0]);
                txtLineStyle.setText(dialog.getContext().getResources().getText(R.string.trending_dash));
                indexLineColor = currentDashColorsItems.indexOf(Integer.parseInt(previousParameter.lineColor));
            }
            lineStyle = previousParameter.lineStyle;
            lineColor = previousParameter.lineColor;
            // The summary text is drawn in the stored colour, the same way setLineStyleOption
            // shows a freshly confirmed choice.
            txtLineStyle.setTextColor(Integer.parseInt(previousParameter.lineColor));
            lineColorPicker.setValue(indexLineColor);
        }

        // Each Y limit offers only Automatic or one fixed value; the confirmed label goes to the
        // summary text, which getParametersInfo returns as is.
        String[] yMaxArray = {"Automatic", "10"};
        setPickerOptions(yMaxPicker, yMaxArray, "Automatic");
        String[] yMinArray = {"Automatic", "0"};
        setPickerOptions(yMinPicker, yMinArray, "Automatic");
        txtTitle.setText(tile);

        // Dismissing does not reset itemCode, lineStyle or lineColor; they keep whatever was last
        // confirmed.
        closeBtn.setOnClickListener(view -> dialog.dismiss());
        // Confirms the parameter picker: its position selects both the shown name and the stored
        // code from the aligned lists.
        btnNumberParameterPicker.setOnClickListener(view -> {
            txtParameter.setVisibility(View.VISIBLE);
            pickerContainerParameter.setVisibility(View.GONE);
            txtParameter.setText(parameterArray[parameterPicker.getValue()]);
            itemCode = currentToolCodeItems.get(parameterPicker.getValue());
            displayButtons();
        });
        txtLineStyle.setOnClickListener(view -> {
            txtLineStyle.setVisibility(View.GONE);
            pickerContainerLineStyle.setVisibility(View.VISIBLE);
            displayButtons();
        });
        // Confirming the style recomputes both lineStyle and lineColor from the style and colour
        // pickers together.
        btnNumberLineStylePicker.setOnClickListener(view -> {
            txtLineStyle.setVisibility(View.VISIBLE);
            pickerContainerLineStyle.setVisibility(View.GONE);
            setLineStyleOption();
            displayButtons();
        });
        // Unlike the parameter and style confirms, the Y limit confirms set no field; the limits
        // are read back later from these text views.
        btnYMax.setOnClickListener(view -> {
            txtYMax.setVisibility(View.VISIBLE);
            pickerContainerYMax.setVisibility(View.GONE);
            txtYMax.setText(yMaxArray[yMaxPicker.getValue()]);
        });
        btnYMin.setOnClickListener(view -> {
            txtYMin.setVisibility(View.VISIBLE);
            pickerContainerYMin.setVisibility(View.GONE);
            txtYMin.setText(yMinArray[yMinPicker.getValue()]);
        });
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Done and Remove stay hidden while the parameter or style picker is open, so an unconfirmed
     * picker position cannot be submitted; the Y limit pickers do not affect this.
     */
    public void displayButtons(){
        if(txtParameter.getVisibility()==View.VISIBLE && txtLineStyle.getVisibility()==View.VISIBLE){
            buttonsContainer.setVisibility(View.VISIBLE);
        }else{
            buttonsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Example: if another entry uses a solid red line, red's index 1 is removed from
     * lineColorsOptionsList and from the line copy, leaving blue, black, yellow and green at
     * indexes 0 to 3 in both. An entry whose style is not the solid-line label is treated as a
     * dash.
     */
    public void setColorsAvailable(String parameterName){
        List<Integer> linesColorsItemsCopy = new ArrayList<>(colorsItems);
        List<Integer>  dashesColorsItemsCopy = new ArrayList<>(colorsItems);
        populateLineOptions();
        // Drop colors already taken by other trended parameters, separately for lines and dashes
        for(MeasurementValue parameter : this.activity.getTrendingFragment().trending.getLinkToolsValues()){
            if(parameter.name!=null && !parameter.name.equals(parameterName)){
                // Index 0 still holds the solid-line label here, because style labels are removed
                // only after the loop.
                if(lineTypeOptionsList.get(0).equals(parameter.lineStyle)){
                    // The colour is looked up in the pruned copy rather than colorsItems, because
                    // earlier removals have shifted positions in the name list.
                    int indexColor = linesColorsItemsCopy.indexOf(Integer.valueOf(parameter.lineColor));
                    lineColorsOptionsList.remove(indexColor);
                    linesColorsItemsCopy.remove(indexColor);
                }else{
                    int indexColor = dashesColorsItemsCopy.indexOf(Integer.valueOf(parameter.lineColor));
                    dashColorsOptionsList.remove(indexColor);
                    dashesColorsItemsCopy.remove(indexColor);
                }
            }
        }
        // Published for setLineStyleOption and the edit path, which map colour-picker positions
        // back to colour ints.
        currentLineColorsItems = linesColorsItemsCopy;
        currentDashColorsItems = dashesColorsItemsCopy;
        // A style with no free colour left is dropped from the style picker.
        if(linesColorsItemsCopy.size()==0){
            lineTypeOptionsList.remove(0);
        }
        if(dashesColorsItemsCopy.size()==0){
            lineTypeOptionsList.remove(1);
        }

        String[] lineTypesArray =  lineTypeOptionsList.toArray(new String[0]);
        setPickerOptions(lineStylePicker, lineTypesArray, lineTypesArray[0]);

        // With one style left, the colour picker shows that style's colours; with both, position 0
        // is the solid line, so line colours are shown, matching the value-0 rule in the style
        // listener.
        if(lineTypeOptionsList.size()==1){
            if(lineTypeOptionsList.get(0).equals(dialog.getContext().getString(R.string.trending_line_label))){
                String[] lineColors =  lineColorsOptionsList.toArray(new String[0]);
                setPickerOptions(lineColorPicker, lineColors, lineColors[0]);
            }else{
                String[] lineColors =  dashColorsOptionsList.toArray(new String[0]);
                setPickerOptions(lineColorPicker, lineColors, lineColors[0]);
            }
        }else{
            String[] lineColors =  lineColorsOptionsList.toArray(new String[0]);
            setPickerOptions(lineColorPicker, lineColors, lineColors[0]);
        }
    }

    /**
     * Returns the class's own list fields rather than copies, so pruning in
     * checkParameterTypeNotUsed edits those fields; a tool that matches no case yields a new empty
     * list. For a SIKTool the device-type switch runs after the subclass checks and replaces the
     * result when it matches.
     */
    public List<String> setToolItems(Tool tool){
        List<String> itemsAvailable = new ArrayList<>();
        if (tool instanceof SIKTool) {
            if (tool instanceof SIKSMAN) {
                populateSMANRefrigerantCodeItems();
                itemsAvailable = refrigerantCodeItems;
            }else if (tool instanceof VACUUM) {
                populateEvacuationCodeItems();
                itemsAvailable = evacuationCodeItems;
            }
            SIKTool sikTool = ((SIKTool) tool);
            switch (sikTool.getDeviceType()) {
                case "BG":
                    // A true getReturnSupply selects suction codes here, and setParameterType uses
                    // the same flag to pick the suction legend, so code and name agree.
                    if (sikTool.getReturnSupply()) {
                        populateSuctionRefrigerantSideCodeItemsPressure();
                    } else {
                        populateLiquidRefrigerantSideCodeItemsPressure();
                    }
                    itemsAvailable = refrigerantCodeItems;
                    break;
                case "BF":
                    if (sikTool.getReturnSupply()) {
                        populateSuctionRefrigerantSideCodeItemsTemperature();
                    } else {
                        populateLiquidRefrigerantSideCodeItemsTemperature();
                    }
                    itemsAvailable = refrigerantCodeItems;
                    break;
                case "BH":
                    // For this type, true selects supply codes, matching legend_supply in
                    // setParameterType.
                    if (sikTool.getReturnSupply()) {
                        populateSupplyAirSideCodeItems();
                    } else {
                        populateReturnAirSideCodeItems();
                    }
                    itemsAvailable = airSideCodeItems;
                    break;
                case "CB":
                case "CA":
                    populateClampMeterCodeItems();
                    itemsAvailable = clampMeterCodeItems;
                    break;
                default:
                    break;
            }
        }

         else if(tool instanceof Device){
            switch (((Device) tool).getDeviceType()) {
                case "SC":
                    populateClampMeterCodeItems();
                    itemsAvailable = clampMeterCodeItems;
                    break;
                case "SDP2":
                    populateLegacyAirSideCodeItems();
                    itemsAvailable = airSideCodeItems;
                    break;
                case "SMAN":
                    populateLegacyRefrigerantCodeItems();
                    itemsAvailable = refrigerantCodeItems;
                    break;
            }
        }

        return itemsAvailable;
    }

    /**
     * Reads the pickers into lineStyle and lineColor and paints the summary text in that colour.
     * With two styles the style picker position decides; with one, position 0 is whichever style
     * survived, so the style comes from the list. Example: with red taken from dashes, style
     * position 1 and colour position 0 give the dash label and the int for blue.
     */
    public void setLineStyleOption(){
        String lineStyleTitle;
        String originColor;
        if(lineTypeOptionsList.size()>1){
            if(lineStylePicker.getValue()==0) {
                lineStyleTitle = dialog.getContext().getResources().getString(R.string.trending_line);
                lineStyle = dialog.getContext().getResources().getString(R.string.trending_line_label);
                originColor = String.valueOf(currentLineColorsItems.get(lineColorPicker.getValue()));
                lineColor = originColor;
            }else{
                lineStyleTitle = dialog.getContext().getResources().getString(R.string.trending_dash);
                lineStyle = dialog.getContext().getResources().getString(R.string.trending_dash_label);
                originColor = String.valueOf(currentDashColorsItems.get(lineColorPicker.getValue()));
                lineColor = originColor;
            }
        }else{
            lineStyle =  lineTypeOptionsList.get(0);
            if(lineStyle.equals(dialog.getContext().getResources().getString(R.string.trending_line_label))) {
                lineStyleTitle = dialog.getContext().getResources().getString(R.string.trending_line);
                originColor = String.valueOf(currentLineColorsItems.get(lineColorPicker.getValue()));
                lineColor = originColor;
            }else{
                lineStyleTitle = dialog.getContext().getResources().getString(R.string.trending_dash);
                originColor = String.valueOf(currentDashColorsItems.get(lineColorPicker.getValue()));
                lineColor = originColor;
            }
        }
        txtLineStyle.setText(lineStyleTitle);
        // Colours with full alpha are negative ints, and parseInt accepts the leading minus that
        // String.valueOf produced, so the same ARGB value comes back.
        txtLineStyle.setTextColor(Integer.parseInt(originColor));
    }

    /**
     * The parameter entry is the display name from the summary text, not itemCode; yMax and yMin
     * are whatever labels their summary texts hold.
     */
    public HashMap<String, String> getParametersInfo(){
        HashMap<String, String> parameterInfo = new HashMap<>();
        parameterInfo.put("parameter", (String) txtParameter.getText());
        parameterInfo.put("lineStyle", lineStyle);
        parameterInfo.put("lineColor", lineColor);
        parameterInfo.put("yMax", (String) txtYMax.getText());
        parameterInfo.put("yMin", (String) txtYMin.getText());
        return parameterInfo;
    }

    /**
     * Only entries on the same physical tool, matched by serial number, count. SIK tools match
     * entries with getTool set, and legacy Device tools match entries with getLegacyTool set.
     * Example: editing slt on an SMAN while llp is trended on it elsewhere removes llp from both
     * lists at one index and keeps slt.
     */
    public void checkParameterTypeNotUsed(Tool tool, MeasurementValue previousParameter){
        // Hide parameters of this tool that are already trended by another entry
        for(MeasurementValue parameter : this.activity.getTrendingFragment().trending.linkToolsValues){
            if(tool instanceof SIKTool && parameter.getTool()!=null && parameter.getSerialNumber().equals(tool.getSerialNumber())){
                if(parameter.name!=null && currentToolCodeItems.contains(parameter.name)){
                    // The entry being edited keeps its own code so it can be preselected and found
                    // by indexOf.
                    if(!parameter.name.equals(previousParameter.name)){
                        int indexType = currentToolCodeItems.indexOf(parameter.name);
                        currentToolItemsNames.remove(indexType);
                        currentToolCodeItems.remove(indexType);
                    }
                }
            }else if(tool instanceof Device && parameter.getLegacyTool()!=null && parameter.getSerialNumber().equals(tool.getSerialNumber())){
                if(parameter.name!=null && currentToolCodeItems.contains(parameter.name)){
                    if(!parameter.name.equals(previousParameter.name)){
                        int indexType = currentToolCodeItems.indexOf(parameter.name);
                        currentToolItemsNames.remove(indexType);
                        currentToolCodeItems.remove(indexType);
                    }
                }
            }
        }
    }

    /**
     * Builds display names aligned by position with setToolItems. For BG and BF a new one-name
     * list is created; otherwise the field list itself is returned, so later removals change that
     * field too. Device-type checks run before the SIKSMAN and VACUUM checks.
     */
    public List<String> setParameterType(Tool tool) {
        List<String> parameterType = new ArrayList<>();
        if (tool instanceof SIKTool) {
            SIKTool sikTool = ((SIKTool) tool);
            if (sikTool.getDeviceType().equals("BH")) {
                populateAirSideItemsName();
                String legendText;
                if (sikTool.getReturnSupply()) {
                    legendText = dialog.getContext().getString(R.string.legend_supply);
                } else {
                    legendText = dialog.getContext().getString(R.string.legend_return);
                }
                // Each base name gets the legend prefix, giving five names in the same order as
                // the five air-side codes.
                for(int i = 0; i<airSideItems.size(); i++){
                    parameterType.add(legendText + " " + airSideItems.get(i));
                }
            } else if (sikTool.getDeviceType().equals("BG")) {
                String legendText;
                if (sikTool.getReturnSupply()) {
                    legendText = dialog.getContext().getString(R.string.suction_label);
                } else {
                    legendText = dialog.getContext().getString(R.string.liquid_label);
                }
                parameterType.add(legendText + " " + dialog.getContext().getString(R.string.lbl_pressure));

            } else if (sikTool.getDeviceType().equals("BF")) {
                String legendText;
                if (sikTool.getReturnSupply()) {
                    legendText = dialog.getContext().getString(R.string.suction_label);
                } else {
                    legendText = dialog.getContext().getString(R.string.liquid_label);
                }
                parameterType.add(legendText + " " + dialog.getContext().getString(R.string.lbl_temperature));

            } else if (sikTool.getDeviceType().equals("CB") || sikTool.getDeviceType().equals("CA")) {
                populateElectricalItemsName();
                parameterType = electricalItems;
            } else if (tool instanceof SIKSMAN) {
                populateSMANRefrigerantItemsName();
                parameterType = refrigerantItems;

            } else if (tool instanceof VACUUM) {
                populateEvacuationItemsName();
                parameterType = evacuationItems;
            }
        }

         else if(tool instanceof Device){
            Device device = ((Device) tool);
            if(device.getDeviceType().equals("SMAN")){
                populateLegacyRefrigerantItemsName();
                parameterType = refrigerantItems;
            }else if(device.getDeviceType().equals("SDP2")){
                populateLegacyAirSideItemsName();
                parameterType = airSideItems;
            }else if(device.getDeviceType().equals("SC")){
                populateElectricalItemsName();
                parameterType = electricalItems;
            }
        }

        return parameterType;
    }

    /**
     * Clearing the old labels before changing the range keeps the picker from indexing a previous,
     * possibly shorter, label array. An empty valueCurrent selects position 0; otherwise the
     * position of the matching label is selected.
     */
    public void setPickerOptions(NumberPicker picker, String[] ListItems, String valueCurrent) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(ListItems.length - 1);
        picker.setDisplayedValues(ListItems);
        picker.setValue(!(valueCurrent.equals("")) ? Arrays.asList(ListItems).indexOf(valueCurrent) : 0);
        picker.setWrapSelectorWheel(false);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Only exposed here; this class attaches no listener to it.
     */
    public TextView getDoneButton(){
        return this.btnDone;
    }

    /**
     * Only exposed here; this class attaches no listener to it either.
     */
    public TextView getRemoveButton(){
        return this.btnRemove;
    }

}
