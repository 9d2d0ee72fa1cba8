/*
 * Connects the web layer and native code through shared preferences and listener events.
 * setSession writes the server base URL and session token into the messaging service's preferences
 * file, and getPushToken reads back the FCM token stored there. handleOnNewIntent turns
 * call-notification intents into retained callAction events. All three use the file named by
 * CymeDexMessagingService.PREFS, the same file the push handling reads.
 */
package com.cymedex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hand-offs between the web layer and the native layer: the session the native calls to the
 * server use, the FCM token, and the call context with which a call notification opened the app.
 */
@CapacitorPlugin(name = "NativeCalls")
public class NativeCallsPlugin extends Plugin {

    /**
     * Private mode keeps the file to this app; each method fetches it again instead of caching the
     * instance.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(CymeDexMessagingService.PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the API base URL and session token; a missing value removes its key (sign-out). */
    @PluginMethod
    public void setSession(PluginCall call) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : new String[] { "apiBaseUrl", "sessionToken" }) {
            String value = call.getString(key);
            if (value == null) editor.remove(key);
            else editor.putString(key, value);
        }
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // push handled right afterwards already sees the new session.
        editor.apply();
        call.resolve();
    }

    @PluginMethod
    public void getPushToken(PluginCall call) {
        JSObject result = new JSObject();
        // Before any token is stored the value is null, and the answer then carries no token key,
        // which is what the web layer checks for.
        result.put("token", prefs().getString(CymeDexMessagingService.PREF_FCM_TOKEN, null));
        call.resolve(result);
    }

    /**
     * BridgeActivity hands the launch intent here too, so cold starts and new intents alike reach
     * the web layer; retained until it listens.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        String action = intent.getStringExtra(CallNotifier.EXTRA_CALL_ACTION);
        // Intents without a call action, such as a plain launcher start, raise no event.
        if (action == null) return;
        JSObject data = new JSObject();
        data.put("action", action);
        data.put("callerId", intent.getStringExtra(CallNotifier.EXTRA_CALLER_ID));
        data.put("callId", intent.getStringExtra(CallNotifier.EXTRA_CALL_ID));
        data.put("meetCode", intent.getStringExtra(CallNotifier.EXTRA_MEET_CODE));
        // The true flag retains the event, so a listener attached after a cold start still
        // receives it; a callerId, callId or meetCode missing from the intent leaves its key out
        // of the data.
        notifyListeners("callAction", data, true);
    }
}
