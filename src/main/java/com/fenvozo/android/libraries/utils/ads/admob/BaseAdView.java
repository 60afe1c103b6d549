/*
 * Wraps an SDK AdView in a frame. The setters forward straight to the wrapped view, loadAd hands
 * the request to an AdRequestTask, and each measure pass records the wrapped view's measured size
 * for code in this package to read.
 */
package com.fenvozo.android.libraries.utils.ads.admob;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The banner view that MyBaseAdView measures: the SDK's AdView cannot be extended, so this frame
 * holds one (adViewClient) and hands it the size, unit, listener and requests. adWidth and
 * adHeight are the ad's measured size.
 */
public class BaseAdView extends FrameLayout {
    /**
     * Created and added with wrap-content size in every constructor, so the ad keeps its own size
     * inside the frame.
     */
    final AdView adViewClient;
    int adWidth;
    int adHeight;

    public BaseAdView(Context context, int adViewContent) {
        super(context);
        adViewClient = new AdView(context);
        addView(adViewClient, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyle, int adViewContent) {
        super(context, attrs, defStyle);
        adViewClient = new AdView(context);
        addView(adViewClient, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdSize(AdSize adSize) {
        adViewClient.setAdSize(adSize);
    }

    public void setAdUnitId(String adUnitId) {
        adViewClient.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener listener) {
        adViewClient.setAdListener(listener);
    }

    public void loadAd(AdRequest request) {
        // run() is called directly, so the task executes on the calling thread before loadAd
        // returns.
        new AdRequestTask(this, request, "BaseAdView.loadAd").run();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must come first because it measures the child; before it runs, the
        // child's measured width and height still hold earlier or zero values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        adWidth = adViewClient.getMeasuredWidth();
        adHeight = adViewClient.getMeasuredHeight();
    }
}
