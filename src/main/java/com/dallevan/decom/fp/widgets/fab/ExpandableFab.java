package com.dallevan.decom.fp.widgets.fab;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * The round main button of an ExpandableFabLayout, declared in layout XML as its child (icon from
 * android:src). Tapping it opens or closes the layout's options, then runs the click listener set
 * with setOnClickListener; hiding it closes them.
 */
public class ExpandableFab extends ImageView {

    public ExpandableFab(Context context) {
        this(context, null);
    }

    public ExpandableFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            TypedValue accent = new TypedValue();
            boolean hasAccent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(hasAccent ? accent.data : 0xFF424242);
            setBackground(circle);
        }
        setElevation(6 * context.getResources().getDisplayMetrics().density);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);
        setFocusable(true);
    }

    @Override public boolean performClick() {
        if (getParent() instanceof ExpandableFabLayout) {
            ((ExpandableFabLayout) getParent()).toggle();
        }
        return super.performClick();
    }

    @Override public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if ((visibility != VISIBLE) && (getParent() instanceof ExpandableFabLayout)) {
            ((ExpandableFabLayout) getParent()).close();
        }
    }
}
