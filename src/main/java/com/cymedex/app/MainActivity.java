/*
 * Hosts the Capacitor bridge and registers the app's native plugins before the bridge is built. It
 * keeps a process-wide flag that is true only while the activity is resumed, which the messaging
 * service reads to tell foreground from background. It also offers a helper that lets a call
 * screen appear over the lock screen.
 */
package com.cymedex.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.BridgeActivity;

/** Capacitor host of the web layer, with the native plugins registered on its bridge. */
public class MainActivity extends BridgeActivity {
    /** Read by CymeDexMessagingService on FCM's thread, so volatile. */
    private static volatile boolean inForeground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is built in super.onCreate.
        registerPlugin(CallAudioPlugin.class);
        registerPlugin(NativeSpeechPlugin.class);
        registerPlugin(NativeCallsPlugin.class);
        registerPlugin(AppPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set only after super.onResume returns and is cleared before super.onPause
        // runs, so it is true strictly inside the resumed span.
        inForeground = true;
    }

    @Override
    public void onPause() {
        inForeground = false;
        super.onPause();
    }

    /** True while the activity is resumed, so the web layer handles pushes itself. */
    static boolean isInForeground() {
        return inForeground;
    }

    /** Shows the call screen over the lock screen and turns the screen on, or clears both. */
    static void setOverLockScreen(Activity activity, boolean on) {
        if (activity == null) return;
        // Window and lock-screen calls have to run on the UI thread, and callers may be on any
        // thread.
        activity.runOnUiThread(() -> {
            // From API 27 the activity methods replace the window flags; older devices fall back
            // to both flags, which are added or cleared together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(on);
                activity.setTurnScreenOn(on);
            } else {
                int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                if (on) activity.getWindow().addFlags(flags);
                else activity.getWindow().clearFlags(flags);
            }
        });
    }
}
