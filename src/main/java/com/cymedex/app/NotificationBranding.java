/*
 * Supplies the status-bar icon resource and a large logo bitmap for notifications; largeIcon
 * decodes the logo again on every call, so each caller gets its own Bitmap.
 */
package com.cymedex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** The icons that every CymeDex notification carries. */
final class NotificationBranding {
    private NotificationBranding() {}

    static int smallIcon() {
        return R.drawable.ic_stat_cymedex;
    }

    static Bitmap largeIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.cymedex_logo);
    }
}
