/*
 * Binds a list of UnitSettingsSelector items to RecyclerView rows. Each row shows a setting title
 * and its current unit label, and a tap expands a NumberPicker built from the "label" strings of
 * the selector's options. Confirming the picker writes the chosen label back into the selector and
 * asks the activity to re-evaluate its save button through checkChangedUnits. Rows whose selector
 * has editValue set also show a numeric field rendered as "length unit"; losing focus passes it
 * through saveData into the selector. All edits mutate the shared selector objects in place, and
 * the holder keeps its TextWatcher so each rebind can detach the old one first.
 */
package com.dallevan.decom.fp.UnitSettings;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import io.sentry.Sentry;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UnitSettingsAdapter extends RecyclerView.Adapter<UnitSettingsAdapter.UnitSettingsViewHolder> {
    /**
     * The caller's list is stored by reference, and the picker and edit field modify its selectors
     * directly, so the activity sees the user's choices without any copy-back step.
     */
    private final List<UnitSettingsSelector> mDataset;
    Context context;
    UnitSettingsActivity unitSettingsActivity;

    // Provide a suitable constructor (depends on the kind of dataset)
    public UnitSettingsAdapter(List<UnitSettingsSelector> myDataset, Context context, UnitSettingsActivity unitSettingsActivity) {
        mDataset = myDataset;
        this.context = context;
        this.unitSettingsActivity = unitSettingsActivity;
    }

    @NonNull
    @Override
    public UnitSettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.units_settings_form_field,  parent, false);

        return new UnitSettingsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull UnitSettingsViewHolder holder,int position) {
        UnitSettingsSelector selector = mDataset.get(position);

        holder.unitTitle.setText(selector.getTitle());
        holder.unitLabel.setText(selector.getValue());
        // Holders are recycled, so every bind resets visibility; otherwise a row could inherit an
        // open picker or an edit field from a different selector.
        holder.editUnitCell.setVisibility(View.GONE);
        holder.unitPickerContainer.setVisibility(View.GONE);
        holder.btnUnitCellContainer.setVisibility(View.VISIBLE);

        holder.btnUnitCell.setOnClickListener(v -> {
            holder.unitPickerContainer.setVisibility(View.VISIBLE);
            holder.btnUnitCellContainer.setVisibility(View.GONE);
        });

        // Only selectors flagged with editValue get the numeric field; the others keep the GONE
        // state set above.
        if (selector.getEditValue()) {
            String text = "";

            holder.editUnitCell.setVisibility(View.VISIBLE);
            holder.editUnitText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // For example, lengthValue "12" and value "m" display as "12 m".
            text = selector.getLengthValue() + " " + selector.getValue();
            holder.editUnitText.setText(text);

            // Action id 6 is the "done" IME action
            holder.editUnitText.setOnEditorActionListener((v, keyCode, event) -> {
                if (keyCode == 6) {
                    holder.editUnitText.clearFocus();
                    return true;
                }
                return false;
            });

            // A recycled EditText would otherwise pile up watchers from earlier binds, each still
            // tied to an old holder's close icon.
            if (holder.editUnitWatcher != null) {
                holder.editUnitText.removeTextChangedListener(holder.editUnitWatcher);
            }
            holder.editUnitWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The clear icon is shown only while the field holds text.
                    if(charSequence.length()!=0) {
                        holder.closeIconText.setVisibility(View.VISIBLE);
                    }else{
                        holder.closeIconText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            };
            holder.editUnitText.addTextChangedListener(holder.editUnitWatcher);

            // Gaining focus empties the field so only the number is typed. Losing focus stores it,
            // refreshes the save button and redraws the "length unit" text. Because this is a
            // setter, a rebind replaces the listener rather than adding another.
            holder.editUnitText.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    String text1 = "";
                    saveData(holder.editUnitText, selector);
                    unitSettingsActivity.setSaveButtonEnabled(unitSettingsActivity.checkChangedUnits());
                    text1 = selector.getLengthValue() + " " + selector.getValue();
                    holder.editUnitText.setText(text1);
                    holder.closeIconText.setVisibility(View.VISIBLE);
                } else {
                    holder.editUnitText.setText("");
                    holder.closeIconText.setVisibility(View.GONE);
                }
            });

            // When the field is focused, the icon clears it. Otherwise it focuses the field and
            // opens the keyboard, and the focus listener then empties the text.
            holder.closeIconText.setOnClickListener(v -> {
                if(holder.editUnitText.hasFocus()){
                    holder.editUnitText.setText("");
                    holder.closeIconText.setVisibility(View.GONE);
                }else{
                    holder.editUnitText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(holder.editUnitText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        // The picker is refilled on every bind because a recycled picker may still hold another
        // row's options.
        setPickerData(holder.unitNumberPicker, selector.getOptions(), selector.getValue());

        holder.btnNumberPicker.setOnClickListener(v -> {
            try {
                // Picker values run from index 0, so the value indexes straight into options. If
                // the JSON read fails, the selector keeps its old value, but the picker still
                // collapses below.
                selector.setSelectedValue(selector.getOptions().getJSONObject(holder.unitNumberPicker.getValue()).getString("label"));
            } catch (JSONException e) {
                Sentry.captureException(e);
            }
            holder.unitLabel.setText(selector.getValue());
            holder.unitPickerContainer.setVisibility(View.GONE);
            holder.btnUnitCellContainer.setVisibility(View.VISIBLE);

            unitSettingsActivity.setSaveButtonEnabled(unitSettingsActivity.checkChangedUnits());

            // Redraws the length field so its unit suffix matches the new selection, for example
            // "12 m" becomes "12 ft".
            if (holder.editUnitText.getVisibility() == View.VISIBLE) {
                String text1 = "";
                text1 = selector.getLengthValue() + " " + selector.getValue();
                holder.editUnitText.setText(text1);
            }
        });
    }

    /**
     * Takes the typed text from the field. Empty text restores the stored length into the field,
     * numeric text becomes the new length, and any other text is ignored, so the previous length
     * stays. The keyboard is then hidden. The focus listener calls this and then overwrites the
     * field with "length unit".
     */
    public void saveData(EditText editTextData, UnitSettingsSelector selector) {
        if(editTextData.getText().toString().equals("")) {
            editTextData.setText(selector.getLengthValue());
        } else if(Util.isNumeric(editTextData.getText().toString())) {
            selector.setLengthValue(String.valueOf(editTextData.getText()));
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextData.getWindowToken(), 0);
    }

    /**
     * Builds one label per option in option order. An option whose label cannot be read leaves a
     * null entry in that slot.
     */
    public void setPickerData(NumberPicker picker, JSONArray options, String selectedValue) {
        String[] data = new String[options.length()];

        for (int i = 0; i < options.length(); i++) {
            try {
                data[i] = options.getJSONObject(i).getString("label");
            } catch (JSONException e) {
                Sentry.captureException(e);
            }
        }

        // The range is zero-based: 3 options give a maximum of 2.
        int numOfItems = options.length() - 1;

        // Blocking descendant focus stops the picker's inner text field from taking keyboard
        // input, so values are chosen only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Displayed values are cleared before the bounds change, so a recycled picker's previous,
        // shorter label array is not checked against a wider new range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(numOfItems);
        picker.setDisplayedValues(data);
        picker.setWrapSelectorWheel(false);
        // indexOf returns -1 when selectedValue is not among the labels. Because wrapping was
        // switched off on the line before, setValue clamps that to index 0.
        picker.setValue(Arrays.asList(data).indexOf(selectedValue));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    public static class UnitSettingsViewHolder extends RecyclerView.ViewHolder {
        LinearLayout btnUnitCellContainer, btnUnitCell, unitPickerContainer, editUnitCell;
        TextView unitTitle, unitLabel, closeIconText;
        EditText editUnitText;
        NumberPicker unitNumberPicker;
        Button btnNumberPicker;
        /**
         * Kept per holder so the next bind can remove exactly this watcher.
         */
        TextWatcher editUnitWatcher;

        public UnitSettingsViewHolder(View v) {
            super(v);
            unitTitle = v.findViewById(R.id.unit_title_label);
            unitLabel = v.findViewById(R.id.unit_setting_label);
            btnUnitCellContainer = v.findViewById(R.id.btn_unit_cell_container);
            btnUnitCell = v.findViewById(R.id.btn_unit_cell);
            unitNumberPicker = v.findViewById(R.id.uc_number_picker);
            unitPickerContainer = v.findViewById(R.id.uc_number_picker_container);
            btnNumberPicker = v.findViewById(R.id.uc_btn_number_picker);
            editUnitCell = v.findViewById(R.id.edit_unit_cell);
            editUnitText = v.findViewById(R.id.edit_unit);
            closeIconText = v.findViewById(R.id.close_icon_text);
        }
    }
}
