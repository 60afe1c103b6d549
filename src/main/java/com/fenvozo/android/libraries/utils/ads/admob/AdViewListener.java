/*
 * Adapts banner ad callbacks. Each callback first runs the parent implementation and passes the
 * same callback to an optional wrapped listener. It then logs a Firebase "view_item" event with
 * item_id BANNER and a callback-specific item_name, and reports an AdEvent to the owning
 * AdManager. The AdManager supplies the analytics instance at construction, and event logging is
 * skipped when that instance is null. Clicks, impressions and opens map to SHOW, closing maps to
 * DESTROY, a successful load maps to LOAD_OK and a failed load maps to LOAD_KO.
 */
package com.fenvozo.android.libraries.utils.ads.admob;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

final class AdViewListener extends AdListener {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = AdManager.class.getSimpleName();
    private final AdManager adManager;
    private final FirebaseAnalytics analytics;
    /**
     * Optional; when it is null, every callback is still logged and reported to the AdManager.
     */
    private final AdListener listener;

    private final Handler handler;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    public AdViewListener(AdManager adManager, AdListener listener) {
        this.adManager = adManager;
        this.listener = listener;
        // Read once here; if the AdManager returns null now, this listener logs no events for its
        // whole life.
        this.analytics = adManager.getAnalytics();
        this.handler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void onAdClicked() {
        super.onAdClicked();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "BANNER");
        AdListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdClicked();
        }
        bundle.putString("item_name", "ad_clicked");
        bundle.putString("item_category", "ad_manager");
        // On success the error_data key holds a fixed callback label, so every event of this
        // listener carries the same four keys.
        bundle.putString("error_data", "onAdClicked(): AdView");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        // A click is reported as SHOW, the same AdManager event as an impression or an open.
        this.adManager.handleEvent(AdManager.AdEvent.SHOW);
    }


    @Override
    public void onAdClosed() {
        super.onAdClosed();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "BANNER");
        AdListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdClosed();
        }
        bundle.putString("item_name", "ad_closed");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", "onAdClosed(): AdView");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        // Closing the banner is reported as DESTROY.
        this.adManager.handleEvent(AdManager.AdEvent.DESTROY);
    }


    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        AdListener adListener = this.listener;
        if (adListener != null) {
            // In this callback alone, the wrapped listener is notified before the bundle is
            // created. The logged values are the same either way.
            adListener.onAdFailedToLoad(loadAdError);
        }
        Bundle bundle = new Bundle();
        // loadAdError must be non-null, because its code is read here without a check.
        int code = loadAdError.getCode();
        AdError cause = loadAdError.getCause();
        String errorReason = this.adManager.getErrorReason(loadAdError.getCode());
        // For code 3 with a null cause, this gives "onAdFailedToLoad(): AdView:: 3: null  - "
        // followed by the AdManager's reason text for code 3.
        String errorData = "onAdFailedToLoad(): AdView:: " + code + ": " + cause + "  - " + errorReason;
        bundle.putString("item_id", "BANNER");
        bundle.putString("item_name", "ad_failed_to_load");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", errorData);
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        // The load failure is reported to the AdManager only after the analytics event has been
        // logged.
        this.adManager.handleEvent(AdManager.AdEvent.LOAD_KO);
    }


    @Override
    public void onAdImpression() {
        super.onAdImpression();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "BANNER");
        AdListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdImpression();
        }
        bundle.putString("item_name", "ad_impression");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", "onAdImpression(): AdView");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        // An impression counts as SHOW, like a click or an open.
        this.adManager.handleEvent(AdManager.AdEvent.SHOW);
    }


    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "BANNER");
        AdListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
        bundle.putString("item_name", "ad_loaded");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", "onAdLoaded(): AdView");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        // LOAD_OK is the only event this listener sends on a successful load.
        this.adManager.handleEvent(AdManager.AdEvent.LOAD_OK);
    }


    @Override
    public void onAdOpened() {
        super.onAdOpened();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "BANNER");
        AdListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdOpened();
        }
        bundle.putString("item_name", "ad_opened");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", "onAdOpened(): AdView");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        // Opening the ad is also reported as SHOW.
        this.adManager.handleEvent(AdManager.AdEvent.SHOW);
    }
}
