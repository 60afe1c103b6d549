/*
 * Drives transit reminders through the app's screens and Robolectric's clock. startHome opens
 * MainActivity at service time and waits for the stop table. search types a stop code and waits
 * for that stop's passages, and setReminder opens a passage's details and submits the reminder
 * dialog. The tests follow each TransitAlarm from Realm to its unique WorkManager work, named from
 * the alarm id, and to the notification posted under the same id. They also cover the alarm list,
 * the notification's intents, and a boot broadcast that reschedules stored alarms.
 */
package com.fenvozo.orariGTT.BroadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.Model.TransitAlarm;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
import com.fenvozo.orariGTT.View.SearchFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import app.loader.RealmManager;
import testsupport.AppTest;

/**
 * Reminders for a passage: set from its details, run by WorkManager when the clock reaches them,
 * their notification and its actions, the alarm list, and their re-arming after a reboot.
 * WorkManager reads the time through Robolectric's clock here (its package is instrumented), so
 * idling the main looper to a reminder's time runs it.
 */
@Config(instrumentedPackages = {"androidx.work", "com.google.android.gms.common"})
public class TransitAlarmsReceiverTest extends AppTest {

    // Kept between helpers so that later intents reach the same activity.
    private ActivityController<MainActivity> main;
    private SearchFragment home;

    private void startHome() {
        atServiceTime();
        main = startApp();
        home = (SearchFragment) main.get().getSupportFragmentManager().findFragmentByTag(main.get().getString(R.string.mainFragmentTag));
        // The first start loads the stops that a search looks up.
        assertTrue(waitFor(() -> !RealmManager.getAllStops().isEmpty(), 30000));
    }

    private <T extends View> T view(int id) {
        return home.requireView().findViewById(id);
    }

    private ListView results() {
        return view(R.id.listViewPassaggi);
    }

