/*
 * Drives the Command screen over a BLE link and checks the rows it lists for what is sent and
 * received. send picks a mode on the spinner, lets the looper run so the selection takes effect,
 * fills in the address and data if given, presses the send button and waits for the reply. The
 * tests cover a read, a write echoed back, a mode that fills in its own address, an exception
 * reply, a poll that falls due as the screen opens, and fields that cannot be sent.
 */
package com.garmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class CmdModeTest extends AppHost {
	private ListView rows;

	private void openCommandScreen() throws Exception {
		start(R.id.bleimgbtn);
		screen(1);
		rows = main.findViewById(R.id.inlist);
	}

	private void send(int mode, String address, String data) throws Exception {
		((Spinner) main.findViewById(R.id.spinner1)).setSelection(mode);
		idle(0);
		if (address != null) {
			((EditText) main.findViewById(R.id.addredit)).setText(address);
			((EditText) main.findViewById(R.id.lengdataedit)).setText(data);
		}
		main.findViewById(R.id.tstbtn).performClick();
		clock(0);
	}

	private String row(int i) {
		return (String) rows.getAdapter().getItem(i);
	}

	@Test
	public void aReadListsTheSentFrameAndTheDrivesReply() throws Exception {
		openCommandScreen();
		send(0, null, null);
		assertEquals(2, rows.getCount());
		// Device 1, function 3, register 0x2105, count 1, then two CRC bytes, as Read_Registers
		// would lay them out.
		assertEquals("Send: 01 03 21 05 00 01 9E 37", row(0));
		assertTrue(row(1), row(1).startsWith("Recv: 01 03 02 0C 26 "));
		// A long press on a row clears the whole list.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		assertEquals(0, rows.getCount());
	}

	@Test
	public void aPollFallingDueAsTheScreenOpensLeavesTheRepliesToTheCommandScreen() throws Exception {
		start(R.id.bleimgbtn);
		clock(25);
		clock(25);
		// Moves the clock on so that a poll may fall due as the Command screen opens; the screen
		// must still show only its own send and reply rows.
		ShadowSystemClock.advanceBy(Duration.ofMillis(30));
		screen(1);
		rows = main.findViewById(R.id.inlist);
		send(0, null, null);
		assertEquals(2, rows.getCount());
		screen(0);
		clock(25);
		assertTrue(main.ErrRec_Tbl_Que.isEmpty());
	}

	@Test
	public void writeEchoAndAMissingAddressEachGiveTheirRows() throws Exception {
		openCommandScreen();
		send(1, "2001", "0FA0");
		assertEquals(4000, (int) drive.reg(0x2102));
		// A write is echoed back byte for byte, so the reply row equals the sent row.
		assertEquals(row(0).replace("Send", "Recv"), row(1));
		send(2, null, null);
		// Mode 2 fills in its own address, 0001, and sends function 8.
		assertEquals("0001", ((EditText) main.findViewById(R.id.addredit)).getText().toString());
		assertTrue(row(2), row(2).startsWith("Send: 01 08 00 01 00 00 "));
		assertEquals(row(2).replace("Send", "Recv"), row(3));
		send(0, "3000", "0001");
		// An exception reply (function 0x83) is 5 bytes long and still gets a row of its own.
		assertTrue(row(5), row(5).startsWith("Recv: 01 83 02 "));
		assertEquals(6, rows.getCount());
	}

	@Test
	public void anEmptyFieldSendsNothing() throws Exception {
		openCommandScreen();
		// An empty address and a non-hex one ("21G5") each send nothing, so no row appears and no
		// reply is awaited.
		send(0, "", "0001");
		send(0, "21G5", "0001");
		assertEquals(0, rows.getCount());
		assertTrue(main.R_Complete);
	}
}
