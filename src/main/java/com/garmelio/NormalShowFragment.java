/*
 * Shows a drive's live readings and its run, direction, stop and reset buttons, with all data kept
 * in and sent through the host MainActivity. Once the activity is created, SetComponent binds the
 * views and NormalHandler is registered with the activity. A message with what 5 repaints the
 * readings and button colours from the activity's fields, and what 3 re-enables the buttons and
 * restarts the timer. The buttons and the command-frequency editor stop the timer, fill the
 * activity's six-byte SendBuf and pass it to HandleSendBuf. The buttons stay disabled until a what
 * 3 message arrives.
 */
package com.garmelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

@SuppressLint("ClickableViewAccessibility") public class NormalShowFragment extends Fragment {
	
	/**
	 * Host activity, cast in onAttach. Every handler here reads or writes its public fields, so
	 * attaching to any other activity throws ClassCastException.
	 */
	MainActivity mainActivity;
	
	/**
	 * Value passed on each W_E_StartTimer call in this fragment; its unit is decided by
	 * MainActivity.
	 */
	private int TimerCnt = 25;
	
	private TextView  FWVerView;
	private TextView  DevInfoView;
	
	private EditText   CmdFrqEdt;
    private EditText   OutFrqEdt;
	private EditText   OutAmpEdt;
	private EditText   DCBusEdt;
	private EditText   OutVolEdt;
	
	private Button RUNBtn;
	private Button FWREBtn;
	private Button STOPBtn;
	private Button RESETBtn;
	
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("=====>", "NormalShowFragment onAttach");
        mainActivity = (MainActivity) activity; //此变量获得主活动
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d("=====>", "NormalShowFragment onCreateView");
    	return inflater.inflate(R.layout.frg_normalshow, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	 super.onActivityCreated(savedInstanceState);
    	 Log.d("=====>", "NormalShowFragment onActivityCreated");
    	 // getView() is only non-null after onCreateView, so the views are bound here. The handler
    	 // is registered afterwards, so its first message finds every field already bound.
    	 SetComponent();
    	 mainActivity.setNHandler(NormalHandler);
    }
    
    @Override
    public void onPause(){
    	// Stopping here pairs with the conditional restart in onResume.
    	mainActivity.W_E_StopTimer();
    	 super.onPause();
         Log.d("Normal Fragment stop  ", "onPause");
    }
    
    @Override
    public void onResume(){
    	// The timer restarts only when BT_State is 3 or 20; for any other value it stays stopped
    	// from onPause.
    	if(mainActivity.BT_State == 3 || mainActivity.BT_State == 20 )
    	{
    		mainActivity.W_E_StopTimer();
    		mainActivity.W_E_StartTimer(TimerCnt);
    	}
    	super.onResume();
    	Log.d("Normal Fragment onResume  ", "onResume");
    }
    
