/*
 * Speaks text aloud through Android's TextToSpeech engine for the web layer, preferring a German
 * voice. load, speak and isAvailable create the engine when it is missing; its init callback sets
 * the language, installs a progress listener and plays any text speak parked while the engine was
 * starting. speakInternalLocked splits long text into chunks, queues them as one sequence and
 * remembers the last chunk's id so only its completion reports done. State changes go out as
 * "ttsState" events carrying a speaking flag and a reason; shared fields are guarded by ttsLock,
 * with volatile flags for reads outside it.
 */
package de.dranorix.offline;

import android.content.Context;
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
import java.util.concurrent.atomic.AtomicLong;

@CapacitorPlugin(name = "DranorixTts")
public class DranorixTtsPlugin extends Plugin {
    private static final float DEFAULT_RATE = 0.95f;
    private static final float MIN_RATE = 0.5f;
    private static final float MAX_RATE = 2.0f;
    /**
     * Upper bound on chunk length; the engine's maximum input length minus 100, floored at 500,
     * can lower it further.
     */
    private static final int SAFE_CHUNK_LIMIT = 3500;

    private final Object ttsLock = new Object();
    /**
     * Gives each chunk a unique id, so callbacks from an older sequence never match the
     * finalUtteranceId of a newer one.
     */
    private final AtomicLong utteranceCounter = new AtomicLong(0);
    private TextToSpeech tts = null;
    private volatile boolean ttsReady = false;
    private volatile boolean ttsInitFailed = false;
    private volatile boolean germanAvailable = false;
    private volatile boolean speaking = false;
    /**
     * Only the latest text requested during initialization is kept; a second speak before
     * readiness replaces the first.
     */
    private String pendingText = null;
    private float pendingRate = DEFAULT_RATE;
    /**
     * Id of the last chunk of the current sequence, compared in the done, stop and error
     * callbacks; null means no sequence is tracked.
     */
    private volatile String finalUtteranceId = null;

