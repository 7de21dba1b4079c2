/*
 * Tests Go3DragRacingActivity by running it under Robolectric against a paired Go3Unit and the
 * shadow GPS provider. startRace pairs the unit, sets its engine and silence, toggles the GPS
 * provider and opens the race screen with a title and a result file name. The tests then drive a
 * run by injecting timer frames through cross and location fixes through fix. They check the
 * result popup rows, the binary result file, the resend of the reset, the runtime poll rate and
 * the GPS-off dialog.
 */
package com.solladex.go3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Go3Unit;

/** Job 8: the drag race screen against the unit stand-in and Robolectric's GPS. */
@RunWith(RobolectricTestRunner.class)
public class DragRaceTest
{
	/**
	 * The Robolectric application, cast so Go3Host can pair the unit and reach system services
	 * through it.
	 */
	private final Go3Manager mGM_ = (Go3Manager) RuntimeEnvironment.getApplication();
	/**
	 * Set by each startRace call and then read by cross, polls and the tests; no test uses it
	 * before startRace.
	 */
	private Go3Unit mUnit_;
	/**
	 * Kept so the poll test can drive the lifecycle directly through pause, stop, restart and
	 * resume.
	 */
	private ActivityController<Go3DragRacingActivity> mRace_;

	/** Connects through the main screen, sets GPS on or off and opens the race as the drag timer does. */
	private Go3DragRacingActivity startRace(boolean gps, boolean silent, String file) throws Exception
	{
		// The engine is set before the main screen starts, so the race sees 6000 rpm from its
		// first poll.
		mUnit_ = Go3Host.pair(mGM_);
		mUnit_.setEngine(6000, 0, 0, 0, 125, 0);
		Go3Host.startSaved(mGM_);
		shadowOf(mGM_.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		mUnit_.setSilent(silent);
		Intent it = new Intent(mGM_, Go3DragRacingActivity.class);
		it.putExtra("racingtitle", "Practice");
		it.putExtra("resultfilename", file);
		mRace_ = Robolectric.buildActivity(Go3DragRacingActivity.class, it).setup();
		return mRace_.get();
	}

	/**
	 * A lamp is matched by the drawable resource its ImageView was created from, so the light_0 to
	 * light_3 states can be told apart without reading pixels.
	 */
	static boolean lamp(Go3DragRacingActivity race, int id, int light)
	{
		return shadowOf(((ImageView) race.findViewById(id)).getDrawable()).getCreatedFromResId() == light;
	}

	/**
	 * Both lamps must reach light_3 before a run can be timed; this fails the test after 5 s.
	 */
	private void waitReady(Go3DragRacingActivity race)
	{
		assertTrue(Go3Host.waitFor(() -> lamp(race, R.id.img_dc_start, R.drawable.light_3)
				&& lamp(race, R.id.img_dc_end, R.drawable.light_3), 5000));
	}

	/** The unit's timer event: ms since the reset, lap 0 at the start line, 1 at the end. */
	private void cross(Go3DragRacingActivity race, int tick, int lap)
	{
		// The tick is packed big-endian after the type byte 1, so 3250 (0x00000CB2) goes out as 0,
		// 0, 0x0C, 0xB2, followed by the lap byte.
		mUnit_.sendRaw(Go3Unit.frame((byte) 1, (byte) (tick >> 24), (byte) (tick >> 16), (byte) (tick >> 8), (byte) tick, (byte) lap));
		// Waits until the crossed line's lamp turns to light_1, so the next step sees the crossing
		// already handled.
		assertTrue(Go3Host.waitFor(() -> lamp(race, lap == 0 ? R.id.img_dc_start : R.id.img_dc_end, R.drawable.light_1), 5000));
	}

	/**
	 * Advancing the clock 400 ms lets the scheduled runtime poll fire; the real 300 ms sleep gives
	 * the unit's thread time to answer; the last idle runs the callbacks that answer posted.
	 */
	private static void poll() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(double lat, float speed)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(121.0);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		shadowOf(mGM_.getSystemService(LocationManager.class)).simulateLocation(l);
		// Idling at once delivers the fix to the activity before the next frame arrives, so fix
		// order matches the run order.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Row pos of the result popup: time, speed, distance, max rpm. */
	private String[] row(int pos)
	{
		ListView lv = (ListView) shadowOf(mGM_).getLatestPopupWindow().getContentView().findViewById(R.id.lvwTimerResult);
		// pos + 1 skips the popup list's header row.
		View v = lv.getAdapter().getView(pos + 1, null, lv);
		int[] ids = {R.id.txt_dr_coltime, R.id.txt_dr_colgpslastvelocity, R.id.txt_dr_colgpsedistance, R.id.txt_dr_colmaxrpm};
		String[] s = new String[4];
		for(int i = 0; i < 4; i++)
			s[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
		return s;
	}

	@Test
	public void runIsTimedMeasuredByGpsShownSavedAndReported() throws Exception
	{
		Go3DragRacingActivity race = startRace(true, false, "practice.dgt");
		waitReady(race);
		// the engine runs at 6000 rpm at the line and during the run; the runtime poll records it
		poll();
		fix(25.0, 0);
		cross(race, 500, 0);
		poll();
		// A fix between the lines gives the run a fix in the middle of its route.
		fix(25.0005, 20);
		cross(race, 3250, 1);
		fix(25.001, 30);
		// The 1.5 s advance lets the result popup and the autosave happen after the end crossing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		String[] r = row(0);
		// The end tick minus the start tick is 3250 - 500 = 2750 ms, shown as 2.750 s.
		assertEquals("2.750", r[0]);
		// The last fix's 30 m/s times 3.6 gives 108 km/h.
		assertEquals(108f, Float.parseFloat(r[1]), 0.01f);
		// The fixes run from latitude 25.0 to 25.001; 0.001 degree of latitude is about 111.2 m.
		assertEquals(111.2f, Float.parseFloat(r[2]), 0.5f);
		assertEquals("6000", r[3]);
		try(DataInputStream in = new DataInputStream(race.openFileInput("practice.dgt")))
		{
			// The first string is not checked here; the second must be "autosaved".
			in.readUTF();
			assertEquals("autosaved", in.readUTF());
			assertEquals(2.75f, in.readFloat(), 0.0001f);
			assertEquals(108f, in.readFloat(), 0.01f);
			assertEquals(111.2f, in.readFloat(), 0.5f);
			assertEquals(6000, in.readInt());
			// Three fixes are stored, one from each fix call, in the order they came in.
			assertEquals(3, in.readInt());
			double[] lats = new double[3];
			for(int i = 0; i < 3; i++)
			{
				GPSData g = new GPSData();
				g.readGPSData(in);
				lats[i] = g.Latitude;
			}
			assertEquals(25.0, lats[0], 1e-9);
			assertEquals(25.001, lats[2], 1e-9);
		}
		race.onBackPressed();
		// Back is expected to leave with result code 1, which the drag timer takes as a finished
		// run.
		assertEquals(1, shadowOf(race).getResultCode());
	}

	@Test
	public void resetIsResentUntilAckedAndOnlyABetterRunIsSaved() throws Exception
	{
		// no ack: the reset is sent again every 2 s and the lamps stay off
		Go3DragRacingActivity race = startRace(true, true, "pk.dgt");
		Go3Unit unit = mUnit_;
		// With the unit silent no ack comes back, so the first 0x0f command is expected within 3
		// s.
		assertTrue(Go3Host.waitFor(() -> Collections.frequency(unit.getCommands(), 0x0f) == 1, 3000));
		// After a further 2 s a second 0x0f must go out while the start lamp stays at light_0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(Go3Host.waitFor(() -> Collections.frequency(unit.getCommands(), 0x0f) == 2, 3000));
		assertTrue(lamp(race, R.id.img_dc_start, R.drawable.light_0));
		unit.setSilent(false);
		// Once the unit answers, the next resend is acked and both lamps reach light_3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitReady(race);

		// a run with no GPS fix shows no speed or distance
		cross(race, 1000, 0);
		cross(race, 5000, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		String[] r = row(0);
		// The ticks 5000 - 1000 = 4000 ms give 4.000.
		assertEquals("4.000", r[0]);
		assertEquals(race.getString(R.string.txt_dr_non), r[1]);
		assertEquals(race.getString(R.string.txt_dr_non), r[2]);

		// a horizontal fling starts the next run; a slower run is listed but the file keeps the best
		fling(race);
		waitReady(race);
		cross(race, 0, 0);
		cross(race, 4500, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The slower 4.500 run is added as the second row while the file still holds the 4.000
		// run.
		assertEquals("4.500", row(1)[0]);
		try(DataInputStream in = new DataInputStream(race.openFileInput("pk.dgt")))
		{
			in.readUTF();
			in.readUTF();
			assertEquals(4.0f, in.readFloat(), 0.0001f);
		}
	}

	@Test
	public void laterRunSavesItsOwnFixesAndItsPeakRpm() throws Exception
	{
		// The first run takes 6500 - 500 = 6000 ms and is saved with 6000 rpm.
		Go3DragRacingActivity race = startRace(true, false, "practice.dgt");
		waitReady(race);
		fix(25.0, 0);
		cross(race, 500, 0);
		fix(25.0005, 20);
		cross(race, 6500, 1);
		fix(25.001, 30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// a faster second run, revved to 9000 rpm after the start line
		fling(race);
		waitReady(race);
		cross(race, 0, 0);
		// The rpm rises only after the start line, and the poll reads it before the end crossing,
		// so the run's peak must come from that poll.
		mUnit_.setEngine(9000, 0, 0, 0, 125, 0);
		poll();
		fix(25.01, 20);
		cross(race, 4000, 1);
		fix(25.011, 30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		try(DataInputStream in = new DataInputStream(race.openFileInput("practice.dgt")))
		{
			in.readUTF();
			in.readUTF();
			// The second run's 4000 ms beats 6000 ms, so the file is rewritten with its time and
			// its peak rpm of 9000.
			assertEquals(4.0f, in.readFloat(), 0.0001f);
			in.readFloat();
			in.readFloat();
			assertEquals(9000, in.readInt());
			assertEquals(3, in.readInt());
		}
	}

	/**
	 * Counts the unit's 0x0c commands after a real 300 ms sleep that lets the unit's thread record
	 * commands already sent.
	 */
	private int polls() throws InterruptedException
	{
		Thread.sleep(300);
		return Collections.frequency(mUnit_.getCommands(), 0x0c);
	}

	@Test
	public void runtimePollStopsWhenLeftAndRunsOnceAfterResuming() throws Exception
	{
		waitReady(startRace(true, false, "practice.dgt"));
		mRace_.pause().stop();
		int n = polls();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// While the screen is stopped, 2 s of clock time must add no 0x0c commands.
		assertEquals(n, polls());
		// A second resume after a pause must not start a second poll timer, or the rate would
		// double.
		mRace_.restart().resume().pause().resume();
		n = polls();
		// every 330 ms: ten polls in 3.3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
		n = polls() - n;
		// One is allowed either way because the window edges may or may not catch a poll.
		assertTrue(n >= 9 && n <= 11);
	}

	/**
	 * Moves 200 px along x at a fixed y in 20 ms, a horizontal fling that starts the next run.
	 */
	private static void fling(Go3DragRacingActivity race)
	{
		long t = SystemClock.uptimeMillis();
		race.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		race.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		race.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 250, 100, 0));
	}

	@Test
	public void gpsOffAsksToOpenLocationSettingsAndEndsWhenStillOff() throws Exception
	{
		// With GPS off the race screen is expected to ask first, before any run.
		Go3DragRacingActivity race = startRace(false, false, "practice.dgt");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(race.getString(R.string.alerm_dt_gps), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult open = shadowOf(race).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, open.intent.getAction());
		assertFalse(race.isFinishing());
		// A result arrives from settings while the provider is still off, so the screen must
		// finish with result code 888888.
		shadowOf(race).receiveResult(open.intent, 0, null);
		assertTrue(race.isFinishing());
		assertEquals(888888, shadowOf(race).getResultCode());
	}
}
