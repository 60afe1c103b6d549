/*
 * Unlike the SDK, which throws on a null context, unit id, request or callback, load here ignores
 * the request and reports a null or blank unit id as an invalid-request error through the
 * callback.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.internal.ads.AdFill;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (the ad service is not rebuilt here):
 * load answers through the callback (see internal.ads.AdFill); a loaded ad shows once, as a plain
 * full-screen labelled screen with a Close button, and reports to its FullScreenContentCallback.
 */
public final class InterstitialAd {
    /** FullScreenContentCallback's code for an ad shown a second time. */
    private static final int ERROR_CODE_AD_REUSED = 1;

    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        AdFill.MAIN.post(() -> {
            LoadAdError error = AdFill.errorFor(context, adUnitId);
            if (error != null) {
                loadCallback.onAdFailedToLoad(error);
            } else {
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown.", AdFill.ERROR_DOMAIN, null));
            }
            return;
        }
        shown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        TextView label = new TextView(activity);
        label.setText("Ad · " + adUnitId);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        screen.addView(label);
        screen.addView(close);
        dialog.setContentView(screen);
        dialog.setCancelable(true);
        dialog.setOnShowListener(d -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
        });
        dialog.setOnDismissListener(d -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
    }
}