    private void SetComponent()
    {
        FWVerView   = (TextView)  getView().findViewById(R.id.FWVerview);
        DevInfoView = (TextView)  getView().findViewById(R.id.devinfoview);
        
        CmdFrqEdt        = (EditText)  getView().findViewById(R.id.maxfrqedt);
        OutFrqEdt        = (EditText)  getView().findViewById(R.id.outfrqedt);
        OutAmpEdt        = (EditText)  getView().findViewById(R.id.outaedt);
        DCBusEdt         = (EditText)  getView().findViewById(R.id.dcedt);
        OutVolEdt        = (EditText)  getView().findViewById(R.id.outvedt);
        
        
        RUNBtn    = (Button)  getView().findViewById(R.id.runbtn);
    	RUNBtn.setOnClickListener(RunBtnClick);
    	
    	FWREBtn   = (Button)  getView().findViewById(R.id.frbtn);
    	FWREBtn.setOnClickListener(FRBtnClick);
    	
    	STOPBtn   = (Button)  getView().findViewById(R.id.stopbtn);
    	STOPBtn.setOnClickListener(StopBtnClick);
    	
    	RESETBtn  = (Button)  getView().findViewById(R.id.resetbtn);
    	RESETBtn.setOnClickListener(ResetBtnClick);
    	
    	// Buttons start enabled; any button press disables all four, and NormalHandler case 3
    	// enables them again.
    	SetAllBtnEnable(true);
    	
    	// The field is cleared on every touch event, not just the first. Returning false leaves
    	// the event to the EditText's own handling, so it still takes focus and opens the
    	// keyboard.
    	CmdFrqEdt.setOnTouchListener(new View.OnTouchListener(){
    		public boolean onTouch(View v, MotionEvent event){
    			CmdFrqEdt.setText("");
    			mainActivity.W_E_StopTimer();
    			return false;
    		}
    	});
    	CmdFrqEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                // Only the Done action sends a value; any other action falls through to return
                // false.
                if (actionId == EditorInfo.IME_ACTION_DONE )
                {  
                	float val;
                	try {
                		val = Float.valueOf(CmdFrqEdt.getText().toString());
                	} catch (NumberFormatException e) {
                		// Empty or unparsable input sends nothing; polling resumes.
                		mainActivity.W_E_StopTimer();
                		mainActivity.W_E_StartTimer(TimerCnt);
                		return false;
                	}
                    // Scales to hundredths and truncates, so typing 12.5 gives 1250 (0x04E2).
                    val = (int) (val * Math.pow(10, 2));
                    // COMState is set to 3 before the buffer is handed over, as in every button
                    // listener.
                    MainActivity.COMState = 3;
                    mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xFF);
                  	mainActivity.SendBuf[1] = 0x06;
                  	mainActivity.SendBuf[2] = 0x20;
                  	mainActivity.SendBuf[3] = 0x01;
                  	// The high byte goes first, so 1250 is sent as 0x04 then 0xE2. Only the low 16
                  	// bits survive: 700.00 (70000 = 0x11170) goes out as 0x11, 0x70.
                  	mainActivity.SendBuf[4] = (byte)(((int)val & 0xFF00) >> 8);
                  	mainActivity.SendBuf[5] = (byte)((int)val & 0xFF);
                  	// Unlike the buttons, this path does not disable the buttons or restart the
                  	// timer stopped by the touch listener. That happens only when NormalHandler
                  	// gets what 3 or onResume runs.
                  	mainActivity.HandleSendBuf();
                } 
                return false;  
            }  
        });
        	
    }
    
    /**
     * Switches all four command buttons together, so none can be pressed while another command is
     * pending.
     */
    private void SetAllBtnEnable(boolean flag)
	{
		RUNBtn.setEnabled(flag);
		FWREBtn.setEnabled(flag);
		STOPBtn.setEnabled(flag);
		RESETBtn.setEnabled(flag);
	}
    
    /**
     * All four button listeners follow the same sequence: stop the timer, clear GetW_EFlag,
     * disable the buttons, then after 300 ms fill SendBuf and send it. Run, direction and stop
     * differ only in byte 5; reset also differs in byte 3.
     */
    private OnClickListener RunBtnClick= new OnClickListener(){  
    	public void onClick(View v){
    		mainActivity.W_E_StopTimer();
    		mainActivity.GetW_EFlag = false;
    		SetAllBtnEnable(false);
    		// new Handler() binds to the looper of the thread running onClick, the UI thread, so
    		// the delayed send also runs there.
    		Handler BtnHandle= new Handler();
    		// The frame is built only when the delay expires, so it uses DEVICE_ID as it is at
    		// send time.
    		BtnHandle.postDelayed(new Runnable(){
    			public void run(){
    				MainActivity.COMState = 3;
			        mainActivity.SendBuf[0]   = (byte) (mainActivity.DEVICE_ID & 0xFF);
			        mainActivity.SendBuf[1]   = 0x06;
			        mainActivity.SendBuf[2]   = 0x20;
			        mainActivity.SendBuf[3]   = 0x00;
			        mainActivity.SendBuf[4]   = 0x00;
			        mainActivity.SendBuf[5]   = 0x02;
			        mainActivity.HandleSendBuf();     
    			}
    		}, 300);
    	}
    };
    
    private OnClickListener FRBtnClick= new OnClickListener(){  
    	public void onClick(View v){
    		mainActivity.W_E_StopTimer();
    		mainActivity.GetW_EFlag = false;
    		// The label is replaced by the FWD or REV text in NormalHandler case 5, but only while
    		// GetW_EFlag is still false.
    		FWREBtn.setText(R.string.CMD_FR);
    		SetAllBtnEnable(false);
    		Handler BtnHandle= new Handler();
    		BtnHandle.postDelayed(new Runnable(){
    			public void run(){
    				MainActivity.COMState = 3;
			        mainActivity.SendBuf[0]   = (byte) (mainActivity.DEVICE_ID & 0xFF);
			        mainActivity.SendBuf[1]   = 0x06;
			        mainActivity.SendBuf[2]   = 0x20;
			        mainActivity.SendBuf[3]   = 0x00;
			        mainActivity.SendBuf[4]   = 0x00;
			        mainActivity.SendBuf[5]   = 0x30;
			        mainActivity.HandleSendBuf(); 
    			}
    		}, 300);
    	}
    };
    
    private OnClickListener StopBtnClick= new OnClickListener(){  
    	public void onClick(View v){
    		mainActivity.W_E_StopTimer();
    		mainActivity.GetW_EFlag = false;
    		SetAllBtnEnable(false);
    		Handler BtnHandle= new Handler();
    		BtnHandle.postDelayed(new Runnable(){
    			public void run(){
    				MainActivity.COMState = 3;
			        mainActivity.SendBuf[0]   = (byte) (mainActivity.DEVICE_ID & 0xFF);
			        mainActivity.SendBuf[1]   = 0x06;
			        mainActivity.SendBuf[2]   = 0x20;
			        mainActivity.SendBuf[3]   = 0x00;
			        mainActivity.SendBuf[4]   = 0x00;
			        mainActivity.SendBuf[5]   = 0x01;
			        mainActivity.HandleSendBuf(); 
    			}
    		}, 300);
    	}
    };
    
    private OnClickListener ResetBtnClick= new OnClickListener(){  
    	public void onClick(View v){
    		mainActivity.W_E_StopTimer();
    		mainActivity.GetW_EFlag = false;
    		SetAllBtnEnable(false);
    		Handler BtnHandle= new Handler();
    		BtnHandle.postDelayed(new Runnable(){
    			public void run(){
    				MainActivity.COMState = 3;
			        mainActivity.SendBuf[0]   = (byte) (mainActivity.DEVICE_ID & 0xFF);
			        mainActivity.SendBuf[1]   = 0x06;
			        mainActivity.SendBuf[2]   = 0x20;
			        // Reset is the only command whose byte 3 is not 0x00.
			        mainActivity.SendBuf[3]   = 0x02;
			        mainActivity.SendBuf[4]   = 0x00;
			        mainActivity.SendBuf[5]   = 0x02;
			        mainActivity.HandleSendBuf();
    			}
    		}, 300);
    	}
    };
    
    /**
     * Counters and blink flags persist across messages; runBlinkCount is shared by RUN states 1
     * and 2, fwdBlinkCount by direction states 1 and 2. A flag flips each time its counter
     * reaches 3.
     */
    int runBlinkCount = 0;
    int fwdBlinkCount = 0;
    boolean fwdBlinkOn = false;
    boolean runBlinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the fragment, and given to MainActivity
     * through setNHandler. Messages other than 3 and 5 are ignored.
     */
    public final Handler NormalHandler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
            case 3:
            	// Completes a pending command: GetW_EFlag returns to true, the timer is restarted
            	// and the buttons are re-enabled.
            	mainActivity.GetW_EFlag = true;
            	mainActivity.W_E_StopTimer();
            	mainActivity.W_E_StartTimer(TimerCnt);
            	SetAllBtnEnable(true);
            	break;
            case 5:
            	int   FrqCmdval  = mainActivity.Cmd_Frq;
            	// Values are in hundredths: 1234 shows as "12.34". %02d keeps the leading zero, so
            	// 1205 shows as "12.05".
            	CmdFrqEdt.setText(Integer.toString(FrqCmdval/100) + "." + String.format("%02d", FrqCmdval%100));
            	
            	int   OpFrqval   = mainActivity.Out_Frq;
            	OutFrqEdt.setText(Integer.toString(OpFrqval/100) + "." + String.format("%02d", OpFrqval%100) + " Hz");
            	
            	int   OpCurrval  = mainActivity.Out_Curr;
            	// Values are in tenths: 57 shows as "5.7 A". Out_Vol below uses the same format.
            	OutAmpEdt.setText(Integer.toString(OpCurrval/10) + "." + Integer.toString(OpCurrval%10) + " A");
            	
            	// Integer division drops the tenths, so 3105 shows as "310 v".
            	int   DCBusval  = mainActivity.DCBus_Vol/10;
            	DCBusEdt.setText(Integer.toString(DCBusval) + " v");
            	
            	int   OpVolval = mainActivity.Out_Vol;
            	OutVolEdt.setText(Integer.toString(OpVolval/10) + "." + Integer.toString(OpVolval%10) + " v");
            	
            	FWVerView.setText("FW Version: " + String.format("%.2f", mainActivity.FW_Version)); 
            	DevInfoView.setText("Device Info: VFD-" + mainActivity.Product_ID_Name + ","+ mainActivity.Product_ID + ","+  mainActivity.StrDevInfo);
            	//RUN  STATE
            	switch(mainActivity.RUNSTOP_State)
            	{
            	case 0: //STOP
            		RUNBtn.setBackgroundColor(Color.GRAY);
            		STOPBtn.setBackgroundColor(Color.RED);
            		break;
            	case 1: //STOP Final
            		STOPBtn.setBackgroundColor(Color.RED);
            		// In RUN states 1 and 2 the shared counter advances once per what 5 message,
            		// so the flag flips every third refresh. State 1 blinks RUN between gray and
            		// green while STOP stays red; state 2 blinks STOP between gray and red.
            		runBlinkCount++;
            		if(runBlinkCount == 3)
            		{
            			runBlinkCount = 0;
            			runBlinkOn = (runBlinkOn) ? false : true;
            		}
            		if(runBlinkOn)
            			RUNBtn.setBackgroundColor(Color.GRAY);
            		else
            			RUNBtn.setBackgroundColor(Color.GREEN);
            		break;
            	case 2: //RUN Final
            		RUNBtn.setBackgroundColor(Color.GREEN);
            		runBlinkCount++;
            		if(runBlinkCount == 3)
            		{
            			runBlinkCount = 0;
            			runBlinkOn = (runBlinkOn) ? false : true;
            		}
            		if(runBlinkOn)
            			STOPBtn.setBackgroundColor(Color.GRAY);
            		else
            			STOPBtn.setBackgroundColor(Color.RED);
            		break;
		        case 3: //RUN
		        	// States 0 and 3 set both colours steadily and leave runBlinkCount and
		        	// runBlinkOn untouched, so a later blink resumes from the stored phase.
		        	RUNBtn.setBackgroundColor(Color.GREEN);
		        	STOPBtn.setBackgroundColor(Color.GRAY);
		            break;
		           default:
		        	   break;
            	}
            	
            	
            	//FWD STATE
            	switch(mainActivity.FWDREV_State)
            	{
            	case 0: //FWD
            		// The text changes only while GetW_EFlag is false, that is, between a button
            		// press and the next what 3 message.
            		if(!mainActivity.GetW_EFlag)FWREBtn.setText(R.string.CMD_FWD);
            		FWREBtn.setBackgroundColor(Color.GREEN);
            		break;
            	case 1: //FWD Final
            		// Same blink scheme as the RUN states, using fwdBlinkCount. Gray alternates
            		// with green in state 1 and with red in state 2.
            		fwdBlinkCount++;
            		if(fwdBlinkCount == 3)
            		{
            			fwdBlinkCount = 0;
            			fwdBlinkOn = (fwdBlinkOn) ? false : true;
            		}
            		if(fwdBlinkOn)
            			FWREBtn.setBackgroundColor(Color.GRAY);
            		else
            			FWREBtn.setBackgroundColor(Color.GREEN);
            		
            		break;
            	case 2: //REV Final
            		fwdBlinkCount++;
            		if(fwdBlinkCount == 3)
            		{
            			fwdBlinkCount = 0;
            			fwdBlinkOn = (fwdBlinkOn) ? false : true;
            		}
            		if(fwdBlinkOn)
            			FWREBtn.setBackgroundColor(Color.GRAY);
            		else
            			FWREBtn.setBackgroundColor(Color.RED);
            		break;
		        case 3: //REV
		        	if(!mainActivity.GetW_EFlag)FWREBtn.setText(R.string.CMD_REV);
		        	FWREBtn.setBackgroundColor(Color.RED);
		            break;
		           default:
		        	   break;
            	}
            	break;
            } 
        }
    };
}
