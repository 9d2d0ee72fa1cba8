/*
 * Drives the CallAudio plugin through the web bridge on a Robolectric MainActivity and checks the
 * device state it leaves behind: audio mode, focus, routing, stream volumes, lock-screen flags,
 * wake locks and vibration patterns. Each test starts with a speaker and an earpiece offered as
 * communication devices and a freshly launched activity, and the activity is torn down afterwards.
 * The last test runs OngoingCallService by itself, outside the bridge.
 */
package com.cymedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAudioPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private ActivityController<MainActivity> activity;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void launch() {
        // The routing assertions compare against these two device instances, so both must be
        // listed before any plugin call.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(speaker, earpiece));
        activity = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void close() {
        activity.pause().stop().destroy();
    }

    /**
     * Every call here must succeed at the bridge level; the returned data is null when the plugin
     * resolved without a payload.
     */
    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = WebLayer.call(activity.get(), "CallAudio", method, options);
        assertTrue(answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    @Test
    public void prepareTakesTheCallAndReleaseGivesEverythingBack() throws Exception {
        // Microphone permission is granted because, as the next test shows, prepare starts no
        // foreground service without it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Starting volumes of 3 and 2 let the test check that release puts back exactly the levels
        // that setSpeaker and boostRing had raised.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        call("prepare", "{}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(OngoingCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(activity.get()).getShowWhenLocked());
        assertTrue(shadowOf(activity.get()).getTurnScreenOn());

        call("setSpeaker", "{\"on\":true}");
        call("boostRing", "{\"on\":true}");
        call("release", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertEquals(OngoingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(activity.get()).getShowWhenLocked());
        assertFalse(shadowOf(activity.get()).getTurnScreenOn());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Five seconds of idle time on the main looper show that no delayed task puts the device
        // back into communication mode after release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void prepareWithoutMicrophonePermissionStartsNoService() throws Exception {
        call("prepare", "{}");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void speakerRoutesBoostsRestoresAndKeepsToHeadsets() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // With the speaker available, the answer's on and actual flags must both be true.
        JSONObject on = call("setSpeaker", "{\"on\":true}");
        assertTrue(on.getBoolean("on"));
        assertTrue(on.getBoolean("actual"));
        assertEquals(speaker, audio.getCommunicationDevice());
        // Turning the speaker on raises both the voice-call and music streams to their maximum;
        // music drops back to 3 once it is turned off.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A switch to the earpiece made from elsewhere is undone within five seconds of
        // main-looper time while the speaker is still requested.
        audio.setCommunicationDevice(earpiece);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(speaker, audio.getCommunicationDevice());

        assertFalse(call("setSpeaker", "{\"on\":false}").getBoolean("on"));
        assertEquals(earpiece, audio.getCommunicationDevice());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With a wired headset among the outputs, an automatic speaker request is refused and
        // reports on as false.
        shadowOf(audio).setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        assertFalse(call("setSpeaker", "{\"on\":true,\"auto\":true}").getBoolean("on"));
    }

    @Test
    public void proximityLockIsHeldAndReleasedWhereTheDeviceHasIt() throws Exception {
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        // With the proximity level unsupported, no wake lock is created at all.
        power.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false);
        call("setProximity", "{\"on\":true}");
        assertNull(ShadowPowerManager.getLatestWakeLock());

        power.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        call("setProximity", "{\"on\":true}");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        call("setProximity", "{\"on\":false}");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void ringIsBoostedOnlyInNormalRingerModeAndRestored() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // In vibrate mode the ring stream stays at 2; only normal ringer mode raises it to the
        // maximum, and turning the boost off restores 2.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        call("boostRing", "{\"on\":true}");
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        call("boostRing", "{\"on\":false}");

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        call("boostRing", "{\"on\":true}");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        call("boostRing", "{\"on\":false}");
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void vibrationIsBoundedAsTheWebLayerIsPromised() throws Exception {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // The plugin bounds what the web layer sends. Negative steps become 0, steps above 1500
        // are cut to 1500, and a leading 0 delay is added. A single duration below 10 is raised to
        // 10, so 5 gives {0, 10}.
        call("vibrate", "{\"pattern\":[300,-5,5000]}");
        assertArrayEquals(new long[] { 0, 300, 0, 1500 }, shadowOf(vibrator).getPattern());
        call("vibrate", "{\"ms\":5}");
        assertArrayEquals(new long[] { 0, 10 }, shadowOf(vibrator).getPattern());
        call("vibrate", "{\"ms\":5000}");
        assertArrayEquals(new long[] { 0, 1500 }, shadowOf(vibrator).getPattern());
    }

    @Test
    public void ongoingCallServiceRunsInTheForegroundWithAWakeLockUntilEnded() {
        // startCommand(0, 1) delivers one start with no flags and start id 1, which must put the
        // service in the foreground with a wake lock held.
        ServiceController<OngoingCallService> service = Robolectric.buildService(OngoingCallService.class).create().startCommand(0, 1);
        assertEquals("CymeDex call in progress", shadowOf(service.get()).getLastForegroundNotification()
            .extras.getString(Notification.EXTRA_TITLE));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Removing the task makes the service stop itself, and destroying it releases the wake
        // lock taken at start.
        service.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(lock.isHeld());
    }
}
