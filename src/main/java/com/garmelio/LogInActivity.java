/*
 * Serves as either a log-in screen or an about screen, chosen by the boolean LogOrAbout extra of
 * the launching intent. In log-in mode the BLE and BT buttons return RESULT_OK with IntBLE (2) or
 * IntBT (1) under the BTBLE_Sel key, and tapping the main image also returns IntBLE. In about mode
 * the buttons and the prompt text are hidden, and tapping the image returns RESULT_CANCELED. Both
 * modes show the software version read from MainActivity.
 */
package com.garmelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class LogInActivity extends Activity
{
    private ImageView ShowView; // GUI view component
    private ImageButton BleBtn;
    private ImageButton BtBtn;
    private TextView APP_SWVerView;
    private TextView ContextView;
    /**
     * False means about mode; it is set from the launching intent in onCreate and read by the
     * image click handler.
     */
    private boolean LogInFlag = false;

    /**
     * Extra keys and result values shared with the activity that starts this one and reads its
     * result.
     */
    public static String LogOrAbout = "LogOrAbout";
    public static String BTBLE_Sel = "Selction";
    public static int IntBT = 1;
    public static int IntBLE = 2;

    //====================================================================
    // Activity Life Cycle onCreate.
    //====================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        // Hide status bar
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Assignment replaces any earlier visibility flags in these attributes with
        // SYSTEM_UI_FLAG_FULLSCREEN alone.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        window.setAttributes(params);

        // set version text view
        APP_SWVerView = (TextView)findViewById(R.id.SwVerview);
        APP_SWVerView.setTextColor(0xFFFFFFFF);
        // Reads MainActivity's static versionInfo, which must already be set; a name of 1.2 and a
        // code of 5 would show "SW Version: 1.2.5".
        APP_SWVerView.setText("SW Version: " + MainActivity.versionInfo.versionName + "." + MainActivity.versionInfo.versionCode);

        ContextView = (TextView) findViewById(R.id.typeview);
        ContextView.setTextColor(0xFFFFFFFF);

        Bundle bundle = this.getIntent().getExtras();
        // getBoolean yields false when the key is absent, which selects about mode.
        LogInFlag = bundle.getBoolean(LogOrAbout);

        // Select Bluetooth device
        BleBtn = (ImageButton) findViewById(R.id.bleimgbtn);
        BtBtn = (ImageButton) findViewById(R.id.btimgbtn);
        ShowView = (ImageView) findViewById(R.id.imgview);

        ShowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In log-in mode, tapping the image is a shortcut for the BLE choice.
                if (LogInFlag == true)
                {
                    // To Log In (Select bluetooth)
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(BTBLE_Sel, IntBLE);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                else
                {
                    // To about
                    Intent resultIntent = new Intent();
                    // About mode returns no selection; the empty intent carries no extras.
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
            }
        });

        if (LogInFlag == true)
        {
            // Show BLE/ BT and text
            BleBtn.setVisibility(View.VISIBLE);
            BtBtn.setVisibility(View.VISIBLE);
            ContextView.setVisibility(View.VISIBLE);

            // Listeners are attached only in log-in mode, so the hidden buttons in about mode have
            // none.
            BleBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(BTBLE_Sel, IntBLE);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });

            BtBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(BTBLE_Sel, IntBT);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
        }
        else
        {
            // Hide BLE/ BT and text
            BleBtn.setVisibility(View.INVISIBLE);
            BtBtn.setVisibility(View.INVISIBLE);
            ContextView.setVisibility(View.INVISIBLE);
        }
    }
}
