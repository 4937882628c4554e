/*
 * Applies one task change, given as a string map, to the JSON schedule array that
 * TaskTrackingService reads from its preferences, then starts the service so its notification
 * reflects the change. A failure before the write, such as an unparsable number or stored array,
 * is swallowed and leaves the stored schedule as it was.
 */
package com.ixtemex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskScheduleSyncManager {
    private TaskScheduleSyncManager() {}

    public static void syncOne(Context context, Map<String, String> data) {
        String taskId = data.get("taskId");
        if (taskId == null || taskId.isEmpty()) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    TaskTrackingService.PREFERENCES,
                    Context.MODE_PRIVATE
            );
            JSONArray schedule = new JSONArray(prefs.getString(TaskTrackingService.SCHEDULE_KEY, "[]"));
            JSONArray updated = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject existing = schedule.optJSONObject(i);
                // Null slots and every entry with this taskId are dropped, so an update replaces
                // the task rather than adding a second copy, and a delete is just this drop.
                if (existing == null || taskId.equals(existing.optString("taskId"))) continue;
                // Expired entries are cleaned on every single-task update too.
                if (existing.optLong("end", 0L) > now) updated.put(existing);
            }
            if (!"delete".equals(data.get("operation"))) {
                // A missing or empty startMs or endMs becomes "0"; an end of 0 fails the check
                // below, so such a payload acts as a removal.
                long start = Long.parseLong(value(data, "startMs", "0"));
                long end = Long.parseLong(value(data, "endMs", "0"));
                // A task is kept only if it has not ended and lasts a positive time: start 10:00
                // with end 9:00 is discarded.
                if (end > now && end > start) {
                    updated.put(new JSONObject()
                            .put("taskId", taskId)
                            .put("title", value(data, "title", "Scheduled task"))
                            .put("start", start)
                            .put("end", end));
                }
            }
            prefs.edit()
                    .putString(TaskTrackingService.SCHEDULE_KEY, updated.toString())
                    .apply();
            // The service is started only while the persistent notification is switched on, which
            // defaults to true.
            if (prefs.getBoolean(TaskTrackingService.ENABLED_KEY, true)) {
                Intent service = new Intent(context, TaskTrackingService.class)
                        .setAction(TaskTrackingService.ACTION_SYNC);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                } else {
                    context.startService(service);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static String value(Map<String, String> data, String key, String fallback) {
        String value = data.get(key);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
