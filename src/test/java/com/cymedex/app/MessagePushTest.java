/*
 * Tests chat and notice pushes end to end. CallPushTest.push feeds the message service, and the
 * resulting notifications are read back from the shadow notification manager. Their Reply and Mark
 * as read actions are fired as real pending intents against a stub ApiServer. Replies and reads
 * finish after the broadcast returns, so the tests poll with until for the notification to change
 * or disappear.
 */
package com.cymedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MessagePushTest {
    /**
     * The notification id is derived from the push's tag, so the tests find the chat notification
     * through its tag rather than a fixed number.
     */
    private static final int CHAT = MessageNotifier.idFor("dm-42");
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager shade = shadowOf(notifications);
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0, "secret");
        session("secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void session(String token) {
        app.getSharedPreferences(CymeDexMessagingService.PREFS, Context.MODE_PRIVATE).edit()
            .putString("apiBaseUrl", server.baseUrl()).putString("sessionToken", token).commit();
    }

    private Notification chat() {
        CallPushTest.push("type", "chat-message", "title", "Ada", "body", "Lunch?", "route", "/chat/42",
            "tag", "dm-42", "conversationId", "42");
        return shade.getNotification(CHAT);
    }

    /**
     * Fills the first action's RemoteInput with text the way the system does for a typed reply,
     * then sends the action with that result intent.
     */
    private static void reply(Notification notification, String text) throws Exception {
        Notification.Action action = notification.actions[0];
        Intent results = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(MessageNotifier.KEY_REPLY_TEXT, text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), results, typed);
        action.actionIntent.send(RuntimeEnvironment.getApplication(), 0, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to ten seconds (1000 steps of 10 ms) and fails if the condition never
        // holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        Notification notification = shade.getNotification(id);
        // Returns null when no notification with the id is shown, so callers can tell a removed
        // notification from changed text.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void chatMessageShowsItsActionsAndItsTapOpensTheChatInTheApp() throws Exception {
        Notification chat = chat();
        assertEquals("Ada", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch?", text(CHAT));
        assertEquals("Reply", chat.actions[0].title.toString());
        assertEquals("Mark as read", chat.actions[1].title.toString());
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        // The route is percent-encoded into the query of the app link, and the link resolves to
        // MainActivity.
        assertEquals("cymedex://open?route=%2Fchat%2F42", open.getDataString());
        assertEquals(MainActivity.class.getName(),
            app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // Launching with that intent makes the App plugin hand the same link to an appUrlOpen
        // listener.
        ActivityController<MainActivity> activity = WebLayer.launch(open);
        assertEquals("cymedex://open?route=%2Fchat%2F42", WebLayer.call(activity.get(), "App", "addListener",
            "{\"eventName\":\"appUrlOpen\"}").getJSONObject("data").getString("url"));
        activity.pause().stop().destroy();
    }

    @Test
    public void noticeTakesItsRouteFromItsUrlAndHasNoActions() {
        // A hash route keeps what follows the hash, with or without a leading slash, while a link
        // to another site falls back to the notifications route.
        String[][] cases = {
            { "#/settings", "/settings" }, { "/#/wallet/x", "/wallet/x" }, { "https://example.org/x", "/notifications" } };
        for (String[] c : cases) {
            notifications.cancelAll();
            CallPushTest.push("type", "notice", "title", "Notice", "body", "Hi", "url", c[0]);
            Notification notice = shade.getAllNotifications().get(0);
            assertEquals("cymedex://open?route=" + Uri.encode(c[1]),
                shadowOf(notice.contentIntent).getSavedIntent().getDataString());
            // Notices carry neither the Reply nor the Mark as read action.
            assertNull(notice.actions);
        }
    }

    @Test
    public void replyIsPostedThenTheChatMarkedReadAndTheNotificationRemoved() throws Exception {
        reply(chat(), "On my way");
        // The reply is posted to the room built from the conversation id and the conversation is
        // then marked read, in that order, before the notification goes away.
        assertEquals("POST /api/rooms/dm:42/messages {\"body\":\"On my way\"}", server.next(10_000));
        assertEquals("POST /api/conversations/42/read {}", server.next(10_000));
        until(() -> shade.getNotification(CHAT) == null);
    }

    @Test
    public void refusedReplyAsksToOpenTheChatAndKeepsItsActions() throws Exception {
        // A token the stub refuses makes the reply fail; the notification then asks to open the
        // chat and keeps both actions.
        session("expired");
        reply(chat(), "On my way");
        until(() -> "Could not send your reply. Tap to open the chat.".equals(text(CHAT)));
        assertEquals(2, shade.getNotification(CHAT).actions.length);
    }

    @Test
    public void replyWithoutSessionAsksToOpenTheAppAndBlankReplyOnlyDismisses() throws Exception {
        // Without a session nothing is posted; the notification asks to open the app and loses its
        // actions.
        app.getSharedPreferences(CymeDexMessagingService.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        reply(chat(), "On my way");
        assertEquals("Open CymeDex to send your reply.", text(CHAT));
        assertNull(shade.getNotification(CHAT).actions);

        session("secret");
        // A reply of only spaces dismisses the notification and sends nothing.
        reply(chat(), "   ");
        assertNull(shade.getNotification(CHAT));
        assertNull(server.next(1500));
    }

    @Test
    public void markAsReadPostsTheReadAndRemovesTheNotification() throws Exception {
        // Mark as read is the second action.
        chat().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POST /api/conversations/42/read {}", server.next(10_000));
        until(() -> shade.getNotification(CHAT) == null);
    }
}
