package app.binder;

import app.markers.Tag;

/**
 * Empty implementation of {@link Tag}.
 */
public final class BinderTag implements Tag {}
