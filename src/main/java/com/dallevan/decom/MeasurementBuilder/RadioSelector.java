package com.dallevan.decom.MeasurementBuilder;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.R;

import java.util.ArrayList;
import java.util.Arrays;

/** RadioSelector class.
 *  This class is in charge of managing an individual container UI
 *  values and events
 */
class RadioSelector extends RecyclerView.ViewHolder {

    /** Header text element reference */
    private TextView header;
    /** Title text element reference */
    private TextView label;
    /** Layout parent element reference */
    private GridLayout radioGroup;
    /** Activity context */
    private Context context;
    /** Radio buttons created for this container */
    private ArrayList<RadioButton> radioButtons;
    /** Container logic holder */
    private Boolean isBoolean;
    /** Buttons quantity */
    private Integer buttonCount;
    /** Container's data values */
    private RadioSelectorData data;
    /** Container's adapter reference */
    private RadioPanelContainerAdapter adapter;
    /** Container's position in collection */
    private int pos;

    /** This is class constructor
     *  @param itemView Container's UI component
     *  @param data Container's current data
     *  @param pos Container's position
     *  @param adapter Adapter reference
     */
    public RadioSelector(
            View itemView,
            RadioSelectorData data,
            int pos,
            RadioPanelContainerAdapter adapter
    ) {
        super(itemView);
        context = itemView.getContext();
        label = itemView.findViewById(R.id.radio_title);
        radioGroup = itemView.findViewById(R.id.radio_container);
        radioButtons = new ArrayList<>();
        // A buttonCount of 0 marks a yes/no row, which is drawn with two buttons.
        isBoolean = ( data.getButtonCount() == 0 );
        buttonCount = ( data.getButtonCount() == 0 ) ? 2 : data.getButtonCount();
        this.data = data;
        this.adapter = adapter;
        this.pos = pos;
    }

    /** This method initializes the UI values, creates radio buttons
     *  and add them screen's real state */
    public void initialize() {
        label.setText(data.getTitle());
        radioGroup.removeAllViews();
        radioButtons.clear();
        createButtons(initLabels(isBoolean));
    }

    /** This method initialized UI labels
     *  @param isBooleanVar Container's logic
     *  @return List of labels
     */
    private ArrayList<String> initLabels(boolean isBooleanVar) {
        ArrayList<String> labels;
        // Yes/no labels put "yes" at index 0, which the checked and enabled rules below rely on.
        // Numeric labels are "0" to "n-1", and click handling parses them back.
        if ( isBooleanVar )
            labels = new ArrayList<>(Arrays.asList(
                    context.getResources().getString(R.string.confirmation_yes),
                    context.getResources().getString(R.string.confirmation_no)
            ));
        else {
            labels = new ArrayList<>();
            for(int i = 0; i < buttonCount; i++ ) {
                labels.add(""+i);
            }
        }
        return labels;
    }

    /** This method create the radio buttons UI elements
     *  @param labels List of UI labels
     */
    private void createButtons(ArrayList<String> labels) {
        // Yes/no rows use 2 columns and numeric rows use 5.
        radioGroup.setColumnCount(( isBoolean ) ? 2 : 5);
        // Integer division happens before ceil. 9 labels give 9/5=1, plus 1 = 2 rows, and 5 labels
        // also give 2.
        radioGroup.setRowCount((int)Math.ceil(labels.size()/5) + 1);
        // Declared outside the loop, so a null selected or disabled value leaves every button
        // unchecked or enabled.
        boolean isChecked = false;
        boolean isEnabled = true;
        for(int i = 0; i < buttonCount; i++ ) {
            if (data.getSelectedValue() != null ) {
                // For yes/no, button 0 is checked when the value reads as "true"; any other text
                // checks "no". For numeric rows, Integer 2 and "2" both check button 2.
                isChecked = isBoolean
                        ? Boolean.valueOf(data.getSelectedValue().toString()) == ( i == 0 )
                        : data.getSelectedValue().toString().equals(""+i);
            }
            if ( data.getDisabledValue() != null ) {
                // For numeric rows, disabled value d enables only indexes above d. With d=2 of 5
                // buttons, only 3 and 4 are enabled. For yes/no rows, true disables "yes" and
                // false disables "no".
                isEnabled = isBoolean
                        ? Boolean.valueOf(data.getDisabledValue().toString()) != ( i == 0 )
                        : Integer.valueOf(data.getDisabledValue().toString()) < i;
            }
            // setTextSize(float) uses sp, so this is 25 sp.
            RadioButton button = generateRadioButton( labels.get(i), 25, isChecked, isEnabled );
            radioGroup.addView(button);
            addListeners(button);
            radioButtons.add(button);
        }
    }

