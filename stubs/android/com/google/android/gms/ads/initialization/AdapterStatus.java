package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's AdapterStatus (the ad service is not rebuilt here): how
 * one ad adapter came through initialization.
 */
public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
