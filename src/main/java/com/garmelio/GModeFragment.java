/*
 * Runs a parameter browser and editor for a device reached through MainActivity: each request is
 * built in mainActivity.SendBuf and sent with HandleSendBuf, and its reply is parsed in MHandler,
 * which tells replies apart by the frame still held in SendBuf and often sends the next request
 * itself. Loading is a chain of such replies: group count, a flag word, group names, then per
 * group a parameter count and one 30-byte block per parameter, stored in GroupNames, ParaNames,
 * ParaStruc and GroupLoaded. Those arrays are taken from MainActivity in onAttach, handed back in
 * onPause, and also saved to and loaded from a CSV file. Scrolling the wheels reads the selected
 * parameter, the edit box writes it, and a copy mode writes every writable cached value back to
 * the device between a start write and an end write to the same register.
 */
package com.garmelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class GModeFragment extends Fragment {
	// Shown while a multi-request load or a copy runs; updateParaWheel and the common tail of
	// MHandler case 2 dismiss it.
	private ProgressDialog progressDialog;
	// Status line: shows each name as it arrives, the selected parameter's cached name, write
	// progress during a copy, and the error1/error2 markers for replies no branch matched.
	private TextView txtResult;
	// Spinner made visible when a load starts and hidden again by updateParaWheel or a final reply
	// branch.
	private ProgressBar PBar;

	// These four views show the selected parameter's name with unit, its value, its
	// max/min/default, and its raw attribute word; all are filled by MHandler case 2.
	private TextView ParaNameView;
	private TextView ParaDataView;
	private TextView ParaMmView;
	private TextView ParaAtrView;

	// Counts parameters read in the group being loaded (max = highest parameter index) and, during
	// a copy, finished groups (max = group count).
	private ProgressBar ParaBar;

	// Entry box for a new value; its listeners in setComPonent filter keystrokes and send the
	// write on the IME Done action.
	private EditText ModiEdt;
	private TextView ModiTitle;

	// Wheels for the groups, the parameters of the selected group, and the item numbers of a
	// parameter whose attribute has bit 13 set.
	private WheelView GroupWheel;
	private WheelView ParaWheel;
	private WheelView ItemsWheel; // For Enum

	// Indexed by group, each entry stored as "n. name"; the whole array is replaced when the group
	// count changes, which is why GroupAdapter reads this field on every call.
	private String[] GroupNames;
	// Indexed [group][parameter]; each inner array is sized to the group's highest parameter index
	// plus one and stays null until that group's count reply arrives or the CSV is read.
	private String[][] ParaNames;

	// Value of the first word read by GetGruopNumber; Get_ParaNumber uses GNNumber + 1 as the high
	// address byte for every group's count request.
	private int GNNumber;

	// True while the wheels wait for a group's parameters; set in the group wheel scroll handler
	// and cleared by updateParaWheel and the reply handlers.
	public boolean Loading;

	// Period in ms handed to W_E_StartTimer each time polling resumes after a load or after a
	// parameter read.
	private int GModeTimePeriod = 500;

	// One flag per group, set as soon as its parameter count request goes out, so scrolling back
	// to the group rebuilds the wheel from ParaNames instead of asking the device again.
	private boolean[] GroupLoaded;

	// Highest group index shown: GNNumber or GNNumber - 1, depending on bit 0x20 of the reply to
	// GetprotectGoup.
	private int GNNumberReachMax;

	// Parameter data of all groups
	private volatile MainActivity.ParaClass ParaStruc;

	private boolean scrolling = false;

	private int ShowhiddenGroup = 0;

	// Attribute word of the last parameter decoded: bits 8-9 decimal places, bits 4-7 data type,
	// bit 3 read only, bit 6 hex unit, bit 13 item descriptions; bit 1 is consulted while
	// RUNSTOP_State is nonzero.
	private volatile int ParaAtributes;
	// Last decoded value and default, already divided by 10^Dot.
	private volatile float ParaData, DefaultVal;

	// parameter copy state
	private boolean ParaCPYEnable = false;

	// True from the status read that sees bit 0x10 set until the last writable parameter has been
	// written.
	private boolean ParaSrtCPY = false;
	private boolean ParaFailCPY = false;

	// Group index of the write whose echo is awaited during a copy; CPYParaCout is the parameter
	// index within it, and both are advanced in MHandler case 6.
	private int CPYGroupCout = 0;

	private int CPYParaCout = 0;

	// Limits of the selected parameter after dividing by 10^Dot; onEditorAction checks typed
	// values against them and the item wheel uses them as its range.
	private volatile float ParaMax, ParaMin;

	// Set in onAttach; every request, shared array and timer call goes through it.
	MainActivity mainActivity;

	// True only after Read_GrpPr_Progress parsed the whole file; the copy button in MHandler case
	// 4 requires it.
	private boolean ParaFileFlag = false;

	// Takes references to MainActivity's shared arrays, registers MHandler, then tries the saved
	// CSV; when no file loads and no full read is pending, LoadAll_dialog lets the user choose
	// between a full read and a names-only start.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("=====>", "Gmode fragment onAttach");
		mainActivity = (MainActivity) activity;
		// Stop W_ETimer
		mainActivity.W_E_StopTimer();
		// MHandler is registered before this fragment sends any request, here or in
		// onActivityCreated.
		mainActivity.setHandler(MHandler);
		ParaNames = mainActivity.PrName;
		GroupNames = mainActivity.GrpName;
		ParaStruc = mainActivity.PrStruc;
		GroupLoaded = mainActivity.GrpLoaded;

		// Load saved parameter data from storage
		mainActivity.LoadExist = Read_GrpPr_Progress();

		if (!mainActivity.LoadExist && !mainActivity.ReadAllParas)
			LoadAll_dialog();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Add parameter copy button
		super.onCreateOptionsMenu(menu, inflater);
		// Always shown in the action bar; onOptionsItemSelected recognises it by this same title
		// text.
		menu.add(getString(R.string.par_copy_btn)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mainActivity.W_E_StopTimer();
		mainActivity.setSDCard();
		// Items are told apart by title, so the check uses the same string resource as
		// onCreateOptionsMenu.
		if (getString(R.string.par_copy_btn).contentEquals(item.getTitle())) {
			Intent serverIntent1 = new Intent(getActivity(),
					ParaFileSetting.class);
			// Started on the activity rather than the fragment, so the result goes to
			// MainActivity's onActivityResult under REQUEST_PARA_FILE.
			getActivity().startActivityForResult(serverIntent1, MainActivity.REQUEST_PARA_FILE);
			
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("=====>", "Gmode fragment onCreateView");

		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

		return inflater.inflate(R.layout.frg_gmode, container, false);
	}

	// Builds the views, then starts the load after 300 ms when a file was loaded or a full read is
	// pending; otherwise LoadAll_dialog starts it.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("=====>", "Gmode fragment onActivityCreated");
		mainActivity.W_E_StopTimer();
		setComPonent();
		if (mainActivity.LoadExist || mainActivity.ReadAllParas) {
			Handler GmodePostHandle = new Handler();
			GmodePostHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					// R_Complete is checked once; when false nothing is sent and the user is asked
					// to open the page again.
					if (mainActivity.R_Complete) {
						mainActivity.W_E_StopTimer();
						progressDialog.show();
						// First link of the load chain handled in MHandler case 1.
						GetGruopNumber();
					} else
						Toast.makeText(getActivity(),
								"Please get this page again", Toast.LENGTH_SHORT)
								.show();
				}
			}, 300);

		}
	}

	// Frame layout used by every request here: byte 0 device id, byte 1 function (3 for reads, 6
	// in Write_Parameter), bytes 2-3 select the register, bytes 4-5 give the number of 16-bit
	// words to read.
	private void GetGruopNumber() {
		// COMState 1 pairs with MHandler case 1, where this reply is parsed.
		MainActivity.COMState = 1;
		mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
		mainActivity.SendBuf[1] = 3;
		mainActivity.SendBuf[2] = 33;
		mainActivity.SendBuf[3] = 17;
		mainActivity.SendBuf[4] = 0;
		mainActivity.SendBuf[5] = 0x01;

		mainActivity.HandleSendBuf();
	}

	// Reads one word whose bit 0x20, checked in MHandler case 1, decides whether the group
	// numbered GNNumber is shown.
	private void GetprotectGoup() {
		MainActivity.COMState = 1;
		mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
		mainActivity.SendBuf[1] = 3;
		mainActivity.SendBuf[2] = 33;
		mainActivity.SendBuf[3] = 25;
		mainActivity.SendBuf[4] = 0;
		mainActivity.SendBuf[5] = 0x01;

		mainActivity.HandleSendBuf();
	}

	// Asks for 0x0a = 10 words, i.e. 20 bytes, of group i's name; the handler keeps at most the
	// first 16 bytes.
	private void Get_GroupName(int i) {
		MainActivity.COMState = 1;
		mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
		mainActivity.SendBuf[1] = 3;
		mainActivity.SendBuf[2] = 49;
		mainActivity.SendBuf[3] = (byte) (i & 0xff);
		mainActivity.SendBuf[4] = 0;
		mainActivity.SendBuf[5] = 0x0a;

		mainActivity.HandleSendBuf();

	}

	// High address byte GNNumber + 1 lies one past the last group; the handler recognises the
	// reply by that byte and takes byte 3 as the group index. The reply's low byte is the group's
	// highest parameter index.
	private void Get_ParaNumber(int i) {
		MainActivity.COMState = 1;
		mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
		mainActivity.SendBuf[1] = 3;
		mainActivity.SendBuf[2] = (byte) ((GNNumber + 1) & 0xff);
		mainActivity.SendBuf[3] = (byte) (i & 0xff);
		mainActivity.SendBuf[4] = 0;
		mainActivity.SendBuf[5] = 0x01;

		mainActivity.HandleSendBuf();

	}

	
	// Sets no COMState: callers set 1 during a load (case 1 stores the data and chains on) or 2
	// for the selected parameter (case 2 fills the detail views).
	private void Get_ParaName(int G, int para) {
		mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
		mainActivity.SendBuf[1] = 3;
		mainActivity.SendBuf[2] = (byte) (G & 0xff);
		mainActivity.SendBuf[3] = (byte) (para & 0xff);
		mainActivity.SendBuf[4] = 0;
		// 0x0F words = 30 reply bytes: five 16-bit values, a 16-byte name and a 4-byte unit; both
		// handler cases match this request by that count.
		mainActivity.SendBuf[5] = 0x0F;

		mainActivity.HandleSendBuf();
	}
	

	// The value goes big-endian in bytes 4-5, so only its low 16 bits are sent; e.g. 1234 gives
	// 0x04, 0xD2 and -5 gives 0xFF, 0xFB. The reply is checked in MHandler case 6.
	private void Write_Parameter(int G, int para, int val) {
		MainActivity.COMState = 6;
		mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
		mainActivity.SendBuf[1] = 6;
		mainActivity.SendBuf[2] = (byte) (G & 0xff);
		mainActivity.SendBuf[3] = (byte) (para & 0xff);
		mainActivity.SendBuf[4] = (byte) ((val & 0xff00) >> 8);
		mainActivity.SendBuf[5] = (byte) (val & 0xff);
		mainActivity.HandleSendBuf();
	}

	// ORing 0x50 into the high address byte lets case 2 recognise the reply by that upper nibble;
	// the item number goes in byte 4, and 8 words give 16 description bytes.
	private void Get_ParaItemDescrip(int G, int para, int itm) {
		MainActivity.COMState = 2;
		mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
		mainActivity.SendBuf[1] = 3;
		mainActivity.SendBuf[2] = (byte) ((G & 0xff) | 0x50);
		mainActivity.SendBuf[3] = (byte) (para & 0xff);
		mainActivity.SendBuf[4] = (byte) (itm & 0xff);
		mainActivity.SendBuf[5] = 0x08;

		mainActivity.HandleSendBuf();
	}

	// The item wheel stays disabled until MHandler case 2 finds a parameter with item
	// descriptions; finishing a scroll on it puts the item number in ModiEdt and asks for that
	// item's text, which case 2 turns into a confirm dialog.
	private void SetItemsWheel() {
		ItemsWheel = (WheelView) getView().findViewById(R.id.items);
		ItemsWheel.setVisibleItems(1);
		ItemsWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				// The other wheels are locked while the item wheel moves, so the group and
				// parameter indexes used in the request stay fixed.
				ParaWheel.setEnabled(false);
				GroupWheel.setEnabled(false);
				mainActivity.W_E_StopTimer();
				mainActivity.GetW_EFlag = false;
			}

			public void onScrollingFinished(WheelView wheel) {
				GroupWheel.setEnabled(true);
				ParaWheel.setEnabled(true);
				if (mainActivity.R_Complete) {
					// The wheel's first row holds the parameter's minimum
					int Itm = ItemsWheel.getCurrentItem() + (int) ParaMin;
					ModiEdt.setText(String.valueOf(Itm));
					// group, parameter, item
					Get_ParaItemDescrip(GroupWheel.getCurrentItem(),
							ParaWheel.getCurrentItem(), Itm);
				}
			}
		});
		ItemsWheel.setEnabled(false);

	}
	
	// Lists ItmMin..ItmMax as text, e.g. (3, 1, 2) gives rows "1", "2", "3" with row 1 (value 2)
	// selected. ItmMax 0 is the no-items case, shown as the single row "Null".
	private void updateItemWheel(int ItmMax,int ItmMin,int val) {
		String[] ItemAry=new String[ItmMax-ItmMin+1];
		if(ItmMax!=0) {
			for(int i=ItmMin;i<=ItmMax;i++) {
				ItemAry[i-ItmMin]=String.valueOf(i);
			}
		}
		else
			ItemAry[0]="Null";
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(),
				ItemAry);
		adapter.setTextSize(15);
		ItemsWheel.setViewAdapter(adapter);
		// Row index is the value less the minimum, the inverse of the item wheel's scroll handler.
		ItemsWheel.setCurrentItem(val-ItmMin);
	}

	// Called once group names are ready: binds the group wheel to GroupNames, selects group 0 and
	// loads its parameters (from the device unless already flagged), then wires the parameter and
	// item wheels.
	private void setWheels() {
		GroupWheel = (WheelView) getView().findViewById(R.id.country);
		GroupWheel.setVisibleItems(3);
		GroupWheel.setViewAdapter(new GroupAdapter(getActivity()));
		ParaWheel = (WheelView) getView().findViewById(R.id.city);
		ParaWheel.setVisibleItems(4);

		GroupWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});

		// On finish the selected group's parameters are fetched the first time and rebuilt from
		// ParaNames after that; updateParaWheel re-enables both wheels.
		GroupWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
				// Parameter wheel disable
				ParaWheel.setEnabled(false);

				mainActivity.W_E_StopTimer();
				mainActivity.GetW_EFlag = false;
			}

			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				if (mainActivity.R_Complete) {
					PBar.setVisibility(View.VISIBLE);
					GroupWheel.setEnabled(false);
					ParaWheel.setEnabled(false);
					Loading = true;
					if (!GroupLoaded[GroupWheel.getCurrentItem()]) {
						GroupLoaded[GroupWheel.getCurrentItem()] = true;
						progressDialog.show();
						Get_ParaNumber(GroupWheel.getCurrentItem());
					} else
						updateParaWheel(ParaWheel, ParaNames, GroupWheel.getCurrentItem());
				} else {
					// With the link busy, the same work runs once after 100 ms without checking
					// R_Complete again.
					mainActivity.W_E_StopTimer();
					mainActivity.GetW_EFlag = false;
					Handler GmodePostHandle = new Handler();
					GmodePostHandle.postDelayed(new Runnable() {
						@Override
						public void run() {
							PBar.setVisibility(View.VISIBLE);
							GroupWheel.setEnabled(false);
							ParaWheel.setEnabled(false);
							Loading = true;
							if (!GroupLoaded[GroupWheel.getCurrentItem()]) {
								GroupLoaded[GroupWheel.getCurrentItem()] = true;
								progressDialog.show();
								Get_ParaNumber(GroupWheel.getCurrentItem());
							} else
								updateParaWheel(ParaWheel, ParaNames,
										GroupWheel.getCurrentItem());
						}
					}, 100);
				}
			}
		});
		// Initial load for group 0, same logic as a finished scroll.
		GroupWheel.setCurrentItem(0);
		progressDialog.show();
		PBar.setVisibility(View.VISIBLE);
		GroupWheel.setEnabled(false);
		ParaWheel.setEnabled(false);
		if (!GroupLoaded[GroupWheel.getCurrentItem()]) {
			GroupLoaded[GroupWheel.getCurrentItem()] = true;
			Get_ParaNumber(GroupWheel.getCurrentItem());
		} else
			updateParaWheel(ParaWheel, ParaNames, GroupWheel.getCurrentItem());
		Loading = false;

		ParaWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});

		ParaWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				GroupWheel.setEnabled(false);
				mainActivity.W_E_StopTimer();
				mainActivity.GetW_EFlag = false;
			}

			public void onScrollingFinished(WheelView wheel) {
				GroupWheel.setEnabled(true);
				// Sends a case 2 read for the parameter under the wheel; txtResult shows the
				// cached name at once while the reply fills the detail views.
				if (mainActivity.R_Complete) {
					// Get parameter data
					MainActivity.COMState = 2;
					Get_ParaName(GroupWheel.getCurrentItem(), ParaWheel.getCurrentItem());
					txtResult
							.setText(ParaNames[GroupWheel.getCurrentItem()][ParaWheel
									.getCurrentItem()]);
				} else {
					mainActivity.W_E_StopTimer();
					mainActivity.GetW_EFlag = false;
					Handler GmodePostHandle = new Handler();
					// Retry after 300 ms without checking R_Complete again.
					GmodePostHandle.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Get parameter data
							MainActivity.COMState = 2;
							Get_ParaName(GroupWheel.getCurrentItem(),
									ParaWheel.getCurrentItem());
							txtResult.setText(ParaNames[GroupWheel.getCurrentItem()][ParaWheel
									.getCurrentItem()]);
						}
					}, 300);
				}
			}
		});

		ParaWheel.setCurrentItem(0);
		// ItemsWheel must exist before any case 2 reply calls updateItemWheel.
		SetItemsWheel();
	}

	// Set up views, progress dialog and the edit field
	private void setComPonent(){
		// Looks up all views and builds the progress dialog; must run before setWheels and before
		// any reply reaches MHandler, since both use these fields.
		txtResult = (TextView) getView().findViewById(R.id.contextview);
		PBar = (ProgressBar) getView().findViewById(R.id.progressBar1);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getString(R.string.gm_msg_dialog_title));
		progressDialog.setMessage(getString(R.string.gm_msg_dialog));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(2);
		progressDialog.setCancelable(false);
		ParaBar = (ProgressBar) getView().findViewById(R.id.progressBar2);
		ParaBar.setProgress(0);

		// Set EditTxt and hint text
		ParaNameView = (TextView) getView().findViewById(R.id.paranameview);
		ParaDataView = (TextView) getView().findViewById(R.id.paradataview);
		ParaMmView = (TextView) getView().findViewById(R.id.paraMmview);
		ParaAtrView = (TextView) getView().findViewById(R.id.paraatrview);
		ModiEdt = (EditText) getView().findViewById(R.id.modiedt);
		ModiTitle = (TextView) getView().findViewById(R.id.modititle);
		ModiEdt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Clears the box and stops polling; returning false lets the normal touch handling
				// such as focus go on.
				ModiEdt.setText("");
				mainActivity.W_E_StopTimer();
				return false;
			}
		});
		// Accept only hex digits, '.' and '-'
		ModiEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable edt) {
				// Only the last typed character is checked, e.g. "12g" becomes "12". Empty text
				// makes charAt(-1) throw, which the empty catch ignores, as right after the touch
				// handler clears the box.
				try {
					String temp = edt.toString();
					int mid = temp.charAt(temp.length() - 1); // '0'-'9'=48-57, 'A'-'F'=65-70, 'a'-'f'=97-102, '.'=46, '-'=45
					if ((mid < 48 || mid > 57) && (mid < 65 || mid > 70)
							&& (mid < 97 || mid > 102) && (mid != 46)
							&& (mid != 45)) {
						edt.delete(temp.length() - 1, temp.length());
					}
				} catch (Exception ex) {
				}
			}
		});
		ModiEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action writes; every path returns false.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					float val;
					String ValStr = ModiEdt.getText().toString();
					if (ValStr.length() == 0)
						Toast.makeText(getActivity(),
								R.string.gm_msg_input_err, Toast.LENGTH_SHORT)
								.show();
					else {
						int G = GroupWheel.getCurrentItem(), para = ParaWheel
								.getCurrentItem();

						// Same bit fields case 2 decoded for the selected parameter: bits 8-9
						// decimal places, bits 4-7 data type.
						int Dot = ((ParaAtributes & 0x300) >> 8);
						int DataType = ((ParaAtributes & 0xf0) >> 4);
						try {
							// Tested in order: type bit 2 parses hex, type bit 1 binary, anything
							// else decimal; e.g. "1A" gives 26 as hex, "101" gives 5 as binary.
							if ((DataType & (1<<2)) == 4) //HEX
								val=Integer.parseInt(ValStr, 16);
							else if ((DataType & (1<<1)) == 2) //BIN
								val=Integer.parseInt(ValStr, 2);
							else
								val=Float.valueOf(ValStr);
						} catch (NumberFormatException e) {
							// Text that is no number of the parameter's kind is an input error
							Toast.makeText(getActivity(),
									R.string.gm_msg_input_err, Toast.LENGTH_SHORT)
									.show();
							return false;
						}
						
						// Bounds are the scaled limits of the parameter last read by case 2;
						// nothing is sent while R_Complete is false.
						if (val > ParaMax || val < ParaMin || !mainActivity.R_Complete)
							Toast.makeText(getActivity(),
									R.string.gm_msg_input_err,
									Toast.LENGTH_SHORT).show();
						else {
							mainActivity.W_E_StopTimer();
							mainActivity.GetW_EFlag = false;

							// Back to the raw integer: with Dot 2, 12.34 becomes 1234; hex and
							// binary entries are multiplied the same way.
							val = val
									* (int) (Math.pow(10, Dot));
							// The echo is handled by MHandler case 6, which rereads this parameter
							// to refresh the views.
							Write_Parameter(G, para, (int)val);
						}
					}
				}
				return false;
			}
		});

	}

	// End point of every successful load: fills the parameter wheel for the given group, undoes
	// the busy state set by the loaders and restarts polling.
	private void updateParaWheel(WheelView ParaWheel, String ParaNames[][], int index) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(),
				ParaNames[index]);
		adapter.setTextSize(18);
		ParaWheel.setViewAdapter(adapter);
		// Starts in the middle, e.g. 11 names select row 5.
		ParaWheel.setCurrentItem(ParaNames[index].length / 2);

		// Loading Done, Dismiss ProgressDialog
		progressDialog.dismiss();
		PBar.setVisibility(View.GONE);
		GroupWheel.setEnabled(true);
		ParaWheel.setEnabled(true);
		ParaBar.setProgress(ParaBar.getMax());
		Loading = false;

		// Every load path ends here, so this is where polling resumes.
		mainActivity.GetW_EFlag = true;
		mainActivity.W_E_StopTimer();
		mainActivity.W_E_StartTimer(GModeTimePeriod);
	}

	// Reads the GroupNames field on each call, so the wheel follows reassignments of that field
	// without a new adapter.
	private class GroupAdapter extends AbstractWheelTextAdapter {
		protected GroupAdapter(Context context) {
			super(context, R.layout.country_layout, NO_RESOURCE);

			setItemTextResource(R.id.country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return GroupNames.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return GroupNames[index];
		}
	}

	// Replies are sorted by msg.what: 1 for the loading chain, 2 for the selected parameter or an
	// item's text, 6 for write echoes and copy status, plus 5 and 4 for toasts and file-screen
	// buttons. Replies carry no request id, so each case works out which request they answer from
	// SendBuf, which still holds the last frame sent.
	@SuppressWarnings("deprecation")
	public final Handler MHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1: {
				// Group count: GNNumber is the low byte of the first data word RecieveBuf[3..4];
				// e.g. data 00 0C gives 12.
				if ((mainActivity.SendBuf[1] == 3)
						&& (mainActivity.SendBuf[2] == 33)
						&& (mainActivity.SendBuf[3] == 17)) {
					GNNumber = mainActivity.RecieveBuf[4] & 0xff;
					MainActivity.COMState = 1;
					GetprotectGoup();
				} else if ((mainActivity.SendBuf[1] == 3)
						&& (mainActivity.SendBuf[2] == 33)
						&& (mainActivity.SendBuf[3] == 25)) {
					// With GNNumber 12, bit 0x20 set shows groups 0..12; clear shows 0..11.
					if ((mainActivity.RecieveBuf[4] & 0x20) == 0x20) {
						GNNumberReachMax = GNNumber;
						ShowhiddenGroup = 1;
					} else {
						GNNumberReachMax = GNNumber - 1;
						ShowhiddenGroup = 0;
					}
					// Arrays are rebuilt and every name reread only when the highest shown group
					// changed or a full read was asked for; otherwise the cached names go straight
					// to setWheels.
					if (mainActivity.Prev_GNNumber != GNNumberReachMax
							|| mainActivity.ReadAllParas) {
						mainActivity.Prev_GNNumber = GNNumberReachMax;
						// Outer arrays only; each group's inner arrays are sized when its
						// parameter count arrives.
						GroupNames = new String[GNNumberReachMax + 1];
						ParaNames = new String[GNNumberReachMax + 1][];
						ParaStruc.Value = new float[GNNumberReachMax + 1][];
						ParaStruc.Attribute = new int[GNNumberReachMax + 1][];
						ParaStruc.Unit = new String[GNNumberReachMax + 1][];
						ParaStruc.MaxVal = new float[GNNumberReachMax + 1][];
						ParaStruc.MinVal = new float[GNNumberReachMax + 1][];
						ParaStruc.Default = new float[GNNumberReachMax + 1][];
						ParaStruc.Dot = new int[GNNumberReachMax + 1][];

						GroupLoaded = new boolean[GNNumberReachMax + 1];
						for (int y = 0; y < GNNumberReachMax + 1; y++) {
							GroupLoaded[y] = false;
						}
						MainActivity.COMState = 1;
						cout = 0;
						Get_GroupName(cout);
					} else {
						if (mainActivity.Prev_GNNumber == GNNumberReachMax
								&& !mainActivity.ReadAllParas) {
							cout = 0;
							setWheels();
						}
					}
				} else if ((mainActivity.SendBuf[1] == 3)
						&& (mainActivity.SendBuf[2] == 49)) { // Get Group name
					// Group name: up to 16 bytes from RecieveBuf[3]; a space stops the copy only
					// at offset 14 or 15, leaving the rest zero.
					byte[] ParaBuf = new byte[16];
					String wMessage = null;
					int i = 0;
					while (i < 16) {
						if (mainActivity.RecieveBuf[i + 3] == 32
								&& i >= 14)
							break;
						ParaBuf[i] = mainActivity.RecieveBuf[i + 3];
						i++;
					}
					try {
						// Language_Type 3 decodes as GBK, 2 as Big5, any other with the platform
						// default charset.
						if (mainActivity.Language_Type == 3)
							wMessage = new String(ParaBuf, "GBK");
						else if (mainActivity.Language_Type == 2)
							wMessage = new String(ParaBuf, "big5");
						else
							wMessage = new String(ParaBuf);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					GroupNames[cout] = cout + ". " + wMessage;
					txtResult.setText(cout + ". " + wMessage);

					// Full read: load this group's parameters first, and the parameter branch
					// advances cout. Names only: ask for the next name until cout passes
					// GNNumberReachMax.
					if (mainActivity.ReadAllParas) {
						Get_ParaNumber(cout);
					} else {
						cout++;
						if (cout > GNNumberReachMax) {
							cout = 0;
							setWheels();
						} else {
							MainActivity.COMState = 1;
							Get_GroupName(cout);
						}
					}

				} else if ((mainActivity.SendBuf[1] == 3)
						&& (mainActivity.SendBuf[2] == GNNumber + 1)
						&& (mainActivity.SendBuf[3] <= GNNumber)) { // Get para
																	// Number
					Pnumber = mainActivity.RecieveBuf[4] & 0xff;
					// Pnumber is the highest index, so each array gets Pnumber + 1 slots; e.g. 10
					// gives parameters 0..10. SendBuf[3] is the group index sent by
					// Get_ParaNumber.
					ParaNames[mainActivity.SendBuf[3]] = new String[Pnumber + 1];
					ParaStruc.Value[mainActivity.SendBuf[3]] = new float[Pnumber + 1];
					ParaStruc.Attribute[mainActivity.SendBuf[3]] = new int[Pnumber + 1];
					ParaStruc.Unit[mainActivity.SendBuf[3]] = new String[Pnumber + 1];
					ParaStruc.MaxVal[mainActivity.SendBuf[3]] = new float[Pnumber + 1];
					ParaStruc.MinVal[mainActivity.SendBuf[3]] = new float[Pnumber + 1];
					ParaStruc.Default[mainActivity.SendBuf[3]] = new float[Pnumber + 1];
					ParaStruc.Dot[mainActivity.SendBuf[3]] = new int[Pnumber + 1];

					pcout = 0;

					MainActivity.COMState = 1;
					ParaBar.setProgress(pcout);
					ParaBar.setMax(Pnumber);
					// Parameter 0 first; each reply in the branch below asks for the next one.
					Get_ParaName(mainActivity.SendBuf[3], pcout);
				} else if ((mainActivity.SendBuf[1] == 3)
						&& ((mainActivity.SendBuf[2] & 0xf0) == 0)
						&& (mainActivity.SendBuf[5] == 15)) { // Get ParaName
																// and unit
					int G, para;

					// The group is the low nibble of the high address byte, so this branch serves
					// groups 0..15; byte 5 = 15 keeps it apart from the count request.
					G = (mainActivity.SendBuf[2] & 0xf);
					para = (mainActivity.SendBuf[3] & 0xff);

					byte[] ParaBuf = new byte[16];
					int k;
					
					// Reply bytes: 3-4 value, 5-6 max, 7-8 min, 9-10 attribute, 11-12 default,
					// 13-28 name, 29-32 unit.
					for (k = 0; k < 16; ++k) {
						ParaBuf[k] = mainActivity.RecieveBuf[k + 3 + 10];
					}
					String wMessage = null;
					try {
						if (mainActivity.Language_Type == 3)
							wMessage = new String(ParaBuf, "GBK");
						else if (mainActivity.Language_Type == 2)
							wMessage = new String(ParaBuf, "big5");
						else
							wMessage = new String(ParaBuf);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					txtResult.setText("Group " + G + "  No." + para + "--"
							+ wMessage);
					ParaNames[G][para] = para + ". " + wMessage;
					
					//Get Unit content
					ParaBuf = new byte[4];
					for (k = 0; k < 4; ++k) {
						ParaBuf[k] = mainActivity.RecieveBuf[k + 3 + 10 + 16];
					}
					// The unit uses the default charset whatever the language.
					String Unit = new String(ParaBuf);

					ParaAtributes = (mainActivity.RecieveBuf[9] & 0xff) << 8
							| (mainActivity.RecieveBuf[10] & 0xff);
					
					// Bits 8-9 give 0..3 decimals; bit 6 replaces the unit with "Hex ", so the CSV
					// writer and reader treat this parameter's numbers as hex.
					int Dot = ((ParaAtributes & (3<<8)) >> 8);
					if((ParaAtributes & (1<<6)) == 64) {
						Unit = "Hex ";
					}
					
					// Response layout: Val, Max, Min, Attribute, Default (16 bit each), name, unit
					// parameter value(current)
					int value = (mainActivity.RecieveBuf[3] & 0xff) << 8
							| (mainActivity.RecieveBuf[4] & 0xff);
					
					// Words are first decoded unsigned: 0x04D2 with Dot 2 gives 12.34.
					ParaData = (float) (value / Math.pow(10.0, Dot));
					// parameter default value
					float locDef = (mainActivity.RecieveBuf[11] & 0xff) << 8
							| (mainActivity.RecieveBuf[12] & 0xff
							);
					DefaultVal = (float) (locDef / Math.pow(10.0, Dot));
					// Parameter Max Value
					float locMax = (mainActivity.RecieveBuf[5] & 0xff) << 8
							| (mainActivity.RecieveBuf[6] & 0xff);
					ParaMax = (float) (locMax / Math.pow(10.0, Dot));
					// Parameter Min value
					float locMin = (mainActivity.RecieveBuf[7] & 0xff) << 8
							| (mainActivity.RecieveBuf[8] & 0xff);
					ParaMin = (float) (locMin / Math.pow(10.0, Dot));
					
					int locVal = (mainActivity.RecieveBuf[3] & 0xff) << 8
							| (mainActivity.RecieveBuf[4] & 0xff);
					ParaData = (float) (locVal / Math.pow(10.0, Dot));
					int DataType = ((ParaAtributes & (0xf)<<4) >> 4);

					// Signed type (type bit 3): the high byte is used unmasked so it sign-extends,
					// e.g. FF FE gives -2 and with Dot 1 gives -0.2, where the unsigned decode
					// above gave 6553.4.
					if((DataType & (1<<3)) == 8) { // signed values
						float locDefs = (mainActivity.RecieveBuf[11] << 8)
								| (mainActivity.RecieveBuf[12] & 0xff);
						DefaultVal = (float) (locDefs / Math.pow(10.0, Dot));
						
						float locMax_32 = (mainActivity.RecieveBuf[5] << 8)
								| (mainActivity.RecieveBuf[6] & 0xff);
						ParaMax = (float) (locMax_32 / Math.pow(10.0, Dot));

						float locMin_32 = (mainActivity.RecieveBuf[7] << 8)
								| (mainActivity.RecieveBuf[8] & 0xff);
						ParaMin = (float) (locMin_32 / Math.pow(10.0, Dot));
						
						float locVal_32 = (mainActivity.RecieveBuf[3] << 8)
								| (mainActivity.RecieveBuf[4] & 0xff);					
						ParaData = (float) (locVal_32 / Math.pow(10.0, Dot));
					}
						
						
					// Stored scaled; the copy loop and the CSV writer multiply back by 10^Dot.
					ParaStruc.Attribute[G][para] = ParaAtributes;
					
					ParaStruc.Value[G][para] = ParaData;
					ParaStruc.Unit[G][para] = Unit;
					ParaStruc.MaxVal[G][para] = ParaMax;
					ParaStruc.MinVal[G][para]=ParaMin;
					ParaStruc.Default[G][para] = DefaultVal;
					ParaStruc.Dot[G][para] = Dot;
					
					pcout++;
					ParaBar.incrementProgressBy(1); // Increament 1
					// pcout runs 0..Pnumber inclusive, matching the Pnumber + 1 slots.
					if (pcout <= Pnumber) {
						MainActivity.COMState = 1;
						Get_ParaName(G, pcout);
					} else {
						if (!mainActivity.ReadAllParas) {
							updateParaWheel(ParaWheel, ParaNames,
									GroupWheel.getCurrentItem());
						} else {
							// Full read: mark the group done and fetch the next name; after the
							// last group the full read ends, the CSV is written and the wheels are
							// built.
							GroupLoaded[cout] = true;
							cout++;
							if (cout > GNNumberReachMax) {
								mainActivity.ReadAllParas = false;
								cout = 0;
								Saving_GrpPr_Progress();
								setWheels();
							} else {
								MainActivity.COMState = 1;
								Get_GroupName(cout);
							}
						}
					}
				} else {
					// Unmatched reply: shown as error1 and the busy state cleared; nothing is
					// resent, so the chain stops here.
					txtResult.setText("error1");
					progressDialog.dismiss();
					PBar.setVisibility(View.GONE);
					GroupWheel.setEnabled(true);
					ParaWheel.setEnabled(true);
					ParaBar.setProgress(ParaBar.getMax());
					Loading = false;
				}
			}
			break;

			// Answers requests made for the selected parameter, or for an item's text.
			case 2: {
				if ((mainActivity.SendBuf[1] == 3)
						&& ((mainActivity.SendBuf[2] & 0xf0) == 0)
						&& (mainActivity.SendBuf[5] == 15)) {
					int G, para;

					// Same reply layout as the loading branch in case 1; here it also drives the
					// detail views and the editing state.
					G = (mainActivity.SendBuf[2] & 0xf);
					para = (mainActivity.SendBuf[3] & 0xff);

					byte[] ParaBuf = new byte[16];
					String wMessage = null;
					int k;
					for (k = 0; k < 16; ++k) {
						ParaBuf[k] = mainActivity.RecieveBuf[k + 3 + 10];
					}
					try {
						if (mainActivity.Language_Type == 3)
							wMessage = new String(ParaBuf, "GBK");
						else if (mainActivity.Language_Type == 2)
							wMessage = new String(ParaBuf, "big5");
						else
							wMessage = new String(ParaBuf);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					ParaNames[G][para] = para + ". " + wMessage;
					
					//Get Unit content
					ParaBuf = new byte[4];
					for (k = 0; k < 4; ++k) {
						ParaBuf[k] = mainActivity.RecieveBuf[k + 3 + 10 + 16];
					}
					String Unit = new String(ParaBuf);
					
					// Attribute bits 8-9 give the number of decimal places
					ParaAtributes = (mainActivity.RecieveBuf[9] & 0xff) << 8
							| (mainActivity.RecieveBuf[10] & 0xff);
					int Dot = ((ParaAtributes & 0x300) >> 8);
					int DataType = ((ParaAtributes & 0xf0) >> 4);
					
					
					// Bit 3 disables the box; while RUNSTOP_State is nonzero, attribute bit 1
					// alone decides whether it is enabled.
					if ((ParaAtributes & (1 << 3)) == 8) {
						ModiTitle.setText(R.string.gm_Read_Only);
						ModiEdt.setEnabled(false);
					} else {
						ModiTitle.setText(R.string.gm_Touch_to_modify);
						ModiEdt.setEnabled(true);
					}
					if (mainActivity.RUNSTOP_State != 0) // Device is running
					{
						if ((ParaAtributes & (1 << 1)) == 2) // writable while running
							ModiEdt.setEnabled(true);
						else if ((ParaAtributes & (1 << 1)) != 2) {
							ModiTitle.setText(R.string.gm_Device_is_already_start);
							ModiEdt.setEnabled(false);
						}
					}

					// Response layout: Val, Max, Min, Attribute, Default (16 bit each), name, unit
					float locDef = (mainActivity.RecieveBuf[11] & 0xff) << 8
							| (mainActivity.RecieveBuf[12] & 0xff);
					DefaultVal = (float) (locDef / Math.pow(10.0, Dot));
					float locMax = (mainActivity.RecieveBuf[5] & 0xff) << 8
							| (mainActivity.RecieveBuf[6] & 0xff
							);
					ParaMax = (float) (locMax / Math.pow(10.0, Dot));
					// Parameter Min value
					float locMin = (mainActivity.RecieveBuf[7] & 0xff) << 8
							| mainActivity.RecieveBuf[8] & 0xff;
					ParaMin = (float) (locMin / Math.pow(10.0, Dot));
					int locVal = (mainActivity.RecieveBuf[3] & 0xff) << 8
							| (mainActivity.RecieveBuf[4] & 0xff);
					
					ParaData = (float) (locVal / Math.pow(10.0, Dot));
					// Display format by type bits in this order: hex, binary, signed, plain, so a
					// parameter flagged both hex and signed shows unsigned hex. Hex and binary
					// boxes take text input; the others use the phone-type keyboard.
					if ((DataType & (1<<2)) == 4) {
						ParaDataView.setText("Value:  0x"+Integer.toHexString(locVal) );
						ParaMmView.setText("Max: 0x"+ Integer.toHexString((int)ParaMax)+"    Min: 0x"+ Integer.toHexString((int)ParaMin)
							+ "    Def: 0x"+ Integer.toHexString((int)DefaultVal)+"  ");
						ParaAtrView.setText("Atr: 0x"+ Integer.toHexString(ParaAtributes) + "  Raw: 0x"+Integer.toHexString(locVal));
						ModiEdt.setInputType(InputType.TYPE_CLASS_TEXT);
						ModiEdt.setText(Integer.toHexString(locVal));
						Unit="Hex ";
					} 
					else if ((DataType & (1<<1) )== 2 ) {
						ParaDataView.setText("Value:  Bin->"+Integer.toBinaryString(locVal) );
						ParaMmView.setText("Max: Bx"+ Integer.toBinaryString((int)ParaMax)+"    Min: Bx"+ Integer.toBinaryString((int)ParaMin)
								+ "    Def: Bx"+ Integer.toBinaryString((int)DefaultVal)+"  ");
						ParaAtrView.setText("Atr: 0x"+ Integer.toHexString(ParaAtributes) + "  Raw: Bx"+Integer.toBinaryString(locVal));
						ModiEdt.setInputType(InputType.TYPE_CLASS_TEXT);
						ModiEdt.setText(Integer.toBinaryString(locVal));
						Unit="Bin ";
					}
					else if((DataType & (1<<3)) == 8) { // signed values
						// parameter default value
						float locDefs = (mainActivity.RecieveBuf[11] << 8)
								| (mainActivity.RecieveBuf[12] & 0xff);
						DefaultVal = (float) (locDefs / Math.pow(10.0, Dot));
						float locMax_32 = (mainActivity.RecieveBuf[5] << 8)
								| (mainActivity.RecieveBuf[6] & 0xff);
						ParaMax = (float) (locMax_32 / Math.pow(10.0, Dot));

						float locMin_32 = (mainActivity.RecieveBuf[7] << 8)
								| (mainActivity.RecieveBuf[8] & 0xff);
						ParaMin = (float) (locMin_32 / Math.pow(10.0, Dot));
						
						locVal = (mainActivity.RecieveBuf[3] << 8)
								| (mainActivity.RecieveBuf[4] & 0xff);					
						ParaData = (float) (locVal / Math.pow(10.0, Dot));

						ParaDataView.setText("Value:  "
								+ String.valueOf(ParaData));
						ParaMmView.setText("Max: "
								+ Float.toString(ParaMax) + "    Min: "
								+ Float.toString(ParaMin) + "    Def: "
								+ Float.toString(DefaultVal) + "  ");
						
						ParaAtrView.setText("Atr: 0x"
								+ Integer.toHexString(ParaAtributes)
								+ "  Raw: "
								+ Integer.toString(locVal));
						ModiEdt.setInputType(InputType.TYPE_CLASS_PHONE);
						ModiEdt.setText(String.valueOf(ParaData));
					} 
					else {
						ParaDataView.setText("Value:  "
								+ String.valueOf(ParaData));
						ParaMmView.setText("Max: "
								+ Float.toString(ParaMax) + "    Min: "
								+ Float.toString(ParaMin) + "    Def: "
								+ Float.toString(DefaultVal) + "  ");
						ParaAtrView.setText("Atr: 0x"
								+ Integer.toHexString(ParaAtributes)
								+ "  Raw: "
								+ Integer.toString(locVal));
						ModiEdt.setInputType(InputType.TYPE_CLASS_PHONE);
						ModiEdt.setText(String.valueOf(ParaData));
					}
					// Unit is the device unit or the "Hex "/"Bin " set above; the same string is
					// cached in ParaStruc.Unit for the CSV writer.
					ParaNameView.setText(ParaNames[G][para] +"("+Unit+")"+ ":");
					// Check the parameter if with item description or
					// not
					int HasItemDescrip = (ParaAtributes & 0x2000) >> 13;
					// The item wheel spans min..max, e.g. min 0, max 5, value 3 gives six rows
					// with row 3 selected; otherwise it shows the single "Null" row.
					if (HasItemDescrip == 1) {
						ItemsWheel.setEnabled(true);
						updateItemWheel((int) ParaMax, (int) ParaMin, (int) ParaData);
					} 
					else {
						ItemsWheel.setEnabled(false);
						updateItemWheel(0, 0,
								0);
					}
					
					// Refresh the cached entry, so later CSV saves and copies use the value just
					// read.
					ParaStruc.Attribute[G][para] = ParaAtributes;
					
					
					ParaStruc.Value[G][para] = ParaData;
					ParaStruc.Unit[G][para] = Unit;
					ParaStruc.MaxVal[G][para] = ParaMax;
					ParaStruc.MinVal[G][para] = ParaMin;
					ParaStruc.Default[G][para] = DefaultVal;
					ParaStruc.Dot[G][para] = Dot;

					// Polling resumes only after the detail views are filled.
					mainActivity.W_E_StopTimer();

					mainActivity.GetW_EFlag = true;
					mainActivity.W_E_StartTimer(GModeTimePeriod);

				}
				// Get item description
				else if ((mainActivity.SendBuf[1] == 3)
						&& ((mainActivity.SendBuf[2] & 0xf0) == 0x50)
						&& (mainActivity.SendBuf[5] == 8)) {
					// Item text: 16 bytes from RecieveBuf[3], decoded with the same language rule.
					byte[] ItemDescrip = new byte[16];
					int i = 0;
					while (i < 16) {
						ItemDescrip[i] = mainActivity.RecieveBuf[i + 3];
						i++;
					}
					String wMessage = null;
					try {
						if (mainActivity.Language_Type == 3)
							wMessage = new String(ItemDescrip, "GBK");
						else if (mainActivity.Language_Type == 2)
							wMessage = new String(ItemDescrip, "big5");
						else
							wMessage = new String(ItemDescrip);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					txtResult.setText(wMessage);
					// The item number is recomputed as row + ParaMin, the same value sent in the
					// request; the dialog's Write button sends it unscaled.
					ShowPrItems_dialog(ItemsWheel.getCurrentItem() + (int) ParaMin, wMessage);

				} else {
					txtResult.setText("error2");
				}
				// Runs for every case 2 reply, matched or not.
				progressDialog.dismiss();
				PBar.setVisibility(View.GONE);
				GroupWheel.setEnabled(true);
				ParaWheel.setEnabled(true);
				ParaBar.setProgress(ParaBar.getMax());
				Loading = false;
			}
			break;

			case 6: {
				// Write echoes: during a copy they drive the next step, otherwise they trigger a
				// reread of the selected parameter through case 2.
				if (mainActivity.SendBuf[1] == 6) {
					// A write counts as accepted when the reply repeats the frame sent; the first
					// differing byte gives one toast and ends the check, and handling continues
					// either way.
					for (int u = 0; u < mainActivity.RecieveBuf_Length; ++u) {
						if (mainActivity.RecieveBuf[u] != mainActivity.SendBuf[u]) {
							Toast.makeText(getActivity(), R.string.gm_msg_write_fail,
									Toast.LENGTH_SHORT).show();
							mainActivity.GetW_EFlag = true;
							break;
						}
					}
					if (ParaCPYEnable) {

						// Echo of a write to 0x20/5, the start or the end of a copy: after 500 ms
						// read status word 0x21/0x19, whose reply comes back to this case.
						if ((mainActivity.SendBuf[2] == 0x20)
								&& (mainActivity.SendBuf[3] == 5)) {

							Handler GmodePostHandle = new Handler();
							GmodePostHandle.postDelayed(new Runnable() {
								@Override
								public void run() {
									mainActivity.GetW_EFlag = false;
									MainActivity.COMState = 6;
									mainActivity.SendBuf[0] = (byte) (mainActivity.DEVICE_ID & 0xff);
									mainActivity.SendBuf[1] = 3;
									mainActivity.SendBuf[2] = 0x21;
									mainActivity.SendBuf[3] = 0x19;
									mainActivity.SendBuf[4] = 0x00;
									mainActivity.SendBuf[5] = 0x01;
									mainActivity.HandleSendBuf();
								}
							}, 500);
						} else if (ParaSrtCPY) {
							// Next parameter; at the end of a group's array the group counts as
							// done on ParaBar and the index moves to the next group's parameter 0.
							CPYParaCout++;
							if (CPYParaCout >= ParaNames[CPYGroupCout].length) {
								ParaBar.incrementProgressBy(1); // Increament 1
								CPYGroupCout++;
								CPYParaCout = 0;
							}
							// Skip read-only entries (attribute bit 3), stopping when the groups
							// run out.
							while ((CPYGroupCout < GroupNames.length)
									&& ((ParaStruc.Attribute[CPYGroupCout][CPYParaCout] & (1 << 3)) == 8)) { // skip
																														// read
																														// only
																														// parameter
								CPYParaCout++;
								if (CPYParaCout >= ParaNames[CPYGroupCout].length) {
									ParaBar.incrementProgressBy(1); // Increament 1
									CPYGroupCout++;
									CPYParaCout = 0;
								}
								if (CPYGroupCout == GroupNames.length)
									break;
							}

							if (CPYGroupCout < GroupNames.length) {
								txtResult.setText("Writing Group" + CPYGroupCout
										+ " "
										+ ParaNames[CPYGroupCout][CPYParaCout] + ":"
										+ ParaStruc.Value[CPYGroupCout][CPYParaCout]);
								// Cached value scaled back, e.g. 12.34 with Dot 2 gives 1234;
								// Math.pow is cast to int before the multiply.
								int val = (int) (ParaStruc.Value[CPYGroupCout][CPYParaCout] * (int) Math
										.pow(10, ParaStruc.Dot[CPYGroupCout][CPYParaCout]));

								Write_Parameter(CPYGroupCout, CPYParaCout, val);
							} else {
								// All parameters written, write 5 to register 0x2005
								ParaSrtCPY = false;
								Write_Parameter(0x20, 5, 5);
							}
						}

					} else { // Write in normal mode

						ModiEdt.setText("");
						mainActivity.GetW_EFlag = false;
						MainActivity.COMState = 2;
						Get_ParaName(GroupWheel.getCurrentItem(), ParaWheel
								.getCurrentItem());
					}
				} else if ((mainActivity.SendBuf[1] == 3)
						&& (mainActivity.SendBuf[2] == 0x21)
						&& (mainActivity.SendBuf[3] == 0x19)) {
					// Bit 0x10 of the high data byte is bit 12 of the status word. Set: the copy
					// loop starts at group 0, parameter 0. Clear: copy mode ends, whether this
					// read followed the start write or the end write.
					if ((mainActivity.RecieveBuf[3] & 0x10) == 0x10) {
						// Device ready, start copying parameters
						Log.d("In 21 19 CHK~~~~~~", "Bit 12 = 1");
						ParaSrtCPY = true;
						ParaFailCPY = false;
						CPYGroupCout = 0;
						CPYParaCout = 0;
						// During a copy ParaBar counts whole groups.
						ParaBar.setProgress(0);
						ParaBar.setMax(GroupNames.length);
						PBar.setVisibility(View.VISIBLE);
						GroupWheel.setEnabled(false);
						ParaWheel.setEnabled(false);
						// Same read-only skip as above, run before the first write.
						while ((ParaStruc.Attribute[CPYGroupCout][CPYParaCout] & (1 << 3)) == 8) { // skip
																									// read
																									// only
																									// parameter
							CPYParaCout++;
							if (CPYParaCout >= ParaNames[CPYGroupCout].length) {
								ParaBar.incrementProgressBy(1); // Increament 1
								CPYGroupCout++;
								CPYParaCout = 0;
							}
						}
						Write_Parameter(CPYGroupCout, CPYParaCout,
								(int) (ParaStruc.Value[CPYGroupCout][CPYParaCout] * (int) Math
										.pow(10, ParaStruc.Dot[CPYGroupCout][CPYParaCout])));
					} else if ((mainActivity.RecieveBuf[3] & 0x10) == 0) {
						// Copy finished
						Log.d("In 21 19 CHK~~~~~~", "Bit 12 = 0");
						// With copy mode off, later echoes go to the normal-mode reread.
						ParaSrtCPY = false;
						ParaFailCPY = false;
						ParaCPYEnable = false;
						txtResult.setText(R.string.gm_msg_copy_complet);
						updateParaWheel(ParaWheel, ParaNames, GroupWheel.getCurrentItem());
					}
				}
			}
			break;

			// The Bundle key "toast" carries the text for case 5 and a ParaFileSetting button code
			// for case 4.
			case 5:
				Toast.makeText(
						getActivity(),
						msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			case 4: {
				int V = msg.getData().getInt("toast");
				if (V == ParaFileSetting.READING_BTN_PRESS) {
					// Reload all parameters
					mainActivity.ReadAllParas = true;
					// Zeroing Prev_GNNumber with ReadAllParas set makes the count check in case 1
					// rebuild the arrays and reread every group.
					mainActivity.Prev_GNNumber=0;
					mainActivity.NaviDrawerSelect(2);
					
				} else if (V == ParaFileSetting.LOAD_FILE_BTN_PRESS) {
					// Reload parameters from file
					Read_GrpPr_Progress();
				}
				// Copy Para from File
				else if (V == ParaFileSetting.COPY_BTN_PRESS) {
					// A copy needs a fully parsed file and RUNSTOP_State 0; the write below starts
					// the echo, status and write sequence in case 6.
					if (ParaFileFlag && (mainActivity.RUNSTOP_State==0)){
						ParaCPYEnable = true;
						mainActivity.GetW_EFlag = false;
						progressDialog.setTitle(R.string.gm_Par_Copy_from_file);
						progressDialog.setMessage(getString(R.string.gm_msg_Copying));
						progressDialog.show();
						// Write 3 to register 0x2005 to start the copy
						Write_Parameter(0x20, 5, 3);
					}
					else
						Toast.makeText(getActivity(), R.string.gm_msg_copy_fail,
								Toast.LENGTH_SHORT).show();
				}
			}
				break;
			}
		}

	};
	

	// Writes all cached groups to a CSV named after the input file with .txt replaced by .csv;
	// Read_GrpPr_Progress parses this exact layout, so column order, widths and header fields must
	// change together.
	public void Saving_GrpPr_Progress() {
		BufferedWriter fileos = null;
		FileOutputStream filess = null;
		Log.d("In thread", "Saving data");
		try {
			File outFile = new File(MainActivity.SD_PATH + "/DeltaKeypad" + "/"
					+ MainActivity.INPUT_FILENAME.replace(".txt", ".csv"));
			filess = new FileOutputStream(outFile);
			// UTF-8 text; the reader decodes names as UTF-8 only for Language_Type 2 and 3.
			fileos = new BufferedWriter(new OutputStreamWriter(filess, "UTF-8"));

			char NextRow = '\n';
			char Sepp = ',';
			// Header row: product name, firmware with two decimals, three empty fields, product
			// id, then the group count after the sixth comma and one highest parameter index per
			// group (0 if never loaded); e.g. ",05,03,10,12,08," means three groups with indexes
			// up to 10, 12 and 8.
			String Str = "VFD-";
			fileos.write(Str);
			fileos.write(mainActivity.Product_ID_Name);
			fileos.write(Sepp);
			fileos.write(String.format(Locale.US, "%.2f", mainActivity.FW_Version));
			Str = ",,,,";
			fileos.write(Str);
			fileos.write(String.format("%02d",
					mainActivity.Product_ID));
			fileos.write(Sepp);
			fileos.write(String.format("%02d", (GroupNames.length)));
			fileos.write(Sepp);
			for (int i = 0; i < GroupNames.length; ++i) {
				fileos.write(String.format("%02d",
						(ParaNames[i] == null ? 0 : ParaNames[i].length - 1)));
				fileos.write(Sepp);
			}

			fileos.write(NextRow);
			// Column titles; the reader skips this row.
			Str = "Check    ,Pr. No   ,MODBUS   ,Description     ,Unit     ,Data     ,Default  ,Min      ,Max      ,Attribute,Address  ,Dot      ,Attribute,";
			fileos.write(Str);
			fileos.write(NextRow);
			String Str1;
			for (int i = 0; i < GroupNames.length; ++i) {
				// Group row: "*****" right after the first comma marks it for the reader, and the
				// group name is the fourth field.
				Str1 = "V        ,*****    ,*****    ,";
				fileos.write(Str1);
				fileos.write(GroupNames[i]);
				Str1 = ",*****    ,*****    ,*****    ,*****    ,*****    ,*****    ,*****    ,*****    ,         ,";
				fileos.write(Str1);
				fileos.write(NextRow);

				if (ParaNames[i] != null) {
					for (int j = 0; j < ParaNames[i].length; ++j) {
						// Parameter row: id GG-PPP (the reader takes the digits after '-'), hex
						// address GGPP, name, 4-character unit, value, default, min, max, access,
						// address, Dot, and attribute in decimal.
						Str1 = "X        ";
						fileos.write(Str1);
						fileos.write(Sepp);
						fileos.write(String.format("%02d", i));

						fileos.write('-');
						fileos.write(String.format("%03d", j));

						fileos.write(Sepp);
						fileos.write(String.format("%02x", i));
						fileos.write(String.format("%02x", j));
						Str1 = "H    ";
						fileos.write(Str1);
						fileos.write(Sepp);
						fileos.write(ParaNames[i][j]);
						fileos.write(Sepp);
						fileos.write(ParaStruc.Unit[i][j]);
						fileos.write(Sepp);
						// Hex and Bin values are written as hexadecimal
						byte[] tmp = ParaStruc.Unit[i][j].getBytes();
						// Units starting "Hex" or "Bin" save the four numbers as hex with an 'H'
						// suffix, e.g. 26 becomes "  1aH"; the reader parses numbers of those
						// units in base 16.
						if((tmp[0] == 'H' && tmp[1] == 'e'&& tmp[2] == 'x')
								|| (tmp[0] == 'B' && tmp[1] == 'i'&& tmp[2] == 'n')) { 
						
							fileos.write(String.format("%4x",
									(int) ParaStruc.Value[i][j]));
							fileos.write('H');
							fileos.write(Sepp);
							fileos.write(String.format("%4x",
									(int)ParaStruc.Default[i][j]));
							fileos.write('H');
							fileos.write(Sepp);
							fileos.write(String.format("%4x",
									(int) ParaStruc.MinVal[i][j]));
							fileos.write('H');
							fileos.write(Sepp);
							fileos.write(String.format("%4x",
									(int) ParaStruc.MaxVal[i][j]));
							fileos.write('H');
							fileos.write(Sepp);
						}
						else {
							// Other values keep three decimals with a dot in any locale, the form
							// Float.valueOf in the reader expects.
							fileos.write(String.format(Locale.US, "%.3f",
									ParaStruc.Value[i][j]));
							fileos.write(Sepp);
							fileos.write(String.format(Locale.US, "%.3f",
									ParaStruc.Default[i][j]));
							fileos.write(Sepp);
							fileos.write(String.format(Locale.US, "%.3f",
									ParaStruc.MinVal[i][j]));
							fileos.write(Sepp);
							fileos.write(String.format(Locale.US, "%.3f",
									ParaStruc.MaxVal[i][j]));
							fileos.write(Sepp);
						}
						if ((ParaStruc.Attribute[i][j] & (1 << 3)) == 8) {
							Str1 = "Read Only";
							fileos.write(Str1);
						} else {
							String Str2 = "Writable ";
							fileos.write(Str2);
						}
						fileos.write(Sepp);
						fileos.write(String.format("%02x", i));
						fileos.write(String.format("%02x", j));
						fileos.write(Sepp);
						fileos.write(String.format("%01d", ParaStruc.Dot[i][j]));
						fileos.write(Sepp);
						// Attribute in zero-padded decimal, e.g. 0x2120 becomes 08480; the reader
						// reads it back with Integer.valueOf.
						fileos.write(String.format("%05d",
								ParaStruc.Attribute[i][j]));
						fileos.write(Sepp);
						fileos.write(NextRow);
					}
				} else {
					// A group never loaded gets this marker row in place of its parameters.
					String warnStr = "|---Not read this group's paras yet---|";
					fileos.write(warnStr);
					fileos.write(NextRow);
				}
			}
			Log.d("In saveGrp/Pr thread", "Saving Grp/Pr data successfull");
			// Closing the writer flushes and closes the stream; the finally block closes the
			// stream for paths that fail before this line.
			fileos.close();
		} catch (FileNotFoundException e1) {
			Log.d("In saveGrp/Pr thread", "File not found");
			e1.printStackTrace();
		} catch (IOException e) {
			Log.d("In saveGrp/Pr thread", "IOexception");
			e.printStackTrace();
		} finally {
			try {
				if (filess != null)
					filess.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Parses the CSV written by Saving_GrpPr_Progress into fresh shared arrays and sets
	// ParaFileFlag. Returns true only when every row parsed; a missing file, an I/O error or a
	// runtime error from a malformed row returns false, and the last also zeroes Prev_GNNumber.
	private boolean Read_GrpPr_Progress() {
		File inFile = null;
		FileReader mFileReader = null;
		BufferedReader fileis = null;
		String Line = null;
		try {
			
			inFile = new File(MainActivity.SD_PATH + "/DeltaKeypad" + "/"
					+ MainActivity.INPUT_FILENAME.replace(".txt", ".csv"));
			
			mFileReader = new FileReader(inFile);
			
			fileis = new BufferedReader(mFileReader);
			
			// A file with no first line gives null here and a NullPointerException, handled by the
			// RuntimeException catch.
			Line= fileis.readLine();

			byte[] msg = Line.getBytes();

			
			char Sepp = ',';
			int j=0,i=0;
			// Find the sixth comma; the two digits after it are the group count, e.g. "03" gives
			// GNNumberReachMax 2.
			while (i < msg.length) {
				if (msg[i] == Sepp) {
					if(++j == 6) { //get GroupNumber value
						break;
					}
				}
				++i;
			}
			// Line 0: header
			GNNumberReachMax = byteArrayToInt(msg, i + 1, 2);
			GNNumberReachMax--;
			mainActivity.Prev_GNNumber = GNNumberReachMax;
			GroupNames = new String[GNNumberReachMax + 1];
			GroupLoaded = new boolean[GNNumberReachMax + 1];
			ParaNames = new String[GNNumberReachMax + 1][];
			ParaStruc.Value = new float[GNNumberReachMax + 1][];
			ParaStruc.Attribute = new int[GNNumberReachMax + 1][];
			ParaStruc.Unit = new String[GNNumberReachMax + 1][];
			ParaStruc.MaxVal = new float[GNNumberReachMax + 1][];
			ParaStruc.MinVal = new float[GNNumberReachMax + 1][];
			ParaStruc.Default = new float[GNNumberReachMax + 1][];
			ParaStruc.Dot = new int[GNNumberReachMax + 1][];
			// create each group parameter array
			int P;
			int G = 0;
			// Now on the second count digit, so the next comma starts the per-group indexes.
			i += 2;

			while (i < msg.length) {
				if (msg[i] == Sepp) {
					// A comma that ends the line opens no group; every other comma is followed by
					// two digits, the group's highest parameter index, giving arrays of that plus
					// one.
					if (i < msg.length - 1) {
						P = byteArrayToInt(msg, i + 1, 2);
						ParaNames[G] = new String[P + 1];
						ParaStruc.Value[G] = new float[P + 1];
						ParaStruc.Attribute[G] = new int[P + 1];
						ParaStruc.Unit[G] = new String[P + 1];
						ParaStruc.MaxVal[G] = new float[P + 1];
						ParaStruc.MinVal[G] = new float[P + 1];
						ParaStruc.Default[G] = new float[P + 1];
						ParaStruc.Dot[G] = new int[P + 1];
						G++;
					}
				}
				i++;
			}
			int k, t;
			// skip the column title line
			fileis.readLine();
			G = 0;
			while((Line=fileis.readLine()) != null) {
				msg = Line.getBytes(); // get whole line string
				i = 0;
				// Move past the first field; the next two bytes tell a group row ("**") from a
				// parameter row.
				while (i < msg.length) {
					if (msg[i] == Sepp) {
						i++;
						break;
					}
					++i;
				}
				
				if (msg[i] == 42 && msg[i + 1] == 42) {
					// group line
					j = 0;
					k = 0;
					byte[] tmpbuf = new byte[100];
					// Collect the text between the third and fourth commas of the line, the group
					// name, into a 100-byte buffer.
					while (i < msg.length) {
						if (j < 3) {
							if (msg[i] == Sepp) {
								++j;
							}
						} else
							break;
						++i;
						if (j == 2) {
							if (msg[i] != Sepp) {
								tmpbuf[k] = msg[i];
								++k;
							}
						}
					}
					byte[] ParaBuf = new byte[k];
					for (t = 0; t < k; ++t)
						ParaBuf[t] = tmpbuf[t];
					String wMessage = null;
					try { // Group name
						if (mainActivity.Language_Type == 3 || mainActivity.Language_Type == 2)
							wMessage = new String(ParaBuf, "UTF-8");
						else
							wMessage = new String(ParaBuf);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Stored as saved, including its "n. " prefix; the group is flagged loaded so
					// the wheels never ask the device for it.
					GroupNames[G] = wMessage;
					GroupLoaded[G] = true;
					G++;
				}
				else {
					// parameter line
					k = 0;
					j = 0;
					byte[] tmpbuf = new byte[100];
					// Parameter number: the digits between '-' and the next comma, e.g. "01-007"
					// gives 7; k counts digits and j other bytes so the start of the field is
					// found again.
					while (i < msg.length) {
						if (msg[i] == 45) { // 45 is '-'
							++i;
							break;
						}
						++i;
					}
					while (i < msg.length && msg[i] != Sepp) {
						if (msg[i] >= 0x30 && msg[i] <= 0x39)
							++k;
						else
							++j;
						++i;
					}
					int para = byteArrayToInt(msg, i - k - j, k);
					k = 0;
					j = 0;
					++i;

					// Skip the address field and collect the description between the next two
					// commas; afterwards i sits on the unit's first byte.
					while (i < msg.length) {
						if (j < 2) {
							if (msg[i] == Sepp) {
								++j;
							}
						} else
							break;
						++i;
						if (j == 1) { // parameter description
							if (msg[i] != Sepp) {
								tmpbuf[k] = msg[i];
								++k;
							}
						}
					}

					byte[] ParaBuf = new byte[k];
					for (t = 0; t < k; ++t)
						ParaBuf[t] = tmpbuf[t];

					String wMessage;
					if (mainActivity.Language_Type == 3 || mainActivity.Language_Type == 2)
						wMessage = new String(ParaBuf, "UTF-8");
					else
						wMessage = new String(ParaBuf);

					// Rows fill the group of the last group row above them; a parameter row before
					// any group row indexes -1 and ends in the RuntimeException catch.
					ParaNames[G - 1][para] = wMessage;

					// unit
					ParaBuf = new byte[4];
					// The unit is taken as exactly 4 bytes, as the writer stores it, with its
					// comma in the next byte.
					int cout=0;
					while (cout < 4) {
						ParaBuf[cout] = msg[i];
						++i;
						++cout;
					}
					if (mainActivity.Language_Type == 3 || mainActivity.Language_Type == 2)
						wMessage = new String(ParaBuf, "UTF-8");
					else
						wMessage = new String(ParaBuf);

					ParaStruc.Unit[G - 1][para] = wMessage;

					// tmp chooses hex or decimal parsing for the four numbers that follow.
					byte[] tmp = ParaStruc.Unit[G - 1][para].getBytes();
					k = 0;
					++i;
					// Val
					while (msg[i] != Sepp) {
						// Keep hex digits, '.' and '-', dropping padding and the 'H' suffix, e.g.
						// "  1aH" gives "1a".
						if ((msg[i] >= 0x30 && msg[i] <= 0x39)|| (msg[i] == 46) ||( msg[i] == 45)
								|| (msg[i] >= 0x41 && msg[i] <= 0x46)
								|| (msg[i] >= 0x61 && msg[i] <= 0x66)) {
							tmpbuf[k] = msg[i];
							++k;
						}
						++i;
					}
					ParaBuf = new byte[k];
					for (t = 0; t < k; ++t)
						ParaBuf[t] = tmpbuf[t];
					wMessage = new String(ParaBuf);
					
					// ParaData
					if ((tmp[0] == 'H' && tmp[1] == 'e'&& tmp[2] == 'x')
							|| (tmp[0] == 'B' && tmp[1] == 'i'&& tmp[2] == 'n')) { 
						// Hex and Bin units parse base 16, since the writer saved binary values in
						// hex too; e.g. "1a" gives 26.
						ParaStruc.Value[G - 1][para] = Integer.parseInt(wMessage, 16);
					}
					else {
						ParaStruc.Value[G - 1][para] = Float.valueOf(wMessage);
					}

					++i;
					k = 0;
					// Default
					while (msg[i] != Sepp) {
						if ((msg[i] >= 0x30 && msg[i] <= 0x39) || (msg[i] == 46) ||( msg[i] == 45)
								|| (msg[i] >= 0x41 && msg[i] <= 0x46)
								|| (msg[i] >= 0x61 && msg[i] <= 0x66)) {
							tmpbuf[k] = msg[i];
							++k;
						}
						++i;
					}
					ParaBuf = new byte[k];
					for (t = 0; t < k; ++t)
						ParaBuf[t] = tmpbuf[t];

					// ParaDefault
					wMessage = new String(ParaBuf);
					if ((tmp[0] == 'H' && tmp[1] == 'e'&& tmp[2] == 'x')
							|| (tmp[0] == 'B' && tmp[1] == 'i'&& tmp[2] == 'n')) { 
						ParaStruc.Default[G - 1][para] = Integer.parseInt(wMessage, 16);
					}
					else {
						ParaStruc.Default[G - 1][para] = Float.valueOf(wMessage);
					}
					++i;
					k = 0;
					// Min
					while (msg[i] != Sepp) {
						if ((msg[i] >= 0x30 && msg[i] <= 0x39) || (msg[i] == 46) ||( msg[i] == 45)
								|| (msg[i] >= 0x41 && msg[i] <= 0x46)
								|| (msg[i] >= 0x61 && msg[i] <= 0x66)) {
							tmpbuf[k] = msg[i];
							++k;
						}
						++i;
					}
					ParaBuf = new byte[k];
					for (t = 0; t < k; ++t)
						ParaBuf[t] = tmpbuf[t];

					// ParaMin
					wMessage = new String(ParaBuf);
					if ((tmp[0] == 'H' && tmp[1] == 'e'&& tmp[2] == 'x')
							|| (tmp[0] == 'B' && tmp[1] == 'i'&& tmp[2] == 'n')) { 
						ParaStruc.MinVal[G - 1][para] = Integer.parseInt(wMessage, 16);
					}
					else {
						ParaStruc.MinVal[G - 1][para] = Float.valueOf(wMessage);
					}
					++i;
					k = 0;
					// Max
					while (msg[i] != Sepp) {
						if ((msg[i] >= 0x30 && msg[i] <= 0x39) || (msg[i] == 46) ||( msg[i] == 45)
								|| (msg[i] >= 0x41 && msg[i] <= 0x46)
								|| (msg[i] >= 0x61 && msg[i] <= 0x66)) {
							tmpbuf[k] = msg[i];
							++k;
						}
						++i;
					}

					ParaBuf = new byte[k];
					for (t = 0; t < k; ++t)
						ParaBuf[t] = tmpbuf[t];

					// ParaMax
					wMessage = new String(ParaBuf);
					if ((tmp[0] == 'H' && tmp[1] == 'e'&& tmp[2] == 'x')
							|| (tmp[0] == 'B' && tmp[1] == 'i'&& tmp[2] == 'n')) {
						ParaStruc.MaxVal[G - 1][para] = Integer.parseInt(wMessage, 16);
					}
					else
						ParaStruc.MaxVal[G - 1][para] = Float.valueOf(wMessage);

					// skip to the Dot column
					j = 0;
					// Skip the access and address fields; i then points at the Dot field.
					while (i < msg.length) {
						if (j < 3) {
							if (msg[i] == Sepp) {
								++j;
							}
						} else
							break;
						++i;
					}

					// Dot
					k = 0;
					while (msg[i] != Sepp) {
						if ((msg[i] >= 0x30 && msg[i] <= 0x39)
								|| (msg[i] == 46)) {
							tmpbuf[k] = msg[i];
							++k;
						}
						++i;
					}
					ParaBuf = new byte[k];
					for (t = 0; t < k; ++t)
						ParaBuf[t] = tmpbuf[t];

					wMessage = new String(ParaBuf);
					// An empty field makes Integer.valueOf throw NumberFormatException, handled by
					// the RuntimeException catch.
					ParaStruc.Dot[G - 1][para] = Integer.valueOf(wMessage);
					++i;
					k = 0;
					// Attribute read back from its zero-padded decimal text.
					while (msg[i] != Sepp) { // Atr
						if ((msg[i] >= 0x30 && msg[i] <= 0x39)
								|| (msg[i] == 46)) {
							tmpbuf[k] = msg[i];
							++k;
						}
						++i;
					}
					ParaBuf = new byte[k];
					for (t = 0; t < k; ++t)
						ParaBuf[t] = tmpbuf[t];

					wMessage = new String(ParaBuf);
					ParaStruc.Attribute[G - 1][para] = Integer.valueOf(wMessage);
				}
			}
			fileis.close();
		} catch (FileNotFoundException e) {
			ParaFileFlag = false;
			e.printStackTrace();
			return false;
		}
		catch (IOException e) {
			ParaFileFlag = false;
			Toast.makeText(getActivity(), "IOException",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return false;
		}
		catch (RuntimeException e) {
			// Malformed parameter file: fields missing, too long or out of range
			ParaFileFlag = false;
			// Makes the next device load rebuild the arrays this method may have left partly
			// filled.
			mainActivity.Prev_GNNumber = 0;
			try {
				if (fileis != null)
					fileis.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			e.printStackTrace();
			return false;
		}
		// Reached only when the whole file parsed; enables the copy command.
		ParaFileFlag = true;
		Toast.makeText(getActivity(), getString(R.string.gm_msg_loadParIsok),
				Toast.LENGTH_SHORT).show();
		return true;

	}
	// cout is the group being loaded, pcout the next parameter index and Pnumber that group's
	// highest parameter index; all are shared by the branches of MHandler case 1.
	int cout = 0,pcout = 0,Pnumber = 0;
	// Decimal value of rax bytes from srt, ignoring non-digits but keeping each digit's place
	// value: "07" gives 7, " 7" gives 7, "7 " gives 70. Digit bytes in b are overwritten with
	// their numeric values, so the same range reads as 0 a second time.
	public static int byteArrayToInt(byte[] b, int srt, int rax) {
		int value = 0;
		for (int i = 0; i < rax; i++) {
			if (b[srt + i] >= 0x30 && b[srt + i] <= 0x39) {
				b[srt + i] = (byte) (b[srt + i] - 0x30);
				int shift = (rax - 1 - i);
				value += b[srt + i] * (int) Math.pow(10, shift);
			}
		}
		return value;
	}
	
	// Shown when no saved file loaded: Yes asks for a full read of every group's parameters, No
	// starts the names-only load at once.
	private void LoadAll_dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage(getString(R.string.gm_msg_loadALL_Dialog));
		builder.setTitle("Suggestion");
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						// Same settings as the reading button in MHandler case 4.
						mainActivity.ReadAllParas = true;
						mainActivity.Prev_GNNumber = 0;
						mainActivity.NaviDrawerSelect(2);
					}
				});
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mainActivity.W_E_StopTimer();
						progressDialog.show();
						GetGruopNumber();
					}
				});
		builder.create().show();
	}

	// Shows an item's text under its number; Write sends Num unscaled through Write_Parameter,
	// whose echo rereads the parameter in case 6, while NO only resumes polling.
	private void ShowPrItems_dialog(final int Num, String ItmName){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage(ItmName);
		builder.setTitle("Item No:"+Num);
		builder.setPositiveButton("Write",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						Write_Parameter(
								GroupWheel.getCurrentItem(), ParaWheel
										.getCurrentItem(), Num);
					}
				});
		builder.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						mainActivity.W_E_StopTimer();
						mainActivity.GetW_EFlag = true;
						mainActivity.W_E_StartTimer(GModeTimePeriod);
					}
				});
		builder.create().show();
	}
	
	// Saves the CSV when a file had loaded and no full read is running, then hands the current
	// arrays back to MainActivity, since loading may have replaced the ones taken in onAttach.
	@Override
	public void onPause() {
		mainActivity.W_E_StopTimer();
		if (mainActivity.LoadExist && (!mainActivity.ReadAllParas)) {
			// Save loaded data
			Saving_GrpPr_Progress();
		}
		
		mainActivity.PrName = ParaNames;
		mainActivity.GrpName = GroupNames;
		mainActivity.PrStruc = ParaStruc ;
		mainActivity.GrpLoaded = GroupLoaded;
		
		super.onPause();
		Log.d("GMode Fragment stop  ", "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("GMode Fragment onResume  ", "onResume");
	}

	
}
