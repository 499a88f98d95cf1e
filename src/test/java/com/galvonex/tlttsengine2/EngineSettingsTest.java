/*
 * Robolectric tests for the EngineSettings activity: it restores a saved voice choice from a
 * private file when it starts, it updates the text box and speak button when the engine reports
 * its init status, and it speaks the typed text with the chosen voice. The activity's TextToSpeech
 * is driven through ShadowTextToSpeech. initTts grabs the most recently created instance, so it
 * only works after the activity has been built.
 */
package com.galvonex.tlttsengine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EngineSettingsTest {

    /**
     * Throws ClassCastException if the id is not a RadioButton; TLTTSEngine2TtsServiceTest also
     * uses this helper.
     */
    static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Replays onInit on the last created instance, so it can be called again with a different
     * status to move the activity between states.
     */
    private static TextToSpeech initTts(int status) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
        return tts;
    }

    @Test
    public void restoresSavedVoiceChoice() throws Exception {
        EngineSettings activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
        // When no saved file exists, the defaults are radioButton1 and radioButton3.
        assertTrue(checked(activity, R.id.radioButton1) && checked(activity, R.id.radioButton3));

        // Mode 0 is MODE_PRIVATE, so this overwrites tltts.ini. A saved value of 3 is expected to
        // select radioButton2 and radioButton4.
        try (FileOutputStream out = activity.openFileOutput("tltts.ini", 0)) {
            out.write("3\r\n".getBytes());
        }
        // The activity is rebuilt so that its startup reads the file again.
        activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
        assertTrue(checked(activity, R.id.radioButton2) && checked(activity, R.id.radioButton4));
        assertFalse(checked(activity, R.id.radioButton1) || checked(activity, R.id.radioButton3));
    }

    @Test
    public void initResultSetsTextAndButton() {
        // The welcome text is expected to end with whatever default engine is stored here.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.TTS_DEFAULT_SYNTH, "com.galvonex.tlttsengine2");
        EngineSettings activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
        EditText edit = activity.findViewById(R.id.EditText01);
        Button button = activity.findViewById(R.id.again_button);
        // The speak button stays disabled until the engine reports init.
        assertFalse(button.isEnabled());

        initTts(TextToSpeech.SUCCESS);
        assertTrue(edit.getText().toString().startsWith("歡迎使用"));
        assertTrue(edit.getText().toString().endsWith("目前預設引擎是 com.galvonex.tlttsengine2"));
        assertTrue(button.isEnabled());

        // A second callback on the same instance replaces the text and disables the button again,
        // so each status overwrites the one before it.
        initTts(TextToSpeech.ERROR);
        assertEquals("讀不到語音資料檔！", edit.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void speakButtonSpeaksTextWithChosenVoice() {
        EngineSettings activity = Robolectric.buildActivity(EngineSettings.class).setup().get();
        // Init has to succeed first, so that the button is enabled before the click.
        TextToSpeech tts = initTts(TextToSpeech.SUCCESS);
        ((RadioButton) activity.findViewById(R.id.radioButton2)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.radioButton4)).setChecked(true);
        ((EditText) activity.findViewById(R.id.EditText01)).setText("你好");

        activity.findViewById(R.id.again_button).performClick();

        ShadowTextToSpeech shadow = shadowOf(tts);
        assertEquals("你好", shadow.getLastSpokenText());
        // With buttons 2 and 4 checked, the chosen voice arrives as the locale variant
        // "ctts,female" on zh_TW.
        assertEquals(new Locale("zh", "TW", "ctts,female"), shadow.getCurrentLanguage());
        // QUEUE_FLUSH means new text cuts off any speech already queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadow.getQueueMode());
    }
}
