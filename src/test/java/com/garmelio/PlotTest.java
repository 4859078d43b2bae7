package com.garmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlotTest extends AppHost {
	/** Taps the chart near its top right corner and returns the toast naming the nearest point. */
	private String tapTopRight() {
		View chart = ((ViewGroup) main.findViewById(R.id.chart)).getChildAt(0);
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.getWidth(), 20, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth(), 20, 0));
		idle(0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theReadoutsAndSeriesFollowTheDriveAndAClickNamesThePoint() throws Exception {
		start(R.id.bleimgbtn);
		screen(3);
		type(R.id.mcmdfrqedt, "40");
		main.findViewById(R.id.mcmdfrqedt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		type(R.id.mcmdfrqedt, "4O");
		clock(25);
		assertEquals("40.0", text(R.id.mcmdfrqedt));
		main.findViewById(R.id.mrunbtn).performClick();
		clock(300);
		for (int poll = 0; poll < 3; poll++)
			clock(25);
		assertEquals(4000, (int) drive.reg(0x2102));
		assertEquals("40.0", text(R.id.mcmdfrqedt));
		assertEquals("40.0", text(R.id.moutfrqedt));
		assertEquals("2.0", text(R.id.moutcuredt));
		assertEquals("311.0", text(R.id.mdebusedt));
		assertEquals("146.6", text(R.id.moutvoledt));
		assertEquals("Chart element in series index 3 data point index 298 was clicked closest point value X=596.0, Y=311.0",
				tapTopRight());
	}

	@Test
	public void aRecordedTrendIsSavedWithTheSamplesSeen() throws Exception {
		start(R.id.bleimgbtn);
		screen(3);
		menu(R.string.plot_start_recordBtn);
		idle(0);
		assertEquals(main.getString(R.string.plot_msg_trnd_start), ShadowToast.getTextOfLatestToast());
		for (int poll = 0; poll < 3; poll++)
			clock(25);
		menu(R.string.plot_stop_recordBtn);
		assertEquals(main.getString(R.string.plot_msg_trnd_ok), ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(new File(MainActivity.SD_PATH + "/DeltaKeypad/TrendPlot.csv").toPath());
		assertEquals(3 + 7, lines.size());
		assertEquals("Record,TrendPlot", lines.get(1));
		assertTrue(lines.get(8), lines.get(8).matches("3,\\d\\d:\\d\\d:\\d\\d,50.00,0.00,0.0,311.0,0.0,"));
	}

	@Test
	public void aFaultGivesOneErrorRecordThatLoadsOnTheChartBesideTheTrend() throws Exception {
		start(R.id.bleimgbtn);
		for (int poll = 0; poll < 4; poll++)
			clock(25);
		drive.fault(7);
		clock(25);
		clock(25);
		assertEquals(1, main.ErrRec_Tbl_Que.size());
		ErrRec_Class record = main.ErrRec_Tbl_Que.peek();
		assertEquals("Err7", record.Err_name);
		String name = "Err7_" + record.time;
		assertEquals(6 + 7, Files.readAllLines(new File(MainActivity.SD_PATH + "/DeltaKeypad/" + name + ".csv").toPath()).size());
		assertEquals("Err7," + record.time, Files.readAllLines(new File(MainActivity.SD_PATH + "/DeltaKeypad/ErrRecord.csv").toPath()).get(0));
		clock(25);
		main.findViewById(R.id.resetbtn).performClick();
		clock(300);
		for (int poll = 0; poll < 3; poll++)
			clock(25);
		assertEquals(0, (int) drive.reg(0x2100));
		assertEquals(1, main.ErrRec_Tbl_Que.size());

		screen(3);
		menu(R.string.plot_start_recordBtn);
		clock(25);
		menu(R.string.plot_stop_recordBtn);
		menu(R.string.plot_Load_recordBtn);
		ErrRecord list = started(ErrRecord.class);
		ListView rows = list.findViewById(R.id.err_list);
		assertEquals("Err7\n" + record.time, rows.getAdapter().getItem(0));
		assertEquals("TrendPlot", rows.getAdapter().getItem(1));
		shadowOf(rows).performItemClick(0);
		finish(list);
		idle(100);
		assertEquals("Chart element in series index 3 data point index 4 was clicked closest point value X=8.0, Y=311.0",
				tapTopRight());
	}
}
