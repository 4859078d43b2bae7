package com.garmelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import vfd.Drive;

public class LinkTest extends AppHost {
	private int colour(int id) {
		return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void btLogInShowsTheDrivesReadings() throws Exception {
		start(R.id.btimgbtn);
		assertEquals(3, main.BT_State);
		clock(25);
		assertEquals("Connected to VFD-M", main.getTitle().toString());
		assertEquals("FW Version: 1.23", text(R.id.FWVerview));
		assertEquals("Device Info: VFD-VFD-M,15,2.5A", text(R.id.devinfoview));
		assertEquals("50.00", text(R.id.maxfrqedt));
		assertEquals("311 v", text(R.id.dcedt));
	}

	@Test
	public void bleLogInShowsTheDrivesReadings() throws Exception {
		start(R.id.bleimgbtn);
		assertEquals(20, main.BT_State);
		clock(25);
		assertEquals("FW Version: 1.23", text(R.id.FWVerview));
		assertEquals("0.00 Hz", text(R.id.outfrqedt));
		assertEquals("311 v", text(R.id.dcedt));
	}

	@Test
	public void runReverseAndStopDriveTheDriveAndItsColours() throws Exception {
		start(R.id.bleimgbtn);
		main.findViewById(R.id.runbtn).performClick();
		assertFalse(main.findViewById(R.id.stopbtn).isEnabled());
		clock(300);
		assertEquals(3, drive.reg(0x2101) & 3);
		assertTrue(main.findViewById(R.id.stopbtn).isEnabled());
		clock(25);
		assertEquals(Color.GREEN, colour(R.id.runbtn));
		assertEquals(Color.GRAY, colour(R.id.stopbtn));
		assertEquals("50.00 Hz", text(R.id.outfrqedt));
		assertEquals("183.3 v", text(R.id.outvedt));

		main.findViewById(R.id.frbtn).performClick();
		clock(300);
		clock(25);
		assertEquals(0x18, drive.reg(0x2101) & 0x18);
		assertEquals(Color.RED, colour(R.id.frbtn));

		main.findViewById(R.id.stopbtn).performClick();
		clock(300);
		clock(25);
		assertEquals(0, drive.reg(0x2101) & 3);
		assertEquals(Color.GRAY, colour(R.id.runbtn));
		assertEquals(Color.RED, colour(R.id.stopbtn));
	}

	@Test
	public void aTypedFrequencyReachesTheDrive() throws Exception {
		start(R.id.bleimgbtn);
		type(R.id.maxfrqedt, "42.5");
		assertEquals(4250, (int) drive.reg(0x2102));
		main.findViewById(R.id.maxfrqedt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		type(R.id.maxfrqedt, "");
		clock(25);
		assertEquals("42.50", text(R.id.maxfrqedt));
	}

	@Test
	public void framesCarryTheModbusCrcLowByteFirst() throws Exception {
		byte[] frame = { 1, 3, 0, 0, 0, 0x0A, 0, 0 };
		assertEquals(0xCDC5, MainActivity.CRC16(frame, 6));
		start(R.id.bleimgbtn);
		assertArrayEquals(new byte[] { 1, 3, 0, 0, 0, 7, 0x04, 0x08 }, main.SendBuf);
	}

	/** Holds the drive's answer to the next poll, so that the test hands it over itself. */
	private byte[] heldPollReply() throws Exception {
		start(R.id.bleimgbtn);
		drive.online = false;
		idle(25);
		assertFalse(main.R_Complete);
		drive.online = true;
		return drive.answer(Arrays.copyOf(main.SendBuf, 8));
	}

	@Test
	public void aReplyInChunksIsGatheredUntilWhole() throws Exception {
		byte[] reply = heldPollReply();
		main.Cmd_Frq = 0;
		drive.send(Arrays.copyOfRange(reply, 0, 2));
		drive.send(Arrays.copyOfRange(reply, 2, 10));
		idle(0);
		assertFalse(main.R_Complete);
		drive.send(Arrays.copyOfRange(reply, 10, reply.length));
		idle(0);
		assertTrue(main.R_Complete);
		assertEquals(5000, main.Cmd_Frq);
	}

	@Test
	public void aReplyWithABadCrcIsNoReplyAndTimesOut() throws Exception {
		byte[] reply = heldPollReply();
		reply[reply.length - 1] ^= 1;
		drive.send(reply);
		idle(0);
		assertFalse(main.R_Complete);
		idle(1000);
		assertTrue(main.R_Complete);
		assertEquals(main.getString(R.string.rsp_timeout_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCommandThatTimesOutGivesTheButtonsBack() throws Exception {
		start(R.id.bleimgbtn);
		drive.online = false;
		main.findViewById(R.id.runbtn).performClick();
		idle(300);
		assertFalse(main.findViewById(R.id.runbtn).isEnabled());
		idle(1000);
		assertTrue(main.findViewById(R.id.runbtn).isEnabled());
		assertEquals(0, drive.reg(0x2101) & 3);
	}

	@Test
	public void withNoPairedDriveTheAppRunsOnWithoutALink() throws Exception {
		logIn(R.id.btimgbtn);
		assertEquals(main.getString(R.string.none_paired), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.runbtn).performClick();
		idle(300);
		assertEquals(main.getString(R.string.title_not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.BT_State);
	}

	@Test
	public void aBleDriveWithoutTheUartServiceIsNotLinked() throws Exception {
		BluetoothDevice device = Drive.pair();
		logIn(R.id.bleimgbtn);
		ShadowBluetoothGatt gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
		gatt.addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY));
		gatt.notifyConnection(device.getAddress());
		idle(0);
		assertEquals(main.getString(R.string.BLE_notSup_uart), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.title_not_connected), main.getTitle().toString());
		assertEquals(0, main.BT_State);
	}
}
