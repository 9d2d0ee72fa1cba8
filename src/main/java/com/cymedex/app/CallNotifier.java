package com.cymedex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

/**
 * Native "incoming call" notification.
 *
 * {@link CymeDexMessagingService} calls into here on an FCM "incoming-call" or
 * "group-call" push to raise a full-screen-intent call notification.
 *
 * Tapping Accept relaunches the app (MainActivity → JS) with the caller hint so
 * the real call gets set up.
 */
final class CallNotifier {

    /**
     * The system fixes a channel's sound and vibration once it is created. Changing them in
     * ensureChannels has no effect on installed apps unless the channel ID changes.
     */
    static final String CHANNEL_RINGING = "incoming_calls";
    static final String CHANNEL_MISSED = "missed_calls";

    /**
     * A fixed ID means a new incoming call replaces any earlier ringing notification, and
     * cancelIncomingCall removes whichever one is up.
     */
    static final int RINGING_NOTIFICATION_ID = 7001;
    static final int MISSED_NOTIFICATION_ID = 7002;

    // Service-action / extra keys for handing the call context to MainActivity.
    static final String EXTRA_CALL_ACTION = "cymedex.callAction"; // "accept" | "open"
    static final String EXTRA_CALLER_ID = "cymedex.callerId";
    static final String EXTRA_CALL_ID = "cymedex.callId";
    static final String EXTRA_MEET_CODE = "cymedex.meetCode";
    static final String ACTION_DECLINE = "com.cymedex.app.CALL_DECLINE";

    // How long the ringing notification stays up before the system removes it.
    static final long RING_TIMEOUT_MS = 35_000L;

    private CallNotifier() {}

