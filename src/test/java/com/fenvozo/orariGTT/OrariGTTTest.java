/*
 * Checks the crash filter that the application installs when it starts. onCreate wraps whatever
 * default uncaught-exception handler it finds. It swallows a crash only when the message names the
 * missing fine-location permission and the location library's provider class sits at depth 6 of
 * the trace. Every other crash is passed on, unchanged and in order, to the handler it wrapped.
 */
package com.fenvozo.orariGTT;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrariGTTTest {

    /** A crash whose trace holds the given class at the given depth. */
    private static Throwable crash(String message, int depth) {
        Throwable crash = new IllegalStateException(message);
        // Nine Handler frames, except at index depth, where the location library's provider class
        // is placed, so the filter can match that class at one position only.
        StackTraceElement[] trace = new StackTraceElement[9];
        for (int i = 0; i < trace.length; i++) {
            trace[i] = new StackTraceElement(i == depth ? "io.nlopez.smartlocation.location.providers.LocationManagerProvider"
                    : "android.os.Handler", "dispatchMessage", "Source.java", i);
        }
        crash.setStackTrace(trace);
        return crash;
    }

    @Test
    public void crashFilterSwallowsOnlyTheLocationLibrarysProviderError() {
        // The real default handler is kept and restored in finally, so later tests in the same JVM
        // do not inherit the recording handler.
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reached = new ArrayList<>();
        // A handler that records what reaches it is installed before onCreate, so the filter wraps
        // this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> reached.add(throwable));
        try {
            // The process start wraps the handler it finds.
            RuntimeEnvironment.getApplication().onCreate();
            // After onCreate the default handler is the filter itself.
            Thread.UncaughtExceptionHandler filter = Thread.getDefaultUncaughtExceptionHandler();
            String message = "The location provider requires ACCESS_FINE_LOCATION";
            filter.uncaughtException(Thread.currentThread(), crash(message, 6));
            assertEquals(0, reached.size());

            // These are near misses: a different message, a null message, and the right message
            // with the provider class at depth 5 instead of 6.
            Throwable[] passed = {crash("Binder died", 6), crash(null, 6), crash(message, 5)};
            for (Throwable crash : passed) filter.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(passed), reached);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
    }
}
