package com.ixtemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firedAlarmShowsTheReminderAndDropsAOneOff() throws Exception {
        ReminderNotificationManager.syncAll(context,
                "[{\"id\":\"r1\",\"title\":\"Water plants\",\"body\":\"Balcony\",\"remindAtMs\":" + (System.currentTimeMillis() + 60_000) + "}]");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Reminder: Water plants", shown.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(context.getSharedPreferences("ixtemex_personal_reminders_v3", Context.MODE_PRIVATE).contains("r1"));
    }
}
