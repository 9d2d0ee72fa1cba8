package com.cymedex.app;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM entry point for data messages from the server.
 *
 * When the app is NOT in the foreground, call and message pushes are shown here as
 * native notifications. When the app IS in the foreground the web layer handles
 * them, so we stay out of the way to avoid double notifications.
 */
public class CymeDexMessagingService extends FirebaseMessagingService {

    /** Shared with the rest of the native layer — the FCM registration token + session. */
    static final String PREFS = "cymedex_native_calls";
    static final String PREF_FCM_TOKEN = "fcmToken";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        // Pushes without a "type" are ignored.
        if (type == null) return;

        if ("incoming-call".equals(type)) {
            // Foreground: the web layer rings instead.
            if (MainActivity.isInForeground()) return;

            // Only the exact string "true" selects video. Missing or other values mean voice.
            boolean withVideo = "true".equals(data.get("withVideo"));
            // The ringing report is sent only when the notification was actually posted, meaning
            // notifications are enabled.
            if (CallNotifier.showIncomingCall(
                this,
                data.get("callerId"),
                data.get("callerName"),
                withVideo,
                data.get("callId")
            )) {
                // The notification fired — tell the server this device rang.
                CallSignal.reportRinging(this, data.get("callerId"));
            }
        } else if ("group-call".equals(type)) {
            // A contact invited us to a group call — ring natively unless the app
            // is in the foreground.
            if (!MainActivity.isInForeground()) {
                // Group invites always show as video and carry no call id. The shown/not-shown
                // result is not used.
                CallNotifier.showIncomingCall(
                    this,
                    data.get("callerId"),
                    data.get("callerName"),
                    true,
                    null,
                    data.get("meetCode")
                );
                // No ringing report for group calls.
            }
        } else if ("chat-message".equals(type) || "notice".equals(type)) {
            // Message / notice pushes: when the app is NOT in the foreground the
            // notification is shown here, natively. Chat messages carry their own
            // route, tag and conversation id; notices derive the route from "url".
            if (!MainActivity.isInForeground()) {
                String route = "chat-message".equals(type)
                    ? data.get("route")
                    : routeFromUrl(data.get("url"));
                // Notices carry no tag or conversation id.
                String tag = "chat-message".equals(type) ? data.get("tag") : null;
                String convId = "chat-message".equals(type) ? data.get("conversationId") : null;
                MessageNotifier.show(
                    this,
                    tag,
                    data.get("title"),
                    data.get("body"),
                    route,
                    convId
                );
            }
        } else if ("call-cancelled".equals(type)) {
            // Cancelling runs even in the foreground, so a ringing notification posted earlier is
            // still removed.
            CallNotifier.cancelIncomingCall(this);
            // A push flagged "missed" leaves a missed-call entry when in the background.
            if ("true".equals(data.get("missed")) && !MainActivity.isInForeground()) {
                CallNotifier.showMissedCall(this, data.get("callerName"));
            }
        }
    }

    /** Extract the in-app path from a url that is a path or a leading "#/path" / "/#/path" fragment. */
    private static String routeFromUrl(String url) {
        if (url == null) return null;
        String path = url.replaceFirst("^/?#", "");
        if (path.startsWith("/")) return path;
        return null;   // no usable route — tap opens the app root
    }

    /** Store the refreshed FCM token for the rest of the native layer. */
    @Override
    public void onNewToken(String token) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // apply() writes asynchronously. Readers in the same process see the new token at once.
        prefs.edit().putString(PREF_FCM_TOKEN, token).apply();
    }
}
