package app.binder;

import app.markers.Marker;

/**
 *  Empty implementation of {@link Marker}.
 */
public final class BinderMarker implements Marker {
}
