package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.internal.ads.AdFill;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the Google Mobile Ads SDK's MobileAds (the ad service is not rebuilt here; the
 * README names it). Initialization reports one ready adapter, the SDK itself, on the main thread;
 * the request configuration is kept for the process (loads: see internal.ads.AdFill).
 */
public final class MobileAds {
    private static final String TAG = "MobileAds";

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final long start = SystemClock.elapsedRealtime();
        AdFill.MAIN.post(() -> {
            final int latency = (int) (SystemClock.elapsedRealtime() - start);
            final AdapterStatus ready = new AdapterStatus() {
                @Override
                public String getDescription() {
                    return "Ready";
                }

                @Override
                public int getLatency() {
                    return latency;
                }
            };
            final Map<String, AdapterStatus> map = Collections.singletonMap(MobileAds.class.getName(), ready);
            InitializationStatus status = () -> map;
            if (listener != null) {
                listener.onInitializationComplete(status);
            }
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
        Log.d(TAG, "Request configuration: " + requestConfiguration);
    }
}
