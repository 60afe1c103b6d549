/*
 * Holds the options a location manager is built with. The builder keeps whatever has been set, and
 * build copies it into an immutable config; only the request configuration is given a default,
 * while the permission and GPS dialog configurations stay null when unset.
 */
package app.location;

/**
 * Configuration of a location.LocationManager. Without a PermissionConfig it does not ask for the
 * permission, without a GpsDialogConfig it does not ask to turn GPS on, and without a RequestConfig
 * it requests with the defaults of RequestConfig.Builder.
 */
public class LocationConfig {
    private final boolean logging;
    private final PermissionConfig permissionConfig;
    private final RequestConfig requestConfig;
    private final GpsDialogConfig gpsDialogConfig;

    private LocationConfig(Builder builder) {
        logging = builder.logging;
        permissionConfig = builder.permissionConfig;
        // A missing RequestConfig is replaced by one built from an empty RequestConfig.Builder, so
        // getRequestConfig never returns null.
        requestConfig = builder.requestConfig != null ? builder.requestConfig : new RequestConfig.Builder().build();
        gpsDialogConfig = builder.gpsDialogConfig;
    }

    public boolean isLogging() {
        return logging;
    }

    public PermissionConfig getPermissionConfig() {
        return permissionConfig;
    }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    public GpsDialogConfig getGpsDialogConfig() {
        return gpsDialogConfig;
    }

    /**
     * Logging is off and every config is null until set; each setter returns the builder for
     * chaining, and each build makes a new LocationConfig from the fields as they are at that
     * moment.
     */
    public static class Builder {
        private boolean logging;
        private PermissionConfig permissionConfig;
        private RequestConfig requestConfig;
        private GpsDialogConfig gpsDialogConfig;

        public Builder setLogging(boolean logging) {
            this.logging = logging;
            return this;
        }

        public Builder setPermissionConfig(PermissionConfig permissionConfig) {
            this.permissionConfig = permissionConfig;
            return this;
        }

        public Builder setRequestConfig(RequestConfig requestConfig) {
            this.requestConfig = requestConfig;
            return this;
        }

        public Builder setGpsDialogConfig(GpsDialogConfig gpsDialogConfig) {
            this.gpsDialogConfig = gpsDialogConfig;
            return this;
        }

        public LocationConfig build() {
            return new LocationConfig(this);
        }
    }
}
