/*
 * Robolectric tests that drive MainActivity as a user would: from the splash screen to home,
 * through the drawer rows and the back key, across the navigator's levels and the data-updating
 * strip, through the interstitial analytics events, and from reminder notifications back into an
 * arrivals search. Each test stores its activity in main before calling shown, drawer, tap or
 * back, because those helpers read it. navigator() returns the FragmentNavigator kept by the
 * application, so back-stack checks see the same object the activity drives. Analytics events add
 * up across the run, so the interstitial test compares against a count taken before it starts the
 * app.
 */
package com.fenvozo.orariGTT.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.core.FragmentNavigator;
import app.findroute.AboutFragment;
import app.findroute.AppDataUpdatingFragment;
import app.findroute.FindRouteFragment;
import app.findroute.LinesMainFragment;
import app.findroute.ServiceAlertsFragment;
import app.findroute.WebViewFragment;
import app.loader.RealmManager;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.BroadcastReceivers.TransitAlarmsReceiver;
import com.fenvozo.orariGTT.Model.TransitAlarm;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import io.github.inflationx.calligraphy3.TypefaceUtils;
import testsupport.AppTest;

public class MainActivityTest extends AppTest {

    /**
     * Only tests that call lifecycle steps on the activity later (pause, stop, resume, newIntent)
     * keep their controller here; the others leave it null.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set by each test before any helper runs; shown, drawer, tap and back would throw on null
     * otherwise.
     */
    private MainActivity main;

    /**
     * The navigator is got or created on the application, not the activity, so it is the same
     * instance across the activity's own calls and these checks.
     */
    private static FragmentNavigator navigator() {
        return ((OrariGTT) app()).getOrCreateFragmentNavigator();
    }

