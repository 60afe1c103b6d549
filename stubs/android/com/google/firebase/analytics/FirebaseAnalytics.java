package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt here): one instance per
 * process that records, in order, the events and the current screen it is given, in place of
 * uploading them, and logs them.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<String> eventNames = new ArrayList<>();
    private final List<Bundle> eventParams = new ArrayList<>();
    private String currentScreenName;
    private String currentScreenClass;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params == null ? null : new Bundle(params));
        Log.d(TAG, "Event " + name + ": " + params);
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreenName = screenName;
        currentScreenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        Log.d(TAG, "Screen " + currentScreenName + " (" + currentScreenClass + ")");
    }

    /** The names of the events logged so far, oldest first. */
    public synchronized List<String> getEventNames() {
        return Collections.unmodifiableList(new ArrayList<>(eventNames));
    }

    /** The parameters of the events logged so far, in the order of getEventNames. */
    public synchronized List<Bundle> getEventParams() {
        return Collections.unmodifiableList(new ArrayList<>(eventParams));
    }

    /** The screen name last set, or null. */
    public synchronized String getCurrentScreenName() {
        return currentScreenName;
    }
}
