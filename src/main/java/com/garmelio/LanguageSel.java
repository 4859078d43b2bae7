/*
 * Shows three buttons and returns the choice to the calling activity as an integer extra under the
 * Get_Language key: 1 for EngBtn, 2 for TchBtn and 3 for SchBtn. The result is preset to
 * RESULT_CANCELED in onCreate, so leaving by any other route reports no choice. Each button
 * replaces that preset with RESULT_OK and its number, then finishes the activity.
 */
package com.garmelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class LanguageSel extends Activity
{
    private Button EngBtn;
    private Button TchBtn;
    private Button SchBtn;

    /** Result extra key */
    public static String Get_Language;

    //=========================================================================================
    // Value : EngBtnClick.
    //=========================================================================================
    private View.OnClickListener EngBtnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A fresh Intent carries only this choice back to the caller; the delivered result
            // holds the value 1.
            Intent intent = new Intent();
            intent.putExtra(Get_Language, 1);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    //=========================================================================================
    // Value : TchBtnClick.
    //=========================================================================================
    private View.OnClickListener TchBtnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            // Value 2 marks TchBtn.
            intent.putExtra(Get_Language, 2);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    //=========================================================================================
    // Value : SchBtnClick.
    //=========================================================================================
    private View.OnClickListener SchBtnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            // Value 3 marks SchBtn.
            intent.putExtra(Get_Language, 3);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    //=========================================================================================
    // Activity onCreate(Bundle savedInstanceState){}
    //=========================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, and setFeatureInt after it, for the
        // custom title layout to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.language_sel);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lansel_title);
        // Preset so that any exit other than one of the three buttons, such as Back, returns
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED); // call back function set

        EngBtn = (Button) findViewById(R.id.engbtn);
        EngBtn.setOnClickListener(EngBtnClick);

        TchBtn = (Button) findViewById(R.id.tchbtn);
        TchBtn.setOnClickListener(TchBtnClick);

        SchBtn = (Button) findViewById(R.id.schbtn);
        SchBtn.setOnClickListener(SchBtnClick);
    }
}
