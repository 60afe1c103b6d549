/*
 * Passes the result of an interstitial ad load on to three places in a fixed order: first the
 * optional AdListener, then a Firebase Analytics "view_item" event, and last the AdManager through
 * handleEvent. The analytics instance comes from the AdManager when the callback is built. A null
 * listener or null analytics is skipped without error. Both callbacks fill their bundle with the
 * same item_id and item_category and differ only in item_name and error_data.
 */
package com.fenvozo.android.libraries.utils.ads.admob;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

final class AdInterstitialLoadCallback extends InterstitialAdLoadCallback{
    public static final Companion companion = new Companion(null);
    private static final String TAG;
    private final AdManager adManager;
    private final FirebaseAnalytics analytics;
    private final AdListener listener;
    private final Handler handler;

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        super.onAdLoaded(interstitialAd);

        Bundle bundle = new Bundle();
        bundle.putString("item_id", "INTERSTITIAL");
        AdListener listener = this.listener;
        if (listener != null) {
            listener.onAdLoaded();
        }

        bundle.putString("item_name", "interstitial_ad_loaded");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", "onAdLoaded(): Interstitial");
        FirebaseAnalytics analytics = this.analytics;
        if (analytics != null) {
            analytics.logEvent("view_item", bundle);
        }

        // The manager is told last, so by the time LOAD_OK reaches it the listener and the
        // analytics event have both been handled.
        this.adManager.handleEvent(AdManager.AdEvent.LOAD_OK);
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError error) {
        super.onAdFailedToLoad(error);
        AdListener listener = this.listener;
        if (listener != null) {
            listener.onAdFailedToLoad(error);
        }

        Bundle bundle = new Bundle();
        int errorCode = error.getCode();
        AdError cause = error.getCause();
        // The reason text comes from the AdManager, looked up with the same numeric code that goes
        // into the message.
        String reason = this.adManager.getErrorReason(error.getCode());
        // For code 3 the text reads "onAdFailedToLoad(): Interstitial:: 3: " followed by the cause
        // and then " - " and the reason. Java string concatenation turns a null cause into the
        // word null.
        String errorData = "onAdFailedToLoad(): Interstitial:: " + errorCode + ": " + cause + " - " + reason;
        bundle.putString("item_id", "INTERSTITIAL");
        bundle.putString("item_name", "interstitial_ad_failed_to_load");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", errorData);
        FirebaseAnalytics analytics = this.analytics;
        if (analytics != null) {
            analytics.logEvent("view_item", bundle);
        }

        this.adManager.handleEvent(AdManager.AdEvent.LOAD_KO);
    }

    /**
     * adManager must not be null, because the constructor reads its analytics straight away.
     */
    public AdInterstitialLoadCallback(@NonNull AdManager adManager, AdListener listener) {
        super();
        this.adManager = adManager;
        this.listener = listener;
        // The analytics instance is read once here and kept, so the callback uses it for every
        // event it logs.
        this.analytics = this.adManager.getAnalytics();
        this.handler = new Handler(Looper.getMainLooper());
    }

    static {
        TAG = AdManager.class.getSimpleName();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
