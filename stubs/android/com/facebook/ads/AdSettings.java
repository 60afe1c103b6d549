package com.facebook.ads;

/**
 * Stand-in for Meta Audience Network's AdSettings (an ad service, not rebuilt here): the stand-in
 * serves no ads, so the integration error mode the app sets changes nothing.
 */
public final class AdSettings {
    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CRASH_DEBUG_MODE
    }

    private AdSettings() {
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
    }
}
