package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the Google Maps SDK's CameraUpdate (the SDK draws through Google Play services,
 * which this host lacks): a camera move, worked out from the camera and view of the map it is
 * applied to.
 */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(Projection current);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
