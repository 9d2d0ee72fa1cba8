/*
 * Drives NativeSpeech through the bridge against Robolectric's TextToSpeech shadow while
 * controlling when the engine finishes starting. The speak helper posts a request without waiting
 * and polls the plugin's private tts and waiting fields until the engine exists and enough
 * requests are queued. It then fires onInit with the chosen status and reads the answer. The tests
 * cover availability, single and chunked speech with one done event, blank input, language and
 * rate handling, and a failed engine.
 */
package com.cymedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeSpeechPluginTest {
    private ActivityController<MainActivity> activity;

    @Before
    public void launch() {
        activity = WebLayer.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void close() {
        activity.pause().stop().destroy();
    }

    private JSONObject call(String method, String options) throws Exception {
        return WebLayer.call(activity.get(), "NativeSpeech", method, options);
    }

    /** Posts speak, lets the engine start with {@code status} once {@code queued} actions wait, and returns the answer. */
    private JSONObject speak(String options, int status, int queued) throws Exception {
        // Posting instead of calling keeps the speak request pending while the engine is still
        // starting.
        String id = WebLayer.post(activity.get(), "NativeSpeech", "speak", options);
        Object plugin = activity.get().getBridge().getPlugin("NativeSpeech").getInstance();
        // Waits up to ten seconds for the engine to exist and for the queue to reach the count, so
        // onInit never fires before the requests it should release.
        for (int i = 0; i < 1000 && (ReflectionHelpers.getField(plugin, "tts") == null
            || ReflectionHelpers.<List<?>>getField(plugin, "waiting").size() < queued); i++) Thread.sleep(10);
        engine().getOnInitListener().onInit(status);
        return WebLayer.answer(activity.get(), id);
    }

    private static ShadowTextToSpeech engine() {
        // The shadow exposes only the last engine created, which is the one the plugin is using.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void availableOnlyWithATextToSpeechService() throws Exception {
        // With no service answering the text-to-speech intent, the plugin reports speech as
        // unavailable.
        assertFalse(call("isAvailable", "{}").getJSONObject("data").getBoolean("value"));
        ComponentName engine = new ComponentName("com.example.tts", "com.example.tts.Engine");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForService(engine, new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
        assertTrue(call("isAvailable", "{}").getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void speaksOnceAndTellsWhenDone() throws Exception {
        String done = WebLayer.post(activity.get(), "NativeSpeech", "addListener", "{\"eventName\":\"done\"}");
        assertTrue(speak("{\"text\":\"Hello there\",\"id\":\"s1\"}", TextToSpeech.SUCCESS, 1).getBoolean("success"));
        assertEquals(List.of("Hello there"), engine().getSpokenTextList());
        // A single utterance flushes whatever the engine was saying.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        List<JSONObject> events = WebLayer.messages(activity.get(), done);
        assertEquals(1, events.size());
        assertEquals("s1", events.get(0).getJSONObject("data").getString("id"));

        call("stop", "{}");
        assertTrue(engine().isStopped());
    }

    @Test
    public void longTextIsSpokenInChunksWithOneDone() throws Exception {
        String done = WebLayer.post(activity.get(), "NativeSpeech", "addListener", "{\"eventName\":\"done\"}");
        // 160 copies of a 50-character sentence, trimmed, give 7999 characters, more than one
        // engine input allows.
        String text = "Calls ring on every device that you signed in on. ".repeat(160).trim();
        speak("{\"text\":\"" + text + "\",\"id\":\"long\"}", TextToSpeech.SUCCESS, 1);
        List<String> chunks = engine().getSpokenTextList();
        assertEquals(3, chunks.size());
        // Each chunk stays at least 99 characters under the engine's input limit, and the first
        // ends on a space, so no word is split and the chunks join back into the exact text.
        for (String chunk : chunks) assertTrue(chunk.length() <= TextToSpeech.getMaxSpeechInputLength() - 99);
        assertTrue(chunks.get(0).endsWith(" "));
        assertEquals(text, String.join("", chunks));
        // Later chunks are queued behind earlier ones, yet only one done event, carrying the
        // request's id, is sent.
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
        List<JSONObject> events = WebLayer.messages(activity.get(), done);
        assertEquals(1, events.size());
        assertEquals("long", events.get(0).getJSONObject("data").getString("id"));
    }

    @Test
    public void blankTextResolvesWithoutTheEngine() throws Exception {
        assertTrue(call("speak", "{\"text\":\"   \"}").getBoolean("success"));
        // Blank text resolves without an engine ever being created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void missingLanguageFallsBackToTheDeviceDefaultAndTheRateIsClamped() throws Exception {
        // Only the device default locale is made available, so the unavailable requested language
        // falls back to it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        speak("{\"text\":\"Bonjour\",\"language\":\"tlh\",\"rate\":5}", TextToSpeech.SUCCESS, 1);
        assertEquals(Locale.getDefault(), engine().getCurrentLanguage());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        // A rate of 5 shows up as 200, the engine's stored form of the capped rate.
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void failedEngineRejectsEveryWaitingCallAsUnavailableNowAndLater() throws Exception {
        // The first speak is left pending so that two requests are waiting when the engine fails
        // to start.
        String first = WebLayer.post(activity.get(), "NativeSpeech", "speak", "{\"text\":\"Hello\"}");
        JSONObject second = speak("{\"text\":\"Again\"}", TextToSpeech.ERROR, 2);
        assertEquals("UNAVAILABLE", WebLayer.answer(activity.get(), first).getJSONObject("error").getString("code"));
        assertEquals("UNAVAILABLE", second.getJSONObject("error").getString("code"));
        // After the failure a later speak is rejected at once, and isAvailable reports false.
        assertEquals("UNAVAILABLE", call("speak", "{\"text\":\"Hello\"}").getJSONObject("error").getString("code"));
        assertFalse(call("isAvailable", "{}").getJSONObject("data").getBoolean("value"));
    }
}
