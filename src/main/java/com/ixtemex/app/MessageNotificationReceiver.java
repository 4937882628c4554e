/*
 * Handles the Like, Reply and Mark as read buttons from MessageNotificationManager: onReceive
 * hands the work to a background thread, builds a JSON body from the action and token extras,
 * sends it through post, and on success cancels the notification unless the action was like. post
 * reports true only for a 2xx response and false on any exception.
 */
package com.ixtemex.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * goAsync() keeps the process alive for the backend POST.
 * POST timeouts: 4s connect, 6s read.
 * Notification is cancelled only on 2xx when it needs local dismissal.
 */
public class MessageNotificationReceiver extends BroadcastReceiver {

    private static final String ENDPOINT = "https://messaging.example/api/native/message-actions";

    @Override
    public void onReceive(Context context, Intent intent) {
        final PendingResult pending = goAsync();
        // Each broadcast gets its own single-thread executor, which the task shuts down in
        // finally.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                String action = intent.getStringExtra(MessageNotificationManager.EXTRA_ACTION);
                String token = intent.getStringExtra(MessageNotificationManager.EXTRA_ACTION_TOKEN);
                // Missing extras skip the request; finally still runs, so the broadcast is
                // finished on every path.
                if (action == null || token == null) return;

                // The body holds action and token, plus the trimmed reply text for reply actions.
                JSONObject body = new JSONObject().put("action", action).put("token", token);

                if ("reply".equals(action)) {
                    Bundle results = RemoteInput.getResultsFromIntent(intent);
                    CharSequence reply = results == null
                        ? null
                        : results.getCharSequence(MessageNotificationManager.REMOTE_INPUT_KEY);
                    // Blank or missing reply text posts nothing and leaves the notification in
                    // place.
                    if (reply == null || reply.toString().trim().isEmpty()) return;
                    body.put("reply", reply.toString().trim());
                }

                if (!post(body)) return;

                // 0 is the default when the extra is absent and means there is nothing to cancel.
                int notificationId = intent.getIntExtra(MessageNotificationManager.EXTRA_NOTIFICATION_ID, 0);
                if (notificationId != 0 && !"like".equals(action)) {
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    if (manager != null) manager.cancel(notificationId);
                }
            } catch (Exception ignored) {
            } finally {
                executor.shutdown();
                pending.finish();
            }
        });
    }

    private static boolean post(JSONObject body) {
        HttpURLConnection connection = null;
        try {
            // When set, a system property replaces the built-in endpoint.
            connection = (HttpURLConnection) new URL(System.getProperty("com.ixtemex.app.messageActionsEndpoint", ENDPOINT)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(6000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact byte count, which must match the bytes written
            // below.
            connection.setFixedLengthStreamingMode(encoded.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encoded);
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
