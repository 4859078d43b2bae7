/*
 * Drives the parameter screen over a BLE link against the drive and checks the wheels, the texts
 * shown, the register writes and ParaData.csv. openAndAnswer opens the screen with no parameter
 * file and answers its question, where Yes reads and saves every group and No only lists the
 * groups. drag moves a wheel by whole rows and waits for any read it starts. fileMenu presses a
 * button of the ParaFileSetting screen and waits for the work that button triggers. The tests
 * cover browsing, saving and reloading the file, range checks on input, item lists, and copying
 * the file into the drive, both stopped and running.
 */
package com.garmelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GModeTest extends AppHost {
	private File paraFile() {
		return new File(MainActivity.SD_PATH + "/DeltaKeypad/ParaData.csv");
	}

	/** Opens the parameter screen with no parameter file and answers its question. */
	private void openAndAnswer(int button) throws Exception {
		start(R.id.bleimgbtn);
		screen(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Leaves 400 ms for the frames started by the answer to get their replies.
		clock(400);
	}

	private void drag(int wheelId, int rows) throws Exception {
		WheelView wheel = main.findViewById(wheelId);
		// Drags up by rows times 40 dp, taken as one wheel row, so a negative count drags down;
		// the 300 ms afterwards let the wheel settle and its read finish.
		float y = 400 - rows * 40 * main.getResources().getDisplayMetrics().density;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
		clock(300);
	}

	/** The texts a wheel shows. */
	private String rows(int wheelId) {
		WheelView wheel = main.findViewById(wheelId);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < wheel.getChildCount(); i++)
			if (wheel.getChildAt(i) instanceof TextView)
				rows.append(((TextView) wheel.getChildAt(i)).getText()).append('|');
		return rows.toString();
	}

	private void fileMenu(int button) throws Exception {
		menu(R.string.par_copy_btn);
		ParaFileSetting setting = started(ParaFileSetting.class);
		setting.findViewById(button).performClick();
		finish(setting);
		clock(400);
	}

	@Test
	public void answeringNoListsTheGroupsAndReadsAGroupWhenItsWheelStops() throws Exception {
		openAndAnswer(DialogInterface.BUTTON_NEGATIVE);
		// Group names are padded with spaces or NUL characters, hence the regex.
		assertTrue(rows(R.id.country), rows(R.id.country).matches("0\\. System[ \\x00]*\\|1\\. Basic[ \\x00]*\\|"));
		assertTrue(rows(R.id.city), rows(R.id.city).contains("3. Start display"));
		drag(R.id.country, 2);
		assertTrue(rows(R.id.city), rows(R.id.city).startsWith("0. Comm address"));
		// Answering No saves no file.
		assertFalse(paraFile().exists());
	}

	@Test
	public void answeringYesSavesAllAndTheNextVisitLoadsAndBrowsesThem() throws Exception {
		// Under a default locale with a comma as decimal separator, the file must still write
		// 60.000 with dots.
		Locale.setDefault(Locale.GERMANY);
		openAndAnswer(DialogInterface.BUTTON_POSITIVE);
		String saved = new String(Files.readAllBytes(paraFile().toPath()));
		assertTrue(saved, saved.startsWith("VFD-VFD-M,1.23,,,,15,04,06,02,03,01,"));
		assertTrue(saved, saved.contains("01-000,0100H    ,0. Max frequency   ,Hz  ,60.000,60.000,50.000,600.000,Writable ,0100,2,00512,"));

		screen(0);
		screen(2);
		// A second visit loads the saved file and says so instead of asking again.
		assertEquals(main.getString(R.string.gm_msg_loadParIsok), ShadowToast.getTextOfLatestToast());
		clock(400);
		screen(0);
		// Visiting with the file loaded leaves its bytes unchanged.
		assertArrayEquals(saved.getBytes(), Files.readAllBytes(paraFile().toPath()));

		screen(2);
		clock(400);
		drag(R.id.country, 2);
		drag(R.id.city, -2);
		// Texts shown for hex, signed and binary parameters, with the last one read-only and its
		// field disabled.
		assertEquals("Value:  0x1", text(R.id.paradataview));
		assertEquals("Max: 0xf7    Min: 0x1    Def: 0x1  ", text(R.id.paraMmview));
		assertEquals("Atr: 0x40  Raw: 0x1", text(R.id.paraatrview));
		drag(R.id.city, 2);
		assertEquals("Value:  -5.0", text(R.id.paradataview));
		assertEquals("Max: 100.0    Min: -100.0    Def: 0.0  ", text(R.id.paraMmview));
		drag(R.id.city, -1);
		assertEquals("Value:  Bin->101", text(R.id.paradataview));
		assertEquals(main.getString(R.string.gm_Read_Only), text(R.id.modititle));
		assertFalse(main.findViewById(R.id.modiedt).isEnabled());
	}

	@Test
	public void aFileWithFewerGroupsIsSavedWithTheUnreadGroupsMarked() throws Exception {
		openAndAnswer(DialogInterface.BUTTON_POSITIVE);
		screen(0);
		String saved = new String(Files.readAllBytes(paraFile().toPath()));
		// Cuts the file before the group named 3. Special and edits its header fields; the next
		// visit must save the group again, marked as not yet read.
		saved = saved.substring(0, saved.indexOf("V        ,*****    ,*****    ,3. Special"));
		Files.write(paraFile().toPath(), saved.replace(",15,04,06,02,03,01,", ",15,03,06,02,03,").getBytes());
		screen(2);
		clock(400);
		screen(0);
		saved = new String(Files.readAllBytes(paraFile().toPath()));
		assertTrue(saved, saved.startsWith("VFD-VFD-M,1.23,,,,15,04,06,"));
		assertTrue(saved, saved.contains("3. Special"));
		assertTrue(saved, saved.contains("|---Not read this group's paras yet---|"));
	}

	@Test
	public void aValueInRangeIsWrittenAndReadBackOneOutOfRangeIsNot() throws Exception {
		openAndAnswer(DialogInterface.BUTTON_NEGATIVE);
		drag(R.id.country, 1);
		drag(R.id.city, 0);
		assertEquals("Value:  10.0", text(R.id.paradataview));
		type(R.id.modiedt, "25.5");
		// The value is stored in tenths: 25.5 becomes 255, while 700 is refused and leaves the
		// register as it was.
		assertEquals(255, (int) drive.reg(0x0101));
		assertEquals("Value:  25.5", text(R.id.paradataview));
		type(R.id.modiedt, "700");
		assertEquals(main.getString(R.string.gm_msg_input_err), ShadowToast.getTextOfLatestToast());
		assertEquals(255, (int) drive.reg(0x0101));
		drag(R.id.country, 2);
		drag(R.id.city, 0);
		assertEquals("Value:  Bin->0", text(R.id.paradataview));
		type(R.id.modiedt, "101");
		// A binary field reads "101" as 5 and refuses "12".
		assertEquals(5, (int) drive.reg(0x0301));
		type(R.id.modiedt, "12");
		assertEquals(main.getString(R.string.gm_msg_input_err), ShadowToast.getTextOfLatestToast());
		assertEquals(5, (int) drive.reg(0x0301));
	}

	@Test
	public void anItemDescriptionIsReadAndItsItemWritten() throws Exception {
		openAndAnswer(DialogInterface.BUTTON_NEGATIVE);
		drag(R.id.city, -1);
		assertTrue(main.findViewById(R.id.items).isEnabled());
		drag(R.id.items, 2);
		assertEquals("Reset defaults  ", text(R.id.contextview));
		// Confirming the item chosen on the wheel writes its value and shows the parameter read
		// back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clock(0);
		assertEquals(2, (int) drive.reg(0x0002));
		assertEquals("Value:  2.0", text(R.id.paradataview));

		drag(R.id.country, 3);
		drag(R.id.city, -1);
		assertEquals("1|", rows(R.id.items));
		drag(R.id.items, 1);
		assertEquals("Coast to stop   ", text(R.id.contextview));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clock(0);
		assertEquals(2, (int) drive.reg(0x0300));
	}

	@Test
	public void theFileMenuReadsAllReloadsTheFileAndCopiesItIntoTheDrive() throws Exception {
		openAndAnswer(DialogInterface.BUTTON_POSITIVE);
		drag(R.id.country, 1);
		drag(R.id.city, 0);
		type(R.id.modiedt, "25.5");
		fileMenu(R.id.readparabtn);
		// Read all saves the 25.5 just written, as 25.500.
		assertTrue(new String(Files.readAllBytes(paraFile().toPath())).contains("1. Accel time      ,s   ,25.500,"));

		drag(R.id.country, 1);
		drag(R.id.city, 0);
		type(R.id.modiedt, "30");
		assertEquals(300, (int) drive.reg(0x0101));
		fileMenu(R.id.loadingfilebtn);
		fileMenu(R.id.copybtn);
		// Copying takes more than one clock step; afterwards the drive holds the file's 255 again
		// instead of the 300 typed after saving.
		clock(500);
		clock(500);
		assertEquals(255, (int) drive.reg(0x0101));
		assertEquals(0, (int) drive.reg(0x2119));
		assertEquals(main.getString(R.string.gm_msg_copy_complet), text(R.id.contextview));
	}

	@Test
	public void withTheDriveRunningOnlyRunWritableParametersOpenAndCopyFails() throws Exception {
		openAndAnswer(DialogInterface.BUTTON_POSITIVE);
		screen(0);
		// Starts the drive from screen 0 and lets a poll see it running before the parameter
		// screen opens.
		main.findViewById(R.id.runbtn).performClick();
		clock(300);
		clock(25);
		screen(2);
		clock(400);
		drag(R.id.country, 1);
		drag(R.id.city, -1);
		// A parameter that cannot be written while running shows this title with its field
		// disabled, while the next one stays editable.
		assertEquals(main.getString(R.string.gm_Device_is_already_start), text(R.id.modititle));
		assertFalse(main.findViewById(R.id.modiedt).isEnabled());
		drag(R.id.city, 1);
		assertTrue(main.findViewById(R.id.modiedt).isEnabled());
		fileMenu(R.id.copybtn);
		// With the drive running, copying the file fails and says so.
		assertEquals(main.getString(R.string.gm_msg_copy_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(0, (int) drive.reg(0x2119));
	}
}
