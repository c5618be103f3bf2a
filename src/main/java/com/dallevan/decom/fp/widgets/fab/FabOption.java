package com.dallevan.decom.fp.widgets.fab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * A small round button shown by an ExpandableFabLayout while it is open, with its Label. Tapping
 * it runs its click listener and closes the layout.
 */
public class FabOption extends ImageView {

    /** Size of an option whose size is not set, in dp. */
    private static final int DEFAULT_SIZE_DP = 56;

    private final GradientDrawable circle = new GradientDrawable();
    private int customSize;
    private Label label;

    /**
     * The orientation says how the layout places the option: PORTRAIT, the only one, stacks it in
     * the column above the ExpandableFab.
     */
    public FabOption(Context context, Orientation orientation) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setCustomSize((int) (DEFAULT_SIZE_DP * density + 0.5f));
        TypedValue accent = new TypedValue();
        boolean hasAccent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(hasAccent ? accent.data : 0xFF424242);
        setBackground(circle);
        setElevation(4 * density);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);
        setFocusable(true);
    }

    public void setFabOptionIcon(Drawable icon) {
        setImageDrawable(icon);
    }

    public int getCustomSize() {
        return customSize;
    }

    /**
     * Width and height of the option in pixels; the icon keeps a quarter of it as margin.
     */
    public void setCustomSize(int sizeInPixels) {
        this.customSize = sizeInPixels;
        int margin = sizeInPixels / 4;
        setPadding(margin, margin, margin, margin);
        requestLayout();
    }

    public void setFabOptionColor(int color) {
        circle.setColor(color);
    }

    public Label getLabel() {
        return label;
    }

    /** The label takes taps for the option, as the option itself does. */
    public void setLabel(Label label) {
        this.label = label;
        label.setOnClickListener((view) -> performClick());
    }

    @Override public boolean performClick() {
        boolean handled = super.performClick();
        if (getParent() instanceof ExpandableFabLayout) {
            ((ExpandableFabLayout) getParent()).close();
        }
        return handled;
    }
}
