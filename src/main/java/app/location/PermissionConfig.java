package app.location;

/**
 * How a location.LocationManager asks for the location permission: the message explains why, in a
 * dialog shown before the system prompt when the user has refused it before.
 */
public class PermissionConfig {
    private final String message;

    private PermissionConfig(Builder builder) {
        message = builder.message;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public PermissionConfig build() {
            return new PermissionConfig(this);
        }
    }
}
