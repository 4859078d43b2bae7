package com.garmelio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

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

	/** Launches MainActivity and answers the log-in screen with the BT or BLE button, as a user would. */
	protected MainActivity start(int linkButton) throws Exception {
		BluetoothDevice device = Drive.pair();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class, login).setup().get();
		logIn.findViewById(linkButton).performClick();
		shadowOf(main).receiveResult(login, shadowOf(logIn).getResultCode(), shadowOf(logIn).getResultIntent());
		if (linkButton == R.id.btimgbtn)
			drive.attachBt(device);
		else
			drive.attachBle(device);
		await(() -> main.BT_State != 0 && main.R_Complete);
		return main;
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
