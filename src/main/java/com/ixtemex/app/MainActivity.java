/*
 * Hosts the Capacitor bridge: it registers the four app plugins, and whenever an intent carries a
 * notification route it loads that route, relative to the bridge's local URL, in the WebView.
 */
package com.ixtemex.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The Capacitor host. It registers the app's plugins and opens the route that a notification tap
 * carries in MessageNotificationManager.EXTRA_ROUTE.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeFeedbackPlugin.class);
        registerPlugin(ReminderSchedulerPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(TaskTrackerPlugin.class);
        // Registration comes before super.onCreate, which builds the bridge, so the plugins are in
        // place when the bridge starts.
        super.onCreate(savedInstanceState);
    }

    /** BridgeActivity's load() hands the launch intent here too, so launch and later taps agree. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String route = intent == null ? null : intent.getStringExtra(MessageNotificationManager.EXTRA_ROUTE);
        // With no route, or no bridge yet, the current page stays. For example, route "/reminders"
        // loads localUrl + "/reminders".
        if (route != null && getBridge() != null) {
            getBridge().getWebView().loadUrl(getBridge().getLocalUrl() + route);
        }
    }
}
