package com.fenvozo.android.libraries.utils.ads.admob;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.common.internal.Preconditions;

public class MyAdView extends MyBaseAdView {

    /**
     * Default constructor for AdView. This will construct an AdView and allow the programmer to
     * programmatically set some member variables in order to display an ad.
     */
    public MyAdView(Context context) {
        // Every constructor passes 0 as adViewContent. The XML constructor also passes 0 as
        // defStyle.
        super(context, 0);
        Preconditions.checkNotNull(context, "Context cannot be null");
    }

    /**
     * getVideoController delegates here, so both always return the same controller.
     */
    public final VideoController obtainVideoController() {
        return adViewClient.getVideoController();
    }

    /**
     * Returns the {@link VideoController} to access the AdView media content.
     */
    public final VideoController getVideoController() {
        return obtainVideoController();
    }

    /**
     * Default constructor for AdView. This allows the AdView to be constructed from an XML layout
     * file.
     */
    public MyAdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }

    /**
     * Default constructor for AdView. This allows the AdView to be constructed from an XML layout
     * file, with a style.
     */
    public MyAdView(Context context, AttributeSet attributeSet, int defStyle) {
        // The style argument goes to defStyle, while adViewContent stays 0.
        super(context, attributeSet, defStyle, 0);
    }
}
