// Stand-in for MuPDF's com.artifex.mupdfdemo.MuPDFReaderView (MuPDF isn't served here): shows one
// page at a time as a blank sheet with "Page n of N"; a tap on the right half turns to the next
// page, on the left half back.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class MuPDFReaderView extends View {
    /** A4's height over its width. */
    private static final float PAGE_RATIO = 1.414f;

    private final Paint pagePaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MuPDFPageAdapter adapter;
    private int page;

    public MuPDFReaderView(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
        pagePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16f * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setAdapter(MuPDFPageAdapter adapter) {
        this.adapter = adapter;
        this.page = 0;
        invalidate();
    }

    public MuPDFPageAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        if (adapter.getCount() == 0) {
            canvas.drawText("No pages", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        float margin = 16f * getResources().getDisplayMetrics().density;
        float width = getWidth() - 2f * margin;
        float height = getHeight() - 2f * margin;
        if (height > width * PAGE_RATIO) {
            height = width * PAGE_RATIO;
        } else {
            width = height / PAGE_RATIO;
        }
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        // The sheet stays blank with only its label, whereas MuPDF's reader view renders each
        // page's actual content as a bitmap.
        canvas.drawRect(left, top, left + width, top + height, pagePaint);
        canvas.drawText("Page " + (page + 1) + " of " + adapter.getCount(), getWidth() / 2f, getHeight() / 2f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (event.getX() > getWidth() / 2f && page < adapter.getCount() - 1) {
                page++;
            } else if (event.getX() < getWidth() / 2f && page > 0) {
                page--;
            }
            invalidate();
        }
        return true;
    }
}
