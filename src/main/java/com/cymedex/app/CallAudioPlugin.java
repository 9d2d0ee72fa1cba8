package com.cymedex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Native call-audio controls for the web layer.
 *
 *  - prepare()    — MODE_IN_COMMUNICATION + a communication audio-focus request,
 *                   plus the ongoing-call service and lock-screen window flags.
 *  - setSpeaker() — route to the loudspeaker / earpiece.
 *  - release()    — give audio back and clear the communication mode when the call
 *                   ends, restoring any boosted volumes.
 */
@CapacitorPlugin(name = "CallAudio")
public class CallAudioPlugin extends Plugin {

    /**
     * Delayed route re-runs are posted here, so they run on the main thread, and release() clears
     * everything queued on this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the latest re-apply runnable is kept. Removing it by reference drops all three of its
     * pending posts at once.
     */
    private Runnable pendingReassert;

    // Proximity screen-off wake lock held while the phone is at the ear.
    private PowerManager.WakeLock proximityLock;

    // User's ring / media stream levels before we boost them for a call; -1 = not
    // boosted. Restored on release.
    private int savedRingVolume = -1;
    /**
     * Filled only while still -1, so later speaker switches never overwrite the user's level with
     * the boosted maximum.
     */
    private int savedMusicVolume = -1;

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // Request audio focus for voice communication in whatever form this API level
    // supports (the AudioFocusRequest API needs 26+).
    private AudioFocusRequest focusRequest;

