/*
 * Adapts interstitial full-screen callbacks onto a plain AdListener. A dismissal becomes
 * onAdClosed, a show failure becomes onAdFailedToLoad, an impression stays onAdImpression and a
 * shown ad becomes onAdOpened. Each callback also logs a Firebase "view_item" event with item_id
 * INTERSTITIAL when analytics is non-null, then reports an AdEvent to the AdManager: DESTROY on
 * dismissal, LOAD_KO on show failure, and SHOW otherwise. No click callback is overridden, so
 * clicks reach neither the wrapped listener nor the analytics.
 */
package com.fenvozo.android.libraries.utils.ads.admob;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

final class InterstitialAdListener extends FullScreenContentCallback {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = AdManager.class.getSimpleName();
    private final AdManager adManager;

    private final Handler handler;
    private final FirebaseAnalytics analytics;
    private final AdListener listener;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public InterstitialAdListener(AdManager adManager, AdListener listener) {
        this.adManager = adManager;
        this.listener = listener;
        this.analytics = adManager.getAnalytics();
        // Analytics is captured once, as in the banner listener, so a null value here turns off
        // logging for this instance.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "INTERSTITIAL");
        AdListener adListener = this.listener;
        if (adListener != null) {
            // A dismissed full-screen ad is passed on as a closed ad.
            adListener.onAdClosed();
        }
        bundle.putString("item_name", "interstitial_ad_dismissed_full_screen_content");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", "onAdDismissedFullScreenContent(): Interstitial");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        this.adManager.handleEvent(AdManager.AdEvent.DESTROY);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        super.onAdFailedToShowFullScreenContent(adError);
        // Builds a LoadAdError from the show error's code and message, with an empty domain and no
        // cause or response info. The wrapped AdListener has no show-failure method, so it
        // receives the failure through onAdFailedToLoad.
        LoadAdError loadAdError = new LoadAdError(adError.getCode(), adError.getMessage(), "", null, null);
        AdListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdFailedToLoad(loadAdError);
        }
        Bundle bundle = new Bundle();
        // For code 1 with a null cause, this gives "onAdFailedToShowFullScreenContent():
        // Interstitial:: 1:null". Unlike the banner message, it has no AdManager reason text.
        String errorData = "onAdFailedToShowFullScreenContent(): Interstitial:: " + adError.getCode() + ":" + adError.getCause();
        bundle.putString("item_id", "INTERSTITIAL");
        bundle.putString("item_name", "interstitial_ad_failed_to_show_full_screen_content");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", errorData);
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        // A failure to show is reported as LOAD_KO, the same event a banner uses for a failed
        // load.
        this.adManager.handleEvent(AdManager.AdEvent.LOAD_KO);
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "INTERSTITIAL");
        AdListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdImpression();
        }
        bundle.putString("item_name", "interstitial_ad_impression");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", "onAdImpression(): Interstitial");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        this.adManager.handleEvent(AdManager.AdEvent.SHOW);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "INTERSTITIAL");
        AdListener adListener = this.listener;
        if (adListener != null) {
            // Showing full-screen content is passed on as an opened ad.
            adListener.onAdOpened();
        }
        bundle.putString("item_name", "interstitial_ad_showed_full_screen_content");
        bundle.putString("item_category", "ad_manager");
        bundle.putString("error_data", "onAdShowedFullScreenContent(): Interstitial");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("view_item", bundle);
        }
        this.adManager.handleEvent(AdManager.AdEvent.SHOW);
    }
}