    /**
     * Whatever fragment fills the main container at the moment; null if no transaction has put one
     * there.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private DrawerLayout drawer() {
        return main.findViewById(R.id.drawer_layout);
    }

    /**
     * The frames call after the click lets the click's effects (drawer slides, fragment
     * transactions) run before the caller asserts on them.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        frames(main, 1000);
    }

    /**
     * Sends down and then up, as a hardware key does, so handling on either event is exercised.
     */
    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(main, 1000);
    }

    @Test
    public void startOpensTheHomeScreenWithTheDrawer() {
        // The device locale is kept and restored in finally, so later tests in the same JVM do not
        // run in Italian when an assert here fails.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.ITALY);
        try {
            // setup() takes the splash through create, start and resume; it must already have
            // asked for MainActivity, set the enter animation and begun finishing.
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            ShadowActivity splashShadow = shadowOf(splash.get());
            Intent next = splashShadow.getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(R.anim.enter, splashShadow.getPendingTransitionEnterAnimationResourceId());
            assertTrue(splash.get().isFinishing());

            // MainActivity is built from the splash's own intent, so whatever extras the splash
            // put in are delivered as they would be.
            controller = Robolectric.buildActivity(MainActivity.class, next).setup();
            main = controller.get();
            idle(1500);
            assertSame(main, MyApplication.getInstance().getActivity());
            // The activity's configuration follows the default locale set above.
            assertEquals(Locale.ITALY, main.getResources().getConfiguration().getLocales().get(0));
            assertTrue(shown() instanceof SearchFragment);
            assertEquals(main.getString(R.string.mainFragmentTag), navigator().getCurrentTag());
            TextView stop = main.findViewById(R.id.editTextFermata);
            assertTrue(stop.isShown());
            // assertSame passes only if load hands back the same Typeface object the field was
            // given.
            assertSame(TypefaceUtils.load(main.getAssets(), "fonts/DIN.ttf"), stop.getTypeface());
            // The app's HTTP client reads with a 10000 ms (10 s) timeout.
            assertEquals(10000, ((OrariGTT) app()).getHttpClient().readTimeoutMillis());

            stop.requestFocus();
            shadowOf(main).setCurrentFocus(stop); // Robolectric's activity reports only the focus it is told
            ShadowInputMethodManager keyboard = shadowOf(main.getSystemService(InputMethodManager.class));
            // Opened, the drawer hides the keyboard; closed over the empty stop field, it gives it back.
            tap(R.id.navigation_drawer_dragger_pin);
            assertTrue(drawer().isDrawerOpen(GravityCompat.START));
            assertFalse(keyboard.isSoftInputVisible());
            tap(R.id.navigation_drawer_dragger_pin);
            assertFalse(drawer().isDrawerOpen(GravityCompat.START));
            assertTrue(keyboard.isSoftInputVisible());

            // The screen name is checked after pause and stop, once the activity has left the
            // foreground.
            controller.pause().stop();
            assertEquals("MainActivity", FirebaseAnalytics.getInstance(app()).getCurrentScreenName());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void drawerRowsOpenTheirScreensAndArrivalsGoesHome() {
        main = startApp().get();
        // rows and screens are parallel arrays: rows[i] must open screens[i]; pt_arrival is last
        // because it returns home.
        int[] rows = {R.id.lines_details, R.id.stop_map, R.id.find_routes, R.id.service_alerts, R.id.about, R.id.pt_arrival};
        Class<?>[] screens = {LinesMainFragment.class, MapFragment.class, FindRouteFragment.class,
                ServiceAlertsFragment.class, AboutFragment.class, SearchFragment.class};
        // Worked through: i = 0 to 4 are first-level screens and leave one entry on the stack; i =
        // 5 is arrivals, home, which leaves zero.
        for (int i = 0; i < rows.length; i++) {
            // Every row is reached by first opening the drawer with its pin.
            tap(R.id.navigation_drawer_dragger_pin);
            tap(rows[i]);
            // The message is the class name, so a failure tells which row opened the wrong screen.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown()));
            assertFalse(drawer().isDrawerOpen(GravityCompat.START));
            // The first-level screens replace one another above home; home empties the stack.
            assertEquals(i < 5 ? 1 : 0, navigator().backStackSize());
        }
    }

    @Test
    public void backClosesTheDrawerThenGoesBackAScreenThenAsksBeforeLeaving() throws InterruptedException {
        main = startApp().get();
        // performClick reaches the row with the drawer closed, so this only opens Lines; the next
        // tap opens the drawer over it.
        tap(R.id.lines_details);
        tap(R.id.navigation_drawer_dragger_pin);

        // With the drawer open, back only closes it and Lines stays.
        back();
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        assertTrue(shown() instanceof LinesMainFragment);

        // The second back pops Lines and empties the stack.
        back();
        assertTrue(shown() instanceof SearchFragment);
        assertEquals(0, navigator().backStackSize());

        // At home the first back shows the press-again toast instead of finishing.
        back();
        assertEquals(main.getString(R.string.keyDownPressAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press counts only within 3 s of the first.
        Thread.sleep(3100);
        // Clearing the toasts makes the next assert see a toast shown by the next press, not the
        // one already shown.
        ShadowToast.reset();
        // Taken 3100 ms after the first press, past the 3 s window, so it counts as a first press
        // again.
        back();
        assertEquals(main.getString(R.string.keyDownPressAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Within the window of the previous press, the activity finishes.
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void navigatorKeepsLevelsStripAndTheStateOfScreens() {
        main = startApp().get();
        // The navigator is read once and used for every step below.
        FragmentNavigator navigator = navigator();
        // As a user would, waits until the daily refresh has stored the lines and its strip has gone.
        ViewGroup container = main.findViewById(R.id.app_message_fragment_container);
        // Waits up to 20000 ms for both the background tasks and the message container to empty;
        // the lines must be stored before the Lines screen can offer routes.
        assertTrue(waitFor(() -> tasksDone() && container.getChildCount() == 0, 20000));
        tap(R.id.lines_details);
        Spinner route = main.findViewById(R.id.route_spinner);
        // Routes fill in asynchronously; more than 2 entries means index 2 exists.
        assertTrue(waitFor(() -> route.getCount() > 2, 20000));
        route.setSelection(2);
        // The chosen route is kept to compare after leaving and returning to Lines.
        Object chosen = route.getSelectedItem();

        // Second level over the first, then a drawer row from there: back to the first level.
        navigator.showSpecialFragment(WebViewFragment.newInstance("http://www.5t.torino.it/"),
                main.getString(R.string.serviceAlertWebViewFragmentTag));
        // The special fragment sits above Lines, so the stack holds 2.
        frames(main, 1000);
        assertEquals(2, navigator.backStackSize());
        // A drawer row from the second level drops both entries and leaves About alone at depth 1.
        tap(R.id.about);
        assertTrue(shown() instanceof AboutFragment);
        assertEquals(1, navigator.backStackSize());

        // Lines comes back as it was left.
        tap(R.id.lines_details);
        // The spinner is looked up again because returning to Lines gives it a new view; its
        // selection must be the one left.
        assertEquals(chosen, ((Spinner) main.findViewById(R.id.route_spinner)).getSelectedItem());

        // The updating-data strip shows in its own container, over the screen, and slides away.
        String strip = main.getString(R.string.loadAppDataMessageFragmentTag);
        // The strip is shown by its tag through the navigator, not by a drawer row.
        navigator.showFragment(strip);
        frames(main, 1000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.app_message_fragment_container) instanceof AppDataUpdatingFragment);
        // The strip goes to its own container, so the main container still holds Lines.
        assertTrue(shown() instanceof LinesMainFragment);
        navigator.hideFragment(strip);
        frames(main, 1000);
        // Once hidden, the strip's container holds no fragment.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.app_message_fragment_container));
    }

    /**
     * Counts, over every logged event, the ones whose item_name is interstitial_ad_loaded; null
     * parameter bundles are skipped. The total grows across the run.
     */
    private static int interstitialLoads() {
        int loads = 0;
        for (Bundle params : FirebaseAnalytics.getInstance(app()).getEventParams()) {
            if (params != null && "interstitial_ad_loaded".equals(params.getString("item_name"))) loads++;
        }
        return loads;
    }

    @Test
    public void pauseAndResumeReloadBothInterstitials() {
        // Baseline taken before the app starts, since earlier tests may already have logged loads.
        int loads = interstitialLoads();
        controller = startApp();
        // MainActivity's interstitial and the navigator's.
        assertTrue(waitFor(() -> interstitialLoads() == loads + 2, 15000));
        // Pausing and resuming loads both again: baseline + 2 after start, + 4 after resume.
        controller.pause().resume();
        assertTrue(waitFor(() -> interstitialLoads() == loads + 4, 15000));
    }

    /** A reminder for stop 470 due now, set as the app sets it; returns its notification once posted. */
    private Notification remind(TransitAlarm alarm) {
        // The stop code and GTFS id must match a stop in the store, which the callers wait for.
        alarm.stopCode = "470";
        alarm.stopGtfsId = "gtt:470";
        alarm.routeShortName = "4";
        // Due now, so the reminder posts without waiting; the transit is 600000 ms (10 min) later.
        alarm.alarmTimeMillis = System.currentTimeMillis();
        alarm.transitTimeMillis = alarm.alarmTimeMillis + 600000;
        // Scheduled through the receiver the app uses, so the posted notification is the app's
        // own.
        TransitAlarmsReceiver.scheduleAlarm(app(), alarm);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Notifications are keyed by the alarm's id; waits up to 20000 ms for it to appear.
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(alarm.getAlarmId()) != null, 20000));
        return shadowOf(notifications).getNotification(alarm.getAlarmId());
    }

    /** The stop field says 470 and its arrivals come in (the server answers in real time, the screen's retries on its clock). */
    private boolean searched() {
        ListView results = main.findViewById(R.id.listViewPassaggi);
        // Polls for up to 20000 ms of wall-clock time until the arrivals list has rows.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (results.getAdapter() != null && results.getAdapter().getCount() > 0) break;
            // Frames move the screen's clock for its retries; the 50 ms wait that never succeeds
            // spends real time for the server's answer.
            frames(main, 100);
            waitFor(() -> false, 50);
        }
        // Checked again after the loop, which also ends on timeout: the field must read 470 and
        // the list must hold rows.
        return "470".equals(((TextView) main.findViewById(R.id.editTextFermata)).getText().toString())
                && results.getAdapter() != null && results.getAdapter().getCount() > 0;
    }

    @Test
    public void reminderTapOpensTheAppOnItsStopAndSearches() {
        atServiceTime();
        ActivityController<MainActivity> first = startApp();
        // The reminder names stop 470, so the stop must be in the store before it is set.
        assertTrue(waitFor(() -> RealmManager.getStopByCode("470") != null, 20000));
        TransitAlarm alarm = new TransitAlarm();
        // The saved intent of the content PendingIntent is what a tap on the notification sends.
        Intent tap = shadowOf(remind(alarm).contentIntent).getSavedIntent();
        assertEquals("showTransit", tap.getAction());
        // The first activity is fully torn down so the tap has to start a new one.
        first.pause().stop().destroy();

        // The app is not running: the tap starts it.
        main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Gives the started activity time to read the intent and search.
        frames(main, 1500);
        assertTrue(searched());
        // Opening the app from the reminder leaves the alarm stored.
        assertTrue(RealmManager.getAlarmById(alarm.getAlarmId()) != null);
    }

    @Test
    public void reminderDisableActionRemovesItThenSearches() {
        atServiceTime();
        controller = startApp();
        main = controller.get();
        assertTrue(waitFor(() -> RealmManager.getStopByCode("470") != null, 20000));
        TransitAlarm alarm = new TransitAlarm();
        Notification reminder = remind(alarm);
        // The first action of the notification carries the disable intent.
        Intent disable = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        assertEquals("removeAlarm", disable.getAction());

        // The app is running: the action reaches it as a new intent.
        controller.newIntent(disable);
        // Gives the running activity time to handle the new intent.
        frames(main, 1500);
        // Disabling takes the notification down and deletes the alarm from the store, then the
        // stop is searched.
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(alarm.getAlarmId()));
        assertNull(RealmManager.getAlarmById(alarm.getAlarmId()));
        assertTrue(searched());
    }
}
