package app.permission;

/**
 * Tags PermissionRequest's builder constructor; never instantiated (null is passed).
 */
final class RequestBuildMarker {
    private RequestBuildMarker() {
    }
}
