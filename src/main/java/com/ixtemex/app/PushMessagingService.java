/*
 * Routes each incoming push by the key its data map holds, checking for reminder, task and update
 * keys before any message handling.
 */
package com.ixtemex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the app's Firebase Cloud Messaging pushes and hands each data map to its manager, by
 * the key that only that kind of push carries.
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Order matters: a push holding both reminderId and taskId goes only to reminders. Sync
        // and update pushes are handled even while the app is open.
        if (data.containsKey("reminderId")) {
            ReminderNotificationManager.syncOne(this, data);
        } else if (data.containsKey("taskId")) {
            TaskScheduleSyncManager.syncOne(this, data);
        } else if (data.containsKey("latestBuild")) {
            MessageNotificationManager.showUpdate(this, data);
        } else if (MessageNotificationManager.appIsForeground(this)) {
            // The open app shows direct and group messages itself.
        } else if (data.containsKey("groupName")) {
            // Only message pushes that arrive in the background reach here. A groupName picks the
            // group layout, and anything else is shown as a direct message.
            MessageNotificationManager.showGroup(this, data);
        } else {
            MessageNotificationManager.show(this, data);
        }
    }
}
