/*
 * Tests the DranorixTts plugin against Robolectric's TextToSpeech shadow. start() creates the web
 * layer, listens for "ttsState" events and takes the engine the plugin built, whose init callback
 * the tests then fire by hand. That makes it possible to check that speech asked for before init
 * is queued and spoken once init succeeds. State events are read in order as "speaking reason"
 * strings. Long text is expected in chunks of at most 3500 characters, cut at a sentence end, else
 * at a space, else hard.
 */
package de.dranorix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;

import de.dranorix.offline.example.WebLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DranorixTtsTest {
    private static final String TTS = "DranorixTts";
    private WebLayer web;
    private String states;
    private TextToSpeech engine;

    private void start() {
        web = WebLayer.start();
        states = web.listen(TTS, "ttsState");
        // Must follow WebLayer.start() directly so the last instance is the plugin's engine;
        // calling start() again replaces it with the new one.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private JSObject call(String method, String json) {
        return web.call(TTS, method, json).getJSObject("data");
    }

    /**
     * Formats the next state event, for example "true queued", so that a sequence of events can be
     * compared as short strings.
     */
    private String state() {
        JSObject state = web.next(states).getJSObject("data");
        return state.getBool("speaking") + " " + state.getString("reason");
    }

    /**
     * Returns only the texts this call added to the engine; the sublist is copied because subList
     * is a view of the shadow's list.
     */
    private List<String> spoken(String text) {
        int before = shadowOf(engine).getSpokenTextList().size();
        assertTrue(call("speak", new JSObject().put("text", text).toString()).getBool("ok"));
        List<String> all = shadowOf(engine).getSpokenTextList();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    @Test
    public void speechWaitsForTheEngineThenSpeaksGermanInChunks() {
        // German must be marked available before the engine is created for germanAvailable to be
        // true later.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        start();
        JSObject available = call("isAvailable", "{}");
        // Before onInit the plugin reports not available but initializing.
        assertFalse(available.getBool("available"));
        assertTrue(available.getBool("initializing"));

        StringBuilder text = new StringBuilder();
        // Each sentence is 27 characters, so the text is 5400 characters, 5399 once trimmed: too
        // long for one 3500-character chunk, split into two at a sentence end.
        for (int i = 0; i < 200; i++) text.append("Satz Nummer ").append(1000 + i).append(" ist hier. ");
        JSObject queued = call("speak", new JSObject().put("text", text.toString()).put("rate", 3.0).toString());
        assertTrue(queued.getBool("queued"));
        assertEquals("true queued", state());

        // A successful init makes the plugin speak the queued text.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> chunks = shadowOf(engine).getSpokenTextList();
        assertEquals(2, chunks.size());
        assertTrue(chunks.get(0).length() <= 3500 && chunks.get(0).endsWith("."));
        // Joining with single spaces rebuilds the trimmed text, so the space at the cut is dropped
        // and nothing else is lost.
        assertEquals(text.toString().trim(), String.join(" ", chunks));
        // QUEUE_ADD makes the second chunk follow the first instead of replacing it.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).getQueueMode());
        // The requested rate of 3.0 must arrive as 200 in the engine's private mParams bundle,
        // read here by reflection.
        assertEquals(200, ((Bundle) ReflectionHelpers.getField(engine, "mParams")).getInt("rate"));
        assertEquals(Locale.GERMANY, shadowOf(engine).getCurrentLanguage());
        assertEquals("true started", state());
        // The engine speaks both chunks; only the last one's end ends the speech.
        assertEquals("true started", state());
        assertEquals("true started", state());
        assertEquals("false done", state());
        JSObject ready = call("isAvailable", "{}");
        assertTrue(ready.getBool("available"));
        assertTrue(ready.getBool("germanAvailable"));
        assertFalse(ready.getBool("speaking"));

        // stop answers speaking false, emits "false stopped" and stops the engine.
        JSObject stopped = call("stop", "{}");
        assertFalse(stopped.getBool("speaking"));
        assertEquals("false stopped", state());
        assertTrue(shadowOf(engine).isStopped());
    }

    @Test
    public void emptyTextEngineErrorsAndAFailedInitAnswerAsTheCodeSays() {
        start();
        // Whitespace-only text is refused with reason "empty" and emits no state; the next state
        // belongs to "Hallo".
        assertEquals("empty", call("speak", "{\"text\":\"   \"}").getString("reason"));
        call("speak", "{\"text\":\"Hallo\"}");
        assertEquals("true queued", state());
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // "dranorix-tts-1" is the utterance id the plugin is expected to give its first speech; an
        // error on it ends speech with reason "error".
        shadowOf(engine).getUtteranceProgressListener().onError("dranorix-tts-1", TextToSpeech.ERROR_NETWORK);
        assertEquals("true started", state());
        assertEquals("false error", state());

        // A fresh web layer and engine, so this init failure does not touch the first engine.
        start();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("false init_failed", state());
        assertEquals("unavailable", call("speak", "{\"text\":\"Hallo\"}").getString("reason"));
        JSObject available = call("isAvailable", "{}");
        assertFalse(available.getBool("available"));
        assertFalse(available.getBool("initializing"));
    }

    @Test
    public void longTextIsCutAtSentencesThenSpacesThenHard() {
        start();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // 1000 words with no sentence end, 4999 characters: the cut falls at a space, giving 700
        // words (3499 characters) and then 1499 characters.
        String words = "wort ".repeat(1000).trim();
        List<String> byWords = spoken(words);
        assertEquals(2, byWords.size());
        assertEquals(3499, byWords.get(0).length());
        assertEquals(words, String.join(" ", byWords));

        // With no spaces at all, 8000 characters are cut hard into 3500, 3500 and 1000.
        List<String> hard = spoken("a".repeat(8000));
        assertEquals(List.of(3500, 3500, 1000), List.of(hard.get(0).length(), hard.get(1).length(), hard.get(2).length()));
        assertEquals(1, spoken("Ein kurzer Satz.").size());
    }
}
