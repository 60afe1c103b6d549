/*
 * Drives the arrivals search screen end to end under Robolectric. Each test starts the whole app,
 * takes the SearchFragment by its tag, and then works its fields, buttons and dialogs through
 * small helpers. Those helpers read the shared main and home fields, so startHome must run first
 * in every test. Searches finish asynchronously, so the helpers poll with waitFor until the result
 * list holds rows for the expected stop code and no MaterialDialog is left showing, and they call
 * idle to let posted work run. Dialogs are reached through shown, which returns the newest
 * MaterialDialog still on screen.
 */
package com.fenvozo.orariGTT.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.Model.MyAutoCompleteTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import app.adapters.LineStopsAdapter;
import app.loader.RealmManager;
import app.dialogs.LineRouteSummaryDialog;
import testsupport.AppTest;

/** The arrivals search screen and its dialogs, through the app as it starts. */
public class SearchFragmentTest extends AppTest {

    /**
     * Controller of the running activity, kept so that a test can pause, stop and destroy it and
     * then start the app again.
     */
    private ActivityController<MainActivity> main;
    /**
     * Fragment under test, looked up by the main fragment tag string; every view helper reads
     * through it, so it is null until startHome has run.
     */
    private SearchFragment home;

    /**
     * Calls atServiceTime before startApp, so that whatever it sets is in place when the activity
     * is created; the assertion fails the test if the stop table is still empty after 30 s.
     */
    private void startHome() {
        atServiceTime();
        main = startApp();
        home = (SearchFragment) main.get().getSupportFragmentManager().findFragmentByTag(main.get().getString(R.string.mainFragmentTag));
        // The first start loads the stops that name searches and the history's names look up.
        assertTrue(waitFor(() -> !RealmManager.getAllStops().isEmpty(), 30000));
    }

    /**
     * The generic return lets callers assign straight to EditText, ListView and the like without a
     * cast; requireView throws if the fragment has no view yet.
     */
    private <T extends View> T view(int id) {
        return home.requireView().findViewById(id);
    }

    private MyAutoCompleteTextView stopField() {
        return view(R.id.editTextFermata);
    }

    /**
     * Returns null until a search has set an adapter, which is why every wait condition checks for
     * null before calling getCount.
     */
    private ListAdapter results() {
        return ((ListView) view(R.id.listViewPassaggi)).getAdapter();
    }

    /**
     * Builds a new row from the adapter, with no recycled view, so each call inflates and binds
     * afresh; clicks and assertions act on this copy rather than on a child of the list on screen.
     */
    private View row(int position) {
        return results().getView(position, null, view(R.id.listViewPassaggi));
    }

