/*
 * Tests the connection to a Go3 unit with Robolectric, using a unit paired through Go3Host. They
 * check the command bytes the app sends, the values Go3Manager parses from replies, and the
 * dialogs and results the screens show. Queued main-thread work runs only when a test idles the
 * main looper, so the tests idle it and advance its clock to fire timers. Where the app's reader
 * thread must act first, they poll with Go3Host.waitFor. The helpers build the usual starts: a
 * saved unit that stays silent, a scan opened from the demo question, and giving up after five
 * unanswered mode queries.
 */
package com.solladex.go3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.Go3Unit;

/** Jobs 1 and 3: connecting to the paired Go3 unit, choosing it in the scan, and the link's error paths. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest
{
	/**
	 * The application object is the Go3Manager that the activities update, so the tests read
	 * parsed unit state from it.
	 */
	private final Go3Manager mGM_ = (Go3Manager) RuntimeEnvironment.getApplication();

	private Go3MainActivity startMain()
	{
		// setup() takes the activity through create, start and resume, so the start-up connection
		// or the demo question is already under way on return.
		return Robolectric.buildActivity(Go3MainActivity.class).setup().get();
	}

	/** No saved device: the demo question, whose No opens the scan. */
	private static ShadowActivity.IntentForResult openScan(Go3MainActivity main)
	{
		// Idling after the click lets the dialog's handler run before the started activity is
		// read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** A keep-data reply (0x8a) carrying max rpm; the app shows it as getMaximumRPM. */
	private static byte[] keepFrame(int maxrpm)
	{
		// The max rpm goes high byte first; the casts keep the low 8 bits of each. The other
		// payload bytes are zero.
		return Go3Unit.frame(new byte[] {(byte) 0x8a, (byte) (maxrpm >> 8), (byte) maxrpm, 0, 0, 0, 0, 0, 0, 0, 0});
	}

	private static boolean drained(InputStream in)
	{
		// Drained means the app's reader has taken every byte written so far. An IOException
		// counts as not drained, so the caller's wait goes on.
		try
		{
			return in.available() == 0;
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/** Starts the main screen with the saved unit paired but silent. */
	private Go3Unit startSilent() throws IOException
	{
		// A saved device makes the main screen connect on start. A silent unit receives commands
		// but never answers.
		Go3Unit unit = Go3Host.pair(mGM_);
		Go3Host.saveDevice(mGM_);
		unit.setSilent(true);
		startMain();
		return unit;
	}

	/** The mode query is sent again after each 1 s timeout; the fifth timeout gives up with the "retry failed" dialog. */
	private static AlertDialog giveUp(Go3Unit unit)
	{
		// Counting the 0xff sends already made lets giveUp run again on the same unit and still
		// wait for five new ones.
		int before = Collections.frequency(unit.getCommands(), 0xff);
		for(int i = 1; i <= 5; i++)
		{
			// Each round waits for the i-th new mode query and then moves the clock 1 s to fire
			// its timeout. The timeout of the fifth one raises the dialog.
			int sent = before + i;
			assertTrue(Go3Host.waitFor(() -> Collections.frequency(unit.getCommands(), 0xff) == sent, 5000));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean progressShown()
	{
		// True while any ProgressDialog is still up, which would mean a connect or scan progress
		// was left behind.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** What the scan returns when the paired unit is picked. */
	private static Intent picked()
	{
		// Carries the same three extras the scan returns for a bonded device, so a result can be
		// delivered without running the scan.
		return new Intent().putExtra(BluetoothScanActivity.EXTRA_DEVICE_ADDRESS, Go3Host.ADDRESS)
				.putExtra(BluetoothScanActivity.EXTRA_DEVICE_NAME, Go3Host.NAME).putExtra(BluetoothScanActivity.EXTRA_DEVICE_BOUNDED, true);
	}

	/** Idles on until the main screen offers demo mode. */
	private static void offersDemo(Go3MainActivity main)
	{
		assertTrue(Go3Host.waitFor(() ->
		{
			// Each poll moves the clock 100 ms, so the retry and failure timers fire while the
			// loop waits, for up to 15 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && main.getString(R.string.toast_state_demo).equals(String.valueOf(shadowOf(d).getMessage()));
		}, 15000));
	}

	/** Socket creation fails, as when the radio goes off, once sNoSocket_ is set. */
	@Implements(BluetoothDevice.class)
	public static class ShadowNoSocketDevice extends ShadowBluetoothDevice
	{
		/**
		 * Static, so a test can switch it on before Go3MainActivity creates its socket.
		 */
		static boolean sNoSocket_;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
		{
			// Fails the call with an IOException instead of returning a socket.
			if(sNoSocket_)
				throw new IOException("no socket");
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}

	@Test
	public void savedUnitConnectsIsReadAndRunsThroughDamagedAndSplitFrames() throws Exception
	{
		Go3Unit unit = Go3Host.pair(mGM_);
		Go3Host.saveDevice(mGM_);
		Go3MainActivity main = startMain();
		assertTrue(Go3Host.waitFor(mGM_::isReady, 10000));
		// On connect the app sends these five commands, in this order, before it is ready.
		assertEquals(Arrays.asList(0xff, 0x01, 0x04, 0x07, 0x0a), unit.getCommands());
		assertEquals("01.02.03.04", mGM_.getVersion());
		assertEquals(50, mGM_.getCutFuel());
		assertEquals(8500, mGM_.getCutRPM());
		assertEquals(500, mGM_.getRPMStep());
		assertEquals(unit.getCells()[79], mGM_.getFuelPercentage()[39]);
		assertEquals(11000, mGM_.getMaximumRPM());

		// a frame with a bad checksum is dropped, the good one after it is parsed
		byte[] bad = keepFrame(9000);
		// Bumping the byte before the last spoils the frame check; the app drops the frame and
		// logs "check sum fail" under tag "Socket".
		bad[bad.length - 2]++;
		unit.sendRaw(bad);
		unit.sendRaw(keepFrame(12000));
		assertTrue(Go3Host.waitFor(() -> mGM_.getMaximumRPM() == 12000, 3000));
		assertTrue(ShadowLog.getLogsForTag("Socket").stream().anyMatch(l -> l.msg.equals("check sum fail")));

		// a frame split across two reads waits for its second half
		byte[] split = keepFrame(7000);
		// The app's end of the link, whose available() shows the bytes its reader has not taken
		// yet.
		InputStream appIn = Go3Host.socket().getInputStream();
		unit.sendRaw(Arrays.copyOfRange(split, 0, 6));
		// Once the first six bytes are read, the short sleep and idle give any early parse a
		// chance to show up. Max rpm must still be the previous 12000.
		assertTrue(Go3Host.waitFor(() -> drained(appIn), 3000));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12000, mGM_.getMaximumRPM());
		unit.sendRaw(Arrays.copyOfRange(split, 6, split.length));
		assertTrue(Go3Host.waitFor(() -> mGM_.getMaximumRPM() == 7000, 3000));

		// a left fling on the main screen asks to connect another device
		long t = SystemClock.uptimeMillis();
		// A 200-pixel move to the left within 20 ms, which the main screen's gesture handling
		// takes as a left fling.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 100, 0));
		assertEquals(main.getString(R.string.toast_state_reconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void discoveredUnpairedUnitAsksToPairAndBackFromTheScanClosesTheApp() throws Exception
	{
		// Paired but not saved, so the main screen opens with the demo question, and its No leads
		// to the scan.
		Go3Host.pair(mGM_);
		Go3MainActivity main = startMain();
		ShadowActivity.IntentForResult request = openScan(main);
		BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class, request.intent).setup().get();
		// discovery on request: the paired list gives way to what is found
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(other).setName("GO3-Other");
		// Delivers the found-device broadcast that discovery would send for the second device.
		scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) scan.findViewById(R.id.lvwGo3Devices);
		// The list's adapter is wrapped for the header row, so the rows' own adapter is taken from
		// inside the wrapper.
		AdapterBluetoothScanResult found = (AdapterBluetoothScanResult) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, found.getCount());
		assertEquals(2, ((BluetoothScanResultInfo) found.getItem(0)).mType);
		// Position 1 because position 0 is the header row.
		list.performItemClick(null, 1, 1);
		// Passes the scan's result back to the main screen, as the framework does when the scan
		// finishes.
		shadowOf(main).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(String.format(main.getString(R.string.alert_main_bluetooth), "GO3-Other"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The second scan is left with Back and sets no result, so the main screen gets
		// RESULT_CANCELED with no intent and finishes.
		BluetoothScanActivity again = Robolectric.buildActivity(BluetoothScanActivity.class, request.intent).setup().get();
		again.onBackPressed();
		shadowOf(main).receiveResult(request.intent, shadowOf(again).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void scanListsThePairedUnitAndPickingItConnectsAndDatesItsHistory() throws Exception
	{
		Go3Host.pair(mGM_);
		Go3MainActivity main = startMain();
		ShadowActivity.IntentForResult request = openScan(main);
		BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class, request.intent).setup().get();

		ListView list = (ListView) scan.findViewById(R.id.lvwGo3Devices);
		AdapterBluetoothScanResult found = (AdapterBluetoothScanResult) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, found.getCount());
		BluetoothScanResultInfo unit = (BluetoothScanResultInfo) found.getItem(0);
		assertEquals(Go3Host.NAME, unit.mName);
		assertEquals(3, unit.mType);
		list.performItemClick(null, 1, 1);
		assertTrue(scan.isFinishing());
		Intent picked = shadowOf(scan).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals(Go3Host.ADDRESS, picked.getStringExtra(BluetoothScanActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(picked.getBooleanExtra(BluetoothScanActivity.EXTRA_DEVICE_BOUNDED, false));

		// A bonded pick goes straight to connecting; the clock is advanced so the timers queued by
		// the pick can run.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(Go3Host.waitFor(mGM_::isReady, 10000));
		// The picked address is stored in "go3uisetting" under the same key the scan uses for its
		// extra.
		assertEquals(Go3Host.ADDRESS, main.getSharedPreferences("go3uisetting", 0)
				.getString(BluetoothScanActivity.EXTRA_DEVICE_ADDRESS, ""));
		// The history file holds an entry count, then per entry the address, the name, one more
		// string, and the last-used date as yyyy-MM-dd.
		try(DataInputStream history = new DataInputStream(new FileInputStream(new File(mGM_.getFilesDir(), "go3bsri.hsy"))))
		{
			assertEquals(1, history.readInt());
			assertEquals(Go3Host.ADDRESS, history.readUTF());
			assertEquals(Go3Host.NAME, history.readUTF());
			history.readUTF();
			assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), history.readUTF());
		}
	}

	@Test
	public void unansweredReadsRetryThenAskToReconnectOrChooseAnother() throws Exception
	{
		Go3Unit unit = startSilent();
		AlertDialog asked = giveUp(unit);
		assertEquals(mGM_.getString(R.string.alert_main_retryfailed), shadowOf(asked).getTitle().toString());
		// Only the five mode queries were sent; no later command went out after the unit stayed
		// silent.
		assertEquals(5, unit.getCommands().size());
		assertFalse(mGM_.isReady());
	}

	@Test
	public void reconnectAfterGivingUpReachesRunModeWithNoProgressLeft() throws Exception
	{
		AlertDialog asked = giveUp(startSilent());
		// A fresh link is paired before Reconnect is pressed, so the reconnect reaches a unit that
		// answers.
		Go3Host.relink(mGM_);
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Go3Host.waitFor(mGM_::isReady, 10000));
		// the stopped link's loss queued a retry 3 s on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(mGM_.isReady());
		assertFalse(progressShown());
	}

	@Test
	public void reconnectToAStillSilentUnitGivesUpAgainOnlyAfterFiveReads() throws Exception
	{
		AlertDialog first = giveUp(startSilent());
		Go3Unit again = Go3Host.relink(mGM_);
		again.setSilent(true);
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog second = giveUp(again);
		// A second give-up must build a new dialog and show it, rather than leave the first one
		// up.
		assertTrue(second != first && second.isShowing());
		assertEquals(mGM_.getString(R.string.alert_main_retryfailed), shadowOf(second).getTitle().toString());
		assertEquals(5, again.getCommands().size());
	}

	@Test
	public void savedUnitStartDatesItsHistory() throws Exception
	{
		Go3Host.pair(mGM_);
		// Writes a one-entry history dated in the past; startSaved must update that date to today.
		// Mode 0 is MODE_PRIVATE.
		try(DataOutputStream history = new DataOutputStream(mGM_.openFileOutput("go3bsri.hsy", 0)))
		{
			history.writeInt(1);
			history.writeUTF(Go3Host.ADDRESS);
			history.writeUTF(Go3Host.NAME);
			history.writeUTF(Go3Host.NAME);
			history.writeUTF("2020-01-01");
		}
		Go3Host.startSaved(mGM_);
		try(DataInputStream history = new DataInputStream(mGM_.openFileInput("go3bsri.hsy")))
		{
			history.readInt();
			history.readUTF();
			history.readUTF();
			// The three strings before the date are skipped; only the date is checked.
			history.readUTF();
			assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), history.readUTF());
		}
	}

	@Test
	public void scanRowsLineUpWithTheHeader() throws Exception
	{
		Go3Host.pair(mGM_);
		ShadowActivity.IntentForResult request = openScan(startMain());
		BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class, request.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) scan.findViewById(R.id.lvwGo3Devices);
		// Child 0 of the list is the header row, and its columns 1 and 2 are matched with the name
		// and last-time fields of the first device row.
		ViewGroup header = (ViewGroup) list.getChildAt(0);
		View row = list.getChildAt(1);
		assertEquals(header.getChildAt(1).getLeft(), row.findViewById(R.id.txt_bs_Name).getLeft());
		assertEquals(header.getChildAt(2).getLeft(), row.findViewById(R.id.txt_bs_LastTime).getLeft());
	}

	@Test
	public void failedConnectionRetriesOnceThenOffersDemo() throws Exception
	{
		Go3Host.pair(mGM_);
		Go3Host.saveDevice(mGM_);
		// The saved unit's socket is closed before the main screen starts, so every connect
		// attempt fails.
		Go3Host.socket().close();
		offersDemo(startMain());
		assertFalse(mGM_.isReady());
	}

	@Test
	@Config(shadows = ShadowNoSocketDevice.class)
	public void noSocketRetriesOnceThenOffersDemo() throws Exception
	{
		Go3Host.pair(mGM_);
		Go3Host.saveDevice(mGM_);
		// Set before the main screen starts, so its first socket creation already fails.
		ShadowNoSocketDevice.sNoSocket_ = true;
		offersDemo(startMain());
		assertFalse(mGM_.isReady());
	}

	@Test
	public void eachScanRowGivesItsOwnDevice() throws Exception
	{
		Go3Host.pair(mGM_);
		ShadowActivity.IntentForResult request = openScan(startMain());
		BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class, request.intent).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for(String a : new String[] {"00:11:22:33:44:66", "00:11:22:33:44:77"})
		{
			BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(a);
			shadowOf(d).setName("GO3-" + a);
			scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		}
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) scan.findViewById(R.id.lvwGo3Devices);
		// getItemAtPosition counts the header, so position 1 is the first device found.
		assertEquals("00:11:22:33:44:66", ((BluetoothScanResultInfo) list.getItemAtPosition(1)).mMacAddress);
		// Position 2 is the second device found, and the result must carry that device's own
		// address, not the first row's.
		list.performItemClick(null, 2, 2);
		assertEquals("00:11:22:33:44:77", shadowOf(scan).getResultIntent().getStringExtra(BluetoothScanActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void aNewScanAfterResumeLeavesNoProgressBehind() throws Exception
	{
		Go3Host.pair(mGM_);
		ShadowActivity.IntentForResult request = openScan(startMain());
		ActivityController<BluetoothScanActivity> scan = Robolectric.buildActivity(BluetoothScanActivity.class, request.intent).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pausing and resuming brings the discovery question back. Finishing the second discovery
		// must leave no progress dialog up.
		scan.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		scan.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progressShown());
	}

	/** The main screen made anew while the scan was open (e.g. turned) gets the pick before it resumes. */
	@Test
	public void pickReturnedToARemadeMainScreenConnectsOnce() throws Exception
	{
		Go3Host.pair(mGM_);
		// Only create and start run, so the pick arrives before onResume, as it does for a screen
		// rebuilt while the scan was open.
		ActivityController<Go3MainActivity> main = Robolectric.buildActivity(Go3MainActivity.class).create().start();
		main.get().onActivityResult(Go3MainActivity.REQUEST_SCAN, Activity.RESULT_OK, picked());
		main.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(Go3Host.waitFor(mGM_::isReady, 10000));
		// Exactly one connection is made and it stays open.
		assertTrue(Go3Host.socket().isConnected());
	}

	@Test
	public void closingTheMainScreenRightAfterAPickConnectsNothing() throws Exception
	{
		Go3Host.pair(mGM_);
		ActivityController<Go3MainActivity> main = Robolectric.buildActivity(Go3MainActivity.class).setup();
		shadowOf(main.get()).receiveResult(openScan(main.get()).intent, Activity.RESULT_OK, picked());
		// The screen is destroyed before the queued connect can run; after 1 s no connect progress
		// may appear.
		main.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(progressShown());
	}

	@Test
	public void connectAnotherFromTheMenuOpensTheScanAndRetriesNoOldUnit() throws Exception
	{
		Go3Host.pair(mGM_);
		Go3MainActivity main = Go3Host.startSaved(mGM_);
		// Choosing another device opens the scan and drops the old link. The 4 s of clock
		// afterwards covers any queued retry, which must not show a progress dialog.
		shadowOf(main).clickMenuItem(R.id.menu_main_rescan);
		assertEquals(BluetoothScanActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(Go3Host.waitFor(() -> !mGM_.isReady(), 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(progressShown());
	}

	/** Odd bytes from the unit: a stray byte while the mode is asked is asked again; an empty frame is skipped. */
	@Test
	public void strayModeByteIsAskedAgainAndAnEmptyFrameIsSkipped() throws Exception
	{
		Go3Unit unit = startSilent();
		assertTrue(Go3Host.waitFor(() -> unit.getCommands().contains(0xff), 5000));
		InputStream appIn = Go3Host.socket().getInputStream();
		// A single 0x00 byte arrives while the mode query waits for its answer.
		unit.sendRaw((byte) 0x00);
		assertTrue(Go3Host.waitFor(() -> drained(appIn), 3000));
		// After the reader takes the stray byte the unit answers again. The 1 s tick fires the
		// query's timeout, and the resent query then gets a real reply.
		Thread.sleep(100);
		unit.setSilent(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(Go3Host.waitFor(mGM_::isReady, 10000));

		// A frame with no payload comes first; the keep frame after it must still be parsed.
		unit.sendRaw(Go3Unit.frame());
		unit.sendRaw(keepFrame(12000));
		assertTrue(Go3Host.waitFor(() -> mGM_.getMaximumRPM() == 12000, 3000));
	}

	/** The firmware update restarts mode detection on the link it has: old failures do not count. */
	@Test
	public void modeDetectionRestartedOnTheSameLinkGivesUpOnlyAfterFiveReads() throws Exception
	{
		Go3Unit unit = startSilent();
		AlertDialog first = giveUp(unit);
		// resetGO3 runs mode detection again on the same link. The second giveUp counts from the
		// queries already sent, so it needs five new timeouts.
		mGM_.resetGO3();
		AlertDialog second = giveUp(unit);
		assertTrue(second != first && second.isShowing());
	}
}
