/*
 * Exercises NativeCallsPlugin through the bridge together with the messaging service. A session
 * set by the web layer must reach the ringing report, and a token FCM hands over must come back
 * from getPushToken. A ringing notification's Answer intent must reach a callAction listener,
 * whether it launches the activity or arrives as a new intent. Each test leaves the activity in
 * its own lifecycle state, and the teardown copes with all of them.
 */
package com.cymedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NativeCallsPluginTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(CymeDexMessagingService.PREFS, Context.MODE_PRIVATE);
    private ActivityController<MainActivity> activity;

    @After
    public void close() {
        // Some tests have already paused the activity, so it is paused here only while still
        // resumed.
        if (MainActivity.isInForeground()) activity.pause();
        activity.stop().destroy();
    }

    /** The Answer intent of the ringing notification that a push just raised. */
    private static Intent answerIntent(String... push) {
        CallPushTest.push(push);
        Notification ringing = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
            .getNotification(CallNotifier.RINGING_NOTIFICATION_ID);
        // The Answer action is the second one; its saved intent is what the notification would
        // start when tapped.
        return shadowOf(ringing.actions[1].actionIntent).getSavedIntent();
    }

    @Test
    public void sessionSetByTheWebLayerCarriesTheRingingReportAndSignOutClearsIt() throws Exception {
        ApiServer server = new ApiServer(0, "secret");
        try {
            activity = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
            WebLayer.call(activity.get(), "NativeCalls", "setSession",
                "{\"apiBaseUrl\":\"" + server.baseUrl() + "\",\"sessionToken\":\"secret\"}");
            // Pausing first makes the push be handled in the background, where it reports ringing
            // with the session just set.
            activity.pause();
            CallPushTest.push("type", "incoming-call", "callerId", "u1", "callerName", "Ada");
            assertEquals("POST /api/calls/ringing {\"callerId\":\"u1\"}", server.next(10_000));

            // Sending only the base URL is how sign-out looks: the token key is removed while the
            // URL stays.
            WebLayer.call(activity.get(), "NativeCalls", "setSession", "{\"apiBaseUrl\":\"" + server.baseUrl() + "\"}");
            assertFalse(prefs.contains("sessionToken"));
            assertEquals(server.baseUrl(), prefs.getString("apiBaseUrl", null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pushTokenIsHandedToTheWebLayerOnceFcmGaveOne() throws Exception {
        activity = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
        // Before FCM supplies a token the answer has no token key at all.
        assertFalse(WebLayer.call(activity.get(), "NativeCalls", "getPushToken", "{}").getJSONObject("data").has("token"));
        Robolectric.buildService(CymeDexMessagingService.class).create().get().onNewToken("fcm-1");
        assertEquals("fcm-1",
            WebLayer.call(activity.get(), "NativeCalls", "getPushToken", "{}").getJSONObject("data").getString("token"));
    }

    @Test
    public void answeredCallsReachTheWebLayerOnColdStartAndAsNewIntents() throws Exception {
        // Launching with the Answer intent is a cold start from the notification; the listener is
        // added only afterwards and still receives the retained event.
        activity = WebLayer.launch(answerIntent("type", "incoming-call", "callerId", "u1", "callerName", "Ada", "callId", "c1"));
        String listener = WebLayer.post(activity.get(), "NativeCalls", "addListener", "{\"eventName\":\"callAction\"}");
        JSONObject call = WebLayer.answer(activity.get(), listener).getJSONObject("data");
        assertEquals("accept", call.getString("action"));
        assertEquals("u1", call.getString("callerId"));
        assertEquals("c1", call.getString("callId"));
        // A one-to-one call carries no meet code, so that key is absent.
        assertFalse(call.has("meetCode"));

        activity.pause();
        // With the activity paused, the group invite's Answer arrives through newIntent and
        // reaches the same listener.
        activity.newIntent(answerIntent("type", "group-call", "callerId", "u2", "callerName", "Bo", "meetCode", "m-42"));
        JSONObject group = WebLayer.answer(activity.get(), listener).getJSONObject("data");
        assertEquals("m-42", group.getString("meetCode"));
        assertEquals("u2", group.getString("callerId"));
    }
}
