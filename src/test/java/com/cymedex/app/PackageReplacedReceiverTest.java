/*
 * Robolectric tests for PackageReplacedReceiver. The first test goes the way the system would: it
 * sends the package-replaced broadcast to this app, checks that MainActivity is started again, and
 * checks that the posted notification opens MainActivity. The second test calls onReceive directly
 * with a different action and expects the receiver to do nothing.
 */
package com.cymedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PackageReplacedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps every notification posted through the app's NotificationManager, so the
     * tests can read them back afterwards.
     */
    private final ShadowNotificationManager shade = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void updateRelaunchesTheAppAndPostsANoticeThatOpensIt() {
        // setPackage makes the broadcast explicit to this app, so it reaches only this app's
        // receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // Robolectric queues broadcast delivery on the main looper, so idling it runs the receiver
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // get(0) fails with an exception if the receiver posted nothing.
        Notification notice = shade.getAllNotifications().get(0);
        assertEquals("CymeDex updated", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You now have version 1.0.0. Tap to open.", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
            shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void otherActionsDoNothing() {
        // The receiver is called directly, so no looper step is needed before checking that
        // nothing was started or posted.
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shade.getAllNotifications().isEmpty());
    }
}
