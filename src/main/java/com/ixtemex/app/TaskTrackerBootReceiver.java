/*
 * On boot, app replacement or a change in exact-alarm permission, re-arms every stored reminder
 * and, when the tracker is enabled and the stored schedule is not the literal "[]", starts
 * TaskTrackingService again. Every other action is ignored.
 */
package com.ixtemex.app;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class TaskTrackerBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) {
            return;
        }
        // Alarms do not survive a reboot, and after a permission change rescheduling lets
        // scheduleAlarm pick the exact or inexact path anew.
        ReminderNotificationManager.rescheduleAll(context);
        SharedPreferences prefs = context.getSharedPreferences(
                TaskTrackingService.PREFERENCES,
                Context.MODE_PRIVATE
        );
        String schedule = prefs.getString(TaskTrackingService.SCHEDULE_KEY, "[]");
        // Only the literal "[]" counts as empty, so an array holding only finished tasks still
        // starts the service, which then shows its no-tasks text.
        if (!prefs.getBoolean(TaskTrackingService.ENABLED_KEY, true)
                || schedule == null
                || schedule.equals("[]")) {
            return;
        }
        Intent service = new Intent(context, TaskTrackingService.class)
                .setAction(TaskTrackingService.ACTION_SYNC);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } catch (RuntimeException ignored) {
            // Background-start restrictions can reject an automatic start.
        }
    }
}
