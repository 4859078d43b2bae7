/*
 * Shows a list of error entries handed in by the calling activity and lets the user type or scan a
 * model name. After a password check, it opens an email chooser with report files from the
 * DeltaKeypad folder attached. onCreate wires the views, fills the adapter from the intent extra,
 * and disables reporting when the parameter CSV is missing. The report button leads to the
 * password dialog, which then calls EmailSender. A barcode scan returns through onActivityResult
 * and fills the model name field, and the back button returns RESULT_OK carrying RETURN=NONE.
 */
package com.garmelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ReportAct extends Activity {

   
	public static final String TAG = "ReportAct";  
	public static String GetStr  = "Getstring";
	public static String RETURN   = "Result";
	public static String NONE = "None";
	private File inFile;
	private ListView errList;
	private ArrayAdapter<String> ErrAdapter;
	private EditText MNameEdt;
	private EditText PrEdt;
	/**
	 * Built at field initialisation with this activity as host; initiateScan starts the scanner,
	 * and its answer comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
	 */
	private IntentIntegrator integrator = new IntentIntegrator(this);
	private String[] MailReciever={"device-report@mail.example"};
	/**
	 * The text typed into the password dialog must equal this exactly before EmailSender runs.
	 */
	private String RerportPasWd =new String ("<REPORT_PASSWORD>");
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        setContentView(R.layout.report_view);
        
        //Remove Notification Bar       
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // Only the fullscreen flag is set, which hides the status bar while this screen is shown.
        winParams.systemUiVisibility =View.SYSTEM_UI_FLAG_FULLSCREEN;
        window.setAttributes(winParams);
        
        MNameEdt =  (EditText) findViewById( R.id.mdlnameedt);
        MNameEdt.setText("");    
        // Any touch clears the field, including prompt text left by a failed scan; returning false
        // lets the EditText still take focus and place the cursor.
        MNameEdt.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MNameEdt.setText("");    
				return false;
			}
        });
        
        errList = (ListView) findViewById(R.id.reportlist);
        ErrAdapter = new ArrayAdapter<String>(ReportAct.this, R.layout.message);
        errList.setAdapter(ErrAdapter); 
       
        Intent inParSet = getIntent();
        // Each string becomes one list row and later also names one email attachment, so the order
        // and text of these entries matter.
        ArrayList<String> ListRet = inParSet.getStringArrayListExtra(GetStr);  
        for(int i=0; i< ListRet.size(); i++)
        {
        	ErrAdapter.add(ListRet.get(i));
        }
                
        ImageButton BcodeBtn = (ImageButton) findViewById(R.id.barcodebtn);
        BcodeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				integrator.initiateScan(IntentIntegrator. ALL_CODE_TYPES);				
			}        	  
        });
        
        Button ReportBtn = (Button) findViewById(R.id.reportbtn);
        ReportBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String tes = MNameEdt.getText().toString();
				// Rejects both an empty name and the prompt text that a failed scan writes into
				// the field, so a cancelled scan shows the toast instead of the dialog.
				if(tes.equals("") || tes.equals(getString(R.string.rept_enter_modelname))) 
				{
					NoModelName( );
				}
				else
				{
					OpenPassWordDlg();
				}
			}   	  
        });
        
        Button BacktBtn = (Button) findViewById(R.id.backbtn);
        BacktBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent ReportRet = new Intent();
				// The caller reads the RETURN extra and gets NONE, whatever was typed or scanned.
				ReportRet.putExtra(RETURN, NONE);			
				setResult(RESULT_OK, ReportRet);	
				finish();	
			}   	  
        });        
        
        PrEdt  = (EditText) findViewById(R.id.prfileedt);
		// The parameter file name is INPUT_FILENAME with ".txt" swapped for ".csv", so "abc.txt"
		// becomes SD_PATH/DeltaKeypad/abc.csv; if it is absent, the report button is disabled and
		// neither the dialog nor the email can be reached.
		inFile = new File( MainActivity.SD_PATH + "/DeltaKeypad" + "/" + MainActivity.INPUT_FILENAME.replace(".txt",".csv"));
		if(inFile.exists())
	       {   
	       	PrEdt.setText(inFile.toString());
	       }
	       else
	       {   	    	   
	       	PrEdt.setText(getString(R.string.rept_par_notfound));
	       	ReportBtn.setEnabled(false);
	       }
        
    }
    private void OpenPassWordDlg(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(ReportAct.this);  
    	final EditText Pawd =new EditText (ReportAct.this);
    	 builder. setView(Pawd);
    	 builder.setTitle(getString(R.string.rept_enter_pswd));
    	 builder.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
    		         
    		@Override    
    		public void onClick(DialogInterface dialog, int which) 
    		{    
    			String pass = Pawd.getText().toString();
    			// A wrong password only dismisses the dialog, with no message and no retry.
    			if(pass.equals(RerportPasWd))EmailSender();
    			dialog.dismiss(); 
    		}    
    	 });
    	 builder.create().show(); 
    }
    private void NoModelName( )
    {
    	Toast.makeText(ReportAct.this,"Model name is empty", Toast.LENGTH_SHORT).show();
    }
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		// Only the scanner's request code is handled; results for any other request code are
		// ignored.
		switch (requestCode) {
        case IntentIntegrator.REQUEST_CODE:
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                // handle scan result
            	String result = scanResult.getContents();
            	// Null contents mean no code was read, so the field gets the prompt text, which
            	// the report button then treats as no model name.
            	if (result != null) { 
            		Toast.makeText(this, result, Toast.LENGTH_SHORT).show(); 
            		MNameEdt.setText(result);
            	}
            	else{ 
            		Toast.makeText(this, "Fail!", Toast.LENGTH_SHORT).show(); 
            		MNameEdt.setText(getString(R.string.rept_enter_modelname));
            	}
            }
            break;
    	}
	}
    private boolean EmailSender()
    {
    	
    	Intent mailCl = new Intent(Intent.ACTION_SEND_MULTIPLE);
    	mailCl.putExtra(Intent.EXTRA_EMAIL, MailReciever);
        mailCl.putExtra(Intent.EXTRA_SUBJECT, "Device Report: Model Name = "+ MNameEdt.getText());
        mailCl.putExtra(Intent.EXTRA_TEXT,   "Model Name : "+ MNameEdt.getText() + 
        		"\nPr. File   : "+ MainActivity.INPUT_FILENAME.replace(".txt",".csv")+
        		"\nErr Record : "+ MainActivity.ErrRec_FILENAME);
        // Attachments: parameter file, trend plot, error record and one file per listed error
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        // Attachments are added in a fixed order: the parameter CSV if present, the trend plot if
        // present, the error record without an existence check, then one file per list row.
        if(inFile.exists())imageUris.add(Uri.parse("file://" + MainActivity.SD_PATH+"/DeltaKeypad/"+MainActivity.INPUT_FILENAME.replace(".txt",".csv")));
    	
        File File1;
    	File1 = new File (MainActivity.SD_PATH + "/DeltaKeypad" + "/" + "TrendPlot" + ".csv");
        if(File1.exists())imageUris.add(Uri.parse("file://" + MainActivity.SD_PATH+"/DeltaKeypad/"+"TrendPlot.csv"));
        	
    	imageUris.add(Uri.parse("file://" + MainActivity.SD_PATH+"/DeltaKeypad/"+MainActivity.ErrRec_FILENAME));
    	int nub = ErrAdapter.getCount();     
        for(int i=0; i<nub; i++)
        {
        	// Newlines in a row become underscores and ".csv" is appended, so a row
        	// "E01\nOverload" maps to DeltaKeypad/E01_Overload.csv.
        	String Sr = ErrAdapter.getItem(i).replace("\n", "_")+".csv";      	
        	imageUris.add(Uri.parse("file://" + MainActivity.SD_PATH+"/DeltaKeypad/"+Sr));
        }
        
       
        
        mailCl.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        mailCl.setType("text/plain");
        // This second setType replaces the first, so the intent carries message/rfc822, which
        // steers the chooser toward email clients.
        mailCl.setType("message/rfc822");
    	startActivity(Intent.createChooser(mailCl, "Choose Email Client"));
    	return true;
    }
    /**
     * These lifecycle overrides only call the superclass, so the activity keeps no extra state
     * across start, stop, pause or destroy.
     */
    @Override
	public void onStart() 
    {
		super.onStart();	
		
	}
	@Override
	public void onStop() {
		super.onStop();

	} 
    @Override
    protected void onDestroy() {
            super.onDestroy();
    }

    @Override    
    protected void onPause() {        
    	super.onPause();       
    }

}
