package com.garmelio;

import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: launches MainActivity in Robolectric with the drive stand-in paired,
 * answers the log-in screen with BT and prints what the Normal screen shows after a few polls,
 * stopped and then running.
 */
public class StartApp extends AppHost {
	private void printNormalScreen(String when) {
		System.out.println("== Normal screen, " + when + " (" + main.getTitle() + ")");
		int[] views = { R.id.FWVerview, R.id.devinfoview, R.id.maxfrqedt, R.id.outfrqedt, R.id.outaedt, R.id.dcedt,
				R.id.outvedt };
		String[] labels = { "", "", "Command frequency: ", "Output frequency:  ", "Output current:    ",
				"DC bus:            ", "Output voltage:    " };
		for (int i = 0; i < views.length; i++)
			System.out.println(labels[i] + ((TextView) main.findViewById(views[i])).getText());
	}

	@Test
	public void normalScreen() throws Exception {
		start(R.id.btimgbtn);
		for (int poll = 0; poll < 3; poll++)
			clock(25);
		printNormalScreen("drive stopped");
		main.findViewById(R.id.runbtn).performClick();
		clock(300);
		for (int poll = 0; poll < 3; poll++)
			clock(25);
		printNormalScreen("after RUN");
	}
}
