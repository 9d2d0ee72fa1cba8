/*
 * Reacts to the app being replaced by a newer install by relaunching the app and posting a
 * "CymeDex updated" notice. It reads the installed version name, starts the launch activity, then,
 * if notifications are enabled, creates the high-importance "app_updates" channel and posts a
 * notice whose tap opens the app. The fixed notification id means a later update replaces the
 * previous notice.
 */
package com.cymedex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Relaunches CymeDex and shows a notice after the app has been updated. */
public class PackageReplacedReceiver extends BroadcastReceiver {
    private static final String CHANNEL_UPDATES = "app_updates";
    private static final int NOTIFICATION_ID = 7003;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other broadcast is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        // An empty name selects the generic text below.
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName != null ? info.versionName : "";
        } catch (Exception ignored) {}

        // The app is relaunched even when notifications are off; any error from starting the
        // activity is ignored and the notice is still posted.
        Intent launch = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            try {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            } catch (Exception ignored) {}
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Only the notice is skipped when notifications are disabled.
        if (!manager.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager systemManager = context.getSystemService(NotificationManager.class);
            if (systemManager != null) {
                // Creating the channel again with the same id on each update is harmless.
                systemManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_UPDATES,
                    "App updates",
                    NotificationManager.IMPORTANCE_HIGH
                ));
            }
        }

        Intent openIntent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        // Stays null if the app has no launch intent, and the notice then has no tap action.
        PendingIntent pendingIntent = null;
        if (openIntent != null) {
            pendingIntent = PendingIntent.getActivity(
                context,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        Notification notification =
            new NotificationCompat.Builder(context, CHANNEL_UPDATES)
                .setSmallIcon(NotificationBranding.smallIcon())
                .setColor(0xFFFCF600)
                .setLargeIcon(NotificationBranding.largeIcon(context))
                .setContentTitle("CymeDex updated")
                .setContentText(versionName.isEmpty()
                    ? "You now have the latest version. Tap to open."
                    : "You now have version " + versionName + ". Tap to open.")
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
