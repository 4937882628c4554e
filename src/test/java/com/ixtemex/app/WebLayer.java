/*
 * Calls a plugin in a Robolectric test by posting the JSON message the JavaScript side would send,
 * then pumping the main looper until the WebView's last evaluated script is a fromNative answer
 * with the same callbackId. The static counter gives every call its own id, so an answer left over
 * from an earlier call is skipped.
 */
package com.ixtemex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;

/** Calls a plugin as the web layer does: a message to "androidBridge", answered by fromNative. */
final class WebLayer {
    /**
     * Shared by all calls in the run; the first call sends callbackId "1", the next "2".
     */
    private static int callbacks;

    private WebLayer() {}

    /** Returns the answer's JSON: success, data, and error.message on a rejection. */
    static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
        // The plugin runs on the bridge's own thread; its answer is evaluated on the main looper.
        for (int attempt = 0; attempt < 500; attempt++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                // The answer object is the text between the first '(' and the last ')'.
                JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (callbackId.equals(answer.optString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        fail(plugin + "." + method + " never answered");
        // fail always throws, so this return is never reached.
        return null;
    }
}