    @Override
    public void load() {
        super.load();
        ensureInitialized();
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Whitespace-only text is trimmed to empty and resolves with ok false and reason empty.
        text = text == null ? "" : text.trim();
        if (text.isEmpty()) {
            JSObject res = new JSObject();
            res.put("ok", false);
            res.put("speaking", false);
            res.put("reason", "empty");
            call.resolve(res);
            return;
        }

        Double rateParam = call.getDouble("rate", (double) DEFAULT_RATE);
        // Rate is clamped to 0.5–2.0, so 3.0 becomes 2.0 and 0.1 becomes 0.5; NaN or infinity
        // falls back to 0.95.
        float rate = clampRate(rateParam == null ? DEFAULT_RATE : rateParam.floatValue());

        synchronized (ttsLock) {
            // Rebuilds the engine when it is gone, as after handleOnDestroy; a recorded init
            // failure is not retried here, so speak reports unavailable.
            if (tts == null && !ttsInitFailed) {
                ensureInitializedLocked();
            }
            if (ttsInitFailed) {
                JSObject res = new JSObject();
                res.put("ok", false);
                res.put("speaking", false);
                res.put("reason", "unavailable");
                call.resolve(res);
                return;
            }
            // The engine exists but its init callback has not run: the text is parked for that
            // callback, and the call resolves at once with queued true rather than when speech
            // starts.
            if (!ttsReady) {
                pendingText = text;
                pendingRate = rate;
                speaking = true;
                emitTtsState(true, "queued");
                JSObject queued = new JSObject();
                queued.put("ok", true);
                queued.put("speaking", true);
                queued.put("queued", true);
                call.resolve(queued);
                return;
            }
            // ok only says whether every chunk was accepted into the engine's queue.
            boolean ok = speakInternalLocked(text, rate);
            JSObject res = new JSObject();
            res.put("ok", ok);
            res.put("speaking", ok);
            call.resolve(res);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        synchronized (ttsLock) {
            // Clearing finalUtteranceId before tts.stop makes the interrupted-stop callbacks of
            // the old chunks return early, so the single stopped event comes from this method.
            pendingText = null;
            finalUtteranceId = null;
            speaking = false;
            if (tts != null) {
                try {
                    tts.stop();
                } catch (Exception ignore) {
                    // ignore TTS stop errors
                }
            }
        }
        emitTtsState(false, "stopped");
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("speaking", false);
        call.resolve(res);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // Creation is asynchronous, so the first call usually reports initializing true until the
        // init callback sets ttsReady.
        ensureInitialized();
        boolean engineSpeaking = false;
        synchronized (ttsLock) {
            if (tts != null && ttsReady) {
                try {
                    engineSpeaking = tts.isSpeaking();
                } catch (Exception ignore) {
                    // ignore TTS state read errors
                }
            }
        }
        JSObject res = new JSObject();
        res.put("available", ttsReady);
        res.put("germanAvailable", germanAvailable);
        // Combines the tracked flag, which is also true for parked text, with the engine's own
        // report.
        res.put("speaking", speaking || engineSpeaking);
        res.put("initializing", !ttsReady && !ttsInitFailed);
        call.resolve(res);
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (ttsLock) {
            pendingText = null;
            finalUtteranceId = null;
            speaking = false;
            // With ttsReady false and tts null, a late init callback returns early, and the next
            // load or speak builds a fresh engine.
            ttsReady = false;
            if (tts != null) {
                try {
                    tts.stop();
                    tts.shutdown();
                } catch (Exception ignore) {
                    // ignore TTS shutdown errors
                }
                tts = null;
            }
        }
        super.handleOnDestroy();
    }

    private void ensureInitialized() {
        synchronized (ttsLock) {
            ensureInitializedLocked();
        }
    }

    /**
     * Caller must hold ttsLock. Returns right after constructing the engine; readiness, language
     * and the listener are set only when the init callback runs, while a missing context is
     * recorded as failure immediately.
     */
    private void ensureInitializedLocked() {
        if (tts != null) return;
        Context ctx = getContext();
        if (ctx == null) {
            ttsInitFailed = true;
            return;
        }
        ttsInitFailed = false;
        tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
            synchronized (ttsLock) {
                // The engine may have been destroyed before its initialization finished; then
                // nothing is configured.
                if (tts == null) return;
                if (status == TextToSpeech.SUCCESS) {
                    // Tries German for Germany first, then generic German; germanAvailable is
                    // false only when the second result still reports missing data or no support.
                    int langResult = tts.setLanguage(Locale.GERMANY);
                    if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        langResult = tts.setLanguage(Locale.GERMAN);
                    }
                    germanAvailable =
                        langResult != TextToSpeech.LANG_MISSING_DATA &&
                        langResult != TextToSpeech.LANG_NOT_SUPPORTED;

                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            // onStart fires for each chunk, so "started" can be emitted several
                            // times per sequence in addition to the one from speakInternalLocked.
                            speaking = true;
                            emitTtsState(true, "started");
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // Intermediate chunks finishing do nothing; only the tracked last
                            // chunk ends the speaking state.
                            if (utteranceId != null && utteranceId.equals(finalUtteranceId)) {
                                finalUtteranceId = null;
                                speaking = false;
                                emitTtsState(false, "done");
                            }
                        }

                        @Override
                        @Deprecated
                        public void onError(String utteranceId) {
                            handleUtteranceError(utteranceId);
                        }

                        @Override
                        public void onError(String utteranceId, int errorCode) {
                            handleUtteranceError(utteranceId);
                        }

                        @Override
                        public void onStop(String utteranceId, boolean interrupted) {
                            // Interrupted stops of chunks other than the tracked last one are
                            // ignored, which covers the flush of a superseded sequence; any other
                            // stop ends the speaking state.
                            if (interrupted && (utteranceId == null || !utteranceId.equals(finalUtteranceId))) {
                                return;
                            }
                            finalUtteranceId = null;
                            speaking = false;
                            emitTtsState(false, "stopped");
                        }
                    });

