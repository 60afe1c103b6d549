package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's LoadAdError (see AdError): the error of a failed load.
 */
public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain, cause);
    }
}
