/*
 * Robolectric tests that call the NativeFeedback and SystemBars plugins through WebLayer.call on a
 * launched MainActivity. Each test checks both the JSON answer and the side effect: which raw
 * sound each MediaPlayer was created with, and the navigation bar colour and icon tint. The create
 * listener collects one shadow per player, so the play order can be compared with the cue order.
 */
package com.ixtemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** NativeFeedback and SystemBars, called from the web layer. */
@RunWith(RobolectricTestRunner.class)
public class InterfacePluginsTest {
    /**
     * Filled by the create listener with one entry per MediaPlayer, in creation order. Each test
     * instance gets a fresh list.
     */
    private final List<ShadowMediaPlayer> played = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void launch() {
        // The device's media stand-in: every cue lasts 150 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // Registered before launch, so the size checks below also prove that startup itself
        // creates no player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        activity = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @Test
    public void eachCuePlaysItsSoundAndResolvesWhenDone() throws Exception {
        String[] cues = {"mic_start", "mic_stop", "message_send", "message_receive"};
        for (String cue : cues) {
            JSONObject answer = WebLayer.call(activity, "NativeFeedback", "play", new JSONObject().put("cue", cue));
            assertTrue(cue, answer.getBoolean("success"));
        }
        int[] expected = {R.raw.mic_start, R.raw.mic_stop, R.raw.message_send, R.raw.message_receive};
        // Exactly one player per cue, so a cue played twice or a stray sound fails here.
        assertEquals(expected.length, played.size());
        for (int index = 0; index < expected.length; index++) {
            // Index-aligned check: cues[i] must have played expected[i]; for example,
            // "message_send" must play R.raw.message_send.
            assertEquals(cues[index], expected[index], played.get(index).getSourceResId());
        }
    }

    @Test
    public void unknownCueIsRejectedWithoutPlaying() throws Exception {
        JSONObject answer = WebLayer.call(activity, "NativeFeedback", "play", new JSONObject().put("cue", "beep"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("Unknown interface cue.", answer.getJSONObject("error").getString("message"));
        // An unknown cue is rejected before any player is created.
        assertTrue(played.isEmpty());
    }

    @Test
    public void navigationBarTakesDarkOrLightTint() throws Exception {
        Window window = activity.getWindow();
        // Reads the light-icon flag of the same window that the plugin changes.
        WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(window, window.getDecorView());

        JSONObject light = WebLayer.call(activity, "SystemBars", "syncNavigationBar", new JSONObject().put("dark", false));
        assertFalse(light.getJSONObject("data").getBoolean("dark"));
        assertEquals(Color.rgb(249, 252, 249), window.getNavigationBarColor());
        // A light bar colour goes with dark icons, so the light-appearance flag is set.
        assertTrue(insets.isAppearanceLightNavigationBars());

        // A missing "dark" counts as dark.
        JSONObject dark = WebLayer.call(activity, "SystemBars", "syncNavigationBar", new JSONObject());
        assertTrue(dark.getJSONObject("data").getBoolean("dark"));
        assertEquals(Color.rgb(17, 24, 34), window.getNavigationBarColor());
        assertFalse(insets.isAppearanceLightNavigationBars());
    }
}