    /** The newest dialog on screen. */
    private static MaterialDialog shown() {
        // Walks from the end because later entries were shown later; dismissed dialogs stay in the
        // list, so isShowing filters them out, and the null return means that no MaterialDialog is
        // open.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog instanceof MaterialDialog) return (MaterialDialog) dialog;
        }
        return null;
    }

    /** Waits for the result rows of the stop with this code. */
    private void awaitResults(String code) {
        // All three conditions must hold at once: the list has rows, the first row is for the
        // requested code, so rows left over from the previous search do not pass, and no dialog is
        // showing; a 20 s timeout fails with a message naming the code.
        assertTrue("results for " + code, waitFor(() -> results() != null && results().getCount() > 0
                && code.equals(((StopTime) results().getItem(0)).stop.realmGet$code()) && shown() == null, 20000));
    }

    /** Types the stop and taps search; returns when its progress dialog is gone. */
    private void search(String stop) {
        stopField().requestFocus();
        stopField().setText(stop);
        view(R.id.buttonSearch).performClick();
        // The result of waitFor is not asserted, so a search that ends in a stop choice or an
        // advice dialog still returns, with that dialog left open for the caller.
        waitFor(() -> shown() == null || shown().getProgressBar() == null, 20000);
    }

    /** Taps the hour field and sets the time in the picker it opens, as its OK button does. */
    private void pickTime(int hour, int minute) {
        view(R.id.editTextOra).performClick();
        idle(100);
        // The picker fragment is found by its tag in the parent fragment manager; calling its
        // listener with 0 seconds and then dismissing it does what OK would do, and idle lets the
        // fragment transactions settle.
        TimePickerDialog picker = (TimePickerDialog) home.getParentFragmentManager().findFragmentByTag("timepicker");
        picker.getOnTimeSetListener().onTimeSet(picker, hour, minute, 0);
        picker.dismiss();
        idle(100);
    }

    /** Taps the date field and sets the day in the picker it opens, as its OK button does. */
    private void pickDate(Calendar day) {
        view(R.id.editTextData).performClick();
        idle(100);
        DatePickerDialog picker = (DatePickerDialog) home.getParentFragmentManager().findFragmentByTag("datepicker");
        // Calendar.MONTH is zero-based and is passed unchanged, so the listener gets the same
        // month numbering the picker itself uses.
        picker.getOnDateSetListener().onDateSet(picker, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.dismiss();
        idle(100);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // performItemClick needs a row view, so a freshly built one is passed; the position
        // doubles as the item id, and idle(300) lets the dialog or search the click starts get
        // under way.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(300);
    }

    /**
     * Depth-first and pre-order, so the root itself is tested first and the first match in child
     * order wins; returns null when no view in the tree has the type.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private SharedPreferences prefs(int name) {
        // The argument is a string resource id that is resolved to the preferences file name; mode
        // 0 is MODE_PRIVATE.
        return app().getSharedPreferences(app().getString(name), 0);
    }

    /**
     * Parses "HH:mm" by position: "08:05" gives 8*60+5 = 485. The absolute gap to the current
     * minute is taken modulo 1439, so the two ends of a midnight crossing count as close: now
     * 00:00 against "23:59" gives |0-1439| = 1439, which becomes 0.
     */
    private static int minutesFromNow(String hour) {
        int minutes = Integer.parseInt(hour.substring(0, 2)) * 60 + Integer.parseInt(hour.substring(3));
        Calendar now = Calendar.getInstance();
        return Math.abs(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - minutes) % (24 * 60 - 1);
    }

    /**
     * Uses the same "dd/MM/yyyy" style that the date field shows, so the field can be compared as
     * a string against today's date.
     */
    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ITALIAN).format(new Date());
    }

    @Test
    public void searchAtAnHourListsTheNextDeparturesWithTheirDeviations() {
        startHome();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The date is picked for tomorrow, so 08:00 is still in the future and is searched as
        // chosen, unlike the past hour in the next test.
        pickTime(8, 0);
        pickDate(tomorrow);
        assertEquals("08:00", text(home.requireView(), R.id.editTextOra));

        search("470");
        awaitResults("470");
        // After the search the date field still shows tomorrow, so a future choice is kept as it
        // is.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(tomorrow.getTime()), text(home.requireView(), R.id.editTextData));
        // Each triple is the line, the direction and the time of one of the first three rows, in
        // list order.
        String[][] expected = {{"4", "GIULIO CESARE", "08:02"}, {"56", "PORTA SUSA", "08:03"}, {"56", "VITTORIO VENETO", "08:05"}};
        for (int i = 0; i < expected.length; i++) {
            View row = row(i);
            assertEquals(Arrays.asList(expected[i]), Arrays.asList(text(row, R.id.numeroLinea), text(row, R.id.tvDirectionText), text(row, R.id.orario)));
            assertEquals(app().getString(R.string.passageScheduled), text(row, R.id.tipoText));
        }
        // Starting from the chosen hour, each "HH:mm" row must compare no lower than the one
        // before it; zero-padded times sort as strings in time order, so no departure may come
        // before 08:00.
        String previous = "08:00";
        for (int i = 0; i < results().getCount(); i++) {
            // Lines 4 and 56 are deviated in the data set: every row carries the marker.
            assertEquals(View.VISIBLE, row(i).findViewById(R.id.deviationIndicatorContainer).getVisibility());
            assertTrue(text(row(i), R.id.orario).compareTo(previous) >= 0);
            previous = text(row(i), R.id.orario);
        }

        // The metro has no deviation: no marker.
        search("8218");
        awaitResults("8218");
        assertEquals("M1", text(row(0), R.id.numeroLinea));
        assertEquals(View.GONE, row(0).findViewById(R.id.deviationIndicatorContainer).getVisibility());
    }

    @Test
    public void searchRulesEmptyFieldPastTimeAndFailure() {
        startHome();
        // An empty field gives a toast and no dialog at all, not even a progress dialog.
        search("");
        assertEquals(app().getString(R.string.insertSomethingToSearch), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shown());

        // A chosen hour already past is searched as now, and the fields show now.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(yesterday);
        pickTime(8, 0);
        search("471");
        awaitResults("471");
        assertEquals(now("dd/MM/yyyy"), text(home.requireView(), R.id.editTextData));
        // The hour field may differ from the clock by at most one minute, which allows for the
        // minute turning over between the search and this check.
        assertTrue(minutesFromNow(text(home.requireView(), R.id.editTextOra)) <= 1);
        // The first departure is at most two minutes behind the current time, so the search ran
        // from now rather than from 08:00 yesterday.
        assertTrue(((StopTime) results().getItem(0)).getTransitTimeMillis() > System.currentTimeMillis() - 120000);

        // A stop that does not exist: the advice dialog says so.
        search("99999");
        // The wait requires a content view, so only a dialog with message text counts, not one
        // that has just a list or a progress bar.
        assertTrue(waitFor(() -> shown() != null && shown().getContentView() != null, 20000));
        assertEquals(app().getString(R.string.dialogTitleAdvise), shown().getTitleView().getText().toString());
        assertFalse(shown().getContentView().getText().toString().isEmpty());
    }

    @Test
    public void severalMatchingStopsOpenTheStopChoice() {
        startHome();
        search("PORTA");
        // The stop choice dialog is recognised by its listViewFermate list; five stops match
        // "PORTA" in the test data.
        assertTrue(waitFor(() -> shown() != null && shown().getView().findViewById(R.id.listViewFermate) != null, 20000));
        ListView stops = shown().getView().findViewById(R.id.listViewFermate);
        assertEquals(5, stops.getAdapter().getCount());
        // The index is found by name, so the test does not depend on the order of the list; if no
        // row is named PORTA SUSA, susa stays -1 and the click fails.
        int susa = -1;
        for (int i = 0; i < stops.getAdapter().getCount(); i++) {
            if (text(stops.getAdapter().getView(i, null, stops), R.id.nomeFermata).equals("PORTA SUSA")) susa = i;
        }
        click(stops, susa);
        awaitResults("3301");
        assertEquals("3301", stopField().getText().toString());
        assertEquals("56", text(row(0), R.id.numeroLinea));
        // A code typed afterwards is searched, not the stop picked before.
        search("471");
        awaitResults("471");

        // A stop that the server sends without a code is picked by its name.
        Stop noCode = new Stop();
        noCode.realmSet$gtfsId("gtt:X1");
        noCode.realmSet$code(null);
        noCode.realmSet$name("SENZA CODICE");
        RealmManager.saveObject(noCode);
        search("SENZA");
        assertTrue(waitFor(() -> shown() != null && shown().getView().findViewById(R.id.listViewFermate) != null, 20000));
        click(shown().getView().findViewById(R.id.listViewFermate), 0);
        // With no code to show, the field takes the stop's name.
        assertEquals("SENZA CODICE", stopField().getText().toString());
        // The pick searches gtt:X1, which the server does not know: its notice ends that search
        // here, so that it cannot open in the next test.
        assertTrue(waitFor(() -> shown() != null && shown().getContentView() != null
                && app().getString(R.string.noFermata).equals(shown().getContentView().getText().toString()), 20000));
    }

    @Test
    public void searchHistorySuggestionsDialogPickAndDeleteOne() {
        startHome();
        // Before any search the history button only gives the empty-history toast.
        view(R.id.buttonSearchHistory).performClick();
        assertEquals(app().getString(R.string.searchHistoryVoid), ShadowToast.getTextOfLatestToast());

        // Four searches, one of them a repeat of "470" with a trailing space; any dialog left by a
        // search, such as the stop choice, is dismissed so that the next search starts clean.
        for (String stop : new String[]{"PORTA", "470", "PORTA SUSA", "470 "}) {
            search(stop);
            if (shown() != null) shown().dismiss();
            idle(200);
        }
        // Newest first, once each; the trailing space is dropped.
        assertEquals(Arrays.asList("470", "PORTA SUSA", "PORTA"), stopField().getHistory());
        // The field's suggestions are the history.
        assertEquals(3, stopField().getAdapter().getCount());
        // The suggestions follow the same newest-first order as the history.
        assertEquals("470", stopField().getAdapter().getItem(0));

        view(R.id.buttonSearchHistory).performClick();
        idle(300);
        ListView history = shown().getView().findViewById(R.id.listViewSearchHistory);
        assertEquals(3, history.getAdapter().getCount());
        View known = history.getAdapter().getView(0, null, history);
        // A history row shows the code and, beside it, the stop name looked up from the stops
        // loaded at start; "470" resolves to "PORTA NUOVA".
        assertEquals(Arrays.asList("470", "PORTA NUOVA"), Arrays.asList(text(known, R.id.textViewNumFermata), text(known, R.id.textViewNomeFermata)));

        // Deleting "PORTA" removes that entry only.
        history.getAdapter().getView(2, null, history).findViewById(R.id.buttonDeleteItem).performClick();
        idle(300);
        // The delete asks for confirmation, and the positive button confirms it.
        shown().getActionButton(DialogAction.POSITIVE).performClick();
        idle(300);
        assertEquals(Arrays.asList("470", "PORTA SUSA"), stopField().getHistory());
        // The adapter of the history dialog that is still open shrinks as well, from 3 entries to
        // 2.
        assertEquals(2, history.getAdapter().getCount());

        // Picking an entry searches it.
        click(history, 0);
        awaitResults("470");
        assertEquals("470", stopField().getText().toString());
    }

    @Test
    public void favouritesAddWithTheCodeCheckListPickAndDelete() {
        startHome();
        // The text is set without a search, so the options dialog sees a stop in the field.
        stopField().setText("471");
        view(R.id.buttonPreferiti).performClick();
        idle(300);
        MaterialDialog options = shown();
        // With no favourites saved, the button that lists them is disabled.
        assertFalse(options.getView().findViewById(R.id.buttonShowFavourites).isEnabled());
        assertEquals(app().getString(R.string.TextViewAdvise1), text(options.getView(), R.id.TextViewAdvise1));

        options.getView().findViewById(R.id.buttonAddToFavourites).performClick();
        idle(300);
        MaterialDialog add = shown();
        TextView code = add.getView().findViewById(R.id.editTextInsertFavouriteID);
        TextView name = add.getView().findViewById(R.id.editTextInsertFavouriteName);
        // Each case holds the code, the name, and the name of the string resource whose toast is
        // expected: a code with a letter, both fields empty, a code without a name, and a name
        // without a code.
        String[][] refused = {{"47a", "Casa", "newFavouriteNotValidID"}, {"", "", "newFavouriteNoIDNoName"},
                {"471", "", "newFavouriteInsertName"}, {"", "Casa", "newFavouriteInsertID"}};
        for (String[] entry : refused) {
            code.setText(entry[0]);
            name.setText(entry[1]);
            add.getView().findViewById(R.id.buttonSave).performClick();
            // The resource name is resolved to its id through getIdentifier and used as the
            // assertion message, so a failure names the case that broke.
            assertEquals(entry[2], app().getString(app().getResources().getIdentifier(entry[2], "string", app().getPackageName())), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused attempts has written anything to the favourites preferences.
        assertTrue(prefs(R.string.USER_FAVOURITES_STOPS).getAll().isEmpty());
        // "Pick current" copies the searched stop.
        add.getView().findViewById(R.id.buttonPickCurrent).performClick();
        assertEquals("471", code.getText().toString());
        name.setText("Lavoro");
        add.getView().findViewById(R.id.buttonSave).performClick();
        idle(300);
        assertEquals(app().getString(R.string.newFavouriteSaved), ShadowToast.getTextOfLatestToast());
        // The favourite is stored as a single entry that maps the code to the name.
        assertEquals(Collections.singletonMap("471", "Lavoro"), prefs(R.string.USER_FAVOURITES_STOPS).getAll());

        // The field is cleared so that it is the pick from the favourites list that fills it
        // again.
        stopField().setText("");
        view(R.id.buttonPreferiti).performClick();
        idle(300);
        shown().getView().findViewById(R.id.buttonShowFavourites).performClick();
        idle(300);
        ListView list = shown().getView().findViewById(R.id.listViewFavourite);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Arrays.asList("471", "Lavoro"), Arrays.asList(text(row, R.id.textViewNumFermata), text(row, R.id.textViewNomeFermata)));
        click(list, 0);
        awaitResults("471");
        assertEquals("471", stopField().getText().toString());

        view(R.id.buttonPreferiti).performClick();
        idle(300);
        shown().getView().findViewById(R.id.buttonShowFavourites).performClick();
        idle(300);
        MaterialDialog listDialog = shown();
        list = listDialog.getView().findViewById(R.id.listViewFavourite);
        // Deletes the only favourite and confirms it; once nothing is left the list dialog itself
        // is no longer showing.
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonDeleteFavouriteItem).performClick();
        idle(300);
        shown().getActionButton(DialogAction.POSITIVE).performClick();
        idle(300);
        assertTrue(prefs(R.string.USER_FAVOURITES_STOPS).getAll().isEmpty());
        assertFalse(listDialog.isShowing());
    }

    @Test
    public void favouritesOptionsShownOnStartWhenChosen() {
        startHome();
        // On a first start with the option off, no dialog is shown.
        assertEquals(null, shown());
        view(R.id.buttonPreferiti).performClick();
        idle(300);
        // Ticking the box stores the true flag straight away under
        // ShowFavouriteDialogOnStartupBool.
        shown().getView().findViewById(R.id.checkBox1).performClick();
        assertTrue(prefs(R.string.USER_INTERFACE_PREFERENCES).getBoolean(app().getString(R.string.ShowFavouriteDialogOnStartupBool), false));
        shown().dismiss();
        // The activity is taken all the way down, so that startHome builds a new one and reads the
        // flag at start.
        main.pause().stop().destroy();

        startHome();
        // On the second start the favourites options dialog is open without any tap.
        assertNotNull(shown());
        assertNotNull(shown().getView().findViewById(R.id.buttonAddToFavourites));
    }

    @Test
    public void passageDetailsDeviationDetailsAndLineSummary() {
        startHome();
        search("470");
        awaitResults("470");
        StopTime first = (StopTime) results().getItem(0);

        // Tapping a row opens the passage details, filled from the same StopTime: the short name
        // of the route and the scheduled departure.
        row(0).performClick();
        idle(300);
        assertEquals(first.trip.route.realmGet$shortName(), text(shown().getView(), R.id.textViewLine));
        assertEquals(first.getScheduledDepartureTime(), text(shown().getView(), R.id.textViewScheduledDeparture));
        assertNotNull(shown().getView().findViewById(R.id.buttonSetTransitReminder));
        shown().dismiss();

        row(0).findViewById(R.id.deviationIndicatorContainer).performClick();
        idle(300);
        assertTrue(text(shown().getView(), R.id.textViewDescription).startsWith(
                first.trip.route.realmGet$shortName().equals("4") ? "Per lavori in Piazza Castello" : "Per una manifestazione"));
        shown().dismiss();

        // Tapping the description opens the route summary dialog in the activity's fragment
        // manager; the longer idle gives its map fragment time to attach.
        row(0).findViewById(R.id.descrizionePassaggio).performClick();
        idle(1000);
        DialogFragment summary = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(LineRouteSummaryDialog.TAG);
        assertNotNull(summary.getChildFragmentManager().findFragmentById(R.id.stop_map));
        // The stop list has no id to find it by, so it is located by type within the dialog's view
        // tree.
        ListView stops = find(summary.requireView(), ListView.class);
        LineStopsAdapter adapter = (LineStopsAdapter) stops.getAdapter();
        // The list has one row for each stop in the trip's pattern.
        assertEquals(first.trip.realmGet$pattern().realmGet$stops().size(), adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            View stop = adapter.getView(i, null, stops);
            boolean current = text(stop, R.id.textViewNumFermata).equals("470");
            // The stop of the passage stands out.
            assertEquals(current ? app().getColor(R.color.currentStopBackground) : 0, ((ColorDrawable) stop.getBackground()).getColor());
        }
    }

    @Test
    public void menuCurrentTimeAndRefresh() {
        startHome();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(tomorrow);
        pickTime(8, 0);
        search("472");
        awaitResults("472");
        // The first departure searched from tomorrow at 08:00 lies in the future.
        long tomorrowMorning = ((StopTime) results().getItem(0)).getTransitTimeMillis();
        assertTrue(tomorrowMorning > System.currentTimeMillis());

        // The current-time menu item resets both fields to now.
        shadowOf(main.get()).clickMenuItem(R.id.action_current_time);
        assertEquals(now("dd/MM/yyyy"), text(home.requireView(), R.id.editTextData));
        assertTrue(minutesFromNow(text(home.requireView(), R.id.editTextOra)) <= 1);
        // Tomorrow at 08:00 is at least eight hours away from any time today, so a first row
        // within the next hour shows that the refresh searched from the reset time.
        shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
        assertTrue(waitFor(() -> results() != null && results().getCount() > 0
                && ((StopTime) results().getItem(0)).getTransitTimeMillis() < System.currentTimeMillis() + 3600000, 20000));
    }
}
