package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's Marker (the SDK draws through Google Play services, which
 * this host lacks): a pin on the stand-in map, with its id ("m0", "m1", ... per map), position,
 * texts, picture and visibility. Removing it or opening its info window goes through the map.
 */
public final class Marker {
    private final OverlayHost host;
    private final String id;
    private volatile LatLng position;
    private volatile String title;
    private volatile String snippet;
    private volatile BitmapDescriptor icon;
    private volatile boolean visible = true;

    public Marker(OverlayHost host, String id, MarkerOptions options) {
        this.host = host;
        this.id = id;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public void remove() {
        host.remove(this);
    }

    public String getId() {
        return id;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latlng;
        host.redraw();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        host.redraw();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
        host.redraw();
    }

    public String getTitle() {
        return title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        host.redraw();
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) host.hideInfoWindow(this);
        host.redraw();
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + " " + title + "}";
    }
}
