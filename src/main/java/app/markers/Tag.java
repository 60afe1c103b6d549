package app.markers;

/** Marker interface, implemented by app.binder.BinderTag. */
public interface Tag {
}