                    ttsReady = true;
                    ttsInitFailed = false;
                    // Plays text parked by speak during initialization, still inside the lock.
                    if (pendingText != null) {
                        String queuedText = pendingText;
                        float queuedRate = pendingRate;
                        pendingText = null;
                        speakInternalLocked(queuedText, queuedRate);
                    }
                    return;
                }
                // Any non-success status marks the engine as failed, so speak answers unavailable
                // from now on and parked text is dropped.
                ttsReady = false;
                ttsInitFailed = true;
                germanAvailable = false;
                pendingText = null;
                finalUtteranceId = null;
                speaking = false;
                emitTtsState(false, "init_failed");
            }
        });
    }

    private void handleUtteranceError(String utteranceId) {
        boolean shouldEmit = false;
        synchronized (ttsLock) {
            // Reports only when something is still considered speaking or the failing id is the
            // last chunk; the event is sent after leaving the lock.
            if (speaking || (utteranceId != null && utteranceId.equals(finalUtteranceId))) {
                finalUtteranceId = null;
                speaking = false;
                shouldEmit = true;
            }
        }
        if (shouldEmit) {
            emitTtsState(false, "error");
        }
    }

    private boolean speakInternalLocked(String text, float rate) {
        if (tts == null || !ttsReady) return false;
        try {
            // Clearing the id before tts.stop keeps the stop callbacks of the old sequence from
            // ending the new one.
            finalUtteranceId = null;
            tts.stop();
            tts.setSpeechRate(rate);
            tts.setPitch(1.0f);
            int maxInputLength = TextToSpeech.getMaxSpeechInputLength();
            // An engine limit of 4000 gives min(3500, max(500, 3900)) = 3500; a limit of 400 gives
            // max(500, 300) = 500.
            int chunkLen = Math.min(SAFE_CHUNK_LIMIT, Math.max(500, maxInputLength - 100));
            List<String> chunks = splitIntoChunks(text, chunkLen);
            if (chunks.isEmpty()) {
                speaking = false;
                return false;
            }

            String lastUtteranceId = null;
            boolean allOk = true;
            for (int i = 0; i < chunks.size(); i++) {
                String id = "dranorix-tts-" + utteranceCounter.incrementAndGet();
                if (i == chunks.size() - 1) {
                    lastUtteranceId = id;
                    finalUtteranceId = id;
                }
                // The first chunk flushes anything still queued in the engine; the rest are
                // appended so they play in order.
                int queueMode = i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                int result = tts.speak(chunks.get(i), queueMode, null, id);
                if (result != TextToSpeech.SUCCESS) {
                    allOk = false;
                    break;
                }
            }

            // A rejected chunk aborts the whole sequence and reports an error.
            if (!allOk || lastUtteranceId == null) {
                finalUtteranceId = null;
                // Chunks queued before the rejected one are stopped, so nothing plays after the error.
                tts.stop();
                speaking = false;
                emitTtsState(false, "error");
                return false;
            }

            // "started" goes out immediately, before the engine's own onStart callback.
            speaking = true;
            emitTtsState(true, "started");
            return true;
        } catch (Exception err) {
            finalUtteranceId = null;
            speaking = false;
            emitTtsState(false, "error");
            return false;
        }
    }

    private void emitTtsState(boolean isSpeaking, String reason) {
        JSObject data = new JSObject();
        data.put("speaking", isSpeaking);
        data.put("reason", reason);
        notifyListeners("ttsState", data);
    }

    private static float clampRate(float rate) {
        if (Float.isNaN(rate) || Float.isInfinite(rate)) return DEFAULT_RATE;
        return Math.max(MIN_RATE, Math.min(MAX_RATE, rate));
    }

    /**
     * Cuts after the latest '.', '!', '?' or newline in the second half of a maxLen window, else
     * at the last space at or beyond half, else hard at maxLen; maxLen 10 turns "Hallo Welt. Wie
     * geht es" into "Hallo", "Welt.", "Wie geht", "es".
     */
    private static List<String> splitIntoChunks(String text, int maxLen) {
        List<String> chunks = new ArrayList<>();
        String remaining = text.trim();
        while (!remaining.isEmpty()) {
            if (remaining.length() <= maxLen) {
                chunks.add(remaining);
                break;
            }
            int splitAt = -1;
            int minSplit = maxLen / 2;
            for (int i = maxLen; i >= minSplit; i--) {
                char ch = remaining.charAt(i - 1);
                if (ch == '.' || ch == '!' || ch == '?' || ch == '\n') {
                    splitAt = i;
                    break;
                }
            }
            if (splitAt == -1) {
                // lastIndexOf searches from index maxLen, so a space exactly at maxLen still
                // allows a chunk of full length.
                int space = remaining.lastIndexOf(' ', maxLen);
                splitAt = space >= minSplit ? space : maxLen;
            }
            // Trimming drops the cut-point whitespace, and empty pieces are skipped so no blank
            // utterance is queued.
            String chunk = remaining.substring(0, splitAt).trim();
            if (!chunk.isEmpty()) {
                chunks.add(chunk);
            }
            remaining = remaining.substring(splitAt).trim();
        }
        return chunks;
    }
}
