package com.dallevan.decom.fp.widgets.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an ExpandableFab (its child in layout XML) at its bottom end corner and the FabOptions
 * given to addViews. While open, the options are stacked above the button, the first one nearest
 * to it, each with its Label; while closed only the button shows. Everything is centred on one
 * vertical line. The layout itself takes no touches, so the views under it stay usable.
 */
public class ExpandableFabLayout extends ViewGroup {

    /** Space between the button and the options and between two options, in dp. */
    private static final int SPACING_DP = 12;

    private final OrientationConfiguration configuration = new OrientationConfiguration();
    private boolean open = false;

    /**
     * The button and the options of the screen's orientation (PORTRAIT is the only one).
     */
    public static class OrientationConfiguration {
        private ExpandableFab efab;
        private final List<FabOption> options = new ArrayList<>();

        /** The button declared in XML, or null if the layout has none. */
        public ExpandableFab getEfab() {
            return efab;
        }
    }

    public ExpandableFabLayout(Context context) {
        super(context);
    }

    public ExpandableFabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrientationConfiguration getCurrentConfiguration() {
        return configuration;
    }

    /**
     * Adds the options, and their labels, after those already added; they show while the layout
     * is open.
     */
    public void addViews(FabOption... options) {
        for (FabOption option : options) {
            configuration.options.add(option);
            addView(option);
            if (option.getLabel() != null) {
                addView(option.getLabel());
            }
        }
        showOptions();
    }

    @Override public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof ExpandableFab) {
            configuration.efab = (ExpandableFab) child;
        }
    }

    void toggle() {
        open = !open;
        showOptions();
    }

    void close() {
        if (open) {
            toggle();
        }
    }

    private void showOptions() {
        int visibility = open ? VISIBLE : GONE;
        for (FabOption option : configuration.options) {
            option.setVisibility(visibility);
            if (option.getLabel() != null) {
                option.getLabel().setVisibility(visibility);
            }
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spacing = (int) (SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
        int width = 0;
        int height = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof FabOption) {
                int size = MeasureSpec.makeMeasureSpec(((FabOption) child).getCustomSize(), MeasureSpec.EXACTLY);
                child.measure(size, size);
                height += spacing;
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            width = Math.max(width, child.getMeasuredWidth());
            height += child.getMeasuredHeight();
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int spacing = (int) (SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
        int widest = 0;
        for (int index = 0; index < getChildCount(); index++) {
            if (getChildAt(index).getVisibility() != GONE) {
                widest = Math.max(widest, getChildAt(index).getMeasuredWidth());
            }
        }
        int centerX = right - left - getPaddingRight() - (widest / 2);
        int nextBottom = bottom - top - getPaddingBottom();
        ExpandableFab efab = configuration.efab;
        if ((efab != null) && (efab.getVisibility() != GONE)) {
            nextBottom = placeAbove(efab, centerX, nextBottom) - spacing;
        }
        for (FabOption option : configuration.options) {
            if (option.getVisibility() == GONE) {
                continue;
            }
            Label label = option.getLabel();
            if ((label != null) && (label.getVisibility() != GONE) && (label.getPosition() == LabelPosition.BOTTOM)) {
                nextBottom = placeAbove(label, centerX, nextBottom);
            }
            nextBottom = placeAbove(option, centerX, nextBottom) - spacing;
        }
    }

    /**
     * Lays the child out centred on centerX with its bottom at bottom; returns its top.
     */
    private int placeAbove(View child, int centerX, int bottom) {
        int childLeft = centerX - (child.getMeasuredWidth() / 2);
        int childTop = bottom - child.getMeasuredHeight();
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), bottom);
        return childTop;
    }
}
