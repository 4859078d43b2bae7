/*
 * Owns the single link to the drive and runs one Modbus RTU request at a time over it, by
 * Bluetooth serial on its own reader thread or by a BLE UART. Every link event reaches LinkHandler
 * on the main looper, so the link state and the buffers are touched only on the main thread. A
 * request fills SendBuf[0..5] and sets COMState, then HandleSendBuf adds the CRC, arms a one
 * second timeout and writes. Gather_Reply assembles the reply, checks its CRC and routes it by
 * COMState to a screen handler or to the device info or poll decoders. The poll timer sends only
 * while R_Complete is true, and each poll adds a sample to a rolling trend queue and logs new
 * fault codes to CSV files.
 */
package com.garmelio;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * Hosts the four screens in content_frame, picked from the left_drawer list, and owns the link to
 * the drive. A screen builds a Modbus RTU frame in SendBuf[0..5] and calls HandleSendBuf; the
 * reply, gathered in RecieveBuf, goes to the screen that COMState names.
 */
public class MainActivity extends FragmentActivity
{
	/**
	 * Static and shared with the screens: it must name the request in flight, because Gather_Reply
	 * reads it only when the reply arrives to decide where the reply goes.
	 */
	public static int COMState = 0;
	public static String SD_PATH;
	public static String INPUT_FILENAME = "ParaData.txt";
	public static String ErrRec_FILENAME = "ErrRecord.csv";
	public static PackageInfo versionInfo;

	/** Parameter data of all groups, [group][parameter]. */
	public static class ParaClass
	{
		public float[][] Value, MaxVal, MinVal, Default;
		public int[][] Attribute, Dot;
		public String[][] Unit;
	}

	/**
	 * The caller fills bytes 0..5 (address, function, register, count or value); HandleSendBuf
	 * writes the CRC into bytes 6 and 7, low byte first.
	 */
	public byte[] SendBuf = new byte[8];
	/**
	 * Bytes past 256 are dropped, and RecieveBuf_Length is set only once a whole reply has passed
	 * its CRC check.
	 */
	public byte[] RecieveBuf = new byte[256];
	public int RecieveBuf_Length;
	public int DEVICE_ID = 1;
	/** 0 no link, 3 Bluetooth serial linked, 20 BLE linked. */
	public int BT_State = 0;
	public boolean GetW_EFlag = false;
	/** True while no reply is awaited. */
	public boolean R_Complete = true;
	public boolean ErrRecordFlag, LoadExist, ReadAllParas;
	public int Cmd_Frq, Out_Frq, Out_Curr, DCBus_Vol, Out_Vol, RUNSTOP_State, FWDREV_State;
	public int Product_ID, Prev_GNNumber;
	/** 1 English, 2 Traditional Chinese (big5), 3 Simplified Chinese (GBK). */
	public int Language_Type = 1;
	public float FW_Version;
	public String Product_ID_Name = "", StrDevInfo = "";
	public ArrayAdapter<String> mConversationArrayAdapter;
	/**
	 * Error records in the order they were found; the report menu lists them as name, newline,
	 * time.
	 */
	public Queue<ErrRec_Class> ErrRec_Tbl_Que = new LinkedList<ErrRec_Class>();
	public String[][] PrName;
	public String[] GrpName;
	public ParaClass PrStruc = new ParaClass();
	public boolean[] GrpLoaded;

	// COMState of MainActivity's own reads; the screens use 0, 1, 2, 3 and 6.
	private static final int COM_POLL = 5;
	private static final int COM_DEVINFO = 7;

	private static final int REQUEST_LOGIN = 1;
	static final int REQUEST_PARA_FILE = 4;
	private static final int REQUEST_LANGUAGE = 5;
	static final int REQUEST_RECORD = 10;

	/**
	 * Kinds of messages sent to LinkHandler; for LINK_UP, arg1 carries the new BT_State, and for
	 * LINK_DOWN it carries a string resource to toast, or 0 for none.
	 */
	private static final int LINK_UP = 1;
	private static final int LINK_DOWN = 2;
	private static final int LINK_RX = 3;

	/**
	 * Holds the last 300 polls, so a trend file covers that many samples at most.
	 */
	private static final int RECORD_SIZE = 300;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	private ListView mDrawerList;
	private Handler mHandler;
	private Handler mNHandler;
	private int RecieveCnt = 0;
	private int W_E_Period;

