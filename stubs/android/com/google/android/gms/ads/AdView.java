/*
 * Unlike the SDK, loadAd here ignores its AdRequest, and the box takes no taps, so onAdClicked and
 * onAdOpened never fire.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.internal.ads.AdFill;

/**
 * Stand-in for the Google Mobile Ads SDK's AdView (the ad service is not rebuilt here): a banner
 * that, once loaded, shows a plain labelled box of its AdSize; before that, and after a failed
 * load, it takes the room of its AdSize, blank, as the SDK's does. Load results reach the
 * AdListener on the main thread (see internal.ads.AdFill).
 */
public final class AdView extends FrameLayout {
    private final TextView box;
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private final VideoController videoController = new VideoController();

    public AdView(Context context) {
        super(context);
        box = new TextView(context);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0xB2));
        box.setTextColor(Color.rgb(0x3E, 0x27, 0x23));
        box.setVisibility(View.GONE);
        addView(box);
    }

    public void setAdSize(AdSize adSize) {
        if (this.adSize != null) {
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        }
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        }
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (box.getVisibility() != View.GONE || adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        AdFill.MAIN.post(() -> {
            LoadAdError error = AdFill.errorFor(getContext(), adUnitId);
            if (error != null) {
                box.setVisibility(View.GONE);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
                return;
            }
            box.setText("Ad · " + adSize);
            box.setLayoutParams(new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext())));
            box.setVisibility(View.VISIBLE);
            if (adListener != null) {
                adListener.onAdLoaded();
                // The SDK reports an impression once the banner is seen; this stub reports it only
                // if the view is already shown when the load ends.
                if (isShown()) {
                    adListener.onAdImpression();
                }
            }
        });
    }
}
