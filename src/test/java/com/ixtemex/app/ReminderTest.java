/*
 * Tests personal reminders in two ways. A syncAll call from the web layer replaces the whole
 * stored set and its alarms, and a fired alarm shows the reminder, then drops a one-off or moves a
 * repeating one forward by its interval. Reminders are stored in a SharedPreferences file as one
 * JSON object per id, and alarms are read from Robolectric's AlarmManager shadow.
 */
package com.ixtemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;


import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences stored() {
        // The file that reminders are stored in, with one entry per reminder id.
        return context.getSharedPreferences("ixtemex_personal_reminders_v3", Context.MODE_PRIVATE);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void syncAllFromTheWebLayerReplacesEveryReminder() throws Exception {
        MainActivity activity = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        long soon = System.currentTimeMillis() + 60_000;
        JSONArray both = new JSONArray()
                .put(new JSONObject().put("id", "once").put("title", "Call").put("remindAtMs", soon))
                .put(new JSONObject().put("id", "daily").put("title", "Walk").put("remindAtMs", soon + 1000).put("intervalMinutes", 1440));
        // The reminders are passed as one JSON string, not as an array.
        JSONObject answer = WebLayer.call(activity, "ReminderScheduler", "syncAll", new JSONObject().put("reminders", both.toString()));
        assertTrue(answer.getJSONObject("data").getBoolean("ok"));
        assertEquals(Set.of("once", "daily"), stored().getAll().keySet());
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) times.add(alarm.triggerAtTime);
        // One alarm per reminder, each at its remindAtMs.
        assertEquals(List.of(soon, soon + 1000), times);

        JSONArray one = new JSONArray().put(both.get(1));
        // Syncing a list without "once" removes that reminder and cancels its alarm, so a sync
        // replaces rather than merges.
        WebLayer.call(activity, "ReminderScheduler", "syncAll", new JSONObject().put("reminders", one.toString()));
        assertEquals(Set.of("daily"), stored().getAll().keySet());
        assertEquals(1, alarms().size());
        assertEquals(soon + 1000, alarms().get(0).triggerAtTime);

        // An object where an array is expected fails the whole call with this error message.
        JSONObject rejected = WebLayer.call(activity, "ReminderScheduler", "syncAll", new JSONObject().put("reminders", "{\"id\":1}"));
        assertEquals("Personal reminders could not be scheduled.", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void firedAlarmShowsTheReminderThenDropsAOneOffAndReArmsARepeat() throws Exception {
        long soon = System.currentTimeMillis() + 60_000;
        ReminderNotificationManager.syncAll(context, new JSONArray()
                .put(new JSONObject().put("id", "once").put("title", "Water plants").put("remindAtMs", soon))
                .put(new JSONObject().put("id", "hourly").put("title", "Stretch").put("remindAtMs", soon + 1000).put("intervalMinutes", 60))
                .toString());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        // Fires the one-off reminder's alarm, and idling runs the receiver.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reminder: Water plants", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // A one-off reminder is removed once it has been shown.
        assertFalse(stored().contains("once"));

        alarms().get(1).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(notifications).size());
        // The next time is the old one plus the interval: 60 min × 60 000 ms = 3 600 000 ms after
        // soon + 1000.
        assertEquals(soon + 1000 + 3_600_000, new JSONObject(stored().getString("hourly", "")).getLong("remindAtMs"));
        // The alarm is re-armed at that same new time.
        assertEquals(soon + 1000 + 3_600_000, alarms().get(1).triggerAtTime);
    }
}
