/*
 * Turns a reminder alarm broadcast into a shown reminder by passing the intent's reminderId, which
 * is null when absent, to ReminderNotificationManager.fire.
 */
package com.ixtemex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a personal reminder's alarm and shows it through ReminderNotificationManager.
 */
public class ReminderNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderNotificationManager.fire(context, intent.getStringExtra("reminderId"));
    }
}
