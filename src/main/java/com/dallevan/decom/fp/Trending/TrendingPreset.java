/*
 * A view that lets the user pick a named preset, rename it, and set that preset's minutes (1 to
 * 20) and behavior (Auto-Scroll or Auto-Zoom), all kept in the activity's trending-settings JSON
 * string. init must run once after construction: it inflates the layout, finds the widgets and
 * calls populatePreset, which reads the JSON and wires each row through options. Each row swaps
 * between a label and a picker with a confirm button. Confirming writes back through
 * saveSelectedValues or, for the preset row, updatePresetNameOrIndex, and then calls the
 * activity's TrendingFragment to save and refresh. The name array arr and presetIndex are shared
 * by the preset picker, the rename dialog and both JSON writers.
 */
package com.dallevan.decom.fp.Trending;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingPreset extends RelativeLayout {
    View view;
    final String LOG_TAG = "Trending Preset Log:";
    final String AUTO_SCROLL = "Auto-Scroll";
    final String AUTO_ZOOM = "Auto-Zoom";
    /**
     * Starts true, so the first tap on the toggle collapses the container and shows the down
     * arrow.
     */
    private boolean isExpanded = true;
    TextView presetNameValue, twMinutesValue, twBehaviorValue;
    NumberPicker presetNamePicker, twMinutesPicker, twBehaviorPicker;
    private final Context context;
    MeasurementsViewActivity activity;
    Button  presetNameBtn, twMinutesBtn, twBehaviorBtn, defaultBtn;
    ImageView editPresetName;
    RelativeLayout presetNameRLValue;
    RelativeLayout presetNameRLPicker;
    RelativeLayout twMinutesRLValue;
    RelativeLayout twMinutesRLPicker;
    RelativeLayout twBehaviorRLValue;
    RelativeLayout twBehaviorRLPicker;
    /**
     * Preset names in picker order, so a picker value is an index into it; filled by
     * populatePreset from preset_list and changed in place by the rename dialog.
     */
    String[] arr;
    /**
     * Values the reset button restores and isDefaultValues compares against; filled by
     * populateDefaultValues at the start of init.
     */
    final HashMap<String, Integer> defaultValues = new HashMap<>();
    /**
     * Index of the selected preset, kept equal to the stored preset_index and used to tell whether
     * confirming the preset row picked a different preset.
     */
    int presetIndex = 0;
    /**
     * A behavior's position here is the code stored in the JSON: 0 for Auto-Scroll, 1 for
     * Auto-Zoom.
     */
    final String[] twBehaviorList = {AUTO_SCROLL, AUTO_ZOOM};

    public TrendingPreset(Context context) {
        super(context);
        this.context = context;
        // The cast throws ClassCastException unless the view is created with a
        // MeasurementsViewActivity.
        this.activity = (MeasurementsViewActivity) context;
    }

    public void init() {
        // Defaults must exist before populatePreset ends with isDefaultValues, which unboxes them.
        populateDefaultValues();

        view = (inflate(context, R.layout.trending_preset, this));
        ImageView toggle_btn = view.findViewById(R.id.iv_trending_preset_toggle_container);
        LinearLayout containerLayout = view.findViewById(R.id.trending_preset_container);
        //Preset Components
        presetNameValue = view.findViewById(R.id.tv_preset_name_label);
        presetNamePicker = view.findViewById(R.id.oc_preset_name_picker);
        presetNameBtn = view.findViewById(R.id.btn_preset_name_picker);
        presetNameRLValue = view.findViewById(R.id.rl_preset_name_view);
        presetNameRLPicker = view.findViewById(R.id.rl_preset_name_selector);
        editPresetName = view.findViewById(R.id.btn_edit_name);
        //Minutes Components
        twMinutesValue = view.findViewById(R.id.tv_tw_value_label);
        twMinutesPicker = view.findViewById(R.id.oc_tw_picker);
        twMinutesBtn = view.findViewById(R.id.btn_tw_picker);
        twMinutesRLValue = view.findViewById(R.id.rl_tw_value_view);
        twMinutesRLPicker = view.findViewById(R.id.rl_tw_selector);
        //Behavior Components
        twBehaviorValue = view.findViewById(R.id.tv_twb_value_label);
        twBehaviorPicker = view.findViewById(R.id.oc_twb_picker);
        twBehaviorBtn = view.findViewById(R.id.btn_twb_picker);
        twBehaviorRLValue = view.findViewById(R.id.rl_twb_value_view);
        twBehaviorRLPicker = view.findViewById(R.id.rl_twb_selector);
        //Default Button
        defaultBtn = view.findViewById(R.id.t_clear_btn);

        // Runs only after every widget is found, since it sets up all three rows and loads the
        // stored values into them.
        populatePreset();

        editPresetName.setOnClickListener((View v) -> presetEditItem());
        toggle(toggle_btn, containerLayout);
        defaultBtn.setOnClickListener((View v) -> setDefaultValues());
    }

    private void populateDefaultValues() {
        defaultValues.put("tw_minutes", 5);
        defaultValues.put("tw_behavior", 0);
    }

    /**
     * Wires one row: tapping the label hides editContainer and shows container, and the button
     * does the reverse while copying the picker value into the label. A non-empty min_max must
     * hold two numbers, and name must parse as an int within them; otherwise the picker shows
     * optionList and starts on the position of name.
     */
    private void options(TextView optionText,
                         String name, NumberPicker picker, int[] min_max,
                         String[] optionList,
                         RelativeLayout container, RelativeLayout editContainer,
                         Button btnPicker) {

        optionText.setText(name);
        optionText.setOnClickListener(view ->{
            editContainer.setVisibility(GONE);
            container.setVisibility(VISIBLE);
        });
        if (min_max != null && min_max.length > 0) {
            int min = min_max[0];
            int max = min_max[1];
            // Blocking descendant focus keeps the number field from taking keyboard input, so
            // values come only from the wheel.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(Integer.parseInt(name));
        } else {
            int maxIndex = optionList.length - 1;
            // Clearing the labels first keeps the old label array from being applied to the new
            // range while min and max change.
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(maxIndex);
            String[] displayList = new String[optionList.length];
            for (int i = 0; i < optionList.length; i++) {
                // Labels longer than 20 characters are cut to 17 plus "...", so a 25-character
                // name shows as its first 17 characters and three dots; the full text stays in
                // optionList.
                int len =  20;
                if (optionList[i].length() > len) {
                    displayList[i] = optionList[i].substring(0, len - 3) + "...";
                } else {
                    displayList[i] = optionList[i];
                }
            }
            picker.setDisplayedValues(displayList);
            // name should be one of optionList, since indexOf returns -1 otherwise.
            picker.setValue(Arrays.asList(optionList).indexOf(name));
        }
        picker.setWrapSelectorWheel(false);

        btnPicker.setOnClickListener(v -> {
            editContainer.setVisibility(VISIBLE);
            container.setVisibility(View.GONE);
            // This null test must agree with the min_max test above: list rows show the chosen
            // entry's full text, numeric rows the number.
            if (min_max == null){
                optionText.setText(optionList[picker.getValue()]);
            }
            else {
                optionText.setText(String.valueOf(picker.getValue()));
            }

            // Minutes and behavior rows persist at once; the preset row acts only when a different
            // preset was chosen, then reloads that preset's stored values into the other two rows.
            if (!btnPicker.equals(presetNameBtn)){
                saveSelectedValues();
                setButtonState(isDefaultValues());
            }
            else if (presetIndex != presetNamePicker.getValue()) {
                presetIndex = presetNamePicker.getValue();
                updatePresetNameOrIndex();
                populatePreset();
                TrendingFragment fragment = MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment();
                // The fragment is called only after the settings string has been rewritten with
                // the new index.
                fragment.saveTrendingToolsInDB();
                fragment.updateTrendingContainerSettings(true);
            }
        });
    }

    /**
     * With the defaults 5 and 0, a picker at 5 minutes and Auto-Scroll counts as default.
     */
    public Boolean isDefaultValues() {
        return twMinutesPicker.getValue() == defaultValues.get("tw_minutes")
                && twBehaviorPicker.getValue() == defaultValues.get("tw_behavior");
    }

    /**
     * True disables and greys the reset button, since there is nothing to reset; false enables it
     * with normal styling.
     */
    public void setButtonState(Boolean defaultValues) {
        if (defaultValues) {
            defaultBtn.setEnabled(false);
            defaultBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));
            defaultBtn.setTextColor(context.getResources().getColor(R.color.gray_1));
        } else {
            defaultBtn.setEnabled(true);
            defaultBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.measurement_btn));
            defaultBtn.setTextColor(context.getResources().getColor(R.color.k_black));
        }
    }

    /**
     * Opens the rename dialog prefilled with the full, untruncated name of the preset under the
     * picker.
     */
    private void presetEditItem() {
        ViewEditPickerPopUp viewEditPickerPopUp = new ViewEditPickerPopUp();
        viewEditPickerPopUp.showEditPickerDialog(
            activity,
            (String) getResources().getText(R.string.trending_edit_preset_title),
            (String) getResources().getText(R.string.trending_preset_subtitle),
            arr[presetNamePicker.getValue()],
            (String) getResources().getText(R.string.save),
            (String) getResources().getText(R.string.cancel));
        viewEditPickerPopUp.getTxtMessage().setMaxLines(1);
        viewEditPickerPopUp.getTxtMessage().setSingleLine(true);
        viewEditPickerPopUp.getTxtMessage().setLines(1);
        // Replaces the dialog's own dismiss-only handler, so the dialog stays open while the text
        // is empty or unchanged.
        viewEditPickerPopUp.getYesButton().setOnClickListener((View v) -> {
            if (!viewEditPickerPopUp.getTxtMessage().getText().toString().equals("")
                    && !arr[presetNamePicker.getValue()].equals(viewEditPickerPopUp.getTxtMessage().getText().toString())) {
                arr[presetNamePicker.getValue()] = viewEditPickerPopUp.getTxtMessage().getText().toString();
                // Renaming also selects the renamed preset, so the stored preset_index follows the
                // picker.
                presetIndex = presetNamePicker.getValue();
                populatePresetNamePicker(presetNamePicker, presetIndex);
                presetNameValue.setText(viewEditPickerPopUp.getTxtMessage().getText().toString());
                updatePresetNameOrIndex();
                viewEditPickerPopUp.dismiss();
            }
        });
        viewEditPickerPopUp.getNoButton().setTextColor(getResources().getColor(R.color.red));
        viewEditPickerPopUp.getNoButton().setOnClickListener((View v) -> viewEditPickerPopUp.dismiss());
    }

    /**
     * Rebuilds the preset picker labels from arr with the same 20-character truncation as options,
     * and selects index, falling back to 0 when it is -1.
     */
    private void populatePresetNamePicker(NumberPicker numberPicker, int index) {
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(arr.length - 1);
        String[] displayList = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            int len =  20;
            if (arr[i].length() > len) {
                displayList[i] = arr[i].substring(0, len - 3) + "...";
            } else {
                displayList[i] = arr[i];
            }
        }
        numberPicker.setDisplayedValues(displayList);
        numberPicker.setValue(index != -1 ? index : 0);
        numberPicker.setWrapSelectorWheel(false);
    }

    /**
     * Rewrites the settings string as preset_index, preset_list from arr, and preset_0 to
     * preset_N-1 copied from the stored JSON, e.g.
     * {"preset_index":"1","preset_list":["A","B"],"preset_0":[...],"preset_1":[...]}; any other
     * key is dropped. The index is written as a string because saveSelectedValues compares it with
     * String.valueOf(i).
     */
    private void updatePresetNameOrIndex() {
        try {
            JSONObject trendingSettingJsonObject = new JSONObject(MeasurementsViewActivity.getmInstanceActivity().getTrendingSettings());
            JSONObject updatedPreset = new JSONObject();
            updatedPreset.put("preset_index", String.valueOf(presetIndex));
            updatedPreset.put("preset_list", new JSONArray(Arrays.asList(arr)));
            for (int i = 0; i < arr.length; i++){
                String preset = "preset_" + String.valueOf(i);
                // A missing preset_i key throws JSONException, which is sent to Sentry and leaves
                // the stored settings unchanged.
                updatedPreset.put(preset,  trendingSettingJsonObject.get(preset));
            }
            MeasurementsViewActivity.getmInstanceActivity().setTrendingSettings(updatedPreset.toString());
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
    }

    /**
     * Copies the stored settings, replacing only the selected preset's entry with the current
     * pickers as two strings, e.g. 10 minutes and Auto-Zoom give ["10","1"].
     */
    public void saveSelectedValues() {
        try {
            JSONObject selectedValues = new JSONObject();
            JSONObject trendingSettingJsonObject = new JSONObject(MeasurementsViewActivity.getmInstanceActivity().getTrendingSettings());
            selectedValues.put("preset_index", trendingSettingJsonObject.get("preset_index"));
            selectedValues.put("preset_list", trendingSettingJsonObject.get("preset_list"));
            JSONArray jsonArray = trendingSettingJsonObject.getJSONArray("preset_list");
            for(int i = 0; i < jsonArray.length(); i++)
            {
                String preset = "preset_" + String.valueOf(i);
                // preset_index must be stored as a string for this equals to match; a number would
                // leave every preset unchanged.
                if (trendingSettingJsonObject.get("preset_index").equals(String.valueOf(i))){
                    List<String> list = new ArrayList<>();
                    list.add(String.valueOf(twMinutesPicker.getValue()));
                    list.add(String.valueOf(twBehaviorPicker.getValue()));
                    selectedValues.put(preset,  new JSONArray(list));
                }
                else {
                    selectedValues.put(preset,  trendingSettingJsonObject.get(preset));
                }
            }
            String rootJson = MeasurementsViewActivity.getmInstanceActivity().getTrendingSettings();
            // Compares serialized text, so the fragment is called only when the new JSON string
            // differs from the stored one.
            if (!selectedValues.toString().equals(rootJson)) {
                MeasurementsViewActivity.getmInstanceActivity().setTrendingSettings(selectedValues.toString());
                TrendingFragment trendingFragment = MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment();
                trendingFragment.saveTrendingToolsInDB();
                trendingFragment.updateTrendingContainerSettings(false);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Resets the minutes and behavior rows to 5 and Auto-Scroll, then overlays the selected
     * preset's stored values, e.g. "preset_1":["10","1"] with index "1" gives 10 minutes and
     * Auto-Zoom.
     */
    private void populatePreset() {
        options(twMinutesValue, "5", twMinutesPicker, new int[] {1, 20}, null, twMinutesRLPicker, twMinutesRLValue, twMinutesBtn);
        options(twBehaviorValue, AUTO_SCROLL, twBehaviorPicker, null, twBehaviorList, twBehaviorRLPicker, twBehaviorRLValue, twBehaviorBtn);

        try {
            JSONObject trendingSettingJsonObject = new JSONObject(MeasurementsViewActivity.getmInstanceActivity().getTrendingSettings());
            // The loop needs preset_index before preset_list and preset_N, since both use index;
            // Android's JSONObject keeps insertion order, and the writers in this class put
            // preset_index first.
            Iterator<String> iter = trendingSettingJsonObject.keys();
            String index = "";
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.equals("preset_index")) {
                    index = trendingSettingJsonObject.getString(key);
                    presetIndex = Integer.parseInt(index);
                }

                if (key.equals("preset_list")) {
                    JSONArray jsonArray = trendingSettingJsonObject.getJSONArray(key);
                    int len = jsonArray.length();
                    String[] rootList = new String[len];
                    for(int i = 0; i < len; i++)
                    {
                        rootList[i] = jsonArray.optString(i);
                    }
                    arr = rootList;
                    options(presetNameValue, rootList[Integer.parseInt(index)], presetNamePicker, null, rootList, presetNameRLPicker, presetNameRLValue, presetNameBtn);
                }

                if (!index.equals("") && key.equals("preset_" + index)) {
                    JSONArray jsonArray = trendingSettingJsonObject.getJSONArray(key);
                    // An entry not exactly two long leaves the values set above; behave must be 0
                    // or 1 to index twBehaviorList.
                    if (jsonArray.length() == 2) {
                        int min1 = Integer.parseInt(jsonArray.optString(0));
                        twMinutesValue.setText(String.valueOf(min1));
                        twMinutesPicker.setValue(min1);
                        int behave = Integer.parseInt(jsonArray.optString(1));
                        twBehaviorValue.setText(twBehaviorList[behave]);
                        twBehaviorPicker.setValue(behave);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        setButtonState(isDefaultValues());
    }

    /**
     * Restores 5 minutes and Auto-Scroll, closes both picker rows, saves, and disables the reset
     * button without re-checking.
     */
    public void setDefaultValues() {
        twMinutesPicker.setValue(defaultValues.get("tw_minutes"));
        twMinutesValue.setText(String.valueOf(defaultValues.get("tw_minutes")));

        twBehaviorPicker.setValue((defaultValues.get("tw_behavior")));
        twBehaviorValue.setText(String.valueOf(twBehaviorList[defaultValues.get("tw_behavior")]));

        twMinutesRLValue.setVisibility(VISIBLE);
        twMinutesRLPicker.setVisibility(View.GONE);

        twBehaviorRLValue.setVisibility(VISIBLE);
        twBehaviorRLPicker.setVisibility(View.GONE);
        saveSelectedValues();
        setButtonState(true);
    }


    /**
     * Each tap flips isExpanded after choosing the arrow and visibility from its old value.
     */
    public void toggle(ImageView toggle_btn,
                       LinearLayout containerLayout) {
        toggle_btn.setOnClickListener((View v) -> {
            if (!isExpanded) {
                toggle_btn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_up, null));
                containerLayout.setVisibility(VISIBLE);
            } else {
                toggle_btn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_down, null));
                containerLayout.setVisibility(View.GONE);
            }
            isExpanded = !isExpanded;
        });
    }
}
