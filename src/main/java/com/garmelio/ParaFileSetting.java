/*
 * Offers three choices and returns the one pressed to the activity that started it for a result.
 * The choice is an int extra under the key Get_Btn: READING_BTN_PRESS (0), LOAD_FILE_BTN_PRESS (2)
 * or COPY_BTN_PRESS (3). The result defaults to RESULT_CANCELED, so leaving without pressing a
 * button reports a cancel with no extra.
 */
package com.garmelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class ParaFileSetting extends Activity {
	public static final int READING_BTN_PRESS = 0;
	static final int LOAD_FILE_BTN_PRESS = 2;
	static final int COPY_BTN_PRESS = 3;
	/**
	 * Extra key the caller must use to read the choice; it is public static but not final.
	 */
	public  static String Get_Btn = "Get_Btn";
	
	private Button ReadingBtn;
	private Button LoadFileBtn;
	private Button CopyBtn;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
		// the custom title layout to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
	    setContentView(R.layout.parafilesetting);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.parset_title); 
	    // Default result, replaced only when one of the three buttons is pressed.
	    setResult(Activity.RESULT_CANCELED);
		
	    ReadingBtn = (Button) findViewById(R.id.readparabtn);
	    ReadingBtn.setOnClickListener(ReadingBtnClick);
	    
	    LoadFileBtn = (Button) findViewById(R.id.loadingfilebtn);
	    LoadFileBtn.setOnClickListener(LoadFileBtnClick);
	    
	    CopyBtn = (Button) findViewById(R.id.copybtn);
	    CopyBtn.setOnClickListener(CopyBtnClick);
	    
	}
	/**
	 * Each listener sets RESULT_OK with its own code and then finishes the activity.
	 */
	private OnClickListener ReadingBtnClick = new OnClickListener()
    {
        public void onClick(View v)
        {   	
        	Intent intent = new Intent();
        	intent.putExtra(Get_Btn, READING_BTN_PRESS);
    	    setResult(Activity.RESULT_OK,intent);
			finish(); 
        }
    };
    private OnClickListener LoadFileBtnClick = new OnClickListener()
    {
        public void onClick(View v)
        {
        	Intent intent = new Intent();
        	intent.putExtra(Get_Btn, LOAD_FILE_BTN_PRESS);
    	    setResult(Activity.RESULT_OK,intent);
			finish(); 
        }
    };
    
    private OnClickListener CopyBtnClick = new OnClickListener()
    {
        public void onClick(View v)
        {
        	Intent intent = new Intent();
        	intent.putExtra(Get_Btn, COPY_BTN_PRESS);
    	    setResult(Activity.RESULT_OK,intent);
			finish(); 
        }
    };
}
