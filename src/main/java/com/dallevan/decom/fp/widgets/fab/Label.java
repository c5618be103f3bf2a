package com.dallevan.decom.fp.widgets.fab;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The text shown with a FabOption. ExpandableFabLayout adds it next to its option, at the given
 * position, and shows and hides it together with the option.
 */
public class Label extends TextView {

    private LabelPosition position = LabelPosition.BOTTOM;

    public Label(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setLabelText(String text) {
        setText(text);
    }

    public void setLabelTextSize(float sizeInPixels) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPixels);
    }

    public void setLabelFont(Typeface font) {
        setTypeface(font);
    }

    public void setLabelTextColor(int color) {
        setTextColor(color);
    }

    public LabelPosition getPosition() {
        return position;
    }

    public void setPosition(LabelPosition position) {
        this.position = position;
        requestLayout();
    }

    /**
     * Size of the option this label belongs to: longer text wraps within the option's width.
     */
    public void setFabOptionCustomSize(float sizeInPixels) {
        setMaxWidth((int) sizeInPixels);
    }
}
