package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings (the SDK draws through Google Play services,
 * which this host lacks): the stand-in map draws neither compass nor buttons, so the settings are
 * only kept.
 */
public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
