/*
 * Ad view that tracks its own size and calls an optional OnAdMeasureListener whenever that size
 * changes. Two paths feed the size. Every constructor registers a global layout listener that
 * reports the view's width and height, and onMeasure reports the ad size fields from BaseAdView.
 * Both paths write the same currentSize, so whichever runs last decides the value the listener
 * sees.
 */
package com.fenvozo.android.libraries.utils.ads.admob;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

public class MyBaseAdView extends BaseAdView {

    /**
     * The listener receives this same Point object, not a copy, so its values change on later
     * updates.
     */
    final Point currentSize = new Point(0, 0);
    /**
     * Starts at (-1, -1) and holds the size from before the most recent change.
     */
    private final Point previousSize = new Point(-1, -1);
    private OnAdMeasureListener onAdMeasureListener;

    public MyBaseAdView(Context context, int adViewContent) {
        super(context, adViewContent);
        registerLayoutListener();
    }

    /**
     * This allows the MyBaseAdView to be constructed from an XML layout file, with a style.
     */
    public MyBaseAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerLayoutListener();
    }

    public MyBaseAdView(Context context, AttributeSet attrs, int defStyle, int adViewContent) {
        super(context, attrs, defStyle, adViewContent);
        registerLayoutListener();
    }

    static void updateSizeFromView(MyBaseAdView myBaseAdView, int width, int height) {
        myBaseAdView.updateSize(width, height);
    }

    private void updateSize(int width, int height) {
        // With currentSize at (0, 0), a report of 320x50 moves (0, 0) into previousSize, stores
        // (320, 50) and calls the listener. A second 320x50 report changes nothing and does not
        // call it.
        if (this.currentSize.x != width || this.currentSize.y != height) {
            this.previousSize.x = this.currentSize.x;
            this.previousSize.y = this.currentSize.y;
            this.currentSize.x = width;
            this.currentSize.y = height;
            if (this.onAdMeasureListener != null) {
                this.onAdMeasureListener.onAdMeasure(this.currentSize);
            }
        }
    }

    private void registerLayoutListener() {
        // Fires after each layout pass of the view tree, so the size is rechecked even when
        // onMeasure is not called.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateSizeFromView(MyBaseAdView.this, getWidth(), getHeight());
            }
        });
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the ad dimensions kept by BaseAdView rather than the measured view size.
        updateSize(this.adWidth, adHeight);
    }

    public OnAdMeasureListener getOnAdMeasureListener() {
        return onAdMeasureListener;
    }

    public void setOnAdMeasureListener(OnAdMeasureListener onAdMeasureListener) {
        this.onAdMeasureListener = onAdMeasureListener;
    }

    public interface OnAdMeasureListener {
        void onAdMeasure(Point point);
    }

}
