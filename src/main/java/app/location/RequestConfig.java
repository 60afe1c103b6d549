package app.location;

import com.google.android.gms.location.LocationRequest;

/**
 * What a location.LocationManager requests: priority and intervals (from the LocationRequest), whether
 * the last known location is delivered first, the time (ms, 0 = none) allowed for the first fix, and
 * whether the request goes on after a reported timeout or GPS refusal (retrying silently) or stops.
 */
public class RequestConfig {
    private final boolean ignoreLastLocation;
    private final boolean retrySilently;
    private final long timeout;
    private final LocationRequest locationRequest;

    private RequestConfig(Builder builder) {
        ignoreLastLocation = builder.ignoreLastLocation;
        retrySilently = builder.retrySilently;
        timeout = builder.timeout;
        locationRequest = builder.locationRequest != null ? builder.locationRequest : LocationRequest.create();
    }

    public boolean isIgnoreLastLocation() {
        return ignoreLastLocation;
    }

    public boolean isRetrySilently() {
        return retrySilently;
    }

    public long getTimeout() {
        return timeout;
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }

    public static class Builder {
        private boolean ignoreLastLocation;
        private boolean retrySilently;
        private long timeout;
        private LocationRequest locationRequest;

        public Builder setIgnoreLastLocation(boolean ignoreLastLocation) {
            this.ignoreLastLocation = ignoreLastLocation;
            return this;
        }

        public Builder setRetrySilently(boolean retrySilently) {
            this.retrySilently = retrySilently;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setLocationRequest(LocationRequest locationRequest) {
            this.locationRequest = locationRequest;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(this);
        }
    }
}
