/*
 * Immutable permission request whose values are gathered in Builder and copied by the
 * package-private constructor through Builder's static readers.
 */
package app.permission;

public class PermissionRequest {
    private final boolean allowed;
    private final PermissionState state;
    private final String message;

    /**
     * The marker argument is not read, and build passes null for it.
     */
    PermissionRequest(Builder builder, final RequestBuildMarker marker) {
        this.allowed = Builder.isAllowed(builder);
        this.message = Builder.getMessage(builder);
        this.state = Builder.getState(builder);
    }

    public static final class Builder {
        private String message;
        private PermissionState state;
        private boolean allowed;

        public Builder setAllowed(boolean allowed) {
            this.allowed = allowed;
            return this;
        }

        /**
         * Only allowed has a setter, so a request built here keeps the default null message and
         * state.
         */
        public PermissionRequest build() {
            return new PermissionRequest(this, null);
        }

        /**
         * These static readers let the PermissionRequest constructor copy the builder's private
         * fields.
         */
        static String getMessage(final Builder builder) {
            return builder.message;
        }

        static PermissionState getState(final Builder builder) {
            return builder.state;
        }

        static boolean isAllowed(final Builder builder) {
            return builder.allowed;
        }
    }

    public PermissionState getState() {
        return this.state;
    }

    public boolean isAllowed() {
        return allowed;
    }


    public final String getMessage() {
        return message;
    }
}
