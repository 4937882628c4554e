/*
 * Exposes ReminderNotificationManager.syncAll to the Capacitor web layer, passing the reminders
 * string (default "[]", which clears every reminder) and resolving with ok true or rejecting with
 * the thrown error.
 */
package com.ixtemex.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ReminderScheduler")
public class ReminderSchedulerPlugin extends Plugin {
    @PluginMethod
    public void syncAll(PluginCall call) {
        try {
            ReminderNotificationManager.syncAll(getContext(), call.getString("reminders", "[]"));
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception error) {
            call.reject("Personal reminders could not be scheduled.", error);
        }
    }
}
