/*
 * Tests the task tracker end to end: the TaskTracker plugin's schedule and setting calls, the
 * TaskTrackingService foreground notification and its 30 s refresh, and the restore after boot.
 * One SharedPreferences file holds the schedule JSON and the enabled and alerts flags. The plugin
 * writes it, the service reads it on each refresh, and the boot receiver reads it to decide
 * whether to restart the service. Robolectric's application shadow records started and stopped
 * services, which the tests take one at a time.
 */
package com.ixtemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The TaskTracker plugin, the tracking service and the restore after boot. */
@RunWith(RobolectricTestRunner.class)
public class TaskTrackerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file that the plugin, the service and the boot restore all share.
     */
    private final SharedPreferences prefs =
            context.getSharedPreferences(TaskTrackingService.PREFERENCES, Context.MODE_PRIVATE);

    private static String schedule(long start, long end, String title) throws Exception {
        // One task with taskId t1, whose start and end are epoch milliseconds.
        return new JSONArray().put(new JSONObject().put("taskId", "t1").put("title", title).put("start", start).put("end", end)).toString();
    }

    private void postTrackerNotification() {
        // Posts a blank notification under the tracker's id, so the tests can check that stopping
        // the tracker removes it.
        context.getSystemService(NotificationManager.class).notify(TaskTrackingService.TRACKER_NOTIFICATION_ID, new Notification());
    }

    private Notification trackerNotification() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(TaskTrackingService.TRACKER_NOTIFICATION_ID);
    }

    private void assertTrackerStarted() {
        // Takes the oldest started-service intent, so each call checks exactly one start.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(TaskTrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(TaskTrackingService.ACTION_SYNC, started.getAction());
    }

    @Test
    public void syncScheduleStoresItAndStartsOrStopsTheTracker() throws Exception {
        MainActivity activity = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Times of 1 and 2 ms are long past, yet the answer below is still active, so the task
        // times alone do not decide it.
        String tasks = schedule(1, 2, "Old");
        JSONObject answer = WebLayer.call(activity, "TaskTracker", "syncSchedule",
                new JSONObject().put("schedule", tasks).put("alertsEnabled", false));
        assertTrue(answer.getJSONObject("data").getBoolean("active"));
        // The schedule string is stored exactly as given.
        assertEquals(tasks, prefs.getString(TaskTrackingService.SCHEDULE_KEY, null));
        assertFalse(prefs.getBoolean(TaskTrackingService.ALERTS_ENABLED_KEY, true));
        assertTrackerStarted();

        // Turns the tracker off directly in preferences, then syncs an empty schedule, which must
        // stop the service and clear its notification.
        prefs.edit().putBoolean(TaskTrackingService.ENABLED_KEY, false).commit();
        postTrackerNotification();
        answer = WebLayer.call(activity, "TaskTracker", "syncSchedule", new JSONObject().put("schedule", "[]"));
        assertFalse(answer.getJSONObject("data").getBoolean("active"));
        assertEquals(TaskTrackingService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertNull(trackerNotification());
    }

    @Test
    public void persistentNotificationSettingIsReadAndSwitched() throws Exception {
        MainActivity activity = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        JSONObject answer = WebLayer.call(activity, "TaskTracker", "getPersistentNotificationEnabled", new JSONObject());
        // With nothing stored yet, the setting reads as enabled.
        assertTrue(answer.getJSONObject("data").getBoolean("enabled"));

        postTrackerNotification();
        // Switching the setting off saves the flag, stops the service and removes the tracker
        // notification.
        WebLayer.call(activity, "TaskTracker", "setPersistentNotificationEnabled", new JSONObject().put("enabled", false));
        assertFalse(prefs.getBoolean(TaskTrackingService.ENABLED_KEY, true));
        assertNotNull(shadowOf(context).getNextStoppedService());
        assertNull(trackerNotification());
        answer = WebLayer.call(activity, "TaskTracker", "getPersistentNotificationEnabled", new JSONObject());
        assertFalse(answer.getJSONObject("data").getBoolean("enabled"));

        WebLayer.call(activity, "TaskTracker", "setPersistentNotificationEnabled", new JSONObject().put("enabled", true));
        // Switching it back on starts the tracker again.
        assertTrackerStarted();
    }

    private ServiceController<TaskTrackingService> startService() {
        // Builds the service with the ACTION_SYNC intent and delivers one start command, as a real
        // start would.
        return Robolectric.buildService(TaskTrackingService.class,
                new Intent(context, TaskTrackingService.class).setAction(TaskTrackingService.ACTION_SYNC)).create().startCommand(0, 1);
    }

    private static boolean alerts(Notification notification) {
        // A notification counts as alerting only if it has high priority and lacks
        // FLAG_ONLY_ALERT_ONCE; missing either makes it silent.
        return notification.priority == Notification.PRIORITY_HIGH
                && (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0;
    }

    @Test
    public void serviceShowsTheActiveTaskAlertingOnceAndRefreshes() throws Exception {
        long now = System.currentTimeMillis();
        // The task started a minute ago and ends in 10 minutes, so it is the active task.
        prefs.edit().putString(TaskTrackingService.SCHEDULE_KEY, schedule(now - 60_000, now + 600_000, "Write report")).commit();
        ServiceController<TaskTrackingService> controller = startService();

        Notification first = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(TaskTrackingService.TRACKER_NOTIFICATION_ID, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("Now: Write report", first.extras.getString(Notification.EXTRA_TITLE));
        // 600 000 ms left shows as "10 min". The end time depends on the clock, so only the start
        // of the text is checked.
        assertTrue(first.extras.getString(Notification.EXTRA_TEXT).startsWith("10 min left - Ends at "));
        // The first showing of an active task alerts.
        assertTrue(alerts(first));

        // The refresh 30 s later finds the same task and stays silent, then the schedule empties.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(alerts(trackerNotification()));
        // The service rereads the schedule on each refresh, so this change appears at the next
        // tick.
        prefs.edit().putString(TaskTrackingService.SCHEDULE_KEY, "[]").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Today is clear", trackerNotification().extras.getString(Notification.EXTRA_TITLE));
        controller.destroy();
    }

    @Test
    public void serviceShowsTheNextTaskAndNeverAlertsWhenAlertsAreOff() throws Exception {
        long now = System.currentTimeMillis();
        // The task starts in an hour, so it is shown as up next, and an upcoming task does not
        // alert.
        prefs.edit().putString(TaskTrackingService.SCHEDULE_KEY, schedule(now + 3_600_000, now + 7_200_000, "Gym")).commit();
        Notification next = shadowOf(startService().get()).getLastForegroundNotification();
        assertEquals("Up next: Gym", next.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(alerts(next));

        // The task is now active, but alerts are off, so even its first showing stays silent.
        prefs.edit().putString(TaskTrackingService.SCHEDULE_KEY, schedule(now - 1000, now + 600_000, "Gym"))
                .putBoolean(TaskTrackingService.ALERTS_ENABLED_KEY, false).commit();
        Notification active = shadowOf(startService().get()).getLastForegroundNotification();
        assertEquals("Now: Gym", active.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(alerts(active));
    }

    private void boot(String action) {
        // setPackage limits the broadcast to this app's receivers, and idling delivers it.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootAndUpdateRearmRemindersAndRestartTheTracker() throws Exception {
        // One minute ahead, so both the reminder and the task are still to come.
        long later = System.currentTimeMillis() + 60_000;
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        ReminderNotificationManager.syncAll(context, new JSONArray().put(new JSONObject().put("id", "r").put("remindAtMs", later)).toString());
        prefs.edit().putString(TaskTrackingService.SCHEDULE_KEY, schedule(later, later + 1, "Plan")).commit();
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED};
        for (String action : actions) {
            // Cancels the one armed alarm first, so a count of 1 after the broadcast proves that
            // the reminder was re-armed.
            alarms.cancel(shadowOf(alarms).getScheduledAlarms().get(0).operation);
            boot(action);
            // Each of the three actions re-arms the reminder and restarts the tracker.
            assertEquals(action, 1, shadowOf(alarms).getScheduledAlarms().size());
            assertTrackerStarted();
        }

        // A time change starts no tracker.
        boot(Intent.ACTION_TIME_CHANGED);
        assertNull(shadowOf(context).getNextStartedService());

        // With the tracker off, or nothing scheduled, reminders still come back alone.
        for (SharedPreferences.Editor edit : new SharedPreferences.Editor[] {
                prefs.edit().putBoolean(TaskTrackingService.ENABLED_KEY, false),
                prefs.edit().putBoolean(TaskTrackingService.ENABLED_KEY, true).putString(TaskTrackingService.SCHEDULE_KEY, "[]")}) {
            // The first pass disables the tracker, and the second enables it with an empty
            // schedule.
            edit.commit();
            alarms.cancel(shadowOf(alarms).getScheduledAlarms().get(0).operation);
            boot(Intent.ACTION_BOOT_COMPLETED);
            assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
            // In both cases the reminder is re-armed but no service starts.
            assertNull(shadowOf(context).getNextStartedService());
        }
    }
}
