/*
 * Robolectric tests for the TTS service: its language support answers, a voice variant that the
 * settings screen reads back, chunked synthesis, recovery when voice data is missing, and stopping
 * mid-request. synthesize builds a request, runs onSynthesizeText on the test thread and returns
 * the Recorder that captured the output. Voice data counts as present when a "tltts" directory
 * exists on external storage, so tests that expect success create it before setting up the
 * service. The onAudio hook lets a test act while audio is being delivered.
 */
package com.galvonex.tlttsengine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TLTTSEngine2TtsServiceTest {

    /** Runs on each chunk of audio, as the framework's thread would while a request speaks. */
    private Runnable onAudio = () -> { };

    /** Records what the service hands to the TTS framework. */
    class Recorder implements SynthesisCallback {
        /**
         * Only start, done and error go into the list; audio chunks are counted in bytes, so the
         * event list stays short.
         */
        final List<String> events = new ArrayList<>();
        /**
         * bytes is the total audio length; largestChunk is the biggest single chunk, which is
         * checked against getMaxBufferSize.
         */
        int bytes, largestChunk;

        public int getMaxBufferSize() { return 1000; }
        public int start(int rate, int format, int channels) {
            events.add("start " + rate + " " + format + " " + channels);
            return TextToSpeech.SUCCESS;
        }
        public int audioAvailable(byte[] buf, int offset, int length) {
            bytes += length;
            largestChunk = Math.max(largestChunk, length);
            // This runs after the chunk is counted, so a stop triggered here still includes the
            // current chunk.
            onAudio.run();
            return TextToSpeech.SUCCESS;
        }
        public int done() { events.add("done"); return TextToSpeech.SUCCESS; }
        public void error() { events.add("error"); }
        public void error(int code) { events.add("error"); }
        /**
         * Both status queries always return false.
         */
        public boolean hasStarted() { return false; }
        public boolean hasFinished() { return false; }
    }

    /**
     * The expected start event is 16000 Hz, 16-bit PCM, mono.
     */
    private static final String START = "start 16000 " + AudioFormat.ENCODING_PCM_16BIT + " 1";

    private Recorder synthesize(TLTTSEngine2TtsService service, String text, String lang, int rate) {
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        // setLanguage and setSpeechRate are not public, so they are called by reflection; the
        // country is fixed to TWN and the variant is left empty.
        ReflectionHelpers.callInstanceMethod(request, "setLanguage",
                from(String.class, lang), from(String.class, "TWN"), from(String.class, ""));
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", from(int.class, rate));
        Recorder callback = new Recorder();
        // This runs synchronously, so the callback is complete when the call returns.
        service.onSynthesizeText(request, callback);
        return callback;
    }

    private static File voiceData() {
        return new File(Environment.getExternalStorageDirectory(), "tltts");
    }

    @Test
    public void reportsSupportedLanguages() {
        TLTTSEngine2TtsService service = Robolectric.setupService(TLTTSEngine2TtsService.class);
        // Only the first two entries, zho and TWN, are checked.
        assertEquals(Arrays.asList("zho", "TWN"), Arrays.asList(service.onGetLanguage()).subList(0, 2));
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", ""));
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("zho", "TWN", ""));
        // zho/HKG matches the language but not the country.
        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("zho", "HKG", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("fra", "FRA", ""));
    }

    @Test
    public void savedVoiceChoiceShowsOnSettingsScreen() {
        TLTTSEngine2TtsService service = Robolectric.setupService(TLTTSEngine2TtsService.class);
        // The settings screen then shows buttons 2 and 3, so the choice stored with "etts,female"
        // survives the second call's empty variant.
        service.onIsLanguageAvailable("zho", "TWN", "etts,female");
        service.onIsLanguageAvailable("zho", "TWN", "");

        EngineSettings settings = Robolectric.buildActivity(EngineSettings.class).setup().get();
        assertTrue(EngineSettingsTest.checked(settings, R.id.radioButton2)
                && EngineSettingsTest.checked(settings, R.id.radioButton3));
    }

    @Test
    public void synthesizesTextInChunksThenDone() {
        voiceData().mkdirs();
        TLTTSEngine2TtsService service = Robolectric.setupService(TLTTSEngine2TtsService.class);
        // "ab" at rate 100 is the baseline for the comparisons below.
        Recorder callback = synthesize(service, "ab", "zho", 100);

        assertEquals(Arrays.asList(START, "done"), callback.events);
        assertTrue(callback.bytes > 0);
        assertTrue(callback.largestChunk <= callback.getMaxBufferSize());
        // Longer text gives more audio, and rate 200 gives less than rate 100.
        assertTrue(synthesize(service, "abcd", "zho", 100).bytes > callback.bytes);
        assertTrue(synthesize(service, "ab", "zho", 200).bytes < callback.bytes);
        // An unsupported language yields only an error, with no start event.
        assertEquals(Arrays.asList("error"), synthesize(service, "ab", "fra", 100).events);
    }

    @Test
    public void missingVoiceDataFailsUntilRetriedInitSucceeds() {
        TLTTSEngine2TtsService service = Robolectric.setupService(TLTTSEngine2TtsService.class);
        // Setting up without the voice directory shows an init-failure toast.
        assertEquals("TTS初始化失敗！", ShadowToast.getTextOfLatestToast());

        // The failed request shows a second toast.
        assertEquals(Arrays.asList("error"), synthesize(service, "ab", "zho", 100).events);
        assertEquals(2, ShadowToast.shownToastCount());

        voiceData().mkdirs();
        // Right after the directory appears, the next request still fails but shows no new toast;
        // only the request after that succeeds.
        assertEquals(Arrays.asList("error"), synthesize(service, "ab", "zho", 100).events);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList(START, "done"), synthesize(service, "ab", "zho", 100).events);
    }

    @Test
    public void stopEndsSynthesisEarly() {
        voiceData().mkdirs();
        TLTTSEngine2TtsService service = Robolectric.setupService(TLTTSEngine2TtsService.class);
        int whole = synthesize(service, "abcdef", "zho", 100).bytes;

        // onStop is called from inside audio delivery; the request still ends with done, but with
        // fewer bytes than the full run.
        onAudio = service::onStop;
        Recorder callback = synthesize(service, "abcdef", "zho", 100);

        assertEquals(Arrays.asList(START, "done"), callback.events);
        assertTrue(callback.bytes < whole);
    }
}
