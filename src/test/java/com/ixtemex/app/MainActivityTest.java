/*
 * Launches MainActivity under Robolectric. The tests check that startup registers the four plugins
 * by name, and that a notification route in the intent is loaded both at launch and when a new
 * intent arrives. launch is shared with the other test classes.
 */
package com.ixtemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app as the launcher does; the device's WebView package is the stand-in's part. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // The current WebView package is set before the activity is built, so the bridge finds one
        // during setup.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start and resume, so the returned controller holds a running
        // activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void startRegistersThePlugins() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        for (String name : new String[] {"NativeFeedback", "ReminderScheduler", "SystemBars", "TaskTracker"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
    }

    @Test
    public void notificationRouteLoadsAtLaunchAndAsNewIntent() {
        ActivityController<MainActivity> controller = launch(
                new Intent(Intent.ACTION_MAIN).putExtra(MessageNotificationManager.EXTRA_ROUTE, "/reminders"));
        MainActivity activity = controller.get();
        String local = activity.getBridge().getLocalUrl();
        // The launch intent's route is loaded through onNewIntent, giving localUrl + "/reminders".
        assertEquals(local + "/reminders", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

        // A later tap on the same activity replaces the loaded URL with the new route.
        controller.newIntent(new Intent().putExtra(MessageNotificationManager.EXTRA_ROUTE, "/messages/7"));
        assertEquals(local + "/messages/7", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
