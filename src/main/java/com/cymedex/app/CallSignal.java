package com.cymedex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Tiny REST calls the native app makes to the call server (POST /api/calls/ringing and
 * /api/calls/decline).
 */
final class CallSignal {
  private CallSignal() {}

  /**
   * Best-effort "this device just rang for {@code callerId}". Async (a plain
   * thread) and failure-silent, so ringing is never delayed by the network.
   */
  static void reportRinging(Context context, String callerId) {
    report(context, "/api/calls/ringing", callerId);
  }

  /** Best-effort "the user declined the call from {@code callerId}", sent like the ringing report. */
  static void reportDeclined(Context context, String callerId) {
    report(context, "/api/calls/decline", callerId);
  }

  private static void report(Context context, String path, String callerId) {
    if (callerId == null || callerId.isEmpty()) return;
    // The application context is used so the background thread does not hold on to the calling
    // service.
    final Context app = context.getApplicationContext();
    new Thread(() -> {
      SharedPreferences prefs = app.getSharedPreferences(CymeDexMessagingService.PREFS, Context.MODE_PRIVATE);
      String base = prefs.getString("apiBaseUrl", null);
      String token = prefs.getString("sessionToken", null);
      // With no stored base URL or session token, nothing is sent.
      if (base == null || token == null) return;
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestMethod("POST");
        // Each timeout is 6 s, so a stalled server can hold this thread for about 12 s.
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        byte[] body = new JSONObject().put("callerId", callerId).toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = conn.getOutputStream()) {
          out.write(body);
        }
        // This sends the request and waits for the status. The response body is never read.
        conn.getResponseCode(); // drain / await
      } catch (Exception ignored) {
        // Best-effort — see class doc.
      } finally {
        if (conn != null) conn.disconnect();
      }
    }).start();
  }
}
