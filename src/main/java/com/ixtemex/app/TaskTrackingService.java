/*
 * Foreground service that keeps one ongoing notification showing the task in progress, or else the
 * earliest upcoming one, from the JSON schedule in its preferences. Each start command, and then a
 * main-thread handler loop every 30 seconds, re-reads the schedule, rebuilds the notification and
 * posts it under one fixed id. recordTaskTransition remembers the last active task it alerted on,
 * so only the first update after a new task becomes active makes sound and raises priority. The
 * preferences file is shared with TaskTrackerPlugin, TaskScheduleSyncManager and
 * TaskTrackerBootReceiver.
 */
package com.ixtemex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTrackingService extends Service {
    public static final String PREFERENCES = "neegy_task_tracking";
    public static final String SCHEDULE_KEY = "schedule";
    public static final String ENABLED_KEY = "persistent_notification_enabled";
    public static final String ALERTS_ENABLED_KEY = "task_alerts_enabled";
    public static final String ACTION_SYNC = "com.ixtemex.app.SYNC_TASKS";
    /**
     * Fixed id used by startForeground, every refresh and the plugin's cancel, so there is only
     * one tracker notification.
     */
    public static final int TRACKER_NOTIFICATION_ID = 41001;

    // The v2 channel is deleted whenever the v3 channel is created.
    private static final String TRACKER_CHANNEL_ID = "aven_live_schedule_v3";
    private static final String LEGACY_TRACKER_CHANNEL_ID = "aven_live_schedule_v2";
    /**
     * Holds "start:title" of the last active task that triggered an alert.
     */
    private static final String LAST_ALERT_KEY = "last_task_alert_key";
    // Notification ID stored under an older key; its notification is cleared on create.
    private static final String LEGACY_LAST_ALERT_ID = "last_task_alert_id";
    /**
     * Thirty seconds keeps the minute countdown from lagging by more than half a minute.
     */
    private static final long REFRESH_MS = 30_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so the loop continues until its callbacks are removed.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateNotification();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    /**
     * One now is taken per pass and used both to choose tasks and to compute the countdown, so the
     * two agree.
     */
    private static class TaskState {
        final long now;
        final JSONObject active;
        final JSONObject next;
        TaskState(long now, JSONObject active, JSONObject next) {
            this.now = now;
            this.active = active;
            this.next = next;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before onStartCommand calls startForeground on Android 8 and
        // later.
        createChannel();
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int legacyAlertId = prefs.getInt(LEGACY_LAST_ALERT_ID, 0);
        if (legacyAlertId != 0) {
            getSystemService(NotificationManager.class).cancel(legacyAlertId);
            prefs.edit().remove(LEGACY_LAST_ALERT_ID).apply();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears any pending refresh so repeated start commands do not stack several loops.
        handler.removeCallbacks(refresh);
        TaskState state = resolveTaskState();
        boolean alert = recordTaskTransition(state.active);
        // Runs on every start command, which a service started through startForegroundService must
        // do promptly; it also checks for a new active task like a refresh does.
        startForeground(
                TRACKER_NOTIFICATION_ID,
                buildTrackerNotification(state, alert)
        );
        handler.postDelayed(refresh, REFRESH_MS);
        // If the system restarts the service the intent may be null; nothing here reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateNotification() {
        TaskState state = resolveTaskState();
        boolean alert = recordTaskTransition(state.active);
        getSystemService(NotificationManager.class)
                .notify(TRACKER_NOTIFICATION_ID, buildTrackerNotification(state, alert));
    }

    private TaskState resolveTaskState() {
        long now = System.currentTimeMillis();
        JSONObject active = null;
        JSONObject next = null;
        try {
            String raw = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(SCHEDULE_KEY, "[]");
            JSONArray schedule = new JSONArray(raw);
            // Later array entries win when several cover now, e.g. at 9:45 with 9:00-10:00 and
            // 9:30-11:00 the second is active; next is the smallest future start, the first one on
            // ties.
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject task = schedule.getJSONObject(i);
                long start = task.optLong("start", 0);
                long end = task.optLong("end", 0);
                if (start <= now && end > now) active = task;
                if (start > now && (next == null || start < next.optLong("start"))) next = task;
            }
        } catch (Exception ignored) {
        }
        return new TaskState(now, active, next);
    }

    private Notification buildTrackerNotification(TaskState state, boolean newTask) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TRACKER_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_ixtemex)
                .setColor(0xFF26FF00)
                .setContentIntent(openAppIntent())
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(newTask ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                // Audio and vibration only for a newly changed task. A countdown
                // refresh must update the same notification without interrupting
                // the user every half minute.
                .setOnlyAlertOnce(!newTask)
                .setOngoing(true)
                .setSilent(!newTask)
                .setShowWhen(false);

        // An active task wins over the upcoming one; with neither, a fixed "Today is clear"
        // message is shown.
        JSONObject focus = state.active != null ? state.active : state.next;
        if (focus == null) {
            return makePersistent(builder
                    .setContentTitle("Today is clear")
                    .setContentText("No more scheduled tasks")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("No more scheduled tasks today. Open Ixtemex to plan what comes next."))
                    .build());
        }

        boolean active = state.active != null;
        long start = focus.optLong("start", state.now);
        long end = focus.optLong("end", state.now);
        // Counts down to the end of an active task and to the start of an upcoming one.
        long targetTime = active ? end : start;
        String title = focus.optString("title", "Scheduled task");
        String countdown = durationLabel(targetTime - state.now);
        String detail = active
                ? countdown + " left - Ends at " + formatTime(end)
                : "Starts in " + countdown + " - " + formatTime(start);
        String expanded = active
                ? countdown + " remaining - Scheduled " + formatTime(start) + " to " + formatTime(end)
                : "Starts in " + countdown + " at " + formatTime(start);

        builder
                .setContentTitle((active ? "Now: " : "Up next: ") + title)
                .setContentText(detail)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(expanded));
        return makePersistent(builder.build());
    }

    /** Returns true only when this timed task became active for the first time. */
    private boolean recordTaskTransition(JSONObject activeTask) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Disabled alerts only keep the tracker silent; it still updates.
        if (!prefs.getBoolean(ALERTS_ENABLED_KEY, true)) return false;
        if (activeTask == null) return false;
        // Keyed by start and title rather than taskId, and only the last key is kept, so a task
        // alerts again if another task became active in between.
        String key = activeTask.optLong("start", 0) + ":" + activeTask.optString("title", "Scheduled task");
        if (key.equals(prefs.getString(LAST_ALERT_KEY, ""))) return false;
        // Saved before returning true, so the next refresh sees the same key and stays silent.
        prefs.edit().putString(LAST_ALERT_KEY, key).apply();
        return true;
    }

    private PendingIntent openAppIntent() {
        Intent main = new Intent(this, MainActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 41001 keeps this tap intent apart from reminder intents, whose codes start
        // at 1_100_000_000.
        return PendingIntent.getActivity(
                this,
                TRACKER_NOTIFICATION_ID,
                main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private String formatTime(long timeMs) {
        return DateFormat.getTimeFormat(this).format(new Date(timeMs));
    }

    private String durationLabel(long durationMs) {
        // Rounds up to whole minutes with a floor of 1: 61 s gives 2 min, 0 or a past target gives
        // 1 min, 90 min gives "1 hr 30 min" and 120 gives "2 hr".
        long minutes = Math.max(1, (durationMs + 59_999) / 60_000);
        if (minutes < 60) return minutes + " min";
        long hours = minutes / 60;
        long remainingMinutes = minutes % 60;
        return remainingMinutes == 0 ? hours + " hr" : hours + " hr " + remainingMinutes + " min";
    }

    private Notification makePersistent(Notification notification) {
        // The ongoing and no-clear flags stop the user from swiping away or clearing the tracker
        // notification.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Rebuilt on every onCreate; Android ignores later sound and importance changes for an id
        // that already exists, so changing them needs a new channel id.
        NotificationChannel channel = new NotificationChannel(
                TRACKER_CHANNEL_ID,
                "Live task status",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("One persistent current-task and next-task notification");
        channel.setSound(customNotificationSound(), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build());
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
        // Remove the superseded tracker channel.
        manager.deleteNotificationChannel(LEGACY_TRACKER_CHANNEL_ID);
    }

    private Uri customNotificationSound() {
        return Uri.parse("android.resource://" + getPackageName() + "/raw/notificationsoundaven");
    }
}
