package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdError (the ad service is not rebuilt here): the code,
 * message, domain and cause of a failed load or show.
 */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;
    private final AdError cause;

    public AdError(int code, String message, String domain, AdError cause) {
        this.code = code;
        this.message = message;
        this.domain = domain;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public AdError getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "{ Code: " + code + ", Message: " + message + ", Domain: " + domain + ", Cause: " + cause + " }";
    }
}
