package com.garmelio;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class LinkTest extends AppHost {
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void btLogInShowsTheDrivesReadings() throws Exception {
		start(R.id.btimgbtn);
		assertEquals(3, main.BT_State);
		clock(25);
		clock(25);
		assertEquals("FW Version: 1.23", text(R.id.FWVerview));
		assertEquals("Device Info: VFD-VFD-M,15,2.5A", text(R.id.devinfoview));
		assertEquals("50.00", text(R.id.maxfrqedt));
		assertEquals("311 v", text(R.id.dcedt));
	}
}
