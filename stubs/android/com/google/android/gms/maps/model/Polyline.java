package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's Polyline (the SDK draws through Google Play services, which
 * this host lacks): a line drawn on the stand-in map.
 */
public final class Polyline {
    private final OverlayHost host;
    private final String id;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(OverlayHost host, String id, PolylineOptions options) {
        this.host = host;
        this.id = id;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
    }

    public void remove() {
        host.remove(this);
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
