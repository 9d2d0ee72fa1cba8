/*
 * Keeps a call alive while the app is in the background by running as a foreground service with a
 * persistent, silent notification. The static start and stop helpers begin and end the service and
 * swallow any runtime error from the system. Each start command promotes the service to the
 * foreground with a microphone type (plus camera when that permission is granted) and takes a
 * partial wake lock so the CPU keeps running. The lock is released when the service is destroyed,
 * and removing the app's task stops the service.
 */
package com.cymedex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Foreground service that keeps an ongoing call running while the app is in the background. */
public class OngoingCallService extends Service {
    static final String CHANNEL = "ongoing_call";
    private static final int NOTIFICATION_ID = 7311;
    private PowerManager.WakeLock cpuLock;

    /**
     * On Android 10 and later the service always declares the microphone type, so it is not
     * started without the record-audio permission.
     */
    static void start(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Any RuntimeException from the system while starting is dropped, leaving no service
            // running.
            ContextCompat.startForegroundService(context, new Intent(context, OngoingCallService.class));
        } catch (RuntimeException ignored) {}
    }

    static void stop(Context context) {
        try { context.stopService(new Intent(context, OngoingCallService.class)); } catch (RuntimeException ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                // The camera type is added only when the camera permission is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
                startForeground(NOTIFICATION_ID, notification, type);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException error) {
            // If promotion to the foreground fails, the service stops itself before any wake lock
            // is taken.
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // One lock per service instance, reused by later start commands; the isHeld check
            // avoids acquiring it twice.
            if (cpuLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (powerManager != null) {
                    cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CymeDex:ongoingCall");
                }
            }
            // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, so the lock lapses after four
            // hours even if onDestroy never runs.
            if (cpuLock != null && !cpuLock.isHeld()) cpuLock.acquire(4 * 60 * 60 * 1000L);
        } catch (RuntimeException ignored) {}
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance with no sound or badge, so the notice does not alert; the channel is
        // created only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
            && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Call in progress",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shown while you are on a CymeDex call, so the call keeps going when you leave the app.");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }

        Intent launch = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Fixed request code 9 with FLAG_UPDATE_CURRENT reuses one PendingIntent that brings the
        // existing activity back.
        PendingIntent content = PendingIntent.getActivity(
            this,
            9,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(NotificationBranding.smallIcon())
            .setColor(0xFFFCF600)
            .setContentTitle("CymeDex call in progress")
            .setContentText("Tap to return to the call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(content)
            .build();
    }

    @Override public void onDestroy() {
        try {
            if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        } catch (RuntimeException ignored) {}
        super.onDestroy();
    }
    /**
     * Swiping the app away ends the call service, which also releases the wake lock in onDestroy.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
    /**
     * The service cannot be bound; it is only started and stopped.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
