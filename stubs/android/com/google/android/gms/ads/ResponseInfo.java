package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ResponseInfo (the ad service is not rebuilt here): the
 * stand-in serves no ad network, so there is no response to describe.
 */
public final class ResponseInfo {
    private ResponseInfo() {
    }
}