    private static MaterialDialog shown() {
        // Walks from the latest shown dialog backwards and returns the first MaterialDialog still
        // showing; null means none is open, which awaitResults requires.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog instanceof MaterialDialog) return (MaterialDialog) dialog;
        }
        return null;
    }

    private void search(String code) {
        view(R.id.editTextFermata).requestFocus();
        ((TextView) view(R.id.editTextFermata)).setText(code);
        view(R.id.buttonSearch).performClick();
        awaitResults(code);
    }

    private void awaitResults(String code) {
        // Results count only when no MaterialDialog shows, the list is not empty, and its first
        // row belongs to the searched stop, so rows from an earlier search are not taken for new
        // ones.
        assertTrue(waitFor(() -> shown() == null && results().getAdapter() != null && results().getAdapter().getCount() > 0
                && code.equals(((StopTime) results().getAdapter().getItem(0)).stop.realmGet$code()), 20000));
    }

    /** Opens the details of the first passage at least three minutes away and sets a reminder for it. */
    private StopTime setReminder(int minutesBefore, boolean repeat) {
        // Skips passages less than three minutes (180,000 ms) away.
        int position = 0;
        while (((StopTime) results().getAdapter().getItem(position)).getTransitTimeMillis() < System.currentTimeMillis() + 180000) position++;
        StopTime passage = (StopTime) results().getAdapter().getItem(position);
        // The row view is built from the adapter and clicked directly, which opens the details
        // dialog.
        results().getAdapter().getView(position, null, results()).performClick();
        idle(300);
        shown().getView().findViewById(R.id.buttonSetTransitReminder).performClick();
        idle(300);
        // The picker's value is the lead time in minutes, and ticking the checkbox makes the
        // reminder repeat.
        View dialog = shown().getView();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(minutesBefore);
        if (repeat) ((CheckBox) dialog.findViewById(R.id.repeatCheckBox)).performClick();
        dialog.findViewById(R.id.setTimerButton).performClick();
        idle(300);
        return passage;
    }

    private static TransitAlarm onlyAlarm() {
        List<TransitAlarm> alarms = RealmManager.getAllAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private static String workName(int alarmId) {
        return "TransitAlarmsReceiver:alarmId:" + alarmId;
    }

    /** The reminder's work once WorkManager has stored it. */
    private static WorkInfo work(int alarmId) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(workName(alarmId)).get();
        return infos.isEmpty() ? null : infos.get(0);
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    private static boolean posted(int alarmId) {
        return shadowOf(notifications()).getNotification(alarmId) != null;
    }

    @Test
    public void reminderForAPassageNotifiesAtItsTimeAndItsActionsWork() throws Exception {
        startHome();
        search("470");
        StopTime passage = setReminder(1, false);
        TransitAlarm alarm = onlyAlarm();
        // A minute before the passage (the app keeps times to the second).
        assertEquals((passage.getTransitTimeMillis() - 60000) / 1000, alarm.alarmTimeMillis / 1000);
        assertEquals(0, alarm.frequencyMillis);
        assertEquals("470", alarm.stopCode);
        // The work has to be stored before the clock is moved forward.
        awaitWork(alarm.getAlarmId());

        // The menu lists it.
        shadowOf(main.get()).clickMenuItem(R.id.action_transit_alarms);
        idle(300);
        ListView list = shown().getView().findViewById(R.id.listViewActiveAlarms);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(passage.trip.route.realmGet$shortName(), ((TextView) row.findViewById(R.id.textViewLinea)).getText().toString());
        assertEquals("470", ((TextView) row.findViewById(R.id.textViewNumFermata)).getText().toString());
        shown().dismiss();

        // Idles to five seconds before the alarm and expects nothing yet, then 20 seconds more to
        // pass the alarm time.
        long untilAlarm = alarm.alarmTimeMillis - System.currentTimeMillis();
        idle(untilAlarm - 5000);
        assertFalse(waitFor(() -> posted(alarm.getAlarmId()), 500));
        idle(20000);
        assertTrue(waitFor(() -> posted(alarm.getAlarmId()), 10000));

        Notification notification = shadowOf(notifications()).getNotification(alarm.getAlarmId());
        Calendar transit = Calendar.getInstance();
        transit.setTimeInMillis(passage.getTransitTimeMillis());
        // Hours and minutes are zero-padded to two digits, so 7:05 becomes "07" and "05".
        assertEquals(app().getString(R.string.transit_notification, passage.trip.route.realmGet$shortName(), "470",
                        String.format("%02d", transit.get(Calendar.HOUR_OF_DAY)), String.format("%02d", transit.get(Calendar.MINUTE))),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel's sound is the app's raw stomp resource, addressed by an android.resource
        // URI.
        assertEquals(Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.stomp),
                notifications().getNotificationChannel(notification.getChannelId()).getSound());

        // Its tap opens the stop's arrivals.
        search("471");
        // Stop 471 was searched first, so seeing 470 again proves the notification's tap brought
        // it back.
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        awaitResults("470");
        assertEquals("470", ((TextView) view(R.id.editTextFermata)).getText().toString());

        // Its action removes the reminder.
        assertEquals(app().getString(R.string.disable_transit_notification), notification.actions[0].title.toString());
        // The action's saved intent is delivered to the activity; the checks below show that the
        // alarm and its notification are both gone.
        main.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        idle(300);
        assertNull(RealmManager.getAlarmById(alarm.getAlarmId()));
        assertFalse(posted(alarm.getAlarmId()));
    }

    /** Waits until WorkManager has stored the reminder's work. */
    private static WorkInfo awaitWork(int alarmId) {
        // work() may throw while WorkManager is still setting up; such failures count as not
        // stored yet.
        assertTrue(waitFor(() -> {
            try {
                return work(alarmId) != null;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        try {
            return work(alarmId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void repeatingReminderRunsAtItsTimeThenEachPeriodAndAlarmsGoById() throws Exception {
        startHome();
        search("470");
        // A lead time reaching back past now starts the reminder five seconds from now.
        long before = System.currentTimeMillis();
        // before and after bracket the call, so the start five seconds ahead must fall between
        // before + 5000 and after + 5000.
        setReminder(60, true);
        long after = System.currentTimeMillis();
        TransitAlarm repeating = onlyAlarm();
        // The stored frequency is 60,000 ms, while the repeat checked below comes after 15
        // minutes.
        assertEquals(60000, repeating.frequencyMillis);
        assertTrue(repeating.alarmTimeMillis >= before + 5000 && repeating.alarmTimeMillis <= after + 5000);
        WorkInfo work = awaitWork(repeating.getAlarmId());

        // The system's job scheduler holds it for its time (not the period's); when the time
        // comes, JobScheduler starts SystemJobService, which starts the work.
        JobInfo job = null;
        // The pending job is matched to the work through the work spec id in its extras.
        for (JobInfo pending : app().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (work.getId().toString().equals(pending.getExtras().getString("EXTRA_WORK_SPEC_ID"))) job = pending;
        }
        assertTrue(job.getMinLatencyMillis() <= 5000);
        // Starts the work directly instead of waiting for the job scheduler to run it.
        WorkManagerImpl.getInstance(app()).startWork(work.getId().toString());
        assertTrue(waitFor(() -> posted(repeating.getAlarmId()), 10000));

        // It comes again a period later (WorkManager's shortest, 15 minutes), counted from the end
        // of this run.
        assertTrue(waitFor(() -> awaitWork(repeating.getAlarmId()).getState() == WorkInfo.State.ENQUEUED, 10000));
        // The first notification is cancelled so the next posting can be told apart from it.
        notifications().cancel(repeating.getAlarmId());
        // Nothing is posted 14 minutes after the run; two more minutes, 16 in all, pass the
        // 15-minute period.
        idle(14 * 60000);
        assertFalse(waitFor(() -> posted(repeating.getAlarmId()), 500));
        idle(2 * 60000);
        assertTrue(waitFor(() -> posted(repeating.getAlarmId()), 10000));

        // A second reminder; each alarm is found by its own id, and the list deletes the first only.
        search("471");
        // A one-minute reminder for stop 471; the loop below takes as the other alarm whichever id
        // differs from the repeating one.
        setReminder(1, false);
        TransitAlarm other = null;
        for (TransitAlarm alarm : RealmManager.getAllAlarms()) if (alarm.getAlarmId() != repeating.getAlarmId()) other = alarm;
        assertEquals("471", RealmManager.getAlarmById(other.getAlarmId()).stopCode);
        assertEquals("470", RealmManager.getAlarmById(repeating.getAlarmId()).stopCode);
        awaitWork(other.getAlarmId());

        shadowOf(main.get()).clickMenuItem(R.id.action_transit_alarms);
        idle(300);
        MaterialDialog list = shown();
        ListView rows = list.getView().findViewById(R.id.listViewActiveAlarms);
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.textViewNumFermata)).getText().toString().equals("470")) {
                // Deletes only the 470 row; the confirmation dialog that follows is accepted next.
                row.findViewById(R.id.buttonDeleteAlarmItem).performClick();
            }
        }
        idle(300);
        shown().getActionButton(DialogAction.POSITIVE).performClick();
        idle(1500);
        assertNull(RealmManager.getAlarmById(repeating.getAlarmId()));
        assertFalse(posted(repeating.getAlarmId()));
        // Deleting the alarm cancels its work, while the other alarm's work stays ENQUEUED and the
        // list stays open with one row.
        assertEquals(WorkInfo.State.CANCELLED, work(repeating.getAlarmId()).getState());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(WorkInfo.State.ENQUEUED, work(other.getAlarmId()).getState());
        assertTrue(list.isShowing());
    }

    private static TransitAlarm storedAlarm(long transitFromNow) {
        TransitAlarm alarm = new TransitAlarm();
        alarm.transitTimeMillis = System.currentTimeMillis() + transitFromNow;
        // The alarm is one minute before the passage; nothing schedules work for it, as after a
        // reboot.
        alarm.alarmTimeMillis = alarm.transitTimeMillis - 60000;
        alarm.stopCode = "470";
        alarm.stopGtfsId = "gtt:470";
        alarm.routeShortName = "4";
        RealmManager.saveObject(alarm);
        return alarm;
    }

    @Test
    public void closedAlarmListStopsFollowingTheStore() {
        startHome();
        shadowOf(main.get()).clickMenuItem(R.id.action_transit_alarms);
        idle(300);
        MaterialDialog list = shown();
        list.dismiss();
        // Stored after the list is dismissed; 600,000 ms puts the passage ten minutes ahead.
        storedAlarm(600000);
        // A condition that never holds just spends 2.5 seconds, giving any store listener time to
        // react.
        waitFor(() -> false, 2500);
        // The dismissed list still shows its empty state, so it no longer follows the store.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.noActiveAlarms).getVisibility());
    }

    @Test
    public void remindersAreArmedAgainAfterABootAndPassedOnesDropped() throws Exception {
        // The store after a reboot, with no work scheduled: one reminder ahead, and one whose
        // passage went by five minutes ago.
        TransitAlarm ahead = storedAlarm(600000);
        // -300,000 ms puts this passage five minutes in the past, so its alarm time is six minutes
        // ago.
        TransitAlarm passed = storedAlarm(-300000);

        // The boot broadcast makes the receiver schedule work for the stored alarms.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertEquals(WorkInfo.State.ENQUEUED, awaitWork(ahead.getAlarmId()).getState());
        // The passed one runs at once, and drops itself without notifying.
        assertTrue(waitFor(() -> RealmManager.getAlarmById(passed.getAlarmId()) == null, 10000));
        assertFalse(posted(passed.getAlarmId()));
        // After the passed alarm has dropped itself, the alarm ahead is still enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, work(ahead.getAlarmId()).getState());
    }
}
