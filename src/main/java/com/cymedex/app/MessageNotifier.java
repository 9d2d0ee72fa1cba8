package com.cymedex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

/** Shared native message notifications with app routing and shade actions. */
final class MessageNotifier {
    static final String CHANNEL_MESSAGES = "messages";
    static final String ACTION_REPLY = "com.cymedex.app.MESSAGE_REPLY";
    static final String ACTION_MARK_READ = "com.cymedex.app.MESSAGE_MARK_READ";
    static final String KEY_REPLY_TEXT = "cymedex.replyText";
    static final String EXTRA_CONVERSATION_ID = "cymedex.conversationId";
    static final String EXTRA_TAG = "cymedex.notificationTag";
    static final String EXTRA_TITLE = "cymedex.notificationTitle";
    static final String EXTRA_ROUTE = "cymedex.notificationRoute";

    private MessageNotifier() {}

    /**
     * Does nothing below Android 8, which has no channels; on newer versions it is called before
     * every post, and creating a channel whose id already exists keeps the existing one.
     */
    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_MESSAGES,
            "Messages and notifications",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("New messages, tags and updates from CymeDex");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * With a tag the id has bit 26 set plus the low 26 bits of the tag's hash, so it lies between
     * 0x04000000 and 0x07ffffff; e.g. a hash of 0x12345678 gives 0x06345678. A null or empty tag
     * gets a non-negative id from the current time, so it does not replace earlier entries.
     */
    static int idFor(String tag) {
        if (tag == null || tag.isEmpty()) {
            return (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        }
        return 0x04000000 | (tag.hashCode() & 0x03ffffff);
    }

    /**
     * Without a conversation id the notification gets no shade actions.
     */
    static boolean show(Context context, String tag, String title, String text, String route) {
        return show(context, tag, title, text, route, null);
    }

    static boolean show(
        Context context,
        String tag,
        String title,
        String text,
        String route,
        String conversationId
    ) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Returns false and posts nothing when the user has turned notifications off.
        if (!notificationManager.areNotificationsEnabled()) return false;
        ensureChannel(context);

        // Any route not starting with "/" falls back to "/notifications", e.g. "chat/5" or "" both
        // open /notifications.
        String safeRoute = route == null || route.isEmpty() || !route.startsWith("/")
            ? "/notifications"
            : route;
        int id = idFor(tag);
        Intent open = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("cymedex://open?route=" + Uri.encode(safeRoute))
        );
        // Limits the deep link to this app's own activities.
        open.setPackage(context.getPackageName());
        open.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // The notification id is the request code, so each tag has its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its route when the tag is reposted.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String displayTitle = title == null || title.isEmpty() ? "CymeDex" : title;
        String displayText = text == null ? "" : text;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(NotificationBranding.smallIcon())
            .setColor(0xFFFCF600)
            .setLargeIcon(NotificationBranding.largeIcon(context))
            .setContentTitle(displayTitle)
            .setContentText(displayText)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(displayText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

        if (conversationId != null && !conversationId.isEmpty()) {
            // On Android 12 and later the reply intent must be mutable so the system can add the
            // typed RemoteInput text to it.
            int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0;
            // XOR with 1 and 2 gives request codes differing from the content intent and from each
            // other, e.g. 0x06345678 gives 0x06345679 and 0x0634567A.
            PendingIntent replyIntent = PendingIntent.getBroadcast(
                context,
                id ^ 1,
                new Intent(context, MessageActionReceiver.class)
                    .setAction(ACTION_REPLY)
                    .putExtra(EXTRA_CONVERSATION_ID, conversationId)
                    .putExtra(EXTRA_TAG, tag)
                    .putExtra(EXTRA_TITLE, displayTitle)
                    .putExtra(EXTRA_ROUTE, safeRoute),
                PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag
            );
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY_TEXT)
                .setLabel("Reply")
                .build();
            NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                0,
                "Reply",
                replyIntent
            )
                .addRemoteInput(remoteInput)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .build();

            // Carries no title or route, since the receiver only dismisses after a mark-read.
            PendingIntent markReadIntent = PendingIntent.getBroadcast(
                context,
                id ^ 2,
                new Intent(context, MessageActionReceiver.class)
                    .setAction(ACTION_MARK_READ)
                    .putExtra(EXTRA_CONVERSATION_ID, conversationId)
                    .putExtra(EXTRA_TAG, tag),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            NotificationCompat.Action markRead = new NotificationCompat.Action.Builder(
                0,
                "Mark as read",
                markReadIntent
            )
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false)
                .build();
            builder.addAction(reply).addAction(markRead);
        }

        // Posting under an existing id replaces that notification instead of adding another.
        notificationManager.notify(id, builder.build());
        return true;
    }
}
