/*
 * Text-to-speech engine service that passes requests to a native library and streams its audio
 * back. onCreate starts the library from a tltts folder on external storage and loads a default
 * Chinese language. Each synthesis request reloads the language, and its variant string picks a
 * mode that is saved to tltts.ini and handed to the native side. onSynthesizeText stores the
 * callback in mCallback, and native code then calls audioCB with PCM chunks until it signals the
 * end.
 */
package com.galvonex.tlttsengine2;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Environment;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TLTTSEngine2TtsService extends TextToSpeechService 
{	
	@Override
	public void onCreate () {
		super.onCreate();
		mSharedPrefs = getSharedPreferences("TLTTSEngine2Settings",Context.MODE_PRIVATE);
		mInitResult = init(Environment.getExternalStorageDirectory().getAbsolutePath()+"/tltts");		
		if ( mInitResult != 0 )
		{
			Toast.makeText(getApplicationContext(), "TTS初始化失敗！", Toast.LENGTH_SHORT).show();
		}
		// Lower-case "twn" matches neither country, so the result is LANG_AVAILABLE and the stored
		// language becomes {"zho","TWN",""}.
		onLoadLanguage("zho", "twn", "");
	}
	@Override
	public void onDestroy() {
		shutdown();
		super.onDestroy();
	}
	
	@Override
	protected String[] onGetLanguage() {
		return mCurrentLanguage;
	}
	
	/**
	 * Writes the mode as decimal text plus CRLF and replaces the previous file;
	 * load_tltts_settings reads it back by trimming the first line.
	 */
	protected void save_tltts_settings(int mode)
	{
		try
		{
			String filename = "tltts.ini";
			FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write( Integer.toString(mode).getBytes() );
			fos.write("\r\n".getBytes());
			fos.close();
		}
		catch ( IOException ioe )
		{	
			ioe.printStackTrace();
		}
	}
	
	protected int load_tltts_settings()
	{
		int mode=0;
		try
		{
			String filename = "tltts.ini";
			
			FileInputStream fis = openFileInput(filename);
			DataInputStream dis = new DataInputStream(fis);
			
			String line = dis.readLine();
			if ( line != null )
			{
				mode=Integer.parseInt(line.trim());				
			}
			dis.close();
			fis.close();
		}
		catch ( IOException ioe )
		{
			ioe.printStackTrace();
		}
		return mode;
	}
	
	@Override
	protected int onIsLanguageAvailable(String lang, String country,
			String variant) {
		int isLanguage;
			
		// A variant "engine,gender" maps to mode (female ? 2 : 0) + (ctts ? 1 : 0). Any other
		// variant leaves the saved mode alone, and the saved mode, or 0, is then always passed to
		// setettsmode.
		if(variant.compareTo("ctts,male")==0)
		{
			save_tltts_settings(1);
		}
		else if(variant.compareTo("etts,male")==0)
		{
			save_tltts_settings(0);
		}
		else if(variant.compareTo("ctts,female")==0)
		{
			save_tltts_settings(3);
		}
		else if(variant.compareTo("etts,female")==0)
		{
			save_tltts_settings(2);
		}	
		setettsmode(load_tltts_settings());
		
		// Only the language and then the country are checked, never the variant; for example "eng"
		// with "GBR" gives LANG_AVAILABLE.
		if( !"eng".equals(lang) && !"zho".equals(lang) ) 
		{
			isLanguage = TextToSpeech.LANG_NOT_SUPPORTED;
		}
		else if ("USA".equals(country) || "TWN".equals(country)) 
		{
			isLanguage = TextToSpeech.LANG_COUNTRY_AVAILABLE;
		} 
		else 
		{
			isLanguage = TextToSpeech.LANG_AVAILABLE;
		} 

		return isLanguage;
	}

	@Override
	protected synchronized int onLoadLanguage(String lang, String country,
			String variant) {
		
		int loadResult = onIsLanguageAvailable(lang, country, variant);
		if (loadResult != TextToSpeech.LANG_NOT_SUPPORTED) {
			String loadCountry = country;
			// A match on language alone is stored with country "TWN", so onGetLanguage reports a
			// country even then.
			if (loadResult == TextToSpeech.LANG_AVAILABLE) {
				loadCountry = "TWN";
			}
			if (mCurrentLanguage == null ||
					!mCurrentLanguage[0].equals(lang) || 
					!mCurrentLanguage[1].equals(country)) {
				mCurrentLanguage = new String[] { lang, loadCountry, "" };  
			}
		}    
		return loadResult;
	}

	@Override
	protected void onStop() {
		stop();
		mStopRequested = true;
	}

	@Override
	protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) 
	{
		if (onLoadLanguage(request.getLanguage(), request.getCountry(), request.getVariant()) ==
			TextToSpeech.LANG_NOT_SUPPORTED) {
			callback.error();
			return;
		}
		// When startup init failed it is retried here, but this request still reports an error
		// either way; only later requests can succeed.
		if ( mInitResult != 0)
		{
			mInitResult = init(Environment.getExternalStorageDirectory().getAbsolutePath()+"/tltts");		
			if ( mInitResult != 0 )
			{
				Toast.makeText(getApplicationContext(), "TTS初始化失敗！", Toast.LENGTH_SHORT).show();
			}		
			callback.error();
			return; 
		}
		// audioCB reaches the callback through mCallback, so it must be set before
		// synthesizeText. synchronized stops concurrent requests overwriting it.
		mCallback=callback;
		
		setspeechrate(request.getSpeechRate());
		// The native audio must match this format: 16 kHz, 16-bit PCM, one channel.
		callback.start(SAMPLING_RATE_HZ, AudioFormat.ENCODING_PCM_16BIT, 1);

		synthesizeText(request.getText().getBytes());
	}	
	
	// called from native code with synthesized audio; a null buffer or -1 length ends the stream
	private void audioCB(byte[] buf, int len) 
	{
		if( buf==null || len==-1)
		{
			mCallback.done();
			return;
		}
		if( len > 0 ) 
		{
			// calculate the max audio buffer size with bytes
			int max =  mCallback.getMaxBufferSize();
			// Splits each native buffer into pieces no larger than the callback accepts; for
			// example, a max of 8192 and len 20000 give pieces of 8192, 8192 and 3616 bytes.
			for( int off = 0; off < len;) 
			{
				int sz = Math.min(max, len-off);
				mCallback.audioAvailable(buf, off, sz);
				off += sz;
			}
		}
	}			
	
	SynthesisCallback mCallback = null;

	// Preferences interface
	private SharedPreferences mSharedPrefs = null;

	private volatile boolean mStopRequested = false;

	/**
	 * volatile because onGetLanguage reads it without the lock that onLoadLanguage holds while
	 * replacing it.
	 */
	private volatile String[] mCurrentLanguage = null;	
	/**
	 * Native init status: 0 means ready, and the starting -1 counts as not initialised.
	 */
	private int mInitResult=-1;
	private static final int SAMPLING_RATE_HZ = 16000;
	private static final String TAG = TLTTSEngine2TtsService.class.getSimpleName();
	static { System.loadLibrary("ttstltts"); }
	
	// Native functions	
	private native int init(String path);
	private native void setspeechrate(int rate);
	private native void	shutdown();	
	private native void	stop();	
	private native void	synthesizeText(byte [] text);
	private native void setettsmode(int mode);
}
