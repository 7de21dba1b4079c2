/*
 * Drives the lap timer and settings screens through the main activity against a paired unit object
 * and checks what reaches the screen, the files and the unit. Each test starts from connect(),
 * which pairs mUnit_ and opens the saved main screen. Helpers play input the way a user would:
 * gesture sends a touch sequence to an activity, lap feeds rpm values and a line crossing to the
 * unit, and save answers the save dialog. Others read the result back: popup and rows find popup
 * windows and flatten their lists to text, and sent counts the commands the unit got. Settings
 * tests open the settings screen for a result, change rows, press back and hand the result to the
 * main screen.
 */
package com.solladex.go3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Go3Unit;

/** Jobs 6 (lap timer) and 13 (settings) against the Go3 unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LapSettingTest
{
	/**
	 * The application object under Robolectric, cast so the tests can read the values it keeps,
	 * such as cut rpm and rpm step.
	 */
	private final Go3Manager mGM_ = (Go3Manager) RuntimeEnvironment.getApplication();
	private Go3Unit mUnit_;
	private Go3MainActivity mMain_;

	@Before
	public void connect() throws Exception
	{
		// Pairing must come first, because startSaved opens the main screen with the device that
		// pairing stores.
		mUnit_ = Go3Host.pair(mGM_);
		mMain_ = Go3Host.startSaved(mGM_);
	}

	/**
	 * Counts every earlier send of cmd, so waiting for a count of 2 waits for the second send, not
	 * for any send.
	 */
	private int sent(int cmd)
	{
		return Collections.frequency(mUnit_.getCommands(), cmd);
	}

	/** The view with id in a shown popup window, or null. */
	private static View popup(int id)
	{
		// Activity windows hold android.R.id.content and popup windows do not, so the content
		// check skips the activity's own views that happen to use the same id.
		for(View root : WindowManagerGlobal.getInstance().getWindowViews())
			if(root.findViewById(id) != null && root.findViewById(android.R.id.content) == null)
				return root.findViewById(id);
		return null;
	}

	private static boolean popupShows(String text)
	{
		// Searches every window, activity windows included, and matches by text, so it also finds
		// toasts or dialogs that show the same string.
		ArrayList<View> found = new ArrayList<View>();
		for(View root : WindowManagerGlobal.getInstance().getWindowViews())
			root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** The rows of a popup list, each as its texts joined by '|' (a red row ends in '*'). */
	private static String rows(int listId)
	{
		// Throws a NullPointerException when no popup with listId is shown, so callers first make
		// sure that the list is open.
		ListView lv = (ListView) popup(listId);
		ListAdapter a = lv.getAdapter();
		StringBuilder sb = new StringBuilder();
		// Starting at the header count skips the header rows; getCount of a wrapping adapter
		// includes those headers, so the loop still reaches the last data row.
		for(int i = lv.getHeaderViewsCount(); i < a.getCount(); i++)
		{
			View row = a.getView(i, null, lv);
			sb.append(texts(row));
			// Only a plain ColorDrawable of exactly Color.RED counts as a mark, so a row with any
			// other background gives no '*'.
			if(row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == Color.RED)
				sb.append('*');
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Walks the view tree depth first, so each row reads left to right as its TextViews appear,
	 * each followed by '|', e.g. "1|00:00:00.600|...|".
	 */
	private static String texts(View v)
	{
		// A TextView subclass such as a Button or CheckBox also ends the walk here, and its
		// children are never visited.
		if(v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String s = "";
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/**
	 * holdMs 1000 with no movement is a long press, 0 with no movement is a tap, and dx or dy of
	 * 300 with no hold is a fling sideways or downwards.
	 */
	private static void gesture(Activity a, float dx, float dy, long holdMs)
	{
		// The same time is used as the down time for all three events so that they form one
		// gesture.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Running the looper while the finger is down lets the long press timeout fire before the
		// finger is lifted.
		if(holdMs > 0)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		// A halfway move between down and up gives a detector a velocity; the up event 10 ms later
		// finishes the movement.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
		// Runs the handlers that the up event posted, so the popup or dialog the gesture opens is
		// there when the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets an earlier lap notice hide, runs the engine at each rpm until the gauge shows it, then crosses the line after ms. */
	private void lap(Go3LapTimerActivity lt, long ms, int... rpms) throws InterruptedException
	{
		// rpms must hold at least one value, since rpms[0] is read first.
		View v = lt.findViewById(R.id.gvGauge);
		// Setting the first rpm before the five second wait means the unit is already running at
		// that speed while the earlier notice times out.
		mUnit_.setEngine(rpms[0], 0, 0, 0, 120, 0);
		// Five seconds of looper time lets the notice from the last line crossing close, which the
		// next assert requires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(popup(R.id.txt_lp_currentlap));
		for(int rpm : rpms)
		{
			mUnit_.setEngine(rpm, 0, 0, 0, 120, 0);
			// The gauge text holds the digits lowest first and space separated: 9000 reverses to
			// "0009", splits into single characters and is joined as " 0 0 0 9 ".
			String digits = " " + String.join(" ", new StringBuilder("" + rpm).reverse().toString().split("")) + " ";
			// Waits until the gauge shows each rpm, so the lap records every value before the line
			// is crossed.
			GaugeFuelTest.after(330, () -> GaugeFuelTest.gauge(v).contains(digits));
		}
		// Real time is slept, not looper time, so a lap lasts at least ms of wall clock time; the
		// table test relies on that lower bound.
		Thread.sleep(ms);
		mUnit_.crossLine();
		// The lap notice with its current lap field proves that the crossing was seen; waitFor
		// gives up after 3000 ms.
		assertTrue(Go3Host.waitFor(() -> popup(R.id.txt_lp_currentlap) != null, 3000));
	}

	private static String text(int id)
	{
		return ((TextView) popup(id)).getText().toString();
	}

	/** Starts the timer (start notice), then one lap at 9000/7000 rpm and a shorter one at 8000. */
	private Go3LapTimerActivity twoLaps() throws InterruptedException
	{
		// The timer screen is the third menu entry, at index 2.
		Go3LapTimerActivity lt = GaugeFuelTest.open(mMain_, Go3LapTimerActivity.class, 2);
		// One command 0x0f goes out when the timer screen opens; the save tests wait for further
		// ones after each save.
		assertTrue(Go3Host.waitFor(() -> sent(0x0f) == 1, 3000));
		mUnit_.crossLine();
		assertTrue(Go3Host.waitFor(() -> popupShows(lt.getString(R.string.txt_lt_start)), 3000));
		// Lap 1 lasts at least 600 ms and lap 2 at least 200 ms, so the later lap can be the
		// shorter one while the real time of the rpm waits adds to both.
		lap(lt, 600, 9000, 7000);
		assertEquals("Lap 1", text(R.id.txt_lp_currentlap));
		assertFalse(popupShows(lt.getString(R.string.txt_lt_start)));
		lap(lt, 200, 8000);
		return lt;
	}

	@Test
	public void lapTimerShowsStartAndLapNoticesAndLongPressShowsTheTableWithTheBestLapMarked() throws Exception
	{
		// After two laps the second lap is the best, so the best lap field must read "2 - "
		// followed by the time shown for the current lap.
		Go3LapTimerActivity lt = twoLaps();
		assertEquals("Lap 2", text(R.id.txt_lp_currentlap));
		String best = text(R.id.txt_lp_currenttime);
		assertEquals("2 - " + best, text(R.id.txt_lp_bestlap));
		assertNull(popup(R.id.lvwTimerResult));

		// A one second long press with no movement opens the lap table.
		gesture(lt, 0, 0, 1000);
		String[] r = rows(R.id.lvwTimerResult).split("\n");
		assertEquals(2, r.length);
		// Row fields are lap, time, diff, total and then the rpm fields; lap 1 ends with 9000 and
		// 7000, the values driven in it.
		assertTrue(r[0], r[0].startsWith("1|") && r[0].endsWith("|9000|7000|"));
		// The best lap shows a zero diff and is the only row marked red.
		assertTrue(r[1], r[1].startsWith("2|" + best + "|00:00:00.000|") && r[1].endsWith("|8000|8000|*"));
		String[] l1 = r[0].split("\\|"), l2 = r[1].split("\\|");
		long t1 = ms(l1[1]), t2 = ms(best);
		// Each lap lasts at least as long as its sleep, and the first one, slept 600 ms against
		// 200, is the longer.
		assertTrue(t1 >= 600 && t2 >= 200 && t1 > t2);
		// The total column holds the running sum, so for lap 1 it equals its own time and for lap
		// 2 it is t1 + t2.
		assertEquals(t1, ms(l1[3]));
		assertEquals(t1 + t2, ms(l2[3]));
	}

	/** A table without its diff column: the live table keeps each lap's diff to the best lap of its time. */
	private static String noDiff(String rows)
	{
		// Empties the third field of every row: "2|00:00:00.210|00:00:00.000|..." becomes
		// "2|00:00:00.210||...", because a session loaded from a file may give different diffs.
		return rows.replaceAll("(?m)^(\\d+\\|[^|]*\\|)[^|]*", "$1");
	}

	/**
	 * Reads "hh:mm:ss.mmm" as milliseconds, e.g. "01:02:03.004" gives ((1 * 60 + 2) * 60 + 3) *
	 * 1000 + 4 = 3723004.
	 */
	private static long ms(String hhmmss)
	{
		// The millisecond part is parsed as written, so the text must always carry three digits
		// after the point.
		String[] p = hhmmss.split("[:.]");
		return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000 + Long.parseLong(p[3]);
	}

	/** Flings sideways and saves under name (remark "dry name") to internal or external storage. */
	private void save(Go3LapTimerActivity lt, String name, boolean sd)
	{
		// A sideways fling of 300 px with no hold opens the save dialog, which
		// getLatestAlertDialog then returns.
		gesture(lt, 300, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etfilename)).setText(name);
		((EditText) d.findViewById(R.id.etremark)).setText("dry " + name);
		((CheckBox) d.findViewById(R.id.chkSaveToSD)).setChecked(sd);
		// The looper runs after the click so that the write, its toast and the reset of the
		// session are done when the method returns.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The test chains several steps: a saved session resets the timer, a refused save still drops
	 * the laps, and a downward fling lists the saved files for loading.
	 */
	@Test
	public void flingsSaveTheSessionAsLp3AndResetAndListTheSavedSessionsToShowOneAgain() throws Exception
	{
		Go3LapTimerActivity lt = twoLaps();
		gesture(lt, 0, 0, 1000);
		// The text is kept before saving, so a reload of the file can be compared with it later.
		String shown = noDiff(rows(R.id.lvwTimerResult));
		// A tap with no hold closes the table before the save dialog is opened.
		gesture(lt, 0, 0, 0);
		save(lt, "track", false);
		assertEquals(lt.getString(R.string.toast_fm_showsaveok), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(lt.getFilesDir(), "track.lp3").exists());
		// The second 0x0f shows that the session was reset after the save; the following long
		// press then finds no table.
		assertTrue(Go3Host.waitFor(() -> sent(0x0f) == 2, 3000));
		gesture(lt, 0, 0, 1000);
		assertNull(popup(R.id.lvwTimerResult));

		// no external storage: refused, the session is dropped all the same
		mUnit_.crossLine();
		// One line crossing starts a session again before lap records its first lap.
		lap(lt, 100, 8000, 6000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With external storage unmounted, asking for external storage is refused with the nosd
		// toast.
		save(lt, "wet", true);
		assertEquals(lt.getString(R.string.toast_fm_nosd), ShadowToast.getTextOfLatestToast());
		// The refused save still sends 0x0f, so the session is dropped as well.
		assertTrue(Go3Host.waitFor(() -> sent(0x0f) == 3, 3000));
		ShadowAlertDialog.reset();
		gesture(lt, 300, 0, 0);
		// After the session is dropped, a sideways fling finds no laps and opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		mUnit_.crossLine();
		lap(lt, 100, 8000, 6000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		save(lt, "road", true);
		assertTrue(new File(lt.getExternalFilesDir("lapdata"), "road.lp3").exists());

		// A downward fling opens the list of saved sessions from both internal and external
		// storage.
		gesture(lt, 0, 300, 0);
		String[] listed = rows(R.id.lvwLaptimerFileList).split("\n");
		assertEquals(2, listed.length);
		assertTrue(listed[0], listed[0].startsWith("track.lp3|") && listed[0].endsWith("|dry track|"));
		assertTrue(listed[1], listed[1].startsWith("road.lp3|") && listed[1].endsWith("|dry road|"));
		((ListView) popup(R.id.lvwLaptimerFileList)).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(popup(R.id.lvwLaptimerFileList));
		// Loading the first file closes the list and shows its laps as they were before the save,
		// apart from the diff column.
		assertEquals(shown, noDiff(rows(R.id.lvwTimerResult)));
		gesture(lt, 0, 0, 0);
		gesture(lt, 0, 300, 0);
		((ListView) popup(R.id.lvwLaptimerFileList)).performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The second file holds one lap, which is also the best and so the only row, marked red.
		assertTrue(rows(R.id.lvwTimerResult).matches("1\\|[^\\n]*\\|8000\\|6000\\|\\*\\n"));
	}

	@Test
	public void savedSessionsListOpensAgainAfterBackClosedIt()
	{
		Go3LapTimerActivity lt = GaugeFuelTest.open(mMain_, Go3LapTimerActivity.class, 2);
		gesture(lt, 0, 300, 0);
		// The root view of the popup gets the back key, because the popup window, not the
		// activity, takes it first.
		View list = popup(R.id.lvwLaptimerFileList).getRootView();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(popup(R.id.lvwLaptimerFileList));
		// A second downward fling must open the list again once back has closed it.
		gesture(lt, 0, 300, 0);
		assertNotNull(popup(R.id.lvwLaptimerFileList));
	}

	@Test
	public void clearingTheShownLapTableEmptiesTheList() throws Exception
	{
		Go3LapTimerActivity lt = twoLaps();
		gesture(lt, 0, 0, 1000);
		ListView lv = (ListView) popup(R.id.lvwTimerResult);
		((AdapterLaptimerResultList) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()).setTimerData(null);
		shadowOf(Looper.getMainLooper()).idle();
		// Once setTimerData(null) has run, the ListView count must match its adapter count, so the
		// list has seen the change and holds no stale rows.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
	}

	@Test
	public void aFailedWriteSaysSoAndKeepsTheLaps() throws Exception
	{
		Go3LapTimerActivity lt = twoLaps();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for(boolean sd : new boolean[] {true, false})
		{
			ShadowAlertDialog.reset();
			// A name containing a '/' does not give a plain file in either store, so each save
			// ends with the savefail toast.
			save(lt, "dry/wet", sd);
			assertEquals(lt.getString(R.string.toast_lt_savefail), ShadowToast.getTextOfLatestToast());
		}
		gesture(lt, 0, 0, 1000);
		// After both failed writes the two laps are still in the table.
		assertEquals(2, rows(R.id.lvwTimerResult).split("\n").length);
	}

	private Go3SettingActivity settings(ShadowActivity.IntentForResult[] req)
	{
		// The settings screen is menu entry 6, started for a result.
		DemoModeTest.tapMenu(mMain_, 6);
		// The started intent is kept in req[0], so back can return the result to the main screen
		// with the same request.
		req[0] = shadowOf(mMain_).getNextStartedActivityForResult();
		return Robolectric.buildActivity(Go3SettingActivity.class, req[0].intent).setup().get();
	}

	/** Taps the settings row at pos (row 0 is the category) and answers its dialog. */
	private static void choose(Go3SettingActivity s, int pos, int item)
	{
		// The row is clicked as if tapped, and the 100 ms of looper time let the dialog appear
		// before its list is used.
		s.getListView().performItemClick(null, pos, pos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back(Go3SettingActivity s, ShadowActivity.IntentForResult req)
	{
		s.onBackPressed();
		// The result code and data from the settings screen go back to the main screen, which then
		// sends the changes to the unit.
		shadowOf(mMain_).receiveResult(req.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowTheUnitsValuesAndSendTheChangesOnReturn()
	{
		ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		Go3SettingActivity s = settings(req);
		// The preference already shows 8500 from the unit's own values before any row is changed.
		assertEquals("8500", s.getPreferenceManager().getSharedPreferences().getString("cutrpm", ""));
		choose(s, 3, 8);
		choose(s, 2, 2);
		back(s, req[0]);
		// Waits for the third byte of the unit's setting to change, so the check that follows sees
		// the completed write.
		assertTrue(Go3Host.waitFor(() -> mUnit_.getSetting()[2] == 0x27, 3000));
		// Bytes 2 and 3, 0x27 and 0x10, read high byte first give 0x2710 = 10000, the cut rpm
		// checked next.
		assertEquals(Arrays.toString(new byte[] {0, 2, 0x27, 0x10, 0, 100}), Arrays.toString(mUnit_.getSetting()));
		assertEquals(10000, mGM_.getCutRPM());
		assertEquals(1000, mGM_.getRPMStep());
		assertTrue(Go3Host.waitFor(() -> mMain_.getString(R.string.msg_ack_savesettingok).equals(ShadowToast.getTextOfLatestToast()), 3000));
	}

	@Test
	public void unchangedUnitSettingsAreNotSentAndTheInjectorLimitLightsTheFuelLamp()
	{
		ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		Go3SettingActivity s = settings(req);
		// This choice leaves the unit's value unchanged, so no unit setting is sent for it.
		choose(s, 3, 5);
		// Row 5 opens the text dialog of the injuserate preference, whose EditText is then filled
		// with 50.
		s.getListView().performItemClick(null, 5, 5);
		EditTextPreference inj = (EditTextPreference) s.findPreference("injuserate");
		inj.getEditText().setText("50");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		back(s, req[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second of looper time passes with no 0x08 sent, since no unit setting differs and
		// only a value kept on the phone changed.
		assertEquals(0, sent(0x08));

		mUnit_.setEngine(12000, 0, 7500, 0, 120, 0);
		Go3AdjFuelActivity f = GaugeFuelTest.open(mMain_, Go3AdjFuelActivity.class, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImageView lamp = (ImageView) f.findViewById(R.id.img_id_injuserate);
		// With the engine values set on the unit, the fuel lamp must show light_3 within 500 ms
		// after the dialog on the fuel screen is confirmed.
		GaugeFuelTest.after(500, () -> shadowOf(lamp.getDrawable()).getCreatedFromResId() == R.drawable.light_3);
	}
}