	private BluetoothSocket mSocket;
	private volatile OutputStream mOutStream;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mRxChar;

	/** Samples of the polls, each "time,cmd,out,current,dcbus,voltage,", the last RECORD_SIZE kept. */
	private Queue<String> Record_Que = new LinkedList<String>();
	private final SimpleDateFormat SampleTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
	/**
	 * Carries the previous poll's error code and the time a new fault was seen into the next poll,
	 * which writes that fault's record.
	 */
	private int Prev_ErrCode = 0;
	private String ErrTime;

	//====================================================================
	// Activity Life Cycle onCreate.
	//====================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		try {
			versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Runs before any screen or poll writes under SD_PATH, so the DeltaKeypad folder exists
		// first.
		setSDCard();
		mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.message,
				getResources().getStringArray(R.array.tab_array)));
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				NaviDrawerSelect(position);
			}
		});
		NaviDrawerSelect(0);
		setTitle(R.string.title_not_connected);

		// The link is chosen only when this screen returns through REQUEST_LOGIN, so nothing is
		// connected until then.
		Intent intent = new Intent(this, LogInActivity.class);
		intent.putExtra(LogInActivity.LogOrAbout, true);
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	@Override
	protected void onDestroy()
	{
		// LinkHandler runs on the main looper, so a queued poll would still fire after the
		// activity is destroyed unless it is removed here.
		W_E_StopTimer();
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mGatt != null)
			mGatt.close();
		super.onDestroy();
	}

	//====================================================================
	// Screens: 0 Normal, 1 Command, 2 Parameters, 3 Plot.
	//====================================================================
	public void NaviDrawerSelect(int position)
	{
		Fragment fragment;
		// Every screen change stops polling; W_E_StartTimer has to be called again to resume it.
		W_E_StopTimer();
		switch (position)
		{
		// Only the Command screen resets COMState to 0, and that makes Gather_Reply log its
		// replies to mConversationArrayAdapter.
		case 1:
			COMState = 0;
			fragment = new CmdModeFrgment();
			break;
		case 2:
			fragment = new GModeFragment();
			break;
		case 3:
			fragment = new PlotFragment();
			break;
		default:
			fragment = new NormalShowFragment();
			break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mDrawerList.setItemChecked(position, true);
	}

	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	public void setNHandler(Handler handler)
	{
		mNHandler = handler;
	}

	public void setSDCard()
	{
		SD_PATH = Environment.getExternalStorageDirectory().getPath();
		new File(SD_PATH + "/DeltaKeypad").mkdirs();
	}

	//====================================================================
	// Options menu: language, report, about.
	//====================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(R.string.menu_LanSel);
		menu.add(R.string.menu_ErrRec);
		menu.add(R.string.menu_About);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items are added by title with no ids, so each item is matched by its text in the current
		// language.
		String title = item.getTitle().toString();
		if (title.equals(getString(R.string.menu_LanSel)))
		{
			startActivityForResult(new Intent(this, LanguageSel.class), REQUEST_LANGUAGE);
		}
		else if (title.equals(getString(R.string.menu_ErrRec)))
		{
			ArrayList<String> errors = new ArrayList<String>();
			for (ErrRec_Class rec : ErrRec_Tbl_Que)
				errors.add(rec.Err_name + "\n" + rec.time);
			Intent intent = new Intent(this, ReportAct.class);
			intent.putStringArrayListExtra(ReportAct.GetStr, errors);
			startActivity(intent);
		}
		else if (title.equals(getString(R.string.menu_About)))
		{
			Intent intent = new Intent(this, LogInActivity.class);
			intent.putExtra(LogInActivity.LogOrAbout, false);
			startActivity(intent);
		}
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result is ignored, so backing out of the log-in screen leaves the app
		// unlinked.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode)
		{
		case REQUEST_LOGIN:
			ConnectDrive(data.getIntExtra(LogInActivity.BTBLE_Sel, LogInActivity.IntBT));
			break;
		case REQUEST_PARA_FILE:
			Bundle button = new Bundle();
			// The id of the ParaFileSetting button that was pressed reaches the screen handler as
			// message 4 under the key "toast".
			button.putInt("toast", data.getIntExtra(ParaFileSetting.Get_Btn, 0));
			SendToHandler(mHandler, 4, button);
			break;
		case REQUEST_LANGUAGE:
			Language_Type = data.getIntExtra(LanguageSel.Get_Language, 1);
			Toast.makeText(this, R.string.lan_set_ok, Toast.LENGTH_SHORT).show();
			break;
		case REQUEST_RECORD:
			// The extras, including ErrRecord.RETURN, go to the handler registered through
			// setNHandler.
			SendToHandler(mNHandler, 10, data.getExtras());
			break;
		}
	}

	private void SendToHandler(Handler handler, int what, Bundle data)
	{
		// A result arriving before the screen has registered its handler is dropped.
		if (handler == null)
			return;
		Message msg = handler.obtainMessage(what);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	//====================================================================
	// Link: the drive is one of the paired devices.
	//====================================================================
	private void ConnectDrive(final int sel)
	{
		// Only devices that are already bonded are offered; there is no discovery step.
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(
				BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		if (devices.isEmpty())
		{
			Toast.makeText(this, R.string.none_paired, Toast.LENGTH_SHORT).show();
			return;
		}
		// With exactly one paired device, the app connects to it without asking.
		if (devices.size() == 1)
		{
			Connect(devices.get(0), sel);
			return;
		}
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = devices.get(i).getName();
		new AlertDialog.Builder(this).setTitle(R.string.select_device)
				.setItems(names, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Connect(devices.get(which), sel);
					}
				}).show();
	}

	private void Connect(final BluetoothDevice device, int sel)
	{
		// This name appears in the title and in the Device line of each trend file.
		Product_ID_Name = device.getName();
		setTitle(R.string.title_connecting);
		if (sel == LogInActivity.IntBT)
		{
			// Connecting the RFCOMM socket and reading from it both block, so they run off the
			// main thread.
			new Thread()
			{
				@Override
				public void run()
				{
					BT_Link(device);
				}
			}.start();
		}
		else
		{
			// With autoConnect false, the connection is attempted once; GattCallback reports back
			// through LinkHandler.
			mGatt = device.connectGatt(this, false, GattCallback);
			if (mGatt == null)
				LinkHandler.obtainMessage(LINK_DOWN, R.string.BLE_gattIsNull, 0).sendToTarget();
		}
	}

	/** Runs on its own thread: connects the serial socket, then hands each read to the main thread. */
	private void BT_Link(BluetoothDevice device)
	{
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			mOutStream = mSocket.getOutputStream();
			InputStream in = mSocket.getInputStream();
			LinkHandler.obtainMessage(LINK_UP, 3, 0).sendToTarget();
			byte[] buf = new byte[256];
			int n;
			// read blocks until data comes, and the loop ends when read returns -1 or throws
			// because the socket was closed.
			while ((n = in.read(buf)) > 0)
				LinkHandler.obtainMessage(LINK_RX, Arrays.copyOf(buf, n)).sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a failed connect or a closed stream alike, and sent with arg1 0, so no
		// toast is shown.
		LinkHandler.obtainMessage(LINK_DOWN).sendToTarget();
	}

	/** BLE UART: writes go to RX, replies are notified on TX once its 0x2902 descriptor is written. */
	private final BluetoothGattCallback GattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			// Services can be discovered only once connected; onServicesDiscovered then wires up
			// the UART.
			if (newState == BluetoothProfile.STATE_CONNECTED)
				gatt.discoverServices();
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				LinkHandler.obtainMessage(LINK_DOWN).sendToTarget();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			BluetoothGattService uart = gatt.getService(UART_SERVICE);
			if (uart == null)
			{
				LinkHandler.obtainMessage(LINK_DOWN, R.string.BLE_notSup_uart, 0).sendToTarget();
				return;
			}
			mRxChar = uart.getCharacteristic(UART_RX);
			BluetoothGattCharacteristic tx = uart.getCharacteristic(UART_TX);
			BluetoothGattDescriptor descriptor = (tx == null) ? null : tx.getDescriptor(CCCD);
			if (mRxChar == null)
				LinkHandler.obtainMessage(LINK_DOWN, R.string.BLE_notSup_uart_rx, 0).sendToTarget();
			else if (descriptor == null)
				LinkHandler.obtainMessage(LINK_DOWN, R.string.BLE_notSup_uart_tx, 0).sendToTarget();
			else
			{
				// setCharacteristicNotification only arms delivery on this side; writing the
				// descriptor asks the peripheral to start sending.
				gatt.setCharacteristicNotification(tx, true);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// The link counts as up only after the descriptor write, so no request is sent before
			// replies can arrive.
			LinkHandler.obtainMessage(LINK_UP, 20, 0).sendToTarget();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// The value is cloned because the characteristic can be overwritten by the next
			// notification before the main thread handles this one.
			LinkHandler.obtainMessage(LINK_RX, characteristic.getValue().clone()).sendToTarget();
		}
	};

	private final Handler LinkHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case LINK_UP:
				// 3 means Bluetooth serial and 20 means BLE; HandleSendBuf picks its write path
				// from this value.
				BT_State = msg.arg1;
				setTitle(getString(R.string.title_connected_to, Product_ID_Name));
				// The first request after linking reads the device info.
				Read_DevInfo();
				break;
			case LINK_DOWN:
				BT_State = 0;
				setTitle(R.string.title_not_connected);
				if (msg.arg1 != 0)
					Toast.makeText(MainActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
				break;
			case LINK_RX:
				Gather_Reply((byte[]) msg.obj);
				break;
			}
		}
	};

	//====================================================================
	// Modbus RTU: send SendBuf, gather and check the reply.
	//====================================================================
	/** Modbus CRC-16 (polynomial 0xA001, start 0xFFFF) of buf[0..len-1]. */
	static int CRC16(byte[] buf, int len)
	{
		// Each byte is XORed into the low end and shifted out bit by bit, XORing 0xA001 whenever a
		// 1 falls out; the result is sent low byte first.
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= buf[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc & 1) != 0) ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
		return crc;
	}

	public void HandleSendBuf()
	{
		// With no link, nothing is sent and R_Complete is left as it was.
		if (BT_State == 0)
		{
			Toast.makeText(this, R.string.title_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		int crc = CRC16(SendBuf, 6);
		SendBuf[6] = (byte) (crc & 0xFF);
		SendBuf[7] = (byte) (crc >> 8);
		// Only the Command screen (COMState 0) gets the frame logged as hex.
		if (COMState == 0)
			mConversationArrayAdapter.add(HexRow("Send:", SendBuf, 8));
		// Marks a reply as awaited, which stops the poll timer from sending, and restarts assembly
		// at byte 0.
		R_Complete = false;
		RecieveCnt = 0;
		// Re-arms the one second timeout, so an earlier request's timeout cannot fire against this
		// one.
		LinkHandler.removeCallbacks(RspTimeout);
		LinkHandler.postDelayed(RspTimeout, 1000);
		try {
			// BT_State 3 writes to the serial stream; any other nonzero state writes the frame to
			// the BLE RX characteristic.
			if (BT_State == 3)
				mOutStream.write(SendBuf, 0, 8);
			else
			{
				mRxChar.setValue(Arrays.copyOf(SendBuf, 8));
				mGatt.writeCharacteristic(mRxChar);
			}
		} catch (IOException e) {
			// A failed write drops the link, but R_Complete stays false until RspTimeout runs.
			LinkHandler.obtainMessage(LINK_DOWN).sendToTarget();
		}
	}

	private static String HexRow(String tag, byte[] buf, int len)
	{
		StringBuilder row = new StringBuilder(tag);
		for (int i = 0; i < len; i++)
			row.append(String.format(" %02X", buf[i] & 0xFF));
		return row.toString();
	}

	private final Runnable RspTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			// Frees the link for the next request; bytes that arrive late are then ignored by
			// Gather_Reply.
			R_Complete = true;
			Toast.makeText(MainActivity.this, R.string.rsp_timeout_msg, Toast.LENGTH_SHORT).show();
			// The COMState 3 screen gets the same message 3 on a timeout as on a reply.
			if (COMState == 3 && mNHandler != null)
				mNHandler.sendEmptyMessage(3);
		}
	};

	/** Whole when: function 3, 5 + its byte count; 6 and 8, 8 bytes; an exception reply, 5. */
	private void Gather_Reply(byte[] data)
	{
		// Bytes arriving while no request is outstanding are discarded.
		if (R_Complete)
			return;
		for (byte b : data)
			if (RecieveCnt < RecieveBuf.length)
				RecieveBuf[RecieveCnt++] = b;
		// The address, function and byte count must all be in before the full length can be known.
		if (RecieveCnt < 3)
			return;
		int len;
		// Lengths include address, function and CRC: an exception reply (function with 0x80 set)
		// is 5 bytes; a function 3 reply with byte count 2 is 5 + 2 = 7 bytes; anything else is 8
		// bytes.
		if ((RecieveBuf[1] & 0x80) != 0)
			len = 5;
		else if (RecieveBuf[1] == 3)
			len = 5 + (RecieveBuf[2] & 0xFF);
		else
			len = 8;
		if (RecieveCnt < len)
			return;
		// The CRC covers everything but its own two bytes and must match low byte then high byte.
		int crc = CRC16(RecieveBuf, len - 2);
		if ((RecieveBuf[len - 2] & 0xFF) != (crc & 0xFF) || (RecieveBuf[len - 1] & 0xFF) != (crc >> 8))
		{
			// A bad CRC is no reply: wait on for one until the timeout.
			RecieveCnt = 0;
			return;
		}
		// The reply is accepted here: the timeout is cancelled before the receiver is told.
		RecieveBuf_Length = len;
		LinkHandler.removeCallbacks(RspTimeout);
		R_Complete = true;
		// Screens 1, 2 and 6 go to the handler from setHandler, and screen 3 goes to the one from
		// setNHandler; poll and device info replies are decoded here, and only for function 3, so
		// an exception reply just completes the request.
		switch (COMState)
		{
		case 0:
			mConversationArrayAdapter.add(HexRow("Recv:", RecieveBuf, len));
			break;
		case 1:
		case 2:
		case 6:
			if (mHandler != null)
				mHandler.sendEmptyMessage(COMState);
			break;
		case 3:
			if (mNHandler != null)
				mNHandler.sendEmptyMessage(3);
			break;
		case COM_POLL:
			if (RecieveBuf[1] == 3)
				Poll_Reply();
			break;
		case COM_DEVINFO:
			if (RecieveBuf[1] == 3)
				DevInfo_Reply();
			break;
		}
	}

	/** Register i of a function 3 reply. */
	private int Reg(int i)
	{
		// Registers are big-endian pairs after the 3-byte header: for i = 0, bytes 3 and 4 of 0x0C
		// and 0x26 give 0x0C26 = 3110.
		return (RecieveBuf[3 + 2 * i] & 0xFF) << 8 | (RecieveBuf[4 + 2 * i] & 0xFF);
	}

	private void Read_Registers(int com, int addr, int count)
	{
		// COMState is set before sending, so the reply is routed to this read's decoder.
		COMState = com;
		SendBuf[0] = (byte) (DEVICE_ID & 0xFF);
		SendBuf[1] = 3;
		SendBuf[2] = (byte) (addr >> 8);
		SendBuf[3] = (byte) (addr & 0xFF);
		SendBuf[4] = (byte) (count >> 8);
		SendBuf[5] = (byte) (count & 0xFF);
		HandleSendBuf();
	}

	/** Parameters 00-00 to 00-06: identity code, rated current (0.1 A), ..., firmware version x 100. */
	private void Read_DevInfo()
	{
		Read_Registers(COM_DEVINFO, 0x0000, 7);
	}

	private void DevInfo_Reply()
	{
		Product_ID = Reg(0);
		// Shows the rated current with one decimal: 55 gives "5.5A".
		StrDevInfo = Reg(1) / 10 + "." + Reg(1) % 10 + "A";
		// 123 gives 1.23.
		FW_Version = Reg(6) / 100f;
		// Switches to screen 0 and stops the poll timer, whatever screen was showing.
		NaviDrawerSelect(0);
	}

	//====================================================================
	// Polling timer: reads the status block 0x2100..0x2106.
	//====================================================================
	private final Runnable W_E_Task = new Runnable()
	{
		@Override
		public void run()
		{
			// A poll is skipped while another reply is awaited, so polls never interleave with a
			// screen's request.
			if (BT_State != 0 && R_Complete)
				Read_Registers(COM_POLL, 0x2100, 7);
			// Reschedules itself every period whether or not it sent, until W_E_StopTimer removes
			// it.
			LinkHandler.postDelayed(this, W_E_Period);
		}
	};

	public void W_E_StartTimer(int period)
	{
		W_E_Period = period;
		LinkHandler.postDelayed(W_E_Task, period);
	}

	public void W_E_StopTimer()
	{
		LinkHandler.removeCallbacks(W_E_Task);
	}

	/** Error code, status, command and output frequency (0.01 Hz), current, DC bus, voltage (0.1). */
	private void Poll_Reply()
	{
		int ErrCode = Reg(0);
		// Run/stop comes from bits 0 and 1 of the status word, and the direction from bits 3 and
		// 4.
		RUNSTOP_State = Reg(1) & 0x03;
		FWDREV_State = (Reg(1) >> 3) & 0x03;
		Cmd_Frq = Reg(2);
		Out_Frq = Reg(3);
		Out_Curr = Reg(4);
		DCBus_Vol = Reg(5);
		Out_Vol = Reg(6);

		// Frequencies are scaled by 1/100 and the other readings by 1/10: Cmd_Frq 6000 is written
		// as 60.00.
		Record_Que.add(String.format(Locale.US, "%s,%.2f,%.2f,%.1f,%.1f,%.1f,",
				SampleTime.format(new Date()),
				Cmd_Frq / 100f, Out_Frq / 100f, Out_Curr / 10f, DCBus_Vol / 10f, Out_Vol / 10f));
		// Only the oldest sample is dropped, keeping at most RECORD_SIZE samples.
		if (Record_Que.size() > RECORD_SIZE)
			Record_Que.remove();

		// A new fault is recorded at the next poll, unless a trend record cleared the flag.
		if (ErrRecordFlag)
		{
			// The flag was set by the previous poll, so the fault is saved one poll late and its
			// trend includes the sample after it; Prev_ErrCode still holds that fault's code here,
			// because it is updated only further down.
			ErrRecordFlag = false;
			ErrRec_Class rec = new ErrRec_Class();
			rec.Err_name = "Err" + Prev_ErrCode;
			rec.time = ErrTime;
			ErrRec_Tbl_Que.add(rec);
			// The file name is "Err" plus the code, "_" and the yyyyMMdd-HHmmss time; ErrRecord
			// gives the same name back from its list row.
			Saving_Err_TrendPlotProgress(rec.Err_name + "_" + rec.time);
			try {
				// Opened in append mode, so ErrRecord.csv keeps one line per fault across runs.
				FileWriter out = new FileWriter(SD_PATH + "/DeltaKeypad/" + ErrRec_FILENAME, true);
				out.write(rec.Err_name + "," + rec.time + "\n");
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Only a change to a nonzero code counts: codes 0, 7, 7, 0, 7 on five polls record the 7
		// seen on the second poll and the 7 seen on the fifth.
		if (ErrCode != 0 && ErrCode != Prev_ErrCode)
		{
			ErrRecordFlag = true;
			ErrTime = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		}
		Prev_ErrCode = ErrCode;

		// The screen from setNHandler gets message 5 after every decoded poll.
		if (mNHandler != null)
			mNHandler.sendEmptyMessage(5);
	}

	//====================================================================
	// Trend and error records.
	//====================================================================
	public void InitRecordQues()
	{
		Record_Que.clear();
	}

	/**
	 * Writes DeltaKeypad/name.csv: six header lines, one line a sample (number, time, then the five
	 * readings, each followed by a comma) and a closing line.
	 */
	public void Saving_Err_TrendPlotProgress(String name)
	{
		try {
			// Not in append mode: a record with the same name replaces the earlier file.
			BufferedWriter out = new BufferedWriter(new FileWriter(SD_PATH + "/DeltaKeypad/" + name + ".csv"));
			out.write("Device,VFD-" + Product_ID_Name + "," + Product_ID + ","
					+ String.format(Locale.US, "%.2f", FW_Version) + "\n");
			out.write("Record," + name + "\n");
			out.write("Date," + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()) + "\n");
			out.write("Samples," + Record_Que.size() + "\n");
			out.write("Unit,,Hz,Hz,A,V,V\n");
			out.write("No.,Time,Cmd Freq,Out Freq,Out Curr,DC Bus,Out Volt,\n");
			int i = 0;
			for (String sample : Record_Que)
				out.write(++i + "," + sample + "\n");
			out.write("End\n");
			out.close();
			Toast.makeText(this, R.string.plot_msg_trnd_ok, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
