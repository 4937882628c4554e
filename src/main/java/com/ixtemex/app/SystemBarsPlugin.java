/*
 * Lets the web layer switch the Android navigation bar between a dark and a light look. On the UI
 * thread it draws content behind the system bars, sets one of two fixed bar colours, turns off the
 * system contrast scrim on Android 10 and later so that colour shows as set, and resolves with the
 * mode applied.
 */
package com.ixtemex.app;

import android.graphics.Color;
import android.os.Build;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
    private static final int DARK_NAVIGATION = Color.rgb(17, 24, 34);
    private static final int LIGHT_NAVIGATION = Color.rgb(249, 252, 249);

    @PluginMethod
    public void syncNavigationBar(final PluginCall call) {
        // A missing dark flag counts as dark.
        final boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", true));
        getActivity().runOnUiThread(() -> {
            // Draw edge-to-edge and tint the navigation bar to match the theme.
            WindowCompat.setDecorFitsSystemWindows(getActivity().getWindow(), false);
            getActivity().getWindow().setNavigationBarColor(
                    dark ? DARK_NAVIGATION : LIGHT_NAVIGATION
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getActivity().getWindow().setNavigationBarContrastEnforced(false);
            }

            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                    getActivity().getWindow(),
                    getActivity().getWindow().getDecorView()
            );
            controller.show(WindowInsetsCompat.Type.navigationBars());
            // A light bar needs dark icons, so the light-appearance flag is the inverse of dark.
            controller.setAppearanceLightNavigationBars(!dark);
            // Resolving inside the runnable means the caller's promise settles only after the bar
            // has changed.
            call.resolve(new JSObject().put("dark", dark));
        });
    }
}
