package com.garmelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vfd.Drive;

/** Starts the app with the drive stand-in paired, and runs its main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected final Drive drive = new Drive();
	protected MainActivity main;
	private Intent request;

	/** Starts the app linked over BT or BLE to the drive stand-in. */
	protected MainActivity start(int linkButton) throws Exception {
		BluetoothDevice device = Drive.pair();
		if (linkButton == R.id.btimgbtn)
			drive.attachBt(device);
		logIn(linkButton);
		if (linkButton == R.id.bleimgbtn)
			drive.attachBle(device);
		await(() -> main.BT_State != 0 && main.R_Complete);
		return main;
	}

	/** Launches MainActivity and answers the log-in screen with the BT or BLE button, as a user would. */
	protected void logIn(int linkButton) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LogInActivity logIn = started(LogInActivity.class);
		logIn.findViewById(linkButton).performClick();
		finish(logIn);
	}

	/** Builds the activity that the app last started for a result. */
	protected <T extends Activity> T started(Class<T> type) {
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(type, request).setup().get();
	}

	/** Hands the result of a finished activity back to the app, as the host does. */
	protected void finish(Activity activity) throws InterruptedException {
		shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		clock(0);
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Types value into a field and presses Done, then lets the frame sent get its reply. */
	protected void type(int id, String value) throws InterruptedException {
		EditText field = main.findViewById(id);
		field.setText(value);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		clock(0);
	}

	/** Shows screen i of the left drawer. */
	protected void screen(int i) {
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(i);
		idle(0);
	}

	/** Runs the main looper until done holds: replies over Bluetooth serial come from other threads. */
	protected void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(2)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app never got there");
		}
	}

	/** Picks the item of the app's options menu (its own and its screen's) that has this title. */
	protected void menu(int titleId) {
		idle(0);
		Menu menu = shadowOf(main).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (main.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		throw new AssertionError("no menu item " + main.getString(titleId));
	}

	/** Moves the app's clock on by ms, running what falls due. */
	protected void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Moves the app's clock on by ms, then lets the frame sent meanwhile get its reply. */
	protected void clock(long ms) throws InterruptedException {
		idle(ms);
		await(() -> main.R_Complete);
	}
}
