package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (the SDK draws through Google Play
 * services, which this host lacks).
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image must not be null");
        return new BitmapDescriptor(image, 0);
    }
}
