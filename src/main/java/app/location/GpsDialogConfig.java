package app.location;

/**
 * How a location.LocationManager deals with GPS: the message of the dialog that asks to turn GPS on,
 * the time (ms) it waits for a GPS fix before the network provider also feeds fixes, and the time
 * (s) during which a declined dialog is not shown again.
 */
public class GpsDialogConfig {
    private final long timeout;
    private final long retryDelay;
    private final String message;

    private GpsDialogConfig(Builder builder) {
        timeout = builder.timeout;
        retryDelay = builder.retryDelay;
        message = builder.message;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private long timeout;
        private long retryDelay;
        private String message;

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setRetryDelay(long retryDelay) {
            this.retryDelay = retryDelay;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GpsDialogConfig build() {
            return new GpsDialogConfig(this);
        }
    }
}
