/*
 * Bridges the web layer to the task tracker: it writes the schedule and alert switch into
 * TaskTrackingService's preferences and starts or stops the service according to the stored
 * persistent-notification switch, which defaults to on. syncSchedule saves its data even while the
 * tracker is off, so switching it on later shows the latest schedule. stopTracker also cancels the
 * tracker notification by its fixed id so it does not stay behind once the service stops.
 */
package com.ixtemex.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TaskTracker")
public class TaskTrackerPlugin extends Plugin {
    @PluginMethod
    public void syncSchedule(final PluginCall call) {
        // The schedule string is stored without parsing; malformed JSON only shows later as the
        // service finding no tasks.
        final String schedule = call.getString("schedule", "[]");
        final boolean alertsEnabled = Boolean.TRUE.equals(call.getBoolean("alertsEnabled", true));
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the service started just after reads the new schedule.
        getContext().getSharedPreferences(TaskTrackingService.PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(TaskTrackingService.SCHEDULE_KEY, schedule)
                .putBoolean(TaskTrackingService.ALERTS_ENABLED_KEY, alertsEnabled)
                .apply();
        if (!getContext().getSharedPreferences(TaskTrackingService.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(TaskTrackingService.ENABLED_KEY, true)) {
            stopTracker();
            call.resolve(new JSObject().put("active", false));
            return;
        }
        startTracker();
        call.resolve(new JSObject().put("active", true));
    }

    @PluginMethod
    public void getPersistentNotificationEnabled(PluginCall call) {
        boolean enabled = getContext().getSharedPreferences(
                TaskTrackingService.PREFERENCES,
                Context.MODE_PRIVATE
        ).getBoolean(TaskTrackingService.ENABLED_KEY, true);
        call.resolve(new JSObject().put("enabled", enabled));
    }

    @PluginMethod
    public void setPersistentNotificationEnabled(final PluginCall call) {
        final boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        getContext().getSharedPreferences(TaskTrackingService.PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(TaskTrackingService.ENABLED_KEY, enabled)
                .apply();
        // Starting again while already running just triggers a fresh onStartCommand, which
        // rebuilds the notification.
        if (enabled) startTracker();
        else stopTracker();
        call.resolve(new JSObject().put("enabled", enabled));
    }

    private void startTracker() {
        Intent intent = new Intent(getContext(), TaskTrackingService.class)
                .setAction(TaskTrackingService.ACTION_SYNC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
    }

    private void stopTracker() {
        getContext().stopService(new Intent(getContext(), TaskTrackingService.class));
        // stopService alone would not remove the notification posted by refreshes, so it is
        // cancelled explicitly.
        getContext().getSystemService(NotificationManager.class)
                .cancel(TaskTrackingService.TRACKER_NOTIFICATION_ID);
    }
}
