package app.permission;

/**
 * Tags PermissionState's builder constructor; never instantiated (null is passed).
 */
final class StateBuildMarker {
    private StateBuildMarker() {
    }
}
