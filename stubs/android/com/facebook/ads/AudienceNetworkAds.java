package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Meta Audience Network's AudienceNetworkAds (an ad service, not rebuilt here): the
 * app only starts it, and the stand-in serves no ads, so there is nothing to start.
 */
public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
