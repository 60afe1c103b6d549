/*
 * Schedules and cancels transit alarm work through WorkManager. On boot, onReceive reads every
 * stored alarm and hands each to scheduleAlarm, which saves the alarm if its id is not yet stored
 * and then enqueues NotifyTransitAlarm work. That work is periodic for repeating alarms and
 * one-time otherwise, and carries only the alarm id as input. Both kinds of work are enqueued
 * under a unique name built from the class's simple name and the alarm id, with REPLACE, so
 * scheduling the same id again supersedes the earlier request. removeAlarm deletes the stored
 * alarm, requests a backup, cancels the named work and can also dismiss the notification whose id
 * matches the alarm id.
 */
package com.fenvozo.orariGTT.BroadcastReceivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.loader.RealmManager
import scheduling.WorkRequestFactory
import app.search.TimeUtils
import com.fenvozo.orariGTT.Model.TransitAlarm
import com.fenvozo.orariGTT.Services.NotifyTransitAlarm
import com.fenvozo.orariGTT.util.BackupAgent
import io.realm.Realm
import java.util.concurrent.TimeUnit

class TransitAlarmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Device finished booting: schedule all stored alarms again
            Intent.ACTION_BOOT_COMPLETED -> {
                // If getAllAlarms returns null, nothing is scheduled; a null element in the list
                // throws at the non-null assertion.
                RealmManager.getAllAlarms()?.forEach { alarm: TransitAlarm? ->
                    scheduleAlarm(context, alarm!!)
                }
            }
        }
    }

    companion object AlarmScheduler {
        /**
         * Safe to call repeatedly for one alarm, because the enqueue step replaces any work
         * already queued under that alarm's unique name.
         */
        @JvmStatic
        fun scheduleAlarm(context: Context, alarm: TransitAlarm) {
            // The alarm is saved and a backup requested only when its id is absent, so
            // rescheduling a stored alarm leaves the stored copy unchanged.
            val existingAlarm = RealmManager.getAlarmById(alarm.alarmId)
            if (existingAlarm == null) {
                RealmManager.saveObject(alarm)
                BackupAgent.requestBackup()
            }


            val inputData = Data.Builder()
                .putInt("alarmId", alarm.alarmId)
                .build()
            // Turning off the low-battery requirement lets the work run even when the battery is
            // low.
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .build()

            if (alarm.isRepetitiveAlarm) {
                scheduleRepeating(context, alarm, inputData, constraints)
            } else {
                scheduleOneTime(context, alarm, inputData, constraints)
            }
        }
        private fun scheduleRepeating(context: Context, alarm: TransitAlarm, inputData: Data, constraints: Constraints) {
            // Repeating alarm: periodic work with the alarm's frequency, first run at the alarm time
            val expectedExecution = alarm.alarmTimeMillis
            // The delay is measured from now, e.g. an alarm time 90 000 ms ahead gives a first run
            // after 90 000 ms, then one run every frequencyMillis.
            val initialDelay =
                expectedExecution - TimeUtils.Clock.now()
            val workRequest = WorkRequestFactory.createPeriodicBuilder(
                NotifyTransitAlarm::class.java,
                alarm.frequencyMillis,
                TimeUnit.MILLISECONDS,
                initialDelay,
                TimeUnit.MILLISECONDS
            )
                .setInputData(inputData)
                .addTag(alarm.alarmId.toString())
                .setConstraints(constraints)
                .build()

            // The name looks like "TransitAlarmsReceiver:alarmId:7"; REPLACE cancels any periodic
            // work already queued under it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "${TransitAlarmsReceiver::class.java.simpleName}:alarmId:${alarm.alarmId}",
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
            )

            ("Alarm with id ${alarm.alarmId} was scheduled with interval ${alarm.frequencyMillis / 1000}s, delayed by ${initialDelay / 1000}s")
        }
        private fun scheduleOneTime(context: Context, alarm: TransitAlarm, inputData: Data, constraints: Constraints) {
            val expectedExecution =
                alarm.alarmTimeMillis
            // A past alarm time gives a negative delay, e.g. 30 s ago gives -30 000, which the
            // builder below clamps to 0.
            val initialDelay =
                expectedExecution - TimeUtils.Clock.now()
            val workRequest = OneTimeWorkRequest.Builder(NotifyTransitAlarm::class.java)
                .setInputData(inputData)
                .setInitialDelay(
                    if (initialDelay < 0) 0 else initialDelay,
                    TimeUnit.MILLISECONDS
                ) // alarms already due run immediately
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "${TransitAlarmsReceiver::class.java.simpleName}:alarmId:${alarm.alarmId}",
                ExistingWorkPolicy.REPLACE, //Cancel previous requests
                workRequest
            )

            ("Alarm with id ${alarm.alarmId} was scheduled as one time timer, delayed by ${(if (initialDelay < 0) 0 else initialDelay) / 1000}s")
        }

        @JvmStatic
        fun removeAlarm(context: Context, alarmId: Int, removeNotification: Boolean) {
            WorkManager.getInstance(context)
                .cancelUniqueWork(
                    (TransitAlarmsReceiver::class.java.simpleName
                            + "alarmId" + alarmId)
                )
            try {
                // The lookup and delete run in one Realm transaction, and the block returns null;
                // if no alarm matches the id, nothing is deleted.
                RealmManager.executeTransaction { realm: Realm ->
                    val alarm =
                        realm.where(TransitAlarm::class.java).equalTo(TransitAlarm.RealmFieldId, alarmId)
                            .findFirst()
                    if (alarm != null) {
                        alarm.deleteFromRealm()
                        "Alarm with id: $alarmId deleted."
                    } else {
                        "Alarm with id: $alarmId not found in the DB."
                    }
                    null
                }
            } catch (e: Exception) {
                // A failure in the transaction is swallowed, so the backup request and work
                // cancellation below still run.
                e.toString()
            }
            BackupAgent.requestBackup()
            // This name uses the same format as the scheduling methods, so it cancels the alarm's
            // queued work whether or not a stored alarm was found.
            WorkManager.getInstance(context).cancelUniqueWork("${TransitAlarmsReceiver::class.java.simpleName}:alarmId:$alarmId")
            if (removeNotification) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Notifications are cancelled by id, and here the alarm id is used as the
                // notification id.
                notificationManager.cancel(alarmId)
            }

            ("Alarm with id $alarmId schedule was removed!")
        }
    }
}
