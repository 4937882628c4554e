/*
 * Builds and posts the app's Android notifications from string maps: one-to-one messages with
 * Like, Reply and Mark as read buttons, group messages as plain expanded text, and update prompts
 * that open MainActivity through an update deep link. Each show method checks its required keys
 * through value, makes sure its channel exists, derives a notification ID from a hash so a later
 * post for the same conversation or build replaces the earlier one, and then posts. Message
 * buttons are broadcasts to MessageNotificationReceiver carrying the action name, the payload's
 * action token and the notification ID. Avatars are fetched over HTTP on the calling thread and
 * cropped to 192 by 192 pixels.
 */
package com.ixtemex.app;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

final class MessageNotificationManager {

    /**
     * ensureChannel creates the channel only when no channel with this ID exists, so the settings
     * it applies take effect only when a channel with this ID is first created.
     */
    static final String CHANNEL_ID = "aven_social_messages_custom_v1";
    /**
     * MessageNotificationReceiver reads the typed reply from the RemoteInput results under this
     * key.
     */
    static final String REMOTE_INPUT_KEY = "aven_message_reply";
    /**
     * These three extras are read back by MessageNotificationReceiver; it cancels the notification
     * with the ID in EXTRA_NOTIFICATION_ID after a successful action other than like.
     */
    static final String EXTRA_ACTION = "aven_message_action";
    static final String EXTRA_ACTION_TOKEN = "aven_message_action_token";
    static final String EXTRA_NOTIFICATION_ID = "aven_notification_id";
    /**
     * Carries the payload's route string to MainActivity on the content intent.
     */
    static final String EXTRA_ROUTE = "aven_notification_route";

    private static final String UPDATE_CHANNEL_ID = "aven_app_updates_v1";

    private MessageNotificationManager() {
    }

