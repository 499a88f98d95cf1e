/*
 * Lets the user pick a voice and an engine with two pairs of radio buttons, then speaks the edit
 * box text through the system text-to-speech API. onCreate restores the buttons from the mode
 * number stored in tltts.ini and creates the TextToSpeech client. onInit enables the speak button
 * only when that client initialised. sayText packs the checked choices into the locale variant,
 * which the engine service turns back into a mode and saves, so the next launch shows the last
 * choice.
 */
package com.galvonex.tlttsengine2;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class EngineSettings extends Activity implements TextToSpeech.OnInitListener
{
	private EditText edit;
	private Button mButton;
    private TextToSpeech mTts;	
    private RadioButton RadioButton1,RadioButton2,RadioButton3,RadioButton4;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The mode holds both choices: modes 0 and 1 check radioButton1, modes 2 and 3 check
        // radioButton2, even modes check radioButton3 and odd modes radioButton4. Any other value
        // leaves the buttons as the layout sets them.
        int mode= load_tltts_settings();
        RadioButton1 = findViewById(R.id.radioButton1);
        RadioButton2 = findViewById(R.id.radioButton2);
        RadioButton4= findViewById(R.id.radioButton4);
        RadioButton3= findViewById(R.id.radioButton3);   		
        switch(mode)
    	{
    		case 0:
    			RadioButton1.setChecked(true);
    			RadioButton2.setChecked(false);
    			RadioButton3.setChecked(true);
    			RadioButton4.setChecked(false);
    			break;
    		case 1:
    			RadioButton1.setChecked(true);
    			RadioButton2.setChecked(false);
    			RadioButton3.setChecked(false);
    			RadioButton4.setChecked(true);
    			break;
    		case 2:
    			RadioButton1.setChecked(false);
    			RadioButton2.setChecked(true);
    			RadioButton3.setChecked(true);
    			RadioButton4.setChecked(false);
    			break;
    		case 3:
    			RadioButton1.setChecked(false);
    			RadioButton2.setChecked(true);
    			RadioButton3.setChecked(false);
    			RadioButton4.setChecked(true);
    			break;
    	}
        edit = findViewById(R.id.EditText01);
        // init tts library
        mTts = new TextToSpeech(this, this);
        mButton = findViewById(R.id.again_button);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sayText(String.valueOf(edit.getText()));
			}
		});
    }

    @Override
    public void onDestroy() {
        // free alloc ram.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        super.onDestroy();
    }
    
    // tts library init callback
    public void onInit(int status) {
    	// On failure the edit box gets an error message and the button stays disabled, so sayText
    	// cannot reach an unusable engine from the button.
    	if (status == TextToSpeech.SUCCESS) {
            edit.setText("歡迎使用範例實驗室語音合成器版本4.0！目前預設引擎是 "+mTts.getDefaultEngine());
            edit.selectAll();
            mButton.setEnabled(true);
        }
    	else
    	{
    		edit.setText("讀不到語音資料檔！");
    		mButton.setEnabled(false);
    	}
    }
    
	/**
	 * Returns 0 when the file is missing, because the open failure is caught, and also when the
	 * file is empty, because a null first line leaves mode unchanged.
	 */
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
	
    private void sayText(String text) {
    	String gender, engine;
    	
    	// An unchecked radioButton2 means male and an unchecked radioButton4 means etts, so only
    	// the checked buttons change these defaults.
    	gender="male";
    	engine="etts";	
    	if(RadioButton2.isChecked())
    		gender="female";
    	if(RadioButton4.isChecked())
    		engine="ctts";
        // For example, with radioButton2 and radioButton4 checked the variant is "ctts,female",
        // which the service saves as mode 3.
        mTts.setLanguage(new Locale("zh","TW",engine+","+gender));
    	mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

}
