package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for the Google Maps SDK's LocationSource (the SDK draws through Google Play services,
 * which this host lacks). The map activates its source only for its my-location layer.
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
