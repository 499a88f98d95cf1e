/*
 * Hands the caller a fixed sample sentence in the "sampleText" extra, with result code
 * LANG_AVAILABLE, and finishes at once without showing a layout.
 */
package com.galvonex.tlttsengine2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public class GetSampleText  extends Activity
{
	private static final String TAG = GetSampleText.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = "歡迎使用範例實驗室語音合成器版本4.0！ ";
		Intent returnData = new Intent();
		returnData.putExtra("sampleText", text);
		setResult(TextToSpeech.LANG_AVAILABLE, returnData );
		finish();
	}
}
