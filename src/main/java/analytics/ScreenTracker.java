/*
 * Keeps one FirebaseAnalytics client in a process-wide singleton so callers can report the current
 * screen. initialize(Context) must run first, because it stores the client in a static field that
 * the three tracking methods read. Until then, those methods do nothing. Each tracking method is
 * synchronized on INSTANCE and skips silently when the activity is null.
 */
package analytics;

import android.app.Activity;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class ScreenTracker {
    public static final ScreenTracker INSTANCE = new ScreenTracker();
    /**
     * Null until initialize() runs, and shared by every tracking call.
     */
    private static FirebaseAnalytics analyticsClient;
    private static final String TAG = ScreenTracker.class.getSimpleName();


    private ScreenTracker() {
    }

    /**
     * Fetches the client for the context, stores it and returns it. checkNotNull throws if
     * getInstance gave null. A later call replaces the stored client.
     */
    public final FirebaseAnalytics initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        analyticsClient = FirebaseAnalytics.getInstance(context);
        FirebaseAnalytics firebaseAnalytics = analyticsClient;
        Intrinsics.checkNotNull(firebaseAnalytics);
        return firebaseAnalytics;
    }

    public final synchronized void trackScreen(Activity activity, String screenName) {
        Intrinsics.checkNotNullParameter(screenName, "name");
        if (activity != null) {
            FirebaseAnalytics firebaseAnalytics = analyticsClient;
            if (firebaseAnalytics != null) {
                // The same string is passed as both the screen name and the screen class override.
                firebaseAnalytics.setCurrentScreen(activity, screenName, screenName);
            }
        }
    }

    public final synchronized void trackActivity(Activity activity) {
        if (activity != null) {
            FirebaseAnalytics firebaseAnalytics = analyticsClient;
            if (firebaseAnalytics != null) {
                // Reports the activity's simple class name, so an activity class MainActivity is
                // logged as "MainActivity". trackActivityVisit below does exactly the same.
                firebaseAnalytics.setCurrentScreen(activity, activity.getClass().getSimpleName(), activity.getClass().getSimpleName());
            }
        }
    }

    public final synchronized void trackActivityVisit(Activity activity) {
        if (activity != null) {
            FirebaseAnalytics firebaseAnalytics = analyticsClient;
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setCurrentScreen(activity, activity.getClass().getSimpleName(), activity.getClass().getSimpleName());
            }
        }
    }
}
