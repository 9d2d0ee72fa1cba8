/*
 * Gives the web app Android text-to-speech through a Capacitor plugin named NativeSpeech. The
 * engine is created on the first speak call, and whenReady holds requests until its init callback
 * reports success or failure. speak trims the text, splits it into chunks below the engine's input
 * limit and queues them with utterance ids ending in "#0", "#1" … "#last", so the progress
 * listener sends a single "done" event per request. stop halts speech, isAvailable reports whether
 * a speech service exists, and the engine is shut down when the plugin is destroyed.
 */
package com.cymedex.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Android text-to-speech exposed to the web app. */
@CapacitorPlugin(name = "NativeSpeech")
public class NativeSpeechPlugin extends Plugin {
    /**
     * Null until the first speak, and set back to null if init fails; read by speak, stop and
     * destroy.
     */
    private TextToSpeech tts;
    private boolean ready = false;
    private boolean failed = false;
    /**
     * Wrapped requests waiting for init to finish; touched only while holding the plugin's lock.
     */
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * A stopped utterance counts as done without error, so a "done" event appears only when the
     * stopped chunk was the last one.
     */
    private final UtteranceProgressListener listener = new UtteranceProgressListener() {
        @Override public void onStart(String utteranceId) {}
        @Override public void onDone(String utteranceId) {
            finish(utteranceId, null);
        }
        @Override public void onError(String utteranceId) {
            finish(utteranceId, "error");
        }
        @Override public void onError(String utteranceId, int errorCode) {
            finish(utteranceId, "error " + errorCode);
        }
        @Override public void onStop(String utteranceId, boolean interrupted) {
            finish(utteranceId, null);
        }
    };

    /**
     * Emits "done" once per speak request, on the "#last" chunk or on any error. The chunk suffix
     * is cut at the last '#', e.g. "speech#last" becomes "speech" and "a#b#0" becomes "a#b".
     */
    private void finish(String utteranceId, String error) {
        if (utteranceId == null || !(utteranceId.endsWith("#last") || error != null)) return;
        String id = utteranceId.contains("#") ? utteranceId.substring(0, utteranceId.lastIndexOf('#')) : utteranceId;
        JSObject payload = new JSObject();
        payload.put("id", id);
        if (error != null) payload.put("error", error);
        notifyListeners("done", payload);
    }

    /**
     * Actions queue until the engine finishes initialising, and only the first caller constructs
     * it. Calls arrive on the plugin thread and the init callback on the main thread, so both hold
     * the plugin's lock. Each queued action passes through here again once init ends: on failure
     * every waiting call is rejected, and failed stays set, so later calls reject at once.
     */
    private synchronized void whenReady(Runnable action, PluginCall call) {
        if (failed) {
            call.reject("No text-to-speech engine on this phone.", "UNAVAILABLE");
            return;
        }
        if (ready) {
            action.run();
            return;
        }
        // The queued item calls whenReady again instead of the action, so after init it either
        // runs or rejects depending on the result.
        waiting.add(() -> whenReady(action, call));
        // An engine is already initialising; this request just waits in the queue.
        if (tts != null) return;
        tts = new TextToSpeech(getContext().getApplicationContext(), status -> {
            // Here this is the plugin instance, so the callback takes the same lock as whenReady.
            synchronized (this) {
                ready = status == TextToSpeech.SUCCESS;
                // The queue is emptied before replay; since ready or failed is already set, no
                // replayed item can queue itself again.
                List<Runnable> pending = new ArrayList<>(waiting);
                waiting.clear();
                if (!ready) {
                    failed = true;
                    tts = null;
                    for (Runnable item : pending) item.run();
                    return;
                }
                // Speech plays as media, so it follows the media volume.
                tts.setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                );
                tts.setOnUtteranceProgressListener(listener);
                for (Runnable item : pending) item.run();
            }
        });
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        Intent probe = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        // Checks only that some text-to-speech service is installed; a failed init also reports
        // false.
        ResolveInfo resolved = getContext().getPackageManager().resolveService(probe, 0);
        JSObject result = new JSObject();
        result.put("value", resolved != null && !failed);
        call.resolve(result);
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Without an id, "done" events carry "speech".
        String id = call.getString("id", "speech");
        String language = call.getString("language", "");
        float rate = call.getFloat("rate", 1f);
        // Blank text resolves at once and produces no "done" event.
        if (text == null || text.trim().isEmpty()) {
            call.resolve();
            return;
        }
        whenReady(() -> {
            if (language != null && !language.isEmpty()) {
                // Takes a BCP 47 tag such as "fr-FR"; if that language lacks data or support, the
                // device default locale is used instead.
                int result = tts.setLanguage(Locale.forLanguageTag(language));
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.getDefault());
                }
            }
            // Keeps the rate within 0.5 to 2, e.g. 3 becomes 2 and 0.2 becomes 0.5.
            tts.setSpeechRate(Math.max(0.5f, Math.min(2f, rate)));
            // Leaves 100 characters of margin below the engine limit but never goes under 500,
            // e.g. a limit of 4000 gives 3900.
            int maxLength = Math.max(500, TextToSpeech.getMaxSpeechInputLength() - 100);
            List<String> chunks = new ArrayList<>();
            String remaining = text.trim();
            while (remaining.length() > maxLength) {
                // Cuts after the last sentence end, newline or space at or before maxLength; for
                // ". " the period stays in the chunk.
                int breakAt = Math.max(
                    remaining.lastIndexOf(". ", maxLength),
                    Math.max(remaining.lastIndexOf("\n", maxLength), remaining.lastIndexOf(" ", maxLength))
                );
                // A break in the first half, or none at all (-1), would make short chunks, so the
                // text is cut hard at maxLength, giving a chunk of maxLength + 1 characters.
                if (breakAt < maxLength / 2) breakAt = maxLength;
                chunks.add(remaining.substring(0, breakAt + 1));
                remaining = remaining.substring(breakAt + 1).trim();
            }
            chunks.add(remaining);
            // Drops anything still playing; QUEUE_FLUSH on the first chunk then QUEUE_ADD keeps
            // this request's chunks in order.
            tts.stop();
            for (int index = 0; index < chunks.size(); index++) {
                // Three chunks for id "speech" get "speech#0", "speech#1" and "speech#last"; a
                // single chunk gets "speech#last".
                String chunkId = id + (index == chunks.size() - 1 ? "#last" : "#" + index);
                tts.speak(
                    chunks.get(index),
                    index == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    null,
                    chunkId
                );
            }
            // Resolves once the chunks are queued; the end of playback is reported by the "done"
            // event.
            call.resolve();
        }, call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Before init completes this does nothing, and requests still in the queue will play once
        // the engine is ready.
        if (tts != null && ready) tts.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) {
            // Errors during shutdown are ignored so the plugin's own destroy still runs.
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
        }
        super.handleOnDestroy();
    }
}