    /**
     * Returns true only when the first running process named after the package has foreground
     * importance; a null ActivityManager, a null process list or no matching process all give
     * false.
     */
    static boolean appIsForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (!context.getPackageName().equals(process.processName)) continue;
            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    static void show(Context context, Map<String, String> data) {
        String conversationId = value(data, "conversationId");
        String messageId = value(data, "messageId");
        String senderId = value(data, "senderId");
        String senderName = value(data, "senderName");
        String body = value(data, "body");
        String route = value(data, "route");
        String token = value(data, "actionToken");
        // messageId, senderName, route and actionToken must be non-empty along with
        // conversationId; senderId and body may be empty, so an empty body still posts.
        if (conversationId.isEmpty() || messageId.isEmpty() || senderName.isEmpty() || route.isEmpty() || token.isEmpty()) return;

        ensureChannel(context);
        // The ID depends only on the conversation, so a new message replaces that conversation's
        // previous notification. The mask keeps 29 low bits, giving 1100000000 to 1636870911, and
        // even the +3 reply request code stays below Integer.MAX_VALUE. Example: a hash of -1
        // masks to 536870911, giving 1636870911.
        int notificationId = 1100000000 + (conversationId.hashCode() & 0x1fffffff);
        // Focus defaults to the image centre and zoom to 1 when a key is missing or unparseable;
        // this call blocks on the network, bounded by the 2 s connect timeout and the 3 s per-read
        // timeout.
        Bitmap avatar = loadAvatar(
            value(data, "avatarUrl"),
            number(data.get("avatarFocusX"), 0.5f),
            number(data.get("avatarFocusY"), 0.5f),
            number(data.get("avatarZoom"), 1f)
        );

        Person.Builder senderBuilder = new Person.Builder().setName(senderName).setKey(senderId);
        if (avatar != null) senderBuilder.setIcon(IconCompat.createWithBitmap(avatar));
        Person sender = senderBuilder.build();
        // MessagingStyle needs a user Person; the message itself is attributed to sender, and this
        // Person only stands for the device owner.
        Person you = new Person.Builder().setName("You").setKey("aven-user").build();
        // Only one message is added, so the style shows the latest message and not a history.
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(you)
            .setGroupConversation(false)
            .addMessage(body, System.currentTimeMillis(), sender);

        Intent contentIntent = new Intent(context, MainActivity.class)
            .putExtra(EXTRA_ROUTE, route)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification ID as the request code gives each conversation its own
        // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new route extra when the
        // conversation is notified again.
        PendingIntent contentPending = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Like, read and reply use request codes +1, +2 and +3, distinct from the content intent's
        // code and from one another.
        NotificationCompat.Action like = action(
            context,
            notificationId + 1,
            "like",
            token,
            notificationId,
            "Like"
        );

        RemoteInput remoteInput = new RemoteInput.Builder(REMOTE_INPUT_KEY).setLabel("Reply").build();
        // Reply must be FLAG_MUTABLE because the system writes the typed text into the intent
        // before delivery; like and read carry no input and stay immutable.
        PendingIntent replyPending = PendingIntent.getBroadcast(
            context,
            notificationId + 3,
            receiverIntent(context, "reply", token, notificationId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        // setAllowGeneratedReplies lets the system offer suggested replies, which arrive through
        // the same RemoteInput key as typed text.
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
            R.drawable.ic_notification_ixtemex,
            "Reply",
            replyPending
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .build();

        NotificationCompat.Action read = action(
            context,
            notificationId + 2,
            "read",
            token,
            notificationId,
            "Mark as read"
        );

        // setOnlyAlertOnce(false) makes each replacement posted under the same ID sound and
        // vibrate again, so every new message in a conversation alerts.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_ixtemex)
            .setColor(0xFF26FF00)
            .setContentTitle(senderName)
            .setContentText(body)
            .setSubText("Ixtemex")
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .addAction(like)
            .addAction(reply)
            .addAction(read);
        if (avatar != null) notification.setLargeIcon(avatar);

        // A SecurityException from posting is swallowed, so in that case show posts nothing and
        // reports nothing.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Group conversation; uses a notification ID range separate from one-to-one messages. */
    static void showGroup(Context context, Map<String, String> data) {
        String conversationId = value(data, "conversationId");
        String senderName = value(data, "senderName");
        String groupName = value(data, "groupName");
        String body = value(data, "body");
        String route = value(data, "route");
        // conversationId, senderName, groupName and route are required; no action token is read,
        // so group notifications get no buttons.
        if (conversationId.isEmpty() || senderName.isEmpty() || groupName.isEmpty() || route.isEmpty()) return;

        ensureChannel(context);
        // The mask keeps 28 bits, giving 1400000000 to 1668435455; the conversation hash alone
        // picks the ID, so a new group message replaces the previous one.
        int notificationId = 1400000000 + (conversationId.hashCode() & 0x0fffffff);

        Intent contentIntent = new Intent(context, MainActivity.class)
            .putExtra(EXTRA_ROUTE, route)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPending = PendingIntent.getActivity(
            context, notificationId, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Group avatars are centre-cropped at zoom 1, since focus and zoom keys are not read here.
        Bitmap avatar = loadAvatar(value(data, "avatarUrl"), 0.5f, 0.5f, 1f);
        // setOnlyAlertOnce is left at its default, so each replacement alerts.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_ixtemex)
            .setColor(0xFF26FF00)
            .setContentTitle(groupName)
            .setContentText(senderName + ": " + body)
            .setSubText("Ixtemex")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(senderName + ": " + body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPending)
            .setAutoCancel(true);
        if (avatar != null) notification.setLargeIcon(avatar);

        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification.build());
        } catch (SecurityException ignored) {}
    }

    static void showUpdate(Context context, Map<String, String> data) {
        String version = value(data, "latestVersion");
        String build = value(data, "latestBuild");
        String title = value(data, "title");
        String body = value(data, "body");
        // Nothing is posted without both latestVersion and latestBuild; title and body fall back
        // to fixed text, so version 2.1 gives the title Ixtemex 2.1 is ready.
        if (version.isEmpty() || build.isEmpty()) return;
        if (title.isEmpty()) title = "Ixtemex " + version + " is ready";
        if (body.isEmpty()) body = "A newer version of Ixtemex is available. Tap to update.";

        ensureUpdateChannel(context);
        // The ID comes from the build string alone, with 27 bits giving 1750000000 to 1884217727,
        // so a repeated push for the same build replaces the notification, and setOnlyAlertOnce
        // keeps that replacement silent.
        int notificationId = 1750000000 + (build.hashCode() & 0x07ffffff);
        Uri route = new Uri.Builder()
            .scheme("com.ixtemex.app")
            .authority("update")
            .appendQueryParameter("version", version)
            .appendQueryParameter("build", build)
            .build();
        Intent contentIntent = new Intent(Intent.ACTION_VIEW, route, context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPending = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_ixtemex)
            .setColor(0xFF26FF00)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_SYSTEM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true);

        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Wraps receiverIntent in an immutable broadcast PendingIntent; FLAG_UPDATE_CURRENT refreshes
     * the token extra when the same conversation is notified again with a new token.
     */
    private static NotificationCompat.Action action(
        Context context,
        int requestCode,
        String action,
        String token,
        int notificationId,
        String label
    ) {
        PendingIntent pending = PendingIntent.getBroadcast(
            context,
            requestCode,
            receiverIntent(context, action, token, notificationId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Action.Builder(R.drawable.ic_notification_ixtemex, label, pending).build();
    }

    /**
     * The intent action differs per button ("read" becomes com.ixtemex.app.MESSAGE_READ), so the
     * three PendingIntents never match each other.
     */
    private static Intent receiverIntent(Context context, String action, String token, int notificationId) {
        // Example: like becomes the intent action com.ixtemex.app.MESSAGE_LIKE; the receiver reads
        // the plain action name from the extra, not from the intent action.
        return new Intent(context, MessageNotificationReceiver.class)
            .setAction("com.ixtemex.app.MESSAGE_" + action.toUpperCase())
            .putExtra(EXTRA_ACTION, action)
            .putExtra(EXTRA_ACTION_TOKEN, token)
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
    }

    /**
     * Returns early below API 26, where channels do not exist, and when the channel already
     * exists; Android keeps an existing channel's sound and importance, so edits here reach only
     * devices that create the channel for the first time.
     */
    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Direct messages received in Ixtemex");
        channel.enableVibration(true);
        // The sound is the packaged raw resource, addressed by an android.resource URI built from
        // the package name; instant-communication usage marks it as a message sound, unlike the
        // update channel's plain notification usage.
        channel.setSound(
            Uri.parse("android.resource://" + context.getPackageName() + "/raw/notificationsoundaven"),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        manager.createNotificationChannel(channel);
    }

    /**
     * Follows the same creation rules as ensureChannel, for the update channel.
     */
    private static void ensureUpdateChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(UPDATE_CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            UPDATE_CHANNEL_ID,
            "App updates",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("New Ixtemex versions ready to install");
        channel.enableVibration(true);
        channel.setSound(
            Uri.parse("android.resource://" + context.getPackageName() + "/raw/notificationsoundaven"),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        manager.createNotificationChannel(channel);
    }

    /**
     * Returns null for an empty URL, any exception, a body over 3,000,000 bytes or undecodable
     * data; redirects are followed and the connection is disconnected in finally.
     */
    private static Bitmap loadAvatar(String value, float focusX, float focusY, float zoom) {
        if (value.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(value).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(3000);
            connection.setInstanceFollowRedirects(true);
            try (
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()
            ) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The limit is checked before writing, so a body that crosses 3,000,000 bytes
                    // is abandoned mid-read instead of being buffered.
                    if (total > 3_000_000) return null;
                    output.write(buffer, 0, read);
                }
                // decodeByteArray gives null for unrecognised data, and cropAvatar passes that
                // null through.
                Bitmap image = BitmapFactory.decodeByteArray(output.toByteArray(), 0, output.size());
                return cropAvatar(image, focusX, focusY, zoom);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Takes a square of side min(width, height) divided by zoom, centred on the focus point and
     * shifted to stay inside the image, then scales it to 192 by 192. Example: 400x300 with focus
     * 0.5/0.5 and zoom 2 gives basis 300, crop 150, centre (200,150), left 125, top 75; with
     * focusX 1.0 left clamps to 250.
     */
    private static Bitmap cropAvatar(Bitmap source, float focusX, float focusY, float zoom) {
        if (source == null) return null;
        // Zoom is clamped to 1..3, so a zoom below 1 never asks for a square larger than the
        // shorter side.
        float safeZoom = Math.max(1f, Math.min(3f, zoom));
        int basis = Math.min(source.getWidth(), source.getHeight());
        int crop = Math.max(1, Math.round(basis / safeZoom));
        int centerX = Math.round(Math.max(0f, Math.min(1f, focusX)) * source.getWidth());
        int centerY = Math.round(Math.max(0f, Math.min(1f, focusY)) * source.getHeight());
        int left = Math.max(0, Math.min(source.getWidth() - crop, centerX - crop / 2));
        int top = Math.max(0, Math.min(source.getHeight() - crop, centerY - crop / 2));
        Bitmap cropped = Bitmap.createBitmap(source, left, top, crop, crop);
        Bitmap resized = Bitmap.createScaledBitmap(cropped, 192, 192, true);
        // createBitmap and createScaledBitmap may return their input unchanged, so only bitmaps
        // other than the result are recycled; the source is recycled too, so a caller must not use
        // it afterwards.
        if (cropped != source && cropped != resized) cropped.recycle();
        if (source != resized) source.recycle();
        return resized;
    }

    /**
     * Missing keys and null values become empty strings, which the emptiness checks in the show
     * methods rely on.
     */
    private static String value(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    /**
     * Null or unparseable text yields the fallback.
     */
    private static float number(String value, float fallback) {
        if (value == null) return fallback;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
