package app.markers;

/** Marker interface, implemented by app.binder.BinderMarker. */
public interface Marker {
}
