package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps SDK's MapsInitializer (the SDK draws through Google Play services,
 * which this host lacks): the stand-in needs no set-up, so it answers success (0).
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