    /** This method builds main UI components
     *  @param label UI component's label
     *  @param tSize UI component's size
     *  @param isChecked Container's status
     *  @return Radio button element
     */
    private RadioButton generateRadioButton(String label, int tSize, boolean isChecked, boolean isEnabled) {
        RadioButton rb = new RadioButton(context);
        rb.setId(View.generateViewId());
        rb.setTextSize(tSize);
        rb.setText(label);

        final float scale = context.getResources().getDisplayMetrics().density;
        int horizontalMargin = isBoolean ? 25 : 15;
        int verticalMargin = isBoolean ? 0 : 0;
        // Converts dp to px with rounding. At density 2.0, 25 dp gives 50.5, stored as 50 px.
        int paddingPixelLeft = (int) ( horizontalMargin * scale + 0.5f );
        int paddingPixelRight = paddingPixelLeft;
        // Top padding is 0 px, and the bottom is 5 dp.
        int paddingPixelTop = verticalMargin;
        int paddingPixelBottom = (int) ( 5 * scale + 0.5f );
        rb.setPadding(
                paddingPixelLeft,
                paddingPixelTop,
                paddingPixelRight,
                paddingPixelBottom
        );
        rb.setGravity(Gravity.CENTER);
        return updateRadioButtonStyles(rb, isChecked, isEnabled);
    }

    /** This method updates UI components
     *  @param rb Radio button object
     *  @param isChecked Container's status
     *  @return Updated Radio button
     */
    private RadioButton updateRadioButtonStyles(RadioButton rb, boolean isChecked, boolean isEnabled ) {
        rb.setChecked(isChecked);
        if ( !isEnabled ) {
            rb.setEnabled(isEnabled);
            rb.setTextColor(context.getResources().getColor(R.color.black_overlay));
        } else
            rb.setTextColor(( isChecked ) ? Color.BLACK : context.getResources().getColor(R.color.measurements_icon_buttons));
        rb.setBackgroundResource(R.drawable.radio_button_state_selector);
        // The default radio circle is removed. The background selector alone shows the state.
        rb.setButtonDrawable(null);
        return rb;
    }

    /** This method adds the solicited listeners to on-click
     *  containers possible events
     *  @param button The radio button acting by listener
     */
    private void addListeners(RadioButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup stays within this row's grid, by the id generated at creation.
                RadioButton tmpButton = radioGroup.findViewById(v.getId());
                // Stores a Boolean for yes/no rows and an Integer for numeric rows, parsed from
                // the "0" to "n-1" label.
                data.setSelectedValue(isBoolean
                        ? tmpButton.getText().toString().equals(context.getResources().getString(R.string.confirmation_yes))
                        : Integer.parseInt(tmpButton.getText().toString())
                );

                // Yes/no rows restyle in place. Numeric rows go through notifyDataSetChanged so
                // that presetOptions can restrict dependent rows.
                if ( isBoolean  ) {
                    boolean isChecked = false;
                    boolean isEnabled = true;
                    for(int i = 0; i < radioButtons.size(); i++) {
                        if (data.getSelectedValue() != null ) {
                            isChecked = isBoolean
                                    ? Boolean.valueOf(data.getSelectedValue().toString()) == ( i == 0 )
                                    : data.getSelectedValue().toString().equals(""+i);
                        }
                        if ( data.getDisabledValue() != null ) {
                            isEnabled = isBoolean
                                    ? Boolean.valueOf(data.getDisabledValue().toString()) != ( i == 0 )
                                    : Integer.valueOf(data.getDisabledValue().toString()) < i;
                        }
                        updateRadioButtonStyles(radioButtons.get(i), isChecked, isEnabled);
                    }
                } else
                    adapter.notifyDataSetChanged();
            }
        });
    }
}
