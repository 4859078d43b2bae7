/*
 * Shows five live drive readings as text fields and as line series on one chart, sends run, stop,
 * direction, reset and frequency commands, and can record or reload a trend file. MainActivity
 * delivers messages to PlotingHandler, which is registered in onActivityCreated. Message 5 pushes
 * each new reading into one of five fixed-length queues, rebuilds the series from them and
 * repaints. Message 3 re-enables the buttons and restarts polling, and message 10 names a CSV that
 * is parsed into the same queues. SetUpPlotComponent must run before Resume_PlotView, which
 * creates the series that every later plotting step uses.
 */
package com.garmelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class PlotFragment extends Fragment {

	
	/**
	 * Length of each live queue; a plot draws SizeOfBuf - 1 = 299 points at x = 0, 2, ..., 596.
	 */
	private static final long SizeOfBuf = 300;

	private MainActivity mainActivity;

	/**
	 * One queue per series: this one feeds command frequency, then 2 output frequency, 3 output
	 * current, 4 DC bus and 5 output voltage. Every add is paired with a remove of the head, so a
	 * queue keeps the length given to InitPlotQues and always drops its oldest value.
	 */
	private Queue<Integer> RealvalueBuff_Que;
	private Queue<Integer> RealvalueBuff_Que2;
	private Queue<Integer> RealvalueBuff_Que3;
	private Queue<Integer> RealvalueBuff_Que4;
	private Queue<Integer> RealvalueBuff_Que5;

	private EditText mCmdFrqEdt;
	private EditText mOutFrqEdt;
	private EditText mDCBusEdt;
	private EditText mOutCurEdt;
	private EditText mOutVolEdt;

	private Button mRUNBtn;
	private Button mFRBtn;
	private Button mSTOPBtn;
	private Button mRESETBtn;

	private XYSeries mOutFrqSeries;
	private XYSeries mCmdFrqSeries;
	private XYSeries mOutCurSeries;
	private XYSeries mDCBusSeries;
	private XYSeries mOutVolSeries;
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private GraphicalView mChartView;

	/**
	 * Argument for every W_E_StartTimer call made here.
	 */
	private int TimerCnt = 25;

	/**
	 * True between the start-record and stop-record menu choices; while it is set, each reading
	 * clears mainActivity.ErrRecordFlag.
	 */
	private boolean SaveTrendFlag = false;
	/**
	 * Set once a file has been loaded into the queues; the next message 3 or onPause refills them
	 * with zeros so live readings are not appended to file data.
	 */
	private boolean Show_LoadedPlot = false;

	/**
	 * Replaces all five queues with new lists of len zeros, so the chart starts flat; that length
	 * holds until the next call because the handlers add and remove in pairs.
	 */
	private void InitPlotQues(long len) {
		RealvalueBuff_Que = new LinkedList<Integer>();
		RealvalueBuff_Que2 = new LinkedList<Integer>();
		RealvalueBuff_Que3 = new LinkedList<Integer>();
		RealvalueBuff_Que4 = new LinkedList<Integer>();
		RealvalueBuff_Que5 = new LinkedList<Integer>();
		for (long i = 0; i < len; i++) {
			RealvalueBuff_Que.add(0);
			RealvalueBuff_Que2.add(0);
			RealvalueBuff_Que3.add(0);
			RealvalueBuff_Que4.add(0);
			RealvalueBuff_Que5.add(0);
		}
	}

	/**
	 * Decodes the bytes as text and parses them, for example the bytes of "310.5" give 310.5f.
	 */
	private float convertToFloat(byte[] array) {
		return Float.valueOf(new String(array));
	}

	/**
	 * Counts newline bytes in one read of up to 60000 bytes and subtracts 7 for non-data lines; a
	 * file with 106 newlines gives 99. Bytes past what the read returned stay 0 and are not
	 * counted. A missing file or read error shows a toast and returns 0, which makes
	 * Load_RecordTrendPlot return false at once.
	 */
	private long Get_TrendPlot_cnt(String fileName) {
		long Reccnt = 0;
		File inFile;
		try {
			inFile = new File(MainActivity.SD_PATH + "/DeltaKeypad" + "/"
					+ fileName + ".csv");
			FileInputStream fileis = new FileInputStream(inFile);

			int ReadSize = 60000;
			int h = 0;
			byte[] msg = new byte[ReadSize];

			for (h = 0; h < ReadSize; h++) {
				msg[h] = 0;
			}
			fileis.read(msg);
			fileis.close();

			for (int i = 0; i < ReadSize; i++) {
				if (msg[i] == '\n') {
					Reccnt++;
				}
			}
			Reccnt = Reccnt - 7; // exclude the non-data lines
		} catch (FileNotFoundException e2) {
			Toast.makeText(getActivity(),
					getString(R.string.plot_msg_plotfilenotfound),
					Toast.LENGTH_SHORT).show();

			e2.printStackTrace();
			Reccnt = 0;
		} catch (IOException e) {
			Toast.makeText(getActivity(), "IOException", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
			Reccnt = 0;
		}
		return Reccnt;
	}

	/**
	 * Returns false for lenth <= 0 before touching any state. Otherwise it resets the queues to
	 * lenth zeros and reads one block of up to 100000 bytes. It parses fields 3 to 7 of each
	 * record into the five queues in series order and plots them. Because of the add/remove
	 * pairing, the queues end up holding the last lenth records, with leading zeros if there were
	 * fewer. It relies on Resume_PlotView having created the five series.
	 */
	private boolean Load_RecordTrendPlot(long lenth, String fileName) {
		File inFile;
		byte[] Buf;

		if (lenth <= 0) {
			return false;
		}
		this.Show_LoadedPlot = true;
		InitPlotQues(lenth);
		try {
			inFile = new File(MainActivity.SD_PATH + "/DeltaKeypad" + "/"
					+ fileName + ".csv");
			FileInputStream fileis = new FileInputStream(inFile);

			int ReadSize = 100000;
			int i, h = 0;
			byte[] msg = new byte[ReadSize];
			Float fvalue;

			// The zero-filled tail past the bytes actually read marks the end of data for the
			// record loop.
			for (h = 0; h < ReadSize; h++) {
				msg[h] = 0;
			}
			int Tmp = 0;
			fileis.read(msg);
			fileis.close();
			int SrtPoint = 0;
			// SrtPoint becomes the byte after the sixth newline; with fewer than six newlines it
			// stays 0 and parsing starts at the first byte.
			for (i = 0; i < ReadSize; i++) { // skip the six header lines
				if (msg[i] == '\n') {
					Tmp++;
				}
				if (Tmp == 6) {
					SrtPoint = i + 1;
					Tmp = 0;
					break;
				}
			}

			// Stops when the buffer is used up or when the byte after a record's second comma is
			// 0, that is, past the data read.
			int sz = SrtPoint;
			while (sz < ReadSize) {
				// skip the first two columns of the record
				while (Tmp != 2 && sz < ReadSize) {
					if (msg[sz++] == ',') {
						Tmp++;
					}
				}
				if (sz >= ReadSize || msg[sz] == 0) {
					break;
				}

				// Each of the five fields is scanned up to its own trailing comma. A record such
				// as "a,b,50.5,50.0,1.2,310.0,220.0," adds 50, 50, 1, 310 and 220 to queues 1 to
				// 5.
				Tmp = 0;
				while (true) {
					if (msg[sz + Tmp] != ',') {
						Tmp++;
					} else {
						break;
					}
				}
				Buf = new byte[Tmp];
				for (int ii = 0; ii < Tmp; ii++) {
					Buf[ii] = msg[ii + sz];
				}
				fvalue = convertToFloat(Buf);
				// intValue truncates toward zero, so 50.5 is stored as 50.
				RealvalueBuff_Que.add(fvalue.intValue());
				RealvalueBuff_Que.remove();
				// Moves past the field and its comma to the start of the next field.
				sz = sz + Tmp + 1;

				Tmp = 0;
				while (true) {
					if (msg[sz + Tmp] != ',') {
						Tmp++;
					} else {
						break;
					}
				}

				Buf = new byte[Tmp];
				for (int ii = 0; ii < Tmp; ii++) {
					Buf[ii] = msg[ii + sz];
				}
				fvalue = convertToFloat(Buf);
				RealvalueBuff_Que2.add(fvalue.intValue());
				RealvalueBuff_Que2.remove();
				sz = sz + Tmp + 1;

				Tmp = 0;
				while (true) {
					if (msg[sz + Tmp] != ',') {
						Tmp++;
					} else {
						break;
					}
				}

				Buf = new byte[Tmp];
				for (int ii = 0; ii < Tmp; ii++) {
					Buf[ii] = msg[ii + sz];
				}
				fvalue = convertToFloat(Buf);
				RealvalueBuff_Que3.add(fvalue.intValue());
				RealvalueBuff_Que3.remove();
				sz = sz + Tmp + 1;

				Tmp = 0;
				while (true) {
					if (msg[sz + Tmp] != ',') {
						Tmp++;
					} else {
						break;
					}
				}

				Buf = new byte[Tmp];
				for (int ii = 0; ii < Tmp; ii++) {
					Buf[ii] = msg[ii + sz];
				}
				fvalue = convertToFloat(Buf);
				RealvalueBuff_Que4.add(fvalue.intValue());
				RealvalueBuff_Que4.remove();
				sz = sz + Tmp + 1;

				Tmp = 0;
				while (true) {
					if (msg[sz + Tmp] != ',') {
						Tmp++;
					} else {
						break;
					}
				}

				Buf = new byte[Tmp];
				for (int ii = 0; ii < Tmp; ii++) {
					Buf[ii] = msg[ii + sz];
				}
				fvalue = convertToFloat(Buf);
				RealvalueBuff_Que5.add(fvalue.intValue());
				RealvalueBuff_Que5.remove();
				sz = sz + Tmp + 1;

				// Tmp is reset here so the two-comma skip starts from zero on the next record.
				Tmp = 0;
				// move on to the next line
				while (sz < ReadSize && msg[sz] != '\n') {
					sz++;
				}
				sz++;
			}

			int val;

			// Copied to ArrayLists for indexed access, since the queues are LinkedLists.
			ArrayList<Integer> TT = new ArrayList<Integer>(RealvalueBuff_Que);

			ArrayList<Integer> T2 = new ArrayList<Integer>(RealvalueBuff_Que2);

			ArrayList<Integer> T3 = new ArrayList<Integer>(RealvalueBuff_Que3);

			ArrayList<Integer> T4 = new ArrayList<Integer>(RealvalueBuff_Que4);

			ArrayList<Integer> T5 = new ArrayList<Integer>(RealvalueBuff_Que5);

			mOutFrqSeries.clear();
			mCmdFrqSeries.clear();
			mOutCurSeries.clear();
			mDCBusSeries.clear();
			mOutVolSeries.clear();
			// Plots indexes 0 to lenth - 2 at x = 2i; lenth 99 gives 98 points up to x = 194.
			for (i = 0; i < lenth - 1; i++) {
				val = TT.get(i);
				mCmdFrqSeries.add(i * 2, val);

				val = T2.get(i);
				mOutFrqSeries.add(i * 2, val);

				val = T3.get(i);
				mOutCurSeries.add(i * 2, val);

				val = T4.get(i);
				mDCBusSeries.add(i * 2, val);

				val = T5.get(i);
				mOutVolSeries.add(i * 2, val);

			}
			mChartView.repaint();

			return true;
		} catch (FileNotFoundException e2) {
			Toast.makeText(getActivity(),
					getString(R.string.plot_msg_plotfilenotfound),
					Toast.LENGTH_SHORT).show();

			e2.printStackTrace();
			return false;
		} catch (IOException e) {
			Toast.makeText(getActivity(), "IOException", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
			return false;

		}
	}

	/**
	 * Called from onActivityCreated, once getView() returns the inflated layout. It creates a new
	 * dataset and renderer and sets mChartView to null, so the next Resume_PlotView builds a fresh
	 * chart and fresh series into them. It also binds the five text fields and four buttons and
	 * sets the shared chart styling.
	 */
	private void SetUpPlotComponent() {
		SaveTrendFlag = false;
		InitPlotQues(SizeOfBuf);

		mDataset = new XYMultipleSeriesDataset();
		mRenderer = new XYMultipleSeriesRenderer();
		mChartView = null;

		mCmdFrqEdt = (EditText) getView().findViewById(R.id.mcmdfrqedt);
		mOutFrqEdt = (EditText) getView().findViewById(R.id.moutfrqedt);
		mDCBusEdt = (EditText) getView().findViewById(R.id.mdebusedt);
		mOutCurEdt = (EditText) getView().findViewById(R.id.moutcuredt);
		mOutVolEdt = (EditText) getView().findViewById(R.id.moutvoledt);

		mRUNBtn = (Button) getView().findViewById(R.id.mrunbtn);
		mRUNBtn.setOnClickListener(mRunBtnClick);

		mFRBtn = (Button) getView().findViewById(R.id.mfrbtn);
		mFRBtn.setOnClickListener(mFRBtnClick);

		mSTOPBtn = (Button) getView().findViewById(R.id.mstopbtn);
		mSTOPBtn.setOnClickListener(mStopBtnClick);

		mRESETBtn = (Button) getView().findViewById(R.id.mresetbtn);
		mRESETBtn.setOnClickListener(mResetBtnClick);

		SetAllBtnEnable(true);

		mRenderer.setMarginsColor(Color.alpha(Color.WHITE));
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		mRenderer.setAxisTitleTextSize(50);
		mRenderer.setChartTitleTextSize(50);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setLegendTextSize(30);
		mRenderer.setMargins(new int[] { 20, 30, 15, 0 });
		mRenderer.setYAxisMin(0);
		mRenderer.setPointSize(3);

		// Touching the field clears it and stops MainActivity's timer. Returning false lets the
		// EditText still handle the touch itself, for focus and keyboard.
		mCmdFrqEdt.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mCmdFrqEdt.setText("");
				mainActivity.W_E_StopTimer();
				return false;
			}
		});

		mCmdFrqEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Text is scaled by 100 and sent as two bytes, high byte first: 50.5 becomes
					// 5050 = 0x13BA, sent as 0x13 then 0xBA. Only the low 16 bits are kept.
					float val;
					try {
						val = Float.valueOf(mCmdFrqEdt.getText().toString());
					} catch (NumberFormatException e) {
						// Empty or unparsable input sends nothing; polling resumes.
						mainActivity.W_E_StopTimer();
						mainActivity.W_E_StartTimer(TimerCnt);
						return false;
					}
					// Math.pow gives 100 and the int cast truncates, so 12.345 becomes 1234 before
					// it is split into bytes.
					val = (int) (val * Math.pow(10, 2));
					MainActivity.COMState = 3;
					mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
					mainActivity.SendBuf[1] = 0x06;
					mainActivity.SendBuf[2] = 0x20;
					mainActivity.SendBuf[3] = 0x01;
					mainActivity.SendBuf[4] = (byte) (((int) val & 0xff00) >> 8);
					mainActivity.SendBuf[5] = (byte) ((int) val & 0x00ff);
					mainActivity.HandleSendBuf();
				}
				return false;
			}
		});

	}

	/**
	 * Buttons are disabled on each press and re-enabled by message 3 or by setup.
	 */
	private void SetAllBtnEnable(boolean flag) {
		mRUNBtn.setEnabled(flag);
		mFRBtn.setEnabled(flag);
		mSTOPBtn.setEnabled(flag);
		mRESETBtn.setEnabled(flag);

	}

	/**
	 * The four button listeners follow one pattern: stop polling, clear GetW_EFlag and disable all
	 * buttons against repeated presses. After 300 ms on the main thread they fill six bytes of
	 * SendBuf and call HandleSendBuf. The listeners differ only in bytes 3 and 5; the frequency
	 * editor uses byte 3 = 0x01 with the value in bytes 4 and 5.
	 */
	private View.OnClickListener mRunBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mainActivity.W_E_StopTimer();
			mainActivity.GetW_EFlag = false;
			SetAllBtnEnable(false);
			Handler BtnHandle = new Handler();
			BtnHandle.postDelayed(new Runnable() {

				@Override
				public void run() {
					MainActivity.COMState = 3;
					mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
					mainActivity.SendBuf[1] = 0x06;
					mainActivity.SendBuf[2] = 0x20;
					mainActivity.SendBuf[3] = 0x00;
					mainActivity.SendBuf[4] = 0x00;
					mainActivity.SendBuf[5] = 0x02;
					mainActivity.HandleSendBuf();
				}
			}, 300);
		}
	};

	private View.OnClickListener mFRBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mainActivity.W_E_StopTimer();
			mainActivity.GetW_EFlag = false;
			// This label lasts until a message 5 with FWDREV_State 0 or 3 arrives while GetW_EFlag
			// is still false, which replaces it.
			mFRBtn.setText(R.string.CMD_FR);
			SetAllBtnEnable(false);
			Handler BtnHandle = new Handler();
			BtnHandle.postDelayed(new Runnable() {

				@Override
				public void run() {
					MainActivity.COMState = 3;
					mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
					mainActivity.SendBuf[1] = 0x06;
					mainActivity.SendBuf[2] = 0x20;
					mainActivity.SendBuf[3] = 0x00;
					mainActivity.SendBuf[4] = 0x00;
					mainActivity.SendBuf[5] = 0x30;
					mainActivity.HandleSendBuf();
				}
			}, 300);
		}
	};

	private View.OnClickListener mStopBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mainActivity.W_E_StopTimer();
			mainActivity.GetW_EFlag = false;
			SetAllBtnEnable(false);
			Handler BtnHandle = new Handler();
			BtnHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.COMState = 3;
					mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
					mainActivity.SendBuf[1] = 0x06;
					mainActivity.SendBuf[2] = 0x20;
					mainActivity.SendBuf[3] = 0x00;
					mainActivity.SendBuf[4] = 0x00;
					mainActivity.SendBuf[5] = 0x01;
					mainActivity.HandleSendBuf();
				}
			}, 300);
		}
	};

	private View.OnClickListener mResetBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mainActivity.W_E_StopTimer();
			mainActivity.GetW_EFlag = false;
			SetAllBtnEnable(false);
			Handler BtnHandle = new Handler();
			BtnHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.COMState = 3;
					mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
					mainActivity.SendBuf[1] = 0x06;
					mainActivity.SendBuf[2] = 0x20;
					mainActivity.SendBuf[3] = 0x02;
					mainActivity.SendBuf[4] = 0x00;
					mainActivity.SendBuf[5] = 0x02;
					mainActivity.HandleSendBuf();
				}
			}, 300);
		}
	};

	/**
	 * The host activity must be a MainActivity, or the cast throws ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("=====>", "PlotFragment onAttach");
		mainActivity = (MainActivity) activity;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		// Items carry no ids, so onOptionsItemSelected identifies them by title; the record item's
		// title toggles between start and stop.
		menu.add(getString(R.string.plot_start_recordBtn)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(getString(R.string.plot_Load_recordBtn)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Start recording restarts polling and resets both the fragment's queues and
		// MainActivity's record queues. It then posts message 7 to its own handler to show the
		// toast.
		if (getString(R.string.plot_start_recordBtn).contentEquals(item.getTitle())) {
			mainActivity.W_E_StopTimer();
			mainActivity.W_E_StartTimer(TimerCnt);
			item.setTitle(getString(R.string.plot_stop_recordBtn));
			InitPlotQues(SizeOfBuf);
			mainActivity.InitRecordQues();
			mainActivity.ErrRecordFlag = false;
			SaveTrendFlag = true;
			Message msg = PlotingHandler.obtainMessage(7);
			Bundle bundle = new Bundle();
			bundle.putString("toast",
					getString(R.string.plot_msg_trnd_start));
			msg.setData(bundle);
			PlotingHandler.sendMessage(msg);

		} else if (getString(R.string.plot_stop_recordBtn).contentEquals(item.getTitle())) {
			item.setTitle(getString(R.string.plot_start_recordBtn));
			mainActivity.W_E_StopTimer();
			SaveTrendFlag = false;

			mainActivity.Saving_Err_TrendPlotProgress("TrendPlot");

		} else if (getString(R.string.plot_Load_recordBtn).contentEquals(item.getTitle())) {
			mainActivity.W_E_StopTimer();
			Intent Sndintent = new Intent(getActivity(), ErrRecord.class);

			ArrayList<String> PassStr = new ArrayList<String>();
			// cnt is read before the loop, and each entry is polled and re-added, so after cnt
			// turns the queue has its original order and contents.
			int cnt = mainActivity.ErrRec_Tbl_Que.size();
			ErrRec_Class tmp;
			for (int i = 0; i < cnt; i++) {
				tmp = mainActivity.ErrRec_Tbl_Que.poll();
				PassStr.add(tmp.Err_name + "\n" + tmp.time);
				mainActivity.ErrRec_Tbl_Que.add(tmp);
			}

			File File1 = new File(MainActivity.SD_PATH + "/DeltaKeypad" + "/"
					+ "TrendPlot" + ".csv");
			// The trend file is offered in the list only if it exists; the chosen name returns as
			// message 10.
			if (File1.exists()) {
				PassStr.add("TrendPlot");
			}
			Sndintent.putStringArrayListExtra(ErrRecord.GetStr, PassStr);
			// Started through the activity, so the result reaches MainActivity's onActivityResult
			// rather than this fragment.
			getActivity().startActivityForResult(Sndintent, MainActivity.REQUEST_RECORD);

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("=====>", "PlotFragment onCreateView");
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

		return inflater.inflate(R.layout.xy_chart, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("=====>", "PlotFragment onActivityCreated");

		SetUpPlotComponent();
		// Registers PlotingHandler after setup so MainActivity's messages find the fields and
		// buttons already bound.
		mainActivity.setNHandler(PlotingHandler);

	}

	@Override
	public void onPause() {
		// Polling stops and the queues return to SizeOfBuf zeros, discarding live history and any
		// loaded file length; the series keep their points until the next rebuild.
		mainActivity.W_E_StopTimer();
		InitPlotQues(SizeOfBuf);
		this.Show_LoadedPlot = false;
		super.onPause();
		Log.d("Plot Fragment stop  ", " Plot Fragment onPause");
	}

	@Override
	public void onResume() {

		super.onResume();
		Log.d("Plot Fragment onResume  ", " Plot Fragment onResume");
		Resume_PlotView();
	}

	/**
	 * On the first call after SetUpPlotComponent, it builds the chart into R.id.chart and creates
	 * the five series. They are created in the order command frequency, output frequency, output
	 * current, DC bus and output voltage, coloured red, green, black, blue and gray, and then
	 * polling starts. Later calls only repaint.
	 */
	private void Resume_PlotView() {
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout) getView().findViewById(
					R.id.chart);

			mChartView = ChartFactory.getLineChartView(getActivity(), mDataset,
					mRenderer);

			// A click within 10 of a point selects it; getCurrentSeriesAndPoint returns null
			// otherwise. The series index in the toast follows the creation order below.
			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(10);
			mChartView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mainActivity.W_E_StopTimer();
					SeriesSelection seriesSelection = mChartView
							.getCurrentSeriesAndPoint();
					if (seriesSelection != null) {

						Toast.makeText(getActivity(),

						"Chart element in series index "
								+ seriesSelection.getSeriesIndex()
								+ " data point index "
								+ seriesSelection.getPointIndex()
								+ " was clicked"
								+ " closest point value X="
								+ seriesSelection.getXValue() + ", Y="
								+ seriesSelection.getValue(),

						Toast.LENGTH_SHORT).show();

					}
				}
			});

			layout.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			{// 1
				String seriesTitle = getString(R.string.show_cmdFrq);

				XYSeries series = new XYSeries(seriesTitle);

				mDataset.addSeries(series);
				mCmdFrqSeries = series;

				XYSeriesRenderer renderer = new XYSeriesRenderer();

				// Renderers are added in the same order as their series because the chart pairs
				// them by index.
				mRenderer.addSeriesRenderer(renderer);
				renderer.setPointStyle(PointStyle.CIRCLE);
				renderer.setFillPoints(false);
				renderer.setDisplayChartValues(false);
				renderer.setDisplayChartValuesDistance(10);

				renderer.setColor(Color.RED);
				renderer.setLineWidth(3);
			}

			{// 2
				String seriesTitle2 = getString(R.string.show_outFrq);

				XYSeries series2 = new XYSeries(seriesTitle2);

				mDataset.addSeries(series2);
				mOutFrqSeries = series2;

				XYSeriesRenderer renderer2 = new XYSeriesRenderer();

				mRenderer.addSeriesRenderer(renderer2);
				renderer2.setPointStyle(PointStyle.CIRCLE);
				renderer2.setFillPoints(false);
				renderer2.setDisplayChartValues(false);
				renderer2.setDisplayChartValuesDistance(10);

				renderer2.setColor(Color.GREEN);
				renderer2.setLineWidth(3);
			}

			{// 3
				String seriesTitle3 = getString(R.string.show_outCur);

				XYSeries series3 = new XYSeries(seriesTitle3);

				mDataset.addSeries(series3);
				mOutCurSeries = series3;

				XYSeriesRenderer renderer3 = new XYSeriesRenderer();

				mRenderer.addSeriesRenderer(renderer3);
				renderer3.setPointStyle(PointStyle.CIRCLE);
				renderer3.setFillPoints(false);
				renderer3.setDisplayChartValues(false);
				renderer3.setDisplayChartValuesDistance(10);

				renderer3.setColor(Color.BLACK);
				renderer3.setLineWidth(3);
			}

			{// 4

				String seriesTitle4 = getString(R.string.show_outDCbus);

				XYSeries series4 = new XYSeries(seriesTitle4);

				mDataset.addSeries(series4);
				mDCBusSeries = series4;

				XYSeriesRenderer renderer4 = new XYSeriesRenderer();

				mRenderer.addSeriesRenderer(renderer4);
				renderer4.setPointStyle(PointStyle.CIRCLE);
				renderer4.setFillPoints(false);
				renderer4.setDisplayChartValues(false);
				renderer4.setDisplayChartValuesDistance(10);

				renderer4.setColor(Color.BLUE);
				renderer4.setLineWidth(3);
			}

			{// 5
				String seriesTitle5 = getString(R.string.show_outVol);

				XYSeries series5 = new XYSeries(seriesTitle5);

				mDataset.addSeries(series5);
				mOutVolSeries = series5;

				XYSeriesRenderer renderer5 = new XYSeriesRenderer();

				mRenderer.addSeriesRenderer(renderer5);
				renderer5.setPointStyle(PointStyle.CIRCLE);
				renderer5.setFillPoints(false);
				renderer5.setDisplayChartValues(false);
				renderer5.setDisplayChartValuesDistance(10);

				renderer5.setColor(Color.GRAY);
				renderer5.setLineWidth(3);
			}

			mChartView.repaint();

			mainActivity.W_E_StopTimer();
			mainActivity.W_E_StartTimer(TimerCnt);

		} else {

			mChartView.repaint();
		}

	}

	/**
	 * Each blink counter toggles its On flag every third message 5, so a blinking button changes
	 * colour once per three readings. RunStopBlinkCnt is shared by run/stop states 1 and 2.
	 */
	int RunStopBlinkCnt = 0;
	int FwdRevBlinkCnt = 0;
	boolean RunStopBlinkOn = false;
	boolean FwdRevBlinkOn = false;

	/**
	 * Created when the fragment is constructed on the main thread, so every message is handled on
	 * the main thread.
	 */
	public final Handler PlotingHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Follows a sent command: it sets GetW_EFlag, restarts polling, drops any loaded file
			// data back to a live window and re-enables the buttons.
			case 3:
				mainActivity.GetW_EFlag = true;
				mainActivity.W_E_StopTimer();
				if (Show_LoadedPlot) {
					InitPlotQues(SizeOfBuf);
					Show_LoadedPlot = false;
				}
				mainActivity.W_E_StartTimer(TimerCnt);
				SetAllBtnEnable(true);
				break;

			// Takes the five raw readings from MainActivity, divided by 100 for the two
			// frequencies and by 10 for the others. For example, Cmd_Frq 5050 shows "50.5" in its
			// field and queues 50. It then rebuilds all five series from the queues and repaints.
			case 5:

				float val = mainActivity.Cmd_Frq;
				Float fvalue;

				int Realvalue;

				fvalue = (val / 100);
				mCmdFrqEdt.setText(fvalue.toString());
				Realvalue = fvalue.intValue();
				RealvalueBuff_Que.add(Realvalue);
				RealvalueBuff_Que.remove();

				val = mainActivity.Out_Frq;
				fvalue = (val / 100);
				mOutFrqEdt.setText(fvalue.toString());
				Realvalue = fvalue.intValue();
				RealvalueBuff_Que2.add(Realvalue);
				RealvalueBuff_Que2.remove();

				val = mainActivity.Out_Curr;
				fvalue = (val / 10);
				mOutCurEdt.setText(fvalue.toString());
				Realvalue = fvalue.intValue();
				RealvalueBuff_Que3.add(Realvalue);
				RealvalueBuff_Que3.remove();

				val = mainActivity.DCBus_Vol;
				fvalue = (val / 10);
				mDCBusEdt.setText(fvalue.toString());
				Realvalue = fvalue.intValue();
				RealvalueBuff_Que4.add(Realvalue);
				RealvalueBuff_Que4.remove();

				val = mainActivity.Out_Vol;
				fvalue = val / 10;
				mOutVolEdt.setText(fvalue.toString());
				Realvalue = fvalue.intValue();
				RealvalueBuff_Que5.add(Realvalue);
				RealvalueBuff_Que5.remove();

				// While recording, every reading clears ErrRecordFlag.
				if (SaveTrendFlag) {
					mainActivity.ErrRecordFlag = false;
				}
				int i;
				ArrayList<Integer> TT = new ArrayList<Integer>(
						RealvalueBuff_Que);
				ArrayList<Integer> T2 = new ArrayList<Integer>(
						RealvalueBuff_Que2);
				ArrayList<Integer> T3 = new ArrayList<Integer>(
						RealvalueBuff_Que3);
				ArrayList<Integer> T4 = new ArrayList<Integer>(
						RealvalueBuff_Que4);
				ArrayList<Integer> T5 = new ArrayList<Integer>(
						RealvalueBuff_Que5);
				mOutFrqSeries.clear();
				mCmdFrqSeries.clear();
				mOutCurSeries.clear();
				mDCBusSeries.clear();
				mOutVolSeries.clear();
				for (i = 0; i < SizeOfBuf - 1; i++) {

					val = TT.get(i);
					mCmdFrqSeries.add(i * 2, val);

					val = T2.get(i);
					mOutFrqSeries.add(i * 2, val);

					val = T3.get(i);
					mOutCurSeries.add(i * 2, val);

					val = T4.get(i);
					mDCBusSeries.add(i * 2, val);

					val = T5.get(i);
					mOutVolSeries.add(i * 2, val);

				}
				mChartView.repaint();

				// State 0 gives gray run and red stop, and state 3 gives green run and gray stop.
				// State 1 blinks run between green and gray, and state 2 blinks stop between red
				// and gray. Any other value leaves the colours as they were.
				switch (mainActivity.RUNSTOP_State) {
				case 0:
					mRUNBtn.setBackgroundColor(Color.GRAY);
					mSTOPBtn.setBackgroundColor(Color.RED);
					break;

				case 1:
					mSTOPBtn.setBackgroundColor(Color.RED);
					RunStopBlinkCnt++;

					if (RunStopBlinkCnt == 3) {
						RunStopBlinkCnt = 0;

						if (RunStopBlinkOn) {
							RunStopBlinkOn = false;
						} else {
							RunStopBlinkOn = true;

						}
					}
					if (RunStopBlinkOn) {
						mRUNBtn.setBackgroundColor(Color.GRAY);
					} else {
						mRUNBtn.setBackgroundColor(Color.GREEN);
					}
					break;
				case 2:
					mRUNBtn.setBackgroundColor(Color.GREEN);
					RunStopBlinkCnt++;

					if (RunStopBlinkCnt == 3) {
						RunStopBlinkCnt = 0;

						if (RunStopBlinkOn) {
							RunStopBlinkOn = false;
						} else {
							RunStopBlinkOn = true;

						}
					}
					if (RunStopBlinkOn) {
						mSTOPBtn.setBackgroundColor(Color.GRAY);
					} else {
						mSTOPBtn.setBackgroundColor(Color.RED);
					}

					break;
				case 3:
					mRUNBtn.setBackgroundColor(Color.GREEN);
					mSTOPBtn.setBackgroundColor(Color.GRAY);
				}

				// States 0 and 3 are steady green and red, and only they change the label, and
				// only while GetW_EFlag is false. State 1 blinks green and gray, and state 2
				// blinks red and gray.
				switch (mainActivity.FWDREV_State) {
				case 0:
					if (!mainActivity.GetW_EFlag) {
						mFRBtn.setText(R.string.CMD_FWD);
					}
					mFRBtn.setBackgroundColor(Color.GREEN);
					break;
				case 1:
					FwdRevBlinkCnt++;

					if (FwdRevBlinkCnt == 3) {
						FwdRevBlinkCnt = 0;

						if (FwdRevBlinkOn) {
							FwdRevBlinkOn = false;
						} else {
							FwdRevBlinkOn = true;

						}
					}
					if (FwdRevBlinkOn) {
						mFRBtn.setBackgroundColor(Color.GRAY);
					} else {
						mFRBtn.setBackgroundColor(Color.GREEN);
					}
					break;
				case 2:
					FwdRevBlinkCnt++;

					if (FwdRevBlinkCnt == 3) {
						FwdRevBlinkCnt = 0;

						if (FwdRevBlinkOn) {
							FwdRevBlinkOn = false;
						} else {
							FwdRevBlinkOn = true;

						}
					}
					if (FwdRevBlinkOn) {
						mFRBtn.setBackgroundColor(Color.GRAY);
					} else {
						mFRBtn.setBackgroundColor(Color.RED);
					}
					break;
				case 3:
					if (!mainActivity.GetW_EFlag) {
						mFRBtn.setText(R.string.CMD_REV);
					}
					mFRBtn.setBackgroundColor(Color.RED);
					break;
				}

				break;

			case 7:
				Toast.makeText(getActivity(), msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;

			case 10:
				// The name chosen in ErrRecord; ErrRecord.NONE means nothing was chosen and
				// nothing is loaded.
				String fins = msg.getData().getString(ErrRecord.RETURN);
				if (!fins.equals(ErrRecord.NONE)) {
					Toast.makeText(getActivity(), fins, Toast.LENGTH_SHORT)
							.show();
					// After 100 ms the file's records are counted and loaded on the main thread; a
					// count of 0 makes the load return false without changing the chart.
					Handler LoadHandle = new Handler();
					LoadHandle.postDelayed(new Runnable() {

								@Override
								public void run() {
									long len = Get_TrendPlot_cnt(fins);
									Load_RecordTrendPlot(len, fins);

								}
							}, 100);
				}
				break;
			default:
				break;
			}
		}
	};

}