    private void takeFocus(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Built once and reused, because abandonAudioFocusRequest has to be given the same
                // request object that took focus.
                if (focusRequest == null) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                        .build();
                }
                am.requestAudioFocus(focusRequest);
            } else {
                am.requestAudioFocus(
                    null,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                );
            }
        } catch (RuntimeException ignored) {
            // Older / odd OEM stacks — non-fatal.
        }
    }

    private void dropFocus(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
            } else {
                // Passes the same null listener that the pre-26 request in takeFocus used.
                am.abandonAudioFocus(null);
            }
        } catch (RuntimeException ignored) {}
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        AudioManager am = audio();
        if (am != null) {
            try {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                takeFocus(am);
            } catch (RuntimeException ignored) {
                // Audio manager hiccup — non-fatal; the JS layer still gets control.
            }
        }
        // Keep the call alive over a locked screen (foreground service) and let the
        // call screen draw over it (window flags) for this in-call window.
        OngoingCallService.start(getContext());
        MainActivity.setOverLockScreen(getActivity(), true);
        call.resolve();
    }

    // Whether the hardware speaker is currently the active communication route.
    private boolean speakerIsActive(AudioManager am) {
        // From API 31 the route is read from the communication device. Older levels only have the
        // speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo dev = am.getCommunicationDevice();
            return dev != null && dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        return am.isSpeakerphoneOn();
    }

    /**
     * Apply the output route and, on speaker, raise the voice-call and music
     * stream levels.
     */
    private void applyRoute(AudioManager am, boolean speaker) {
        try {
            // Set on every apply so the delayed re-runs from setSpeaker also restore the
            // communication mode.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
                if (speaker) {
                    AudioDeviceInfo spk = null;
                    for (AudioDeviceInfo d : devices) {
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { spk = d; break; }
                    }
                    // If no built-in speaker is listed, fall back to the legacy speakerphone flag.
                    if (spk != null) am.setCommunicationDevice(spk);
                    else am.setSpeakerphoneOn(true);
                } else if (!headsetConnected(am)) {
                    // No headphone connected → re-select the earpiece explicitly. When a
                    // headset IS connected we only clear the device so audio keeps going
                    // through it.
                    AudioDeviceInfo earpiece = null;
                    for (AudioDeviceInfo d : devices) {
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) { earpiece = d; break; }
                    }
                    if (earpiece != null) am.setCommunicationDevice(earpiece);
                    else am.clearCommunicationDevice();
                    // Also clears the legacy flag, in case the fallback above set it earlier.
                    am.setSpeakerphoneOn(false);
                } else {
                    am.clearCommunicationDevice();
                }
            } else {
                am.setSpeakerphoneOn(speaker);
            }
            if (speaker) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                // On speaker, also boost the music stream. Remember the user's level to restore.
                if (savedMusicVolume < 0) savedMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            } else {
                restoreMusicVolume(am);
            }
        } catch (RuntimeException ignored) {}
    }

    /** Put the music stream back to the level the user had before we boosted it. */
    private void restoreMusicVolume(AudioManager am) {
        // Returns early when nothing was boosted, so repeated calls leave the current level alone
        // and the sentinel stays -1.
        if (savedMusicVolume < 0) return;
        try { am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0); } catch (RuntimeException ignored) {}
        savedMusicVolume = -1;
    }

    // True when a wired, USB or Bluetooth headset/headphones output is connected.
    private boolean headsetConnected(AudioManager am) {
        try {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                switch (d.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        return true;
                }
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // "auto":true → route through the loudspeaker ONLY if no headset is
        // connected; if bluetooth/earphones are on, audio keeps flowing through them.
        boolean auto = Boolean.TRUE.equals(call.getBoolean("auto", false));
        boolean wantSpeaker = Boolean.TRUE.equals(call.getBoolean("on", false));
        // "auto" can only turn a speaker request off. It never turns the speaker on.
        if (wantSpeaker && auto && headsetConnected(audio())) {
            wantSpeaker = false;
        }
        final boolean on = wantSpeaker;

        AudioManager am = audio();
        JSObject result = new JSObject();
        // Reports the route actually requested after the "auto" adjustment, not the raw "on"
        // input.
        result.put("on", on);

        if (am == null) {
            result.put("actual", false);
            call.resolve(result);
            return;
        }

        takeFocus(am);
        applyRoute(am, on);

        // Re-apply the route several times on a backoff. All three runs are
        // cancellable in release() via removeCallbacksAndMessages().
        if (pendingReassert != null) handler.removeCallbacks(pendingReassert);
        pendingReassert = () -> applyRoute(am, on);
        // All three delays count from now, not from each other. Re-runs land about 0.4 s, 1.5 s
        // and 4 s after this call.
        handler.postDelayed(pendingReassert, 400);
        handler.postDelayed(pendingReassert, 1500);
        handler.postDelayed(pendingReassert, 4000);

        // Report what actually happened so JS can surface an error instead of
        // silently staying on the wrong route.
        boolean actual = on == speakerIsActive(am);
        result.put("actual", actual);
        call.resolve(result);
    }

    private void setProximityLock(boolean on) {
        try {
            if (on) {
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                // Devices without the proximity wake-lock level are left alone, so setProximity
                // resolves without doing anything.
                if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
                if (proximityLock == null) {
                    // A single lock instance is reused. The isHeld check keeps it acquired at most
                    // once, so one release() frees it.
                    proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "CymeDex:callProximity");
                }
                // 4 * 60 * 60 * 1000 = 14,400,000 ms. The lock drops by itself after that, even if
                // release never comes.
                if (!proximityLock.isHeld()) proximityLock.acquire(4 * 60 * 60 * 1000L); // 4h auto-cap
            } else {
                if (proximityLock != null && proximityLock.isHeld()) proximityLock.release();
            }
        } catch (RuntimeException ignored) {}
    }

    /** Engage/release the hold-to-ear proximity screen-off. No-op on devices without a proximity sensor. */
    @PluginMethod
    public void setProximity(PluginCall call) {
        setProximityLock(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    /**
     * Boost the RING stream to its maximum while an incoming call rings. Only
     * applied when the ringer is in Normal mode, so a silenced or vibrate-only
     * phone stays quiet. The level is restored when called with on=false or on
     * {@link #release}.
     */
    @PluginMethod
    public void boostRing(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        AudioManager am = audio();
        if (am != null) {
            try {
                if (on) {
                    // The level is saved even when the ringer is silent or vibrate, so a later
                    // restore writes back the unchanged value.
                    if (savedRingVolume < 0) savedRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    }
                } else if (savedRingVolume >= 0) {
                    am.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
                    savedRingVolume = -1;
                }
            } catch (RuntimeException ignored) {}
        }
        call.resolve();
    }

    /** Phone-style pulse (e.g. hang-up) — skipped when the device has no vibrator. */
    @PluginMethod
    public void vibrate(PluginCall call) {
        try {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) { call.resolve(); return; }
            // "pattern": [on, off, on, …] in ms (each bounded to 1.5s), prefixed with a
            // 0 wait; otherwise a one-shot of "ms" (default 80, 10..1500).
            long[] pattern;
            JSArray arr = call.getArray("pattern");
            if (arr != null && arr.length() > 0) {
                // One extra slot for the leading 0 ms wait. For example, [300, 100, 300] becomes
                // [0, 300, 100, 300], and odd indices are buzz segments.
                pattern = new long[arr.length() + 1];
                pattern[0] = 0;
                for (int i = 0; i < arr.length(); i++) {
                    // Negative entries become 0, and entries above 1500 are cut to 1500 ms.
                    pattern[i + 1] = Math.max(0, Math.min(arr.getLong(i), 1500));
                }
            } else {
                // For example, ms=5 gives 10 and ms=5000 gives 1500. If "ms" is absent the pulse
                // is 80 ms.
                int ms = Math.max(10, Math.min(call.getInt("ms", 80), 1500));
                pattern = new long[]{0, ms};
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Full amplitude for the buzz segments, 0 for the gaps.
                VibrationEffect effect;
                if (v.hasAmplitudeControl()) {
                    int[] amps = new int[pattern.length];
                    for (int i = 0; i < pattern.length; i++) {
                        // Odd indices are the buzz segments and get full amplitude 255. Even
                        // indices are waits and get 0.
                        amps[i] = (i % 2 == 1) ? 255 : 0;
                    }
                    // A repeat index of -1 plays the waveform once, with no looping.
                    effect = VibrationEffect.createWaveform(pattern, amps, -1);
                } else {
                    effect = VibrationEffect.createWaveform(pattern, -1);
                }
                v.vibrate(effect);
            } else {
                @SuppressWarnings("deprecation")
                Vibrator compat = v;
                compat.vibrate(pattern, -1);
            }
        } catch (Exception e) {
            // VIBRATE permission missing / OEM quirk — non-fatal.
        }
        call.resolve();
    }

    @PluginMethod
    public void release(PluginCall call) {
        // A null token removes every pending post on this handler, including all queued route
        // re-applies.
        handler.removeCallbacksAndMessages(null);
        // Call over — drop the keep-alive service, the lock-screen window flags,
        // and the hold-to-ear proximity screen-off.
        OngoingCallService.stop(getContext());
        MainActivity.setOverLockScreen(getActivity(), false);
        setProximityLock(false);

        AudioManager am = audio();
        if (am != null) {
            try {
                // Clear the call route, then give focus + mode back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The route is cleared before the mode goes back to normal.
                    am.clearCommunicationDevice();
                } else {
                    am.setSpeakerphoneOn(false);
                }
                am.setMode(AudioManager.MODE_NORMAL);
                restoreMusicVolume(am);
                dropFocus(am);
                // The ring level is restored here too, in case boostRing(on=false) was never
                // called.
                if (savedRingVolume >= 0) {      // restore the ring level we boosted
                    am.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
                    savedRingVolume = -1;
                }
            } catch (RuntimeException ignored) {}
        }
        call.resolve();
    }
}
