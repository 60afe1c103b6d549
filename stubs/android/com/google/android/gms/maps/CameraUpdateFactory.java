/*
 * The highest zoom is fixed at 21 here, while the SDK's highest zoom depends on the map type and
 * the place shown.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps SDK's CameraUpdateFactory (the SDK draws through Google Play
 * services, which this host lacks).
 */
public final class CameraUpdateFactory {
    static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(current -> cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(current -> new CameraPosition(latLng, current.camera.zoom, current.camera.tilt, current.camera.bearing));
    }

    /** The highest zoom that shows the whole of the bounds inside the view, less padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(current -> {
            double west = Projection.mercatorX(bounds.southwest.longitude);
            double east = Projection.mercatorX(bounds.northeast.longitude);
            double spanX = east >= west ? east - west : east + 1 - west;
            double north = Projection.mercatorY(bounds.northeast.latitude);
            double south = Projection.mercatorY(bounds.southwest.latitude);
            double width = current.width - current.padding[0] - current.padding[2] - 2.0 * padding;
            double height = current.height - current.padding[1] - current.padding[3] - 2.0 * padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
            }
            double scale = Math.min(spanX > 0 ? width / spanX : Double.MAX_VALUE, south - north > 0 ? height / (south - north) : Double.MAX_VALUE);
            float zoom = (float) Math.min(MAX_ZOOM, Math.max(0, Math.log(scale / (256.0 * current.density)) / Math.log(2)));
            double centerX = west + spanX / 2;
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), (centerX > 1 ? centerX - 1 : centerX) * 360.0 - 180.0);
            return new CameraPosition(center, zoom, 0, 0);
        });
    }
}