    /** Idempotent channel setup (ringing channel uses IMPORTANCE_HIGH). */
    static void ensureChannels(Context context) {
        // Channels exist only from API 26. Older devices take sound and vibration from the builder
        // below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel ringing = new NotificationChannel(
            CHANNEL_RINGING,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH
        );
        ringing.setDescription("Rings when someone calls you on CymeDex");
        ringing.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        ringing.enableVibration(true);
        // 0 ms wait, 400 buzz, 200 pause, 400 buzz, 1500 pause.
        ringing.setVibrationPattern(new long[] { 0, 400, 200, 400, 1500 });
        ringing.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ringing);

        NotificationChannel missed = new NotificationChannel(
            CHANNEL_MISSED,
            "Missed calls",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        missed.setDescription("Tells you about calls you didn't answer");
        nm.createNotificationChannel(missed);
    }

    private static Intent appIntent(Context context, String action, String callerId, String callId) {
        return appIntent(context, action, callerId, callId, null);
    }

    private static Intent appIntent(Context context, String action, String callerId, String callId, String meetCode) {
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP + CLEAR_TOP so a quick re-tap reuses the existing activity
        // instead of stacking duplicates.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        intent.putExtra(EXTRA_CALL_ACTION, action);
        if (callerId != null) intent.putExtra(EXTRA_CALLER_ID, callerId);
        if (callId != null) intent.putExtra(EXTRA_CALL_ID, callId);
        if (meetCode != null) intent.putExtra(EXTRA_MEET_CODE, meetCode);
        return intent;
    }

    /** Raise the incoming-call notification. Returns false if it couldn't be shown (no permission). */
    static boolean showIncomingCall(
        Context context,
        String callerId,
        String callerName,
        boolean withVideo,
        String callId
    ) {
        return showIncomingCall(context, callerId, callerName, withVideo, callId, null);
    }

    /**
     * Raise the incoming-call notification. A non-null {@code meetCode} means
     * the push invites this device to a GROUP call in that meeting (vs the 1:1
     * call keyed by {@code callerId}); it is passed on to the relaunched app.
     */
    static boolean showIncomingCall(
        Context context,
        String callerId,
        String callerName,
        boolean withVideo,
        String callId,
        String meetCode
    ) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // Without notification permission nothing renders — report that we didn't ring.
        if (!nm.areNotificationsEnabled()) return false;
        ensureChannels(context);

        String name = (callerName == null || callerName.isEmpty()) ? "Someone" : callerName;

        // Three flavours of the same surface route the three tap targets.
        PendingIntent contentPi = PendingIntent.getActivity(
            context,
            1,
            appIntent(context, "open", callerId, callId, meetCode),
            immutableFlags()
        );
        // Each PendingIntent has a distinct request code. The open and accept intents differ only
        // in extras, which PendingIntent matching ignores, so a shared code would merge them into
        // one intent.
        PendingIntent acceptPi = PendingIntent.getActivity(
            context,
            2,
            appIntent(context, "accept", callerId, callId, meetCode),
            immutableFlags()
        );
        Intent declineIntent = new Intent(context, CallActionReceiver.class);
        declineIntent.setAction(ACTION_DECLINE);
        // Group invites pass no caller id to the decline receiver.
        if (callerId != null && meetCode == null) {
            declineIntent.putExtra(EXTRA_CALLER_ID, callerId);
        }
        PendingIntent declinePi = PendingIntent.getBroadcast(
            context,
            3,
            declineIntent,
            immutableFlags()
        );

        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // The full-screen intent reuses contentPi with action "open". Launching over the lock
        // screen therefore does not accept the call.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_RINGING)
            .setSmallIcon(NotificationBranding.smallIcon())
            .setColor(0xFFFCF600)
            .setLargeIcon(NotificationBranding.largeIcon(context))
            .setContentTitle(name)
            .setContentText(meetCode != null
                ? "Invites you to a group call"
                : (withVideo ? "Incoming video call" : "Incoming voice call"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(RING_TIMEOUT_MS)
            .setContentIntent(contentPi)
            .setFullScreenIntent(contentPi, true);

        // CallStyle renders a call notification with decline / answer actions.
        NotificationCompat.CallStyle style = NotificationCompat.CallStyle
            .forIncomingCall(
                new Person.Builder().setName(name).setImportant(true).build(),
                declinePi,
                acceptPi
            )
            .setIsVideo(withVideo || meetCode != null);
        builder.setStyle(style);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Pre-channel devices need the sound/vibrate set on the builder.
            builder
                .setSound(ringtone)
                .setVibrate(new long[] { 0, 400, 200, 400, 1500 });
        }

        Notification notification = builder.build();
        // Set on the built Notification. The sound repeats until the notification is cancelled or
        // it times out after RING_TIMEOUT_MS (35 s).
        notification.flags |= Notification.FLAG_INSISTENT; // loop the sound until answered/dismissed
        nm.notify(RINGING_NOTIFICATION_ID, notification);
        return true;
    }

    static void cancelIncomingCall(Context context) {
        NotificationManagerCompat.from(context).cancel(RINGING_NOTIFICATION_ID);
    }

    /** Post a missed-call notification for {@code callerName}. */
    static void showMissedCall(Context context, String callerName) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        if (!nm.areNotificationsEnabled()) return;
        ensureChannels(context);

        String name = (callerName == null || callerName.isEmpty()) ? "Someone" : callerName;
        PendingIntent contentPi = PendingIntent.getActivity(
            context,
            4,
            appIntent(context, "open", null, null),
            immutableFlags()
        );

        // A fixed MISSED_NOTIFICATION_ID means a newer missed call replaces the previous entry
        // instead of stacking.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(NotificationBranding.smallIcon())
            .setColor(0xFFFCF600)
            .setLargeIcon(NotificationBranding.largeIcon(context))
            .setContentTitle("Missed call")
            .setContentText("You missed a call from " + name)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(contentPi)
            .build();
        nm.notify(MISSED_NOTIFICATION_ID, notification);
    }

    private static int immutableFlags() {
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with the same
        // request code, so each new call carries its own ids. FLAG_IMMUTABLE is mandatory from API
        // 31.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
