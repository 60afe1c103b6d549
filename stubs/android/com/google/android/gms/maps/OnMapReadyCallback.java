package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (the SDK draws through Google Play
 * services, which this host lacks).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
