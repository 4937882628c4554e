/*
 * Capacitor plugin that plays a short interface sound for a named cue and settles the JS call when
 * playback ends. play maps the cue string to a raw resource, then on the UI thread creates a
 * MediaPlayer with sonification attributes; it resolves after completion and rejects on a load or
 * playback error, releasing the player on either outcome.
 */
package com.ixtemex.app;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeFeedback")
public class NativeFeedbackPlugin extends Plugin {

    @PluginMethod
    public void play(PluginCall call) {
        final int rawId;
        // A missing cue reads as an empty string and is rejected like any unknown value, before
        // any player is created.
        switch (call.getString("cue", "")) {
            case "mic_start": rawId = R.raw.mic_start; break;
            case "mic_stop": rawId = R.raw.mic_stop; break;
            case "message_send": rawId = R.raw.message_send; break;
            case "message_receive": rawId = R.raw.message_receive; break;
            default: call.reject("Unknown interface cue."); return;
        }

        getActivity().runOnUiThread(() -> {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build();
            MediaPlayer player = MediaPlayer.create(
                getContext(),
                rawId,
                attributes,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            );
            if (player == null) {
                call.reject("Could not load interface cue.");
                return;
            }
            player.setVolume(1f, 1f);
            player.setOnCompletionListener(completedPlayer -> {
                completedPlayer.release();
                call.resolve(new JSObject());
            });
            player.setOnErrorListener((failedPlayer, what, extra) -> {
                failedPlayer.release();
                call.reject("Could not play interface cue.");
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and the call is settled only once.
                return true;
            });
            player.start();
        });
    }
}
