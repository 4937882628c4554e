/*
 * Keeps personal reminders as JSON strings in a private SharedPreferences file keyed by reminder
 * id, and arms one AlarmManager broadcast per reminder aimed at ReminderNotificationReceiver.
 * syncAll replaces the whole set, syncOne adds, updates or deletes one entry from a string map,
 * fire shows a due reminder and then drops it or moves it to its next repeat, and rescheduleAll
 * re-arms what is stored. Every write goes through storeAndSchedule, which pushes past times into
 * the future before saving and arming. The entry points are static synchronized, so they never
 * interleave with each other.
 */
package com.ixtemex.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderNotificationManager {
    private static final String PREFERENCES = "ixtemex_personal_reminders_v3";
    private static final String ACTION_FIRE = "com.ixtemex.app.FIRE_PERSONAL_REMINDER";
    private static final String CHANNEL_ID = "aven_personal_reminders_custom_v3";

    private ReminderNotificationManager() {}

    static synchronized void syncAll(Context context, String remindersJson) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Alarms are cancelled while the old ids can still be read; clearing first would leave the
        // old alarms armed with no key left to find them.
        for (String id : prefs.getAll().keySet()) cancelAlarm(context, id);
        prefs.edit().clear().commit();
        JSONArray reminders = new JSONArray(remindersJson);
        for (int index = 0; index < reminders.length(); index += 1) {
            storeAndSchedule(context, reminders.getJSONObject(index));
        }
    }

    static synchronized void syncOne(Context context, Map<String, String> data) {
        String id = value(data, "reminderId");
        if (id.isEmpty()) return;
        if ("delete".equals(value(data, "operation"))) {
            cancel(context, id);
            return;
        }
        try {
            // Both numbers are required: a missing remindAtMs or intervalMinutes becomes an empty
            // string, Long.parseLong throws and the update is dropped, so a one-shot reminder must
            // send 0 as its interval.
            storeAndSchedule(context, new JSONObject()
                    .put("id", id)
                    .put("title", value(data, "title"))
                    .put("body", value(data, "body"))
                    .put("route", value(data, "route"))
                    .put("remindAtMs", Long.parseLong(value(data, "remindAtMs")))
                    .put("intervalMinutes", Long.parseLong(value(data, "intervalMinutes"))));
        } catch (Exception ignored) {
            // Malformed payloads are ignored.
        }
    }

    static synchronized void fire(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String raw = prefs.getString(id, null);
        // No entry means the reminder was deleted or cleared after its alarm was set, so nothing
        // is shown.
        if (raw == null) return;
        try {
            JSONObject reminder = new JSONObject(raw);
            show(context, reminder);
            long interval = reminder.optLong("intervalMinutes", 0L);
            if (interval <= 0L) {
                prefs.edit().remove(id).apply();
                return;
            }
            // Steps from the stored time rather than from now, so a late firing keeps the repeat's
            // phase; storeAndSchedule then finds the time already in the future.
            long next = reminder.optLong("remindAtMs", System.currentTimeMillis()) + interval * 60000L;
            while (next <= System.currentTimeMillis()) next += interval * 60000L;
            reminder.put("remindAtMs", next);
            storeAndSchedule(context, reminder);
        } catch (Exception ignored) {
            // Unreadable JSON removes the entry, so it is not retried by rescheduleAll.
            prefs.edit().remove(id).apply();
        }
    }

    static synchronized void rescheduleAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) continue;
            try {
                storeAndSchedule(context, new JSONObject((String) entry.getValue()));
            } catch (Exception ignored) {
                // Entries that fail to parse or lack id or remindAtMs are removed.
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    private static void storeAndSchedule(Context context, JSONObject reminder) throws Exception {
        String id = reminder.getString("id");
        long when = reminder.getLong("remindAtMs");
        long interval = reminder.optLong("intervalMinutes", 0L);
        // A repeating reminder advances by whole intervals to keep its phase: 8:00 every 30
        // minutes, seen at 9:10, becomes 8:30, 9:00 and then 9:30.
        if (interval > 0L) {
            long intervalMs = interval * 60000L;
            while (when <= System.currentTimeMillis()) when += intervalMs;
            reminder.put("remindAtMs", when);
        } else if (when <= System.currentTimeMillis()) {
            when = System.currentTimeMillis() + 1000L;
            reminder.put("remindAtMs", when);
        }
        // The adjusted time is written into the JSON before saving, so the stored remindAtMs
        // matches the armed alarm; commit makes the write synchronous.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(id, reminder.toString())
                .commit();
        scheduleAlarm(context, id, when);
    }

    private static void scheduleAlarm(Context context, String id, long when) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        // The same id gives the same request code, action and component, so FLAG_UPDATE_CURRENT
        // reuses the PendingIntent and the new alarm replaces any earlier one for that reminder.
        PendingIntent pi = alarmIntent(context, id, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pi == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // Without the exact-alarm permission, fall back to an inexact alarm
            // that may still fire while the device is idle.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            return;
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
    }

    private static void cancel(Context context, String id) {
        // Removes the armed alarm, the stored entry and any reminder notification already on
        // screen, all found through the same derived id.
        cancelAlarm(context, id);
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(id).apply();
        NotificationManagerCompat.from(context).cancel(notificationId(id));
    }

    private static void cancelAlarm(Context context, String id) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // FLAG_NO_CREATE returns null when no matching alarm intent exists, so cancelling an
        // unknown id creates nothing.
        PendingIntent pi = alarmIntent(context, id, PendingIntent.FLAG_NO_CREATE);
        if (alarmManager != null && pi != null) alarmManager.cancel(pi);
    }

    private static PendingIntent alarmIntent(Context context, String id, int flags) {
        Intent intent = new Intent(context, ReminderNotificationReceiver.class)
                .setAction(ACTION_FIRE)
                .putExtra("reminderId", id);
        // Extras are not part of PendingIntent matching, so the request code from notificationId
        // is what keeps alarms of different ids apart.
        return PendingIntent.getBroadcast(
                context,
                notificationId(id),
                intent,
                flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static void show(Context context, JSONObject reminder) {
        ensureChannel(context);
        // An id-less reminder uses the empty string, whose notificationId is 1_100_000_023, so all
        // such reminders share one notification slot.
        String id = reminder.optString("id", "");
        String title = reminder.optString("title", "Reminder");
        String body = reminder.optString("body", "You asked Ixtemex to remind you.");
        String route = reminder.optString("route", "/reminders");
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(MessageNotificationManager.EXTRA_ROUTE, route)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The reminder's own request code with FLAG_UPDATE_CURRENT keeps each reminder's tap
        // intent, and its route, separate from the others.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                notificationId(id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_ixtemex)
                .setColor(0xFF26FF00)
                .setContentTitle("Reminder: " + title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(context).notify(notificationId(id), builder.build());
        } catch (SecurityException ignored) {
            // Notification permission was revoked.
        }
    }

    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Because this returns early once the channel exists, later edits to its name, sound or
        // importance never reach devices that already have it.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Personal reminders",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Exact reminders created in Ixtemex");
        channel.enableVibration(true);
        channel.setSound(
                Uri.parse("android.resource://" + context.getPackageName() + "/raw/notificationsoundaven"),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        manager.createNotificationChannel(channel);
    }

    private static int notificationId(String id) {
        int hash = 23;
        for (int index = 0; index < id.length(); index += 1) hash = 31 * hash + id.charAt(index);
        // Math.abs(Integer.MIN_VALUE) stays negative, so that one case is widened to 2^31 as a
        // long.
        long safe = hash == Integer.MIN_VALUE ? 2_147_483_648L : Math.abs(hash);
        // The result lies in 1_100_000_000 to 2_099_999_999, inside int range and far from the
        // tracker's 41001; for "a": 31*23+97 = 810, giving 1_100_000_810.
        return 1_100_000_000 + (int) (safe % 1_000_000_000L);
    }

    private static String value(Map<String, String> data, String key) {
        String found = data.get(key);
        return found == null ? "" : found;
    }
}
