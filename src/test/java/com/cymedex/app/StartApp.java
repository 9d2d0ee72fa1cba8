/*
 * Launches MainActivity through WebLayer with a launcher intent, prints whether it reached the
 * foreground and which of four named bridge plugins were loaded, then shuts the activity down.
 */
package com.cymedex.app;

import android.content.Intent;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: launches MainActivity as the launcher does and prints its state
 * and the plugins its bridge loaded. Not named *Test, so the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ActivityController<MainActivity> controller = WebLayer.launch(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("MainActivity resumed: " + MainActivity.isInForeground());
        for (String name : new String[] { "CallAudio", "NativeSpeech", "NativeCalls", "App" }) {
            // getPlugin gives null for a name the bridge has not registered, which prints as "not
            // loaded" instead of throwing.
            PluginHandle plugin = controller.get().getBridge().getPlugin(name);
            System.out.println("bridge plugin " + name + ": "
                + (plugin == null ? "not loaded" : plugin.getInstance().getClass().getName()));
        }
        // launch left the activity resumed, so this runs the rest of its lifecycle before the test
        // ends.
        controller.pause().stop().destroy();
    }
}
