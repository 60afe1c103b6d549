package com.google.android.gms.internal.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * Part of the Google Mobile Ads SDK stand-in (the ad service is not rebuilt here): decides how a
 * load ends. An empty ad unit id is an invalid request, no connected network a network error;
 * anything else fills with the stand-in's plain labelled ad. Results are posted to the main thread.
 */
public final class AdFill {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdFill() {
    }

    /** The error a load of this unit gets now, or null when it fills. */
    public static LoadAdError errorFor(Context context, String adUnitId) {
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID.", ERROR_DOMAIN, null, null);
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error.", ERROR_DOMAIN, null, null);
        }
        return null;
    }
}
