package com.google.fundingchoices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for Google's consent message server (Funding Choices), which the app's consent classes
 * (app/permission, app.internal) ask for consent information and the consent form; the server
 * cannot be had here. It answers whether consent is required (the user is in the EEA, the UK or
 * Switzerland and not tagged under the age of consent) and serves one plain form with Consent and
 * Do not consent. It cannot be reached without a connected network.
 */
public final class ConsentServer {
    /** Debug geographies, as a test device may ask for them. */
    public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
    public static final int DEBUG_GEOGRAPHY_EEA = 1;
    public static final int DEBUG_GEOGRAPHY_NOT_EEA = 2;

    private static final Set<String> CONSENT_REGIONS = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));

    private ConsentServer() {
    }

    /** The server's answer to a consent information request. */
    public static final class ConsentInfo {
        public final boolean consentRequired;
        public final boolean formAvailable;

        ConsentInfo(boolean consentRequired, boolean formAvailable) {
            this.consentRequired = consentRequired;
            this.formAvailable = formAvailable;
        }
    }

    /** The user's answer on the form. */
    public interface FormCallback {
        void onAnswer(boolean consented);
    }

    public static ConsentInfo requestInfo(Context context, String appId, boolean underAgeOfConsent, int debugGeography) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("No connection to the consent server");
        }
        boolean inRegion = debugGeography == DEBUG_GEOGRAPHY_EEA
                || (debugGeography != DEBUG_GEOGRAPHY_NOT_EEA && CONSENT_REGIONS.contains(countryOf(context)));
        return new ConsentInfo(inRegion && !underAgeOfConsent, appId != null && !appId.isEmpty());
    }

    /** Shows the form; the answer comes back once the user picks one (the form cannot be cancelled). */
    public static void showForm(Activity activity, FormCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("Ads and your data")
                .setMessage("This app and its ad partners use your device's data to show you ads. Do you consent to personalised ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> callback.onAnswer(true))
                .setNegativeButton("Do not consent", (dialog, which) -> callback.onAnswer(false))
                .show();
    }

    private static String countryOf(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getNetworkCountryIso();
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }
}
