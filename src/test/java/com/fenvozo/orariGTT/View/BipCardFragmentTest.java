/*
 * Drives MainActivity under Robolectric with card images stored as text files. CardImageTag turns
 * each image into an intent that is delivered through newIntent, which lets the app read the card
 * as if it were held to the phone. The tests then poll the card screen's text views until the
 * expected subscription type shows. They cover a smart card and its contracts dialog, a second
 * card replacing the first on the open screen, a card read after a configuration change, a paper
 * ticket, an unsupported card that only raises a toast, and the drawer's NFC status line with its
 * settings shortcut.
 */
package com.fenvozo.orariGTT.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import card.stub.CardImageTag;

import com.fenvozo.orariGTT.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.AppTest;

/** Travel cards held to the phone, read and shown on the card screen; the drawer's NFC block. */
public class BipCardFragmentTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test assigns this through startApp before calling present or shown, which both read it.
     */
    private ActivityController<MainActivity> main;

    /** A phone with NFC, as the card reading needs. */
    @Before
    public void phoneWithNfc() {
        // This runs before every test, so adapter() finds an NFC adapter whose enabled state each
        // test can switch.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter(app());
    }

    private void present(Path image) throws Exception {
        // The card reaches the running activity as a new intent, so the activity is not restarted.
        main.newIntent(new CardImageTag(image).intent());
    }

    private static Path image(String name) {
        // The path is relative to the working directory the tests run in.
        return Paths.get("stubs/card/images", name + ".txt");
    }

    /** The text of a view the screen shows, or null when it is hidden. */
    private String shown(int id) {
        View view = main.get().findViewById(id);
        // isShown is false when the view or any of its ancestors is not visible, so a view inside
        // a hidden block also counts as not shown; a missing id also gives null.
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    private void waitForCard(String type) {
        // The failure message includes the latest toast, so a failed read shows its error text
        // instead of only a timeout.
        assertTrue("card screen shows " + type + ", toast " + ShadowToast.getTextOfLatestToast(),
                waitFor(() -> type.equals(shown(R.id.subscription_type)), 15000));
    }

    private static List<String> row(ListAdapter adapter, int position, ListView parent) {
        // Passing a null convert view makes the adapter inflate a fresh row for each call.
        View row = adapter.getView(position, null, parent);
        List<String> texts = new ArrayList<>();
        // Columns are collected in a fixed order: number, type, validity label, start, end and
        // status.
        for (int id : new int[]{R.id.textViewContractNo, R.id.textViewContractType, R.id.textViewValidFrom,
                R.id.textViewContractStart, R.id.textViewContractEnd, R.id.textViewContractStatus}) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void smartCardShowsItsContractAndEveryContractInTheDetails() throws Exception {
        // NFC is enabled before the activity starts, so it starts in the enabled state.
        shadowOf(adapter()).setEnabled(true);
        main = startApp();
        present(image("bip-card"));
        waitForCard("BIP - Season pass");
        // The card screen must be the fragment in the main container, found by its card tag.
        assertEquals(main.get().getString(R.string.bipCardFragmentTag),
                main.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getTag());
        assertEquals("3", shown(R.id.areas_number_content));
        assertEquals("Valid from", shown(R.id.ultima_convalida));
        assertEquals("01 gen 2025", shown(R.id.ultima_convalida_content));
        assertEquals("Valid to", shown(R.id.minuti_rimanenti));
        assertEquals("31 dic 2035", shown(R.id.minuti_rimanenti_content));
        // A season pass shows neither a count of remaining tickets nor the expired notice.
        assertNull(shown(R.id.remaining_tickets_content));
        assertNull(shown(R.id.minuti_finiti_advertise));

        main.get().findViewById(R.id.card_details_button).performClick();
        // The idle lets the dialog open before getLatestDialog reads it.
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The count shown in the header matches the number of rows in the list.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.textViewContracts)).getText().toString());
        ListView list = dialog.findViewById(R.id.contractsListView);
        assertEquals(2, list.getAdapter().getCount());
        // issued contracts first, then the period ones
        assertEquals(Arrays.asList("10001", "100-minute ticket", "Issued on", "20 nov 2026", "20 nov 2027", "Valid"),
                row(list.getAdapter(), 0, list));
        assertEquals(Arrays.asList("20002", "Season pass", "Valid from", "01 gen 2025", "31 dic 2035", "Valid"),
                row(list.getAdapter(), 1, list));
        dialog.dismiss();

        // a second card refreshes the open screen: a day ticket whose day ended at 03:00 of 13 Dec
        present(image("pyou-card"));
        waitForCard("PYOU - Day ticket");
        // The day ticket shows its two remaining rides and its last validation. It shows no end
        // time, shows the expired notice, and hides the details button, which is why shown gives
        // null for it.
        assertEquals("2", shown(R.id.remaining_tickets_content));
        assertEquals("12 dic 2026 07:30", shown(R.id.ultima_convalida_content));
        assertNull(shown(R.id.minuti_rimanenti_content));
        assertEquals(main.get().getString(R.string.minutiFinitiAdvertise), shown(R.id.minuti_finiti_advertise));
        assertNull(shown(R.id.card_details_button));
    }

    @Test
    public void cardHeldAfterAConfigurationChangeShowsOnTheScreen() throws Exception {
        main = startApp();
        present(image("bip-card"));
        waitForCard("BIP - Season pass");
        // A change the activity is not recreated for, such as new system colours.
        main.get().onConfigurationChanged(new Configuration(main.get().getResources().getConfiguration()));
        waitForCard("BIP - Season pass");
        present(image("paper-ticket"));
        waitForCard("Carnet 15");
    }

    @Test
    public void paperTicketShowsItsRidesZonesAndLastValidation() throws Exception {
        main = startApp();
        present(image("paper-ticket"));
        waitForCard("Carnet 15");
        assertEquals("12", shown(R.id.remaining_tickets_content));
        assertEquals("2", shown(R.id.areas_number_content));
        assertEquals("14 dic 2026 17:05", shown(R.id.ultima_convalida_content));
        // The last validation turns red together with the expired notice.
        assertEquals(Color.RED, ((TextView) main.get().findViewById(R.id.ultima_convalida_content)).getCurrentTextColor());
        assertEquals(main.get().getString(R.string.minutiFinitiAdvertise), shown(R.id.minuti_finiti_advertise));
    }

    @Test
    public void unreadableCardShowsItsErrorAsAToast() throws Exception {
        main = startApp();
        // a smart card without the transit application
        Path other = folder.newFile("other-card.txt").toPath();
        Files.write(other, Arrays.asList("tech calypso", "uid 01020304", "aid A000000003"));
        present(other);
        String error = main.get().getString(R.string.nfcUnsupportedCardError);
        assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 15000));
        // No card fragment is added when the read fails.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag(main.get().getString(R.string.bipCardFragmentTag)));
    }

    @Test
    public void drawerNfcBlockFollowsTheAdapterAndOpensTheWirelessSettings() {
        // NFC is disabled before start, so the drawer first shows the disabled state.
        shadowOf(adapter()).setEnabled(false);
        main = startApp();
        Activity activity = main.get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertTrue(waitFor(() -> "NFC disabled".equals(shown(R.id.nfc_status)), 5000));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.nfc_status)).getCurrentTextColor());
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        activity.findViewById(R.id.nfc_indications).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());

        shadowOf(adapter()).setEnabled(true);
        // The status line follows the adapter's state without the activity being restarted.
        assertTrue(waitFor(() -> "NFC enabled".equals(shown(R.id.nfc_status)), 5000));
        // performClick returns false when the view has no click listener, so with NFC on the block
        // is not clickable and starts nothing.
        assertFalse(activity.findViewById(R.id.nfc_indications).performClick());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
