/*
 * Tests the device-info screen and the firmware update screen against a paired Go3Unit and a local
 * web server, WebStandIn. Each test connects through the main screen, then drives dialogs and
 * buttons and checks what reaches the unit: command bytes, the firmware lines written, and the
 * data restored after writing. Replies the unit holds back are sent by hand with sendRaw, so a
 * test controls when each update step may finish. Activity lifecycle steps are driven by hand to
 * match what the framework does when one screen starts another.
 */
package com.solladex.go3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Go3Unit;
import standin.WebStandIn;

/** Job 11 (keep data) and job 12 (firmware update) against the unit and web stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFirmwareTest
{
	private final Go3Manager mGM_ = (Go3Manager) RuntimeEnvironment.getApplication();
	private Go3Unit mUnit_;

	private Go3MainActivity connect(boolean boot) throws Exception
	{
		// With boot set the unit answers as a bootloader, so the wait is for boot mode instead of
		// ready.
		mUnit_ = Go3Host.pair(mGM_);
		mUnit_.setBootloader(boot);
		Go3Host.saveDevice(mGM_);
		Go3MainActivity main = Robolectric.buildActivity(Go3MainActivity.class).setup().get();
		assertTrue(Go3Host.waitFor(boot ? mGM_::isBootMode : mGM_::isReady, 15000));
		return main;
	}

	private ActivityController<Go3DeviceInfoActivity> openInfo() throws Exception
	{
		Go3MainActivity main = connect(false);
		// Menu button 5 opens device info, and the started intent is used to build it.
		DemoModeTest.tapMenu(main, 5);
		return Robolectric.buildActivity(Go3DeviceInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertKeep(Activity a, String max, String time, String count, String avg)
	{
		// The keep data is shown only after the unit answers, so the test waits on max rpm and
		// then reads the other fields at once.
		assertTrue(Go3Host.waitFor(() -> max.equals(text(a, R.id.txtMaximumRPM)), 5000));
		assertEquals(time, text(a, R.id.txtEngineTime));
		assertEquals(count, text(a, R.id.txtEngineCount));
		assertEquals(avg, text(a, R.id.txtRealAvgRPM));
	}

	private static int progress(Go3UpdateFirmware uf, int step)
	{
		// Each row of the step list holds that step's progress, 0..100.
		return ((UpdateFirmwareInfo) ((ListView) uf.findViewById(R.id.lvwStepList)).getAdapter().getItem(step)).getProgress();
	}

	private static void click(int button)
	{
		// Presses a button on the newest dialog and idles so its handler runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Activity a)
	{
		// Only ACTION_DOWN is sent, which is enough for the activity to react to Back here.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void keepDataShownOnOpenResetAndRefreshed() throws Exception
	{
		Go3DeviceInfoActivity info = openInfo().get();
		assertEquals("01.02.03.04", text(info, R.id.txtFirmwareVersion));
		assertKeep(info, "11000 RPM", "0 d 2 h 0 m 0 s", "600000 starts", "2500 RPM");

		// a keep reply of 90061 s and count 1501017
		mUnit_.sendRaw(Go3Unit.frame(new byte[] {(byte) 0x8a, 0x23, 0x28, 0, 1, 0x5f, (byte) 0xcd, 0, 0x16, (byte) 0xe7, 0x59}));
		assertKeep(info, "9000 RPM", "1 d 1 h 1 m 1 s", "3002034 starts", "1000 RPM");

		// After the reset is confirmed, Refresh must show every keep value as zero.
		info.findViewById(R.id.btnResetKeep).performClick();
		assertTrue(Go3Host.waitFor(() -> info.getString(R.string.toast_di_resetkeepok).equals(ShadowToast.getTextOfLatestToast()), 5000));
		info.findViewById(R.id.btnRefresh).performClick();
		assertKeep(info, "0 RPM", "0 d 0 h 0 m 0 s", "0 starts", "0 RPM");
	}

	@Test
	public void updateFromDeviceInfoWritesEveryLineAndBurnsTheDataBackOnce() throws Exception
	{
		WebStandIn.start();
		ActivityController<Go3DeviceInfoActivity> ic = openInfo();
		Go3DeviceInfoActivity info = ic.get();
		info.findViewById(R.id.btnCheckUpdate).performClick();
		// Waits until the progress dialog of the check has given way to the update question.
		assertTrue(Go3Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
		click(DialogInterface.BUTTON_POSITIVE);
		// Paused by hand, as the framework would when the update screen starts.
		ic.pause();
		Go3UpdateFirmware uf = Robolectric.buildActivity(Go3UpdateFirmware.class, shadowOf(info).getNextStartedActivity()).setup().get();
		// The unit's cells are saved before the update, to prove the data written back after the
		// burn is the same.
		int[] cells = mUnit_.getCells();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Go3Host.waitFor(uf::isFinishing, 20000));

		// Every line of the S19 file served from WebStandIn.ROOT reached the unit, in order, and
		// the unit then left the bootloader.
		assertEquals(Files.readAllLines(Paths.get(WebStandIn.ROOT, "go3update.S19")), mUnit_.getFirmwareLines());
		assertFalse(mUnit_.isBootloader());
		for(int i = 0; i < 8; i++)
			assertEquals(100, progress(uf, i));
		assertArrayEquals(cells, mUnit_.getCells());
		// the reload that follows the burn starts no second burn
		assertFalse(Go3Host.waitFor(() -> Collections.frequency(mUnit_.getCommands(), 0x09) > 1, 2000));
		assertTrue(mGM_.isReady());
		// back on device info, the unit's answers reach it again
		ic.resume();
		info.findViewById(R.id.btnResetKeep).performClick();
		assertTrue(Go3Host.waitFor(() -> info.getString(R.string.toast_di_resetkeepok).equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void backDuringTheUpdateAsksToLeaveIt() throws Exception
	{
		WebStandIn.start();
		ActivityController<Go3DeviceInfoActivity> ic = openInfo();
		ic.get().findViewById(R.id.btnCheckUpdate).performClick();
		assertTrue(Go3Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
		click(DialogInterface.BUTTON_POSITIVE);
		ic.pause();
		Go3UpdateFirmware uf = Robolectric.buildActivity(Go3UpdateFirmware.class, shadowOf(ic.get()).getNextStartedActivity()).setup().get();
		ic.stop();
		back(uf);
		assertEquals("The update is not finished. Press OK to leave it.",
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_wd_msg)).getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(uf.isFinishing());
	}

	@Test
	public void bootloaderUnitOpensUpdateBackConfirmsExceptWhileWritingAndFailedDownloadStops() throws Exception
	{
		WebStandIn.start();
		Go3MainActivity main = connect(true);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Go3UpdateFirmware.class.getName(), it.getComponent().getClassName());
		ActivityController<Go3UpdateFirmware> c = Robolectric.buildActivity(Go3UpdateFirmware.class, it).setup();
		Go3UpdateFirmware uf = c.get();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();

		// Back before the update starts asks for confirmation with a new dialog; No keeps the
		// screen open.
		back(uf);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(warning, confirm);
		assertEquals(uf.getString(R.string.txt_uf_confirm), ((TextView) confirm.findViewById(R.id.txt_wd_msg)).getText().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(uf.isFinishing());

		// the firmware server does not answer: nothing is sent to the unit
		WebStandIn.reply("/go3/go3update.S19", null);
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Go3Host.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
		assertEquals(Arrays.asList(0xff), mUnit_.getCommands());
		WebStandIn.reset();

		// back on the screen the warning comes again; once writing (the unit holds its answers), Back is ignored
		c.pause().resume();
		mUnit_.setSilent(true);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Go3Host.waitFor(() -> mUnit_.getCommands().contains(0x01), 10000));
		// A single 0 byte answers the 0x01 command and completes step 4; step 5, the writing, then
		// waits.
		mUnit_.sendRaw((byte) 0);
		assertTrue(Go3Host.waitFor(() -> progress(uf, 4) == 100, 5000));
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		back(uf);
		// Back during writing raises no dialog and does not finish the screen.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(uf.isFinishing());
		assertTrue(progress(uf, 5) < 100);
	}

	@Test
	public void linkLostDuringTheUpdateCheckShowsNothingOnTheClosedScreen() throws Exception
	{
		WebStandIn.start();
		ActivityController<Go3DeviceInfoActivity> ic = openInfo();
		Go3DeviceInfoActivity info = ic.get();
		info.findViewById(R.id.btnCheckUpdate).performClick();
		// A lost link closes device info while the update check is still running. After the screen
		// is destroyed, neither the version dialog nor a toast may appear.
		mGM_.setState(IDeviceStateChange.Go3State.STATE_BLUETOOTH_CONNECTLOST);
		assertTrue(info.isFinishing());
		ic.pause().stop().destroy();
		assertFalse(Go3Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtLVersion) != null, 3000));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void firmwareComesOverHttpsErrorsShowTheirCodeAndLeavingDuringTheDownloadStopsIt() throws Exception
	{
		WebStandIn.start();
		Go3MainActivity main = connect(true);
		ActivityController<Go3UpdateFirmware> c = Robolectric.buildActivity(Go3UpdateFirmware.class, shadowOf(main).getNextStartedActivity()).setup();
		// the firmware server does not answer: the toast gives the code
		WebStandIn.reply("/go3/go3update.S19", null);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Go3Host.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
		// No answer from the server is reported as code -1.
		assertEquals("Error code:-1", ShadowToast.getTextOfLatestToast());
		WebStandIn.reset();

		// the firmware comes while plain http answers nothing; a write error gives its code
		WebJobsTest.plainHttp(false);
		try
		{
			c.pause().resume();
			mUnit_.setSilent(true);
			click(DialogInterface.BUTTON_POSITIVE);
			assertTrue(Go3Host.waitFor(() -> mUnit_.getCommands().contains(0x01), 10000));
			mUnit_.sendRaw((byte) 0);
			assertTrue(Go3Host.waitFor(() -> mUnit_.getCommands().contains(0x02), 5000));
			// The byte 3 sent after the 0x02 command comes back in the toast as the error code.
			mUnit_.sendRaw((byte) 3);
			assertTrue(Go3Host.waitFor(() -> "Error code:3".equals(ShadowToast.getTextOfLatestToast()), 5000));
		}
		finally
		{
			// Restored in finally, so a failed assertion does not leave plain http off for later
			// tests.
			WebJobsTest.plainHttp(true);
		}

		// the screen is left while the firmware is still coming: the unit is not erased
		Go3UpdateFirmware again = Robolectric.buildActivity(Go3UpdateFirmware.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		again.finish();
		assertFalse(Go3Host.waitFor(() -> Collections.frequency(mUnit_.getCommands(), 0x01) > 1, 3000));
	}
}
