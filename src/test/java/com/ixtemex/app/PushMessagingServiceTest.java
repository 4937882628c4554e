/*
 * Drives PushMessagingService with data-only pushes built from key/value pairs, and checks what
 * each kind produces: direct and group message notifications, the update notification, stored and
 * armed personal reminders, and task schedule updates that restart the tracking service. Before
 * each test the process list marks the app as cached, so message pushes are shown unless a test
 * raises the importance to foreground. push and pushDirectMessage are static so that other test
 * classes can deliver pushes the same way.
 */
package com.ixtemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each kind of push, as the push service hands it on. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** The device's process list: the app runs in the background unless a test says otherwise. */
    @Before
    public void appInBackground() {
        // Cached importance counts as background, so appIsForeground is false by default.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = importance;
        // Only the app's own process is listed, so its importance alone decides.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** Delivers a push as the push server would, to the service that the system builds. */
    static void push(String... pairs) {
        Bundle bundle = new Bundle();
        // Reads the pairs two at a time, as key then value. An odd count throws on the last key.
        for (int index = 0; index < pairs.length; index += 2) bundle.putString(pairs[index], pairs[index + 1]);
        // A fresh service is built and created for every push.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    static void pushDirectMessage(String conversationId, String senderName, String body, String avatarUrl) {
        // The messageId is derived from the body, for example "Lunch?-id", and the token from the
        // conversation, for example "token-c1".
        push("conversationId", conversationId, "messageId", body + "-id", "senderId", "u7", "senderName", senderName,
                "body", body, "route", "/messages/" + conversationId, "actionToken", "token-" + conversationId,
                "avatarUrl", avatarUrl);
    }

    private Notification only() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Fails unless exactly one notification is shown, so a replacement that added a second
        // notification would fail too.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** At xxxhdpi the system keeps a large icon of up to 48 dp, 192 px, as it is. */
    @Test
    @Config(qualifiers = "xxxhdpi")
    public void directMessageIsPostedWithActionsAndCroppedAvatar() throws Exception {
        // A 400×300 image, wider than tall, so the avatar has to be cropped square as well as
        // scaled.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // A local HTTP server on a free port serves the PNG bytes. It stops right after the push,
        // so the avatar must be fetched within onMessageReceived.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avatar.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            pushDirectMessage("c1", "Ana", "Lunch?", "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png");
        } finally {
            server.stop(0);
        }

        Notification shown = only();
        assertEquals("Ana", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Like, Reply with one text input, and Mark as read, in that order.
        assertEquals(3, shown.actions.length);
        assertEquals("Like", shown.actions[0].title);
        assertEquals("Reply", shown.actions[1].title);
        assertEquals(1, shown.actions[1].getRemoteInputs().length);
        assertEquals("Mark as read", shown.actions[2].title);
        BitmapDrawable avatar = (BitmapDrawable) shown.getLargeIcon().loadDrawable(context);
        // 48 dp at xxxhdpi's 4× density is 192 px, so the 400×300 source ends square at 192×192.
        assertEquals(192, avatar.getBitmap().getWidth());
        assertEquals(192, avatar.getBitmap().getHeight());

        // A later message of the same conversation replaces it.
        pushDirectMessage("c1", "Ana", "Or dinner?", "");
        // The same conversation id reuses the notification, so only() still finds exactly one.
        assertEquals("Or dinner?", only().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void directMessageIsDroppedWhenIncompleteOrTheAppIsOpen() {
        // An empty senderName makes the push incomplete, so nothing is shown even in the
        // background.
        pushDirectMessage("c2", "", "Hi", "");
        assertEquals(0, shadowOf(notifications).size());

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        pushDirectMessage("c2", "Ana", "Hi", "");
        // A group push in the foreground is dropped too, because the foreground check comes before
        // the groupName branch.
        push("conversationId", "g1", "senderName", "Ana", "groupName", "Climbers", "body", "Hi", "route", "/groups/g1");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void groupMessageIsTitledWithTheGroup() {
        // The title is the group name and the text is "sender: body", for example "Ana:
        // Saturday?".
        push("conversationId", "g1", "senderName", "Ana", "groupName", "Climbers", "body", "Saturday?", "route", "/groups/g1");
        Notification shown = only();
        assertEquals("Climbers", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ana: Saturday?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void updatePushOpensTheUpdateRoute() {
        // Without latestBuild the push falls through to the message branches, and with no message
        // fields it shows nothing.
        push("latestVersion", "2.1.0");
        assertEquals(0, shadowOf(notifications).size());

        push("latestVersion", "2.1.0", "latestBuild", "210");
        Notification shown = only();
        assertEquals("aven_app_updates_v1", shown.getChannelId());
        // The tap opens MainActivity with ACTION_VIEW and an app-scheme URI.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // Version 2.1.0 and build 210 become the version and build query parameters.
        assertEquals("com.ixtemex.app://update?version=2.1.0&build=210", opens.getDataString());
    }

    @Test
    public void reminderPushStoresAndArmsThenDeletes() throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // One minute ahead, so the alarm is still in the future when it is armed.
        String at = String.valueOf(System.currentTimeMillis() + 60_000);
        push("reminderId", "r9", "title", "Pay rent", "remindAtMs", at, "intervalMinutes", "60");
        assertTrue(context.getSharedPreferences("ixtemex_personal_reminders_v3", Context.MODE_PRIVATE).contains("r9"));
        // The alarm is set for exactly remindAtMs.
        assertEquals(Long.parseLong(at), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // Sends the alarm's PendingIntent and idles the looper, so the receiver runs as it would
        // when the alarm fires.
        shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());

        // A delete operation removes the stored reminder, cancels its alarm and clears its
        // notification.
        push("reminderId", "r9", "operation", "delete");
        assertFalse(context.getSharedPreferences("ixtemex_personal_reminders_v3", Context.MODE_PRIVATE).contains("r9"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void taskPushUpdatesTheScheduleAndRestartsTheTracker() throws Exception {
        long start = System.currentTimeMillis() + 60_000;
        SharedPreferences prefs = context.getSharedPreferences(TaskTrackingService.PREFERENCES, Context.MODE_PRIVATE);
        // Alerts are turned off before the push, so the check below can prove that a task sync
        // leaves the flag alone.
        prefs.edit().putBoolean(TaskTrackingService.ALERTS_ENABLED_KEY, false).commit();
        push("taskId", "t5", "title", "Standup", "startMs", String.valueOf(start), "endMs", String.valueOf(start + 900_000));
        // The user's alerts-off choice outlives the update.
        assertFalse(prefs.getBoolean(TaskTrackingService.ALERTS_ENABLED_KEY, true));
        // The schedule is stored as a JSON array string, and the push's startMs becomes the
        // entry's start.
        JSONArray schedule = new JSONArray(prefs.getString(TaskTrackingService.SCHEDULE_KEY, "[]"));
        assertEquals(1, schedule.length());
        assertEquals("Standup", schedule.getJSONObject(0).getString("title"));
        assertEquals(start, schedule.getJSONObject(0).getLong("start"));
        Intent started = shadowOf(context).getNextStartedService();
        // A task push restarts the tracker with ACTION_SYNC.
        assertEquals(TaskTrackingService.ACTION_SYNC, started.getAction());

        push("taskId", "t5", "operation", "delete");
        // Deleting the only task stores an empty array rather than removing the key.
        assertEquals("[]", prefs.getString(TaskTrackingService.SCHEDULE_KEY, null));
    }
}
