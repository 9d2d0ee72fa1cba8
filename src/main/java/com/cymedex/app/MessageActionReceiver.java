/*
 * Handles the Reply and Mark as read buttons that MessageNotifier adds to a message notification,
 * and calls the CymeDex server for each. The receiver reads the server base URL and session token
 * saved in the messaging preferences, then runs the network calls on a new thread, with goAsync
 * keeping the broadcast open until the thread ends. Depending on the result, it dismisses the
 * notification or posts it again under the same tag with an error text. A failed reply is shown
 * again with its conversation id, so the Reply action comes back and the user can retry from the
 * shade.
 */
package com.cymedex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Handles inline reply and the "Mark as read" action on message shades. */
public class MessageActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String conversationId = intent.getStringExtra(MessageNotifier.EXTRA_CONVERSATION_ID);
        String tag = intent.getStringExtra(MessageNotifier.EXTRA_TAG);
        String title = intent.getStringExtra(MessageNotifier.EXTRA_TITLE);
        String route = intent.getStringExtra(MessageNotifier.EXTRA_ROUTE);
        // Without an action or a conversation id there is nothing to act on, so the shade entry is
        // left as it is.
        if (action == null || conversationId == null) return;
        // For a non-empty tag this is the same id MessageNotifier.show used, so cancel and re-show
        // target the entry the user tapped.
        final int notificationId = MessageNotifier.idFor(tag);
        String replyText = null;
        if (MessageNotifier.ACTION_REPLY.equals(action)) {
            Bundle inputResults = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = inputResults == null
                ? null
                : inputResults.getCharSequence(MessageNotifier.KEY_REPLY_TEXT);
            // Trims the reply, so a reply made only of spaces counts as empty and just dismisses
            // the notification without a request.
            replyText = text == null ? null : text.toString().trim();
            if (replyText == null || replyText.isEmpty()) {
                NotificationManagerCompat.from(context).cancel(notificationId);
                return;
            }
        } else if (!MessageNotifier.ACTION_MARK_READ.equals(action)) {
            return;
        }

        // The application context outlives this onReceive call, so it stays usable inside the
        // worker thread.
        final Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences(
            CymeDexMessagingService.PREFS,
            Context.MODE_PRIVATE
        );
        final String baseUrl = preferences.getString("apiBaseUrl", null);
        final String token = preferences.getString("sessionToken", null);
        // With no saved server or session, a reply is shown again with a prompt to open the app
        // and no actions (null conversation id), while mark-read simply dismisses.
        if (baseUrl == null || token == null) {
            if (replyText != null) {
                MessageNotifier.show(
                    appContext,
                    tag,
                    title,
                    "Open CymeDex to send your reply.",
                    route,
                    null
                );
            } else {
                NotificationManagerCompat.from(appContext).cancel(notificationId);
            }
            return;
        }

        final String finalReplyText = replyText;
        // goAsync keeps the broadcast pending past onReceive, and finish at the end of the thread
        // releases it.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            boolean success;
            try {
                // Mark-as-read starts as a success. A reply succeeds only if the message post
                // returns 2xx. The read call always follows and its outcome is not checked, so a
                // delivered reply is never reported as unsent.
                success = finalReplyText == null
                    || post(
                        baseUrl + "/api/rooms/" + encode("dm:" + conversationId) + "/messages",
                        token,
                        new JSONObject().put("body", finalReplyText)
                    );
                try {
                    post(baseUrl + "/api/conversations/" + encode(conversationId) + "/read", token, new JSONObject());
                } catch (Exception ignored) {}
            } catch (Exception error) {
                // Covers a failed or non-2xx-throwing message post and JSONObject.put; an error
                // from the read call is already swallowed above and never lands here.
                success = false;
            }
            if (success) {
                NotificationManagerCompat.from(appContext).cancel(notificationId);
            } else if (finalReplyText != null) {
                MessageNotifier.show(
                    appContext,
                    tag,
                    title,
                    "Could not send your reply. Tap to open the chat.",
                    route,
                    conversationId
                );
            } else {
                // A failed mark-read is not retried; the notification is only removed.
                NotificationManagerCompat.from(appContext).cancel(notificationId);
            }
            pendingResult.finish();
        }).start();
    }

    /**
     * Uri.encode percent-escapes everything except unreserved characters, e.g. "dm:42" becomes
     * "dm%3A42" inside the path.
     */
    private static String encode(String value) {
        return Uri.encode(value);
    }

    /**
     * Sends body as UTF-8 JSON with a bearer token and returns true only for a 2xx status; connect
     * or I/O errors and timeouts of 8 s each propagate as exceptions.
     */
    private static boolean post(String urlString, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            // Reading the status code completes the request; the response body is never read.
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
