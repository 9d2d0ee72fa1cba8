/*
 * Launches MainActivity under Robolectric and checks three things: all four plugins are on the
 * bridge by name, the App plugin reports an active state, and isInForeground follows pause and
 * resume.
 */
package com.cymedex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchesTheBridgeWithThePluginsAndFollowsTheForeground() throws Exception {
        ActivityController<MainActivity> controller = WebLayer.launch(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity activity = controller.get();
        assertTrue(MainActivity.isInForeground());
        for (String plugin : new String[] { "CallAudio", "NativeSpeech", "NativeCalls", "App" }) {
            // The plugin name doubles as the failure message, so a missing registration is named
            // in the failure.
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        JSONObject answer = WebLayer.call(activity, "App", "getState", "{}");
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("isActive"));

        // The flag drops with pause and returns only after resume, mirroring onPause and onResume.
        controller.pause().stop();
        assertFalse(MainActivity.isInForeground());
        controller.start().resume();
        assertTrue(MainActivity.isInForeground());
        controller.pause().stop().destroy();
    }
}
