/*
 * Shows a list of record names passed in the GetStr extra and hands the one picked back to the
 * caller. A row "ErrN\ntime" comes back as "ErrN_time", the name under which
 * MainActivity.Saving_Err_TrendPlotProgress writes that fault's trend file. A row and the Back
 * button both finish with RESULT_OK, so the caller can tell a pick from Back only by the NONE
 * value.
 */
package com.garmelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the records named in the extra GetStr. A row returns RESULT_OK with RETURN = the record's
 * file name without ".csv" ("\n" turned into "_"); Back returns RESULT_OK with RETURN = NONE.
 */
public class ErrRecord extends Activity
{
    public static String GetStr = "Getstring";
    public static String RETURN = "Result";
    public static String NONE = "None";

    //====================================================================
    // Activity Life Cycle onCreate.
    //====================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.err_record);

        final ArrayAdapter<String> records = new ArrayAdapter<String>(this, R.layout.message,
                getIntent().getStringArrayListExtra(GetStr));
        ListView ErrList = (ListView) findViewById(R.id.err_list);
        ErrList.setAdapter(records);
        ErrList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The "\n" that joins the error name and its time becomes "_", so
                // "Err5\n20200101-120000" returns "Err5_20200101-120000".
                ReturnRecord(records.getItem(position).replace("\n", "_"));
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ReturnRecord(NONE);
            }
        });
    }

    /**
     * Sets RESULT_OK for every outcome, so the caller must read the RETURN extra to learn what was
     * chosen.
     */
    private void ReturnRecord(String name)
    {
        Intent intent = new Intent();
        intent.putExtra(RETURN, name);
        setResult(RESULT_OK, intent);
        finish();
    }
}
