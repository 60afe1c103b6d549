/*
 * Starts the app through the splash activity and holds every HTTP request made with the app's
 * client until an AppDataUpdatingFragment has resumed. It checks that the strip sat in its
 * container while the store still held no stops, and that the container is empty again once 18
 * stops are stored. A latch ties the two: the interceptor waits on it and the lifecycle callback
 * releases it, so the refresh cannot finish before the strip has been seen.
 */
package app.findroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
import com.fenvozo.orariGTT.View.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.loader.RealmManager;
import okhttp3.OkHttpClient;
import testsupport.AppTest;

public class AppDataUpdatingFragmentTest extends AppTest {

    @Test
    public void stripShowsWhileTheDailyRefreshRunsAndGoesAfter() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent the splash activity started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // A slow network: the servers answer only once the strip is on screen.
        CountDownLatch stripShown = new CountDownLatch(1);
        // httpClient is a private field of the application; reflection puts in a copy of the
        // client with one more interceptor.
        Field client = OrariGTT.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(app(), ((OkHttpClient) client.get(app())).newBuilder().addInterceptor(chain -> {
            try {
                // Waits at most 20 seconds and then lets the request go on, so a strip that never
                // shows makes the assertions fail instead of hanging the test.
                stripShown.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interceptor may only throw IOException, so the interruption is turned into
                // InterruptedIOException, which is one.
                throw new java.io.InterruptedIOException();
            }
            return chain.proceed(chain.request());
        }).build());
        List<String> shown = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                // Where the strip stands and what the store holds while it is on screen.
                if (f instanceof AppDataUpdatingFragment) {
                    // Records the id of the strip's parent view and the stop count at resume time;
                    // the count is 0 because the requests are still blocked.
                    shown.add(((View) f.getView().getParent()).getId() + " " + RealmManager.getAllStops().size());
                    stripShown.countDown();
                }
            }
        }, false);
        // A fresh store is a day out of date: the refresh starts a second after the start.
        idle(1500);
        ViewGroup strip = activity.findViewById(R.id.app_message_fragment_container);
        // Passes once the strip has shown and its container has emptied again.
        assertTrue(waitFor(() -> !shown.isEmpty() && strip.getChildCount() == 0, 20000));
        assertEquals(R.id.app_message_fragment_container + " 0", shown.get(0));
        // After the refresh the store holds 18 stops.
        assertEquals(18, RealmManager.getAllStops().size());
    }
}
