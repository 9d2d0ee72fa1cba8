/*
 * Feeds FCM data messages straight into CymeDexMessagingService.onMessageReceived, then checks the
 * notifications in Robolectric's notification manager and the requests that reach a stub
 * ApiServer. The setup stores the stub's base URL and a session token in the preferences the
 * service reads, so ringing and decline reports go to the stub. Notification actions are fired as
 * pending intents, and the main looper is idled so their receivers run before the checks.
 */
package com.cymedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CallPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager shade =
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The token given to the stub is the one it accepts, matching the token stored below.
        server = new ApiServer(0, "secret");
        app.getSharedPreferences(CymeDexMessagingService.PREFS, Context.MODE_PRIVATE).edit()
            .putString("apiBaseUrl", server.baseUrl()).putString("sessionToken", "secret").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Arguments come as key, value pairs, so an odd count throws on the missing value; each push
     * builds and creates a new service instance.
     */
    static void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(CymeDexMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private Notification ringing() {
        return shade.getNotification(CallNotifier.RINGING_NOTIFICATION_ID);
    }

    private static void tap(PendingIntent intent) throws Exception {
        intent.send();
        // The broadcast the intent sends is delivered on the main looper, so the looper is idled
        // before any effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallInTheBackgroundRingsAndReportsRinging() throws Exception {
        push("type", "incoming-call", "callerId", "u1", "callerName", "Ada", "callId", "c1");
        Notification ringing = ringing();
        assertEquals("Ada", ringing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming voice call", ringing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Decline", ringing.actions[0].title.toString());
        assertEquals("Answer", ringing.actions[1].title.toString());
        assertNotNull(ringing.fullScreenIntent);
        assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(35_000L, ringing.getTimeoutAfter());
        // The ringing report is awaited for up to ten seconds rather than expected at once.
        assertEquals("POST /api/calls/ringing {\"callerId\":\"u1\"}", server.next(10_000));
    }

    @Test
    public void declineRemovesTheRingingNotificationAndTellsTheServer() throws Exception {
        push("type", "incoming-call", "callerId", "u1", "callerName", "Ada", "withVideo", "true");
        assertEquals("Incoming video call", ringing().extras.getString(Notification.EXTRA_TEXT));
        // The ringing report is taken off first, so the next request read is the decline.
        server.next(10_000);
        tap(ringing().actions[0].actionIntent);
        assertNull(ringing());
        assertEquals("POST /api/calls/decline {\"callerId\":\"u1\"}", server.next(10_000));
    }

    @Test
    public void groupInviteCarriesTheMeetCodeAndSendsNothing() throws Exception {
        push("type", "group-call", "callerId", "u2", "callerName", "Bo", "meetCode", "m-42");
        Notification ringing = ringing();
        assertEquals("Invites you to a group call", ringing.extras.getString(Notification.EXTRA_TEXT));
        // A group invite is marked as a video call even without withVideo, and its Answer intent
        // carries the meet code for the web layer.
        assertTrue(ringing.extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO));
        assertEquals("m-42", shadowOf(ringing.actions[1].actionIntent).getSavedIntent()
            .getStringExtra(CallNotifier.EXTRA_MEET_CODE));
        tap(ringing.actions[0].actionIntent);
        assertNull(ringing());
        // The 1.5 second wait shows that declining a group invite is followed by no request.
        assertNull(server.next(1500));
    }

    @Test
    public void callIsSilentInTheForegroundAndWithNotificationsOff() throws Exception {
        ActivityController<MainActivity> activity = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
        // While the activity is resumed the push raises nothing, leaving the call to the web
        // layer.
        push("type", "incoming-call", "callerId", "u1", "callerName", "Ada");
        activity.pause().stop().destroy();
        // With the activity gone, disabled notifications alone keep the second push silent, and
        // neither push reports ringing.
        shade.setNotificationsEnabled(false);
        push("type", "incoming-call", "callerId", "u1", "callerName", "Ada");
        assertTrue(shade.getAllNotifications().isEmpty());
        assertNull(server.next(1500));
    }

    @Test
    public void cancelledCallRemovesTheRingingAndLeavesAMissedCall() {
        push("type", "incoming-call", "callerId", "u1", "callerName", "Ada");
        // The cancellation carries no caller id; its missed flag leaves a missed-call notification
        // under a separate id.
        push("type", "call-cancelled", "callerName", "Ada", "missed", "true");
        assertNull(ringing());
        Notification missed = shade.getNotification(CallNotifier.MISSED_NOTIFICATION_ID);
        assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You missed a call from Ada", missed.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void nothingIsSentWithoutASession() throws Exception {
        // Clearing the preferences removes the session: the ringing notification still shows, but
        // no ringing report and no decline are sent.
        app.getSharedPreferences(CymeDexMessagingService.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        push("type", "incoming-call", "callerId", "u1", "callerName", "Ada");
        tap(ringing().actions[0].actionIntent);
        assertNull(server.next(1500));
    }
}
