/*
 * Runs the whole app under Robolectric and checks ads through the analytics events they log. A
 * test takes a baseline count of events whose item_name matches, starts MainActivity, and waits
 * for that count to grow. freshProcess resets static state in AdsConsentManager and
 * PermissionComponent by reflection before each test. The banner's layout is checked through the
 * drag pin's bottom margin, and the interstitial through show and load counts as the navigator
 * moves between two screens. Consent is checked through an AlertDialog form, which appears once
 * the network country is set to "it".
 */
package com.fenvozo.android.libraries.utils.ads.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.internal.PermissionComponent;
import app.loader.RealmManager;

import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import preference.PreferencesHelper;
import testsupport.AppTest;

/**
 * Ads as the app shows them: banners through AdManager's states, the navigator's interstitial,
 * the consent flow in front of both, and the analytics events they log.
 */
public class AdManagerTest extends AppTest {
    /**
     * Taken once per test instance; count and the screen-name checks read back the events it
     * recorded through getEventParams, getEventNames and getCurrentScreenName.
     */
    private final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app());

    /** A new process: the consent manager and the consent component start from nothing. */
    @Before
    public void freshProcess() throws Exception {
        // Reflection writes private static fields; a misspelled field name throws
        // NoSuchFieldException and fails the setup.
        setStatic(AdsConsentManager.class, "initStarted", false);
        setStatic(AdsConsentManager.class, "adsInitialized", false);
        setStatic(AdsConsentManager.class, "consentShowing", false);
        setStatic(AdsConsentManager.class, "consentChecked", false);
        setStatic(AdsConsentManager.class, "consentForm", null);
        setStatic(AdsConsentManager.class, "consentStatus", AdsConsentManager.ConsentStatus.UNKNOWN);
        setStatic(PermissionComponent.class, "instance", null);
    }

    @Test
    public void theSearchScreenBannerLoadsReloadsOnResumeAndLeavesWithItsScreen() {
        // The baseline is taken before the start, so each check counts only the loads this test
        // causes.
        int loads = count("ad_loaded");
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        assertTrue(waitFor(() -> count("ad_loaded") == loads + 1, 15000));
        idle(100);
        // Consent is not required here: no form came first.
        assertNull(ShadowDialog.getLatestDialog());

        // The pin's margin tracks the banner: its height plus 15 while the banner shows, and back
        // to 15 once the screen is gone.
        View banner = main.findViewById(R.id.mainViewId);
        assertTrue(banner.isShown());
        assertTrue(banner.getHeight() > 0);
        assertEquals(R.id.bottom_side, ((View) banner.getParent().getParent()).getId());
        assertEquals(banner.getHeight() + 15, pinMargin(main));

        controller.pause();
        controller.resume();
        // Pausing and resuming the activity loads the banner a second time.
        assertTrue(waitFor(() -> count("ad_loaded") == loads + 2, 15000));

        // An arrivals search logs its event under its own name.
        assertTrue(waitFor(() -> !RealmManager.getAllStops().isEmpty(), 30000));
        // Stops come from the refresh at the first start, and the search needs them before it can
        // run.
        TextView stop = main.findViewById(R.id.editTextFermata);
        stop.setText("470");
        main.findViewById(R.id.buttonSearch).performClick();
        // This event is found by its name through getEventNames, not by an item_name count.
        assertTrue(waitFor(() -> analytics.getEventNames().contains("New MATO's PtArrivalGet API success"), 30000));

        controller.pause().stop().destroy();
        assertEquals(15, pinMargin(main));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void theNavigatorShowsTheInterstitialAtEverySixthMove() {
        int loads = count("interstitial_ad_loaded");
        MainActivity main = startApp().get();
        // MainActivity's and the navigator's interstitials.
        assertTrue(waitFor(() -> count("interstitial_ad_loaded") == loads + 2, 15000));
        int shows = count("interstitial_ad_showed_full_screen_content");
        int[] rows = {R.id.stop_map, R.id.lines_details};
        String[] tags = {app().getString(R.string.mapFragmentTag), app().getString(R.string.linesMainFragmentTag)};

        for (int round = 1; round <= 2; round++) {
            for (int move = 1; move <= 5; move++) {
                // move % 2 alternates the rows: odd moves open the lines screen, even moves the
                // stop map, so five moves end on the lines screen.
                main.findViewById(rows[move % 2]).performClick();
                idle(500);
                assertEquals(tags[move % 2], ((OrariGTT) app()).getOrCreateFragmentNavigator().getCurrentTag());
                // The stop map tracks itself; the lines screen's own map (a child) tracks after it.
                if (move % 2 == 0) assertEquals("MapFragment", analytics.getCurrentScreenName());
            }
            // Five moves in a round show no new interstitial; the next tap, back to the map, is
            // the one that shows it.
            assertEquals(shows + round - 1, count("interstitial_ad_showed_full_screen_content"));
            main.findViewById(rows[0]).performClick();
            idle(500);
            assertEquals(shows + round, count("interstitial_ad_showed_full_screen_content"));

            // Closed, it is loaded again for the next round.
            // The interstitial's plain screen (a screen's progress dialog may have come after it).
            Dialog ad = null;
            // Only a dialog whose class is exactly Dialog counts as the ad, and the last one still
            // showing is kept.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.getClass() == Dialog.class && d.isShowing()) ad = d;
            assertNotNull(ad);
            ViewGroup screen = (ViewGroup) ad.findViewById(android.R.id.content);
            ViewGroup box = (ViewGroup) screen.getChildAt(0);
            // Child 0 of the box is the label starting with "Ad", and child 1 is the close button
            // clicked next.
            assertTrue(((TextView) box.getChildAt(0)).getText().toString().startsWith("Ad"));
            ((Button) box.getChildAt(1)).performClick();
            // Two loads at start plus one for each closed round, so after round 2 the count must
            // reach loads + 4.
            int reloaded = loads + 2 + round;
            assertTrue(waitFor(() -> count("interstitial_ad_loaded") == reloaded, 15000));
        }
    }

    @Test
    public void theConsentFormShowsWhereRequiredFromAboutAndAgainWhenTheAnswerIsOld() throws Exception {
        // With the network country set to "it", consent is required, so the form comes before any
        // banner.
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkCountryIso("it");
        int loads = count("ad_loaded");
        ActivityController<MainActivity> first = startApp();
        AlertDialog form = consentForm(null);
        // No banner loads while the form is open; accepting it lets the first one through.
        assertEquals(loads, count("ad_loaded"));
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> count("ad_loaded") == loads + 1, 15000));

        // About's "Ads settings" brings the form back.
        first.get().findViewById(R.id.about).performClick();
        idle(500);
        // The label is matched with a trailing full stop because clickText compares the whole
        // text.
        clickText((ViewGroup) first.get().findViewById(R.id.main_fragment_container),
                app().getString(R.string.aboutActivityAdsSettings) + ".");
        AlertDialog again = consentForm(form);
        // This time the form is declined before the activity is torn down.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        first.pause().stop().destroy();

        // A later start, the answer given 14 months ago: asked again before any ad.
        freshProcess();
        // Calls freshProcess directly to clear the statics as a restart would, then dates the
        // stored answer 14 × 30 × 86,400,000 ms back; the long factor keeps the product from
        // overflowing int.
        PreferencesHelper.getPreferences(app()).edit()
                .putLong("FENVOZO_TCF_UPDATE_TIME", System.currentTimeMillis() - 14 * 30 * 86_400_000L).apply();
        startApp();
        consentForm(again);
        // Still only one load, because the stale answer brings the form back before any banner.
        assertEquals(loads + 1, count("ad_loaded"));
    }

    /** The consent form, once a new one is on the screen. */
    private static AlertDialog consentForm(AlertDialog previous) {
        // A form counts only if it differs from previous, is showing, and has a positive button
        // labelled Consent.
        assertTrue(waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != previous && dialog.isShowing()
                    && "Consent".contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        }, 15000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private int count(String itemName) {
        int count = 0;
        for (Bundle params : analytics.getEventParams()) {
            // Events without parameters are skipped, and only the item_name parameter is compared.
            if (params != null && itemName.equals(params.getString("item_name"))) count++;
        }
        return count;
    }

    private static int pinMargin(MainActivity main) {
        View pin = main.findViewById(R.id.navigation_drawer_dragger_pin);
        return ((ViewGroup.MarginLayoutParams) pin.getLayoutParams()).bottomMargin;
    }

    private static void clickText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: clicks every TextView whose whole text matches, including Buttons, and
            // descends into any other ViewGroup.
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) child.performClick();
            else if (child instanceof ViewGroup) clickText((ViewGroup) child, text);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The target object is null because the fields are static.
        field.set(null, value);
    }
}
