package app.findroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
import com.fenvozo.orariGTT.View.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.loader.RealmManager;
import testsupport.AppTest;

public class AppDataUpdatingFragmentTest extends AppTest {

    @Test
    public void stripShowsWhileTheDailyRefreshRunsAndGoesAfter() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        List<String> shown = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                // What the store holds while the strip is on screen.
                if (f instanceof AppDataUpdatingFragment) shown.add(((View) f.getView().getParent()).getId() + " " + RealmManager.getAllStops().size());
            }
        }, false);
        // A fresh store is a day out of date: the refresh starts a second after the start.
        idle(1500);
        ViewGroup strip = activity.findViewById(R.id.app_message_fragment_container);
        assertTrue(waitFor(() -> !shown.isEmpty() && strip.getChildCount() == 0, 20000));
        assertEquals(R.id.app_message_fragment_container + " 0", shown.get(0));
        assertEquals(18, RealmManager.getAllStops().size());
    }
}
