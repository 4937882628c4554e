/*
 * Tests the Like, Reply and Mark as read actions of a direct-message notification against a
 * backend running in a separate JVM process. The class starts stubs/MessageActionsBackend.java on
 * a free port, and a daemon thread copies its output lines into printed. Each test points the app
 * at the backend through a system property, fires an action's PendingIntent, then checks what the
 * backend printed and how many notifications remain. Each printed line names the action and its
 * token, which is how the tests see what was posted.
 */
package com.ixtemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Like, Reply and Mark as read on a message notification, posted to the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    private static final String PROPERTY = "com.ixtemex.app.messageActionsEndpoint";
    /**
     * Static, so the reader thread and every test share it. It is cleared before each test so that
     * earlier output cannot match.
     */
    private static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private static Process backend;
    private static int port;

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Binds port 0 so that the system picks a free port, then releases the port for the caller to
     * use.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/MessageActionsBackend.java as the README does, and reads what it prints. */
    @BeforeClass
    public static void startBackend() throws Exception {
        port = freePort();
        // Runs the current JVM's java launcher on the source file, merging stderr into stdout so
        // that both reach the reader.
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/MessageActionsBackend.java", String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(backend.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) printed.add(line);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a blocked readLine cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 60 s for the first line, which must announce the chosen port before any test
        // runs.
        assertEquals("listening on 127.0.0.1:" + port, printed.poll(60, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void stopBackend() {
        backend.destroy();
    }

    @Before
    public void pointAtBackend() {
        // The last test relies on this property being read when an action is sent, not when the
        // notification is posted.
        System.setProperty(PROPERTY, "http://127.0.0.1:" + port + "/api/native/message-actions");
        printed.clear();
    }

    private Notification.Action[] postMessage() {
        MessageNotificationManager.show(context, Map.of("conversationId", "c1", "messageId", "m1", "senderName", "Ana",
                "body", "Hi", "route", "/messages/c1", "actionToken", "tok-1"));
        // The actions come in the order Like, Reply, Mark as read, and only this one notification
        // is shown at this point.
        return shadowOf(notifications).getAllNotifications().get(0).actions;
    }

    /** Sends an action as the system does; the receiver posts it on a thread of its own. */
    private void send(PendingIntent action, Intent fillIn) throws Exception {
        action.send(context, 0, fillIn);
        // Idling the main looper delivers the broadcast. The post itself then runs off the main
        // thread, which is why the checks below wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownOnceSettled() throws Exception {
        // Polls up to 20 times at 100 ms each, about 2 s, while any notification is still shown,
        // because removal happens after the backend answers. It returns the count that is left.
        for (int attempt = 0; attempt < 20 && shadowOf(notifications).size() > 0; attempt++) Thread.sleep(100);
        return shadowOf(notifications).size();
    }

    private Intent typed(Notification.Action reply, String text) {
        Bundle results = new Bundle();
        results.putCharSequence(MessageNotificationManager.REMOTE_INPUT_KEY, text);
        Intent fillIn = new Intent();
        // Attaches the text under REMOTE_INPUT_KEY, as the system does when the user types into
        // the Reply field.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, results);
        return fillIn;
    }

    @Test
    public void likeIsPostedAndKeepsTheNotification() throws Exception {
        send(postMessage()[0].actionIntent, null);
        // The printed line proves that the post reached the backend with the token from the push.
        assertEquals("like tok-1", printed.poll(5, TimeUnit.SECONDS));
        // A like keeps the notification, so one is still shown after the wait.
        assertEquals(1, shownOnceSettled());
    }

    @Test
    public void replyIsPostedTrimmedAndRemovesTheNotification() throws Exception {
        Notification.Action reply = postMessage()[1];
        send(reply.actionIntent, typed(reply, "  see you  "));
        // Surrounding spaces are trimmed before posting, so "  see you  " arrives as "see you".
        assertEquals("reply tok-1 see you", printed.poll(5, TimeUnit.SECONDS));
        assertEquals(0, shownOnceSettled());
    }

    @Test
    public void markAsReadIsPostedAndRemovesTheNotification() throws Exception {
        send(postMessage()[2].actionIntent, null);
        assertEquals("read tok-1", printed.poll(5, TimeUnit.SECONDS));
        assertEquals(0, shownOnceSettled());
    }

    @Test
    public void blankReplyOrFailedPostKeepsTheNotification() throws Exception {
        Notification.Action[] actions = postMessage();
        // A reply of only spaces trims to empty, so nothing is posted.
        send(actions[1].actionIntent, typed(actions[1], "   "));

        // The backend refuses a read without a token with 400.
        Intent tokenless = new Intent(shadowOf(actions[2].actionIntent).getSavedIntent())
                .putExtra(MessageNotificationManager.EXTRA_ACTION_TOKEN, "");
        // The read intent is rebuilt with an empty token and wrapped in a new PendingIntent with
        // request code 1, so it does not reuse the original.
        send(PendingIntent.getBroadcast(context, 1, tokenless, PendingIntent.FLAG_IMMUTABLE), null);

        // A port that was just freed has no listener, so this third post fails to connect.
        System.setProperty(PROPERTY, "http://127.0.0.1:" + freePort() + "/api/native/message-actions");
        send(actions[2].actionIntent, null);

        // Nothing printed within a second means none of the three posts was accepted, and none of
        // them removed the notification.
        assertNull(printed.poll(1, TimeUnit.SECONDS));
        assertEquals(1, shownOnceSettled());
    }
}
