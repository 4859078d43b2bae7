package com.garmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.integration.android.IntentIntegrator;

public class MenuTest extends AppHost {
	@Test
	public void simplifiedChineseDecodesTheDrivesGroupNamesAsGbk() throws Exception {
		drive.setGroupName(1, "基本参数".getBytes("GBK"));
		start(R.id.bleimgbtn);
		menu(R.string.menu_LanSel);
		LanguageSel language = started(LanguageSel.class);
		language.findViewById(R.id.schbtn).performClick();
		finish(language);
		assertEquals(main.getString(R.string.lan_set_ok), ShadowToast.getTextOfLatestToast());
		screen(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		clock(400);
		WheelView groups = main.findViewById(R.id.country);
		assertTrue(((TextView) groups.getChildAt(2)).getText().toString().startsWith("1. 基本参数 "));
	}

	@Test
	public void aboutShowsTheVersionWithoutTheLinkButtonsAndATapClosesIt() throws Exception {
		start(R.id.bleimgbtn);
		menu(R.string.menu_About);
		LogInActivity about = Robolectric.buildActivity(LogInActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertEquals("SW Version: 1.0.1", ((TextView) about.findViewById(R.id.SwVerview)).getText().toString());
		assertEquals(View.INVISIBLE, about.findViewById(R.id.btimgbtn).getVisibility());
		assertEquals(View.INVISIBLE, about.findViewById(R.id.bleimgbtn).getVisibility());
		about.findViewById(R.id.imgview).performClick();
		assertTrue(about.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());
	}

	private ReportAct openReport() {
		menu(R.string.menu_ErrRec);
		return Robolectric.buildActivity(ReportAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Installs an activity that answers action. */
	private void offer(ReportAct report, String packageName, String action) {
		ComponentName activity = new ComponentName(packageName, "Handler");
		shadowOf(report.getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(report.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	private void scan(ReportAct report, int resultCode, Intent result) {
		offer(report, "com.google.zxing.client.android", "com.google.zxing.client.android.SCAN");
		report.findViewById(R.id.barcodebtn).performClick();
		IntentForResult request = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
		shadowOf(report).receiveResult(request.intent, resultCode, result);
		shadowOf(report).clearNextStartedActivities();
	}

	private Intent report(ReportAct report, String password) {
		report.findViewById(R.id.reportbtn).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent chooser = shadowOf(report).getNextStartedActivity();
		if (chooser == null)
			return null;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void reportScansTheModelAsksThePasswordAndMailsTheFiles() throws Exception {
		start(R.id.bleimgbtn);
		drive.fault(7);
		clock(25);
		clock(25);
		String error = "Err7_" + main.ErrRec_Tbl_Que.peek().time + ".csv";
		screen(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clock(400);
		screen(3);
		menu(R.string.plot_start_recordBtn);
		clock(25);
		menu(R.string.plot_stop_recordBtn);

		ReportAct report = openReport();
		EditText model = report.findViewById(R.id.mdlnameedt);
		scan(report, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "VFD007E"));
		assertEquals("VFD007E", model.getText().toString());
		scan(report, Activity.RESULT_CANCELED, null);
		assertEquals(report.getString(R.string.rept_enter_modelname), model.getText().toString());
		report.findViewById(R.id.reportbtn).performClick();
		assertEquals("Model name is empty", ShadowToast.getTextOfLatestToast());

		model.setText("VFD007E");
		offer(report, "android", Intent.ACTION_CHOOSER);
		shadowOf(report.getApplication()).checkActivities(true);
		assertNull(report(report, "wrong"));
		Intent mail = report(report, "<REPORT_PASSWORD>");
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Device Report: Model Name = VFD007E", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String folder = "file://" + MainActivity.SD_PATH + "/DeltaKeypad/";
		assertEquals(Arrays.asList(Uri.parse(folder + "ParaData.csv"), Uri.parse(folder + "TrendPlot.csv"),
				Uri.parse(folder + "ErrRecord.csv"),
				Uri.parse(folder + error)), mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void withNoParameterFileReportIsOff() throws Exception {
		start(R.id.bleimgbtn);
		assertFalse(openReport().findViewById(R.id.reportbtn).isEnabled());
	}
}
