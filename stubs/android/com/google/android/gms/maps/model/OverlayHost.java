package com.google.android.gms.maps.model;

/**
 * Stand-in plumbing (no counterpart in the Google Maps SDK): what a marker or a polyline asks of
 * the stand-in map that drew it.
 */
public interface OverlayHost {
    void remove(Object overlay);

    void redraw();

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
