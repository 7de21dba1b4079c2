/*
 * Exercises the file manager screen end to end against a paired Go3Unit: listing setting files
 * from internal and external storage, saving the unit's current settings, showing and burning a
 * file's fuel table, deleting ticked files and handing off to the downloader. Each test calls
 * open() first, which pairs the unit, writes race.g3s, waits for the main screen to read the unit
 * and then builds the file manager from the intent the main screen started. waitList() is the sync
 * point after every action that re-queries the file list. mFm_ is kept so download() and the
 * return-from-download test can drive the file manager's lifecycle in the order a phone does.
 */
package com.solladex.go3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Go3Unit;
import standin.WebStandIn;

/** Job 9: the file manager (button 4) with the unit stand-in on the link. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
	/**
	 * The test application is the app's Go3Manager, so its files dir is where internal setting
	 * files are listed and written.
	 */
	private final Go3Manager mGM_ = (Go3Manager) RuntimeEnvironment.getApplication();
	/**
	 * Set by open(); tests read its cells and settings to see what a burn actually wrote over the
	 * link.
	 */
	private Go3Unit mUnit_;
	/**
	 * Held as a controller, not just the activity, so download() can pause and stop it and the
	 * return test can restart and resume it.
	 */
	private ActivityController<Go3FileManagerActivity> mFm_;

	/** Connects, puts a setting file (crank 1, step 250, cut rpm 9500, cells 5+i) in internal storage and opens button 4. */
	private Go3FileManagerActivity open(String storage) throws Exception
	{
		// The storage state must be set before the activity starts, because its first file query
		// and the save dialog's external choice depend on it.
		ShadowEnvironment.setExternalStorageState(storage);
		mUnit_ = Go3Host.pair(mGM_);
		Go3Host.saveDevice(mGM_);
		// Written before the main screen starts so the file manager's first query already lists
		// exactly one file.
		write("race.g3s");
		Go3MainActivity main = Robolectric.buildActivity(Go3MainActivity.class).setup().get();
		// Button 4 is only tapped once the app has read the unit; otherwise the file manager would
		// open against an app with nothing to save or burn.
		assertTrue(Go3Host.waitFor(mGM_::isReady, 15000));
		DemoModeTest.tapMenu(main, 4);
		// The file manager is built from the intent the main screen actually started, so it gets
		// whatever extras the app passes.
		mFm_ = Robolectric.buildActivity(Go3FileManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Go3FileManagerActivity fm = mFm_.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return fm;
	}

	/**
	 * The field order written here is what the app's reader expects: two UTF strings, six single
	 * bytes, six ints, then 80 cell ints; with 5 + i, cell 79 holds 84, which the burn test checks
	 * on both the screen and the unit.
	 */
	private void write(String name) throws Exception
	{
		try(DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(mGM_.getFilesDir(), name))))
		{
			o.writeUTF("2024-05-01 10:00:00");
			o.writeUTF("track");
			o.write(new byte[] {1, 2, 3, 4, 1, 0});
			// 9500 comes back as the row's " 9500RPM" and as the app's cut RPM after a burn; 700
			// and 1100 reappear as the unit's cut add fuel and min fuel.
			for(int v : new int[] {9500, 100, 1234, 700, 1100, 80})
				o.writeInt(v);
			for(int i = 0; i < 80; i++)
				o.writeInt(5 + i);
		}
	}

	private static ListView list(Go3FileManagerActivity fm)
	{
		return (ListView) fm.findViewById(R.id.lvwSettingFiles);
	}

	/** Waits until the file query finished with n files listed and laid out. */
	private static void waitList(Go3FileManagerActivity fm, int n)
	{
		// The query shows a ProgressDialog while it runs, so a latest dialog that is a
		// ProgressDialog and no longer showing means it finished; the count check stops an
		// earlier, finished query from satisfying the wait.
		assertTrue(Go3Host.waitFor(() ->
		{
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof ProgressDialog && !d.isShowing() && list(fm).getCount() == n;
		}, 5000));
		// getCount() can be right before the rows exist, so the extra idle lets the ListView lay
		// them out before getChildAt() is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the save dialog and confirms it; the result is reported only through a toast and the
	 * file list, which callers check afterwards.
	 */
	private static void save(Go3FileManagerActivity fm, String name, String remark, boolean external)
	{
		fm.findViewById(R.id.btnSaveCurrent).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etfilename)).setText(name);
		((EditText) d.findViewById(R.id.etremark)).setText(remark);
		((CheckBox) d.findViewById(R.id.chkSaveToSD)).setChecked(external);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling posts the toast and starts the list re-query before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesListsShowsBurnsDeletesAndOpensDownload() throws Exception
	{
		// Mounted storage is needed here because the first save goes to external storage.
		Go3FileManagerActivity fm = open(Environment.MEDIA_MOUNTED);
		waitList(fm, 1);

		save(fm, "mine", "stock", true);
		assertEquals(fm.getString(R.string.toast_fm_showsaveok), ShadowToast.getTextOfLatestToast());
		waitList(fm, 2);
		ListView lv = list(fm);
		// Rows come in the order race.g3s then mine.g3s, one from internal and one from external
		// storage.
		View race = lv.getChildAt(0), mine = lv.getChildAt(1);
		assertEquals("race.g3s", text(race, R.id.txtSMFilename));
		assertEquals("18-1", text(race, R.id.txtCrankType));
		assertEquals(" 9500RPM", text(race, R.id.txtCutRPM));
		assertEquals(R.drawable.img_led_green, shadowOf(((ImageView) race.findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());
		assertEquals("mine.g3s", text(mine, R.id.txtSMFilename));
		assertEquals("stock", text(mine, R.id.txtSMRemark));
		// mine.g3s holds the unit's current settings (12-1 crank, 8500 RPM, red lamp), unlike
		// race.g3s written by write(), so the two rows tell both sources apart.
		assertEquals("12-1", text(mine, R.id.txtCrankType));
		assertEquals(" 8500RPM", text(mine, R.id.txtCutRPM));
		assertEquals(R.drawable.img_led_red, shadowOf(((ImageView) mine.findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());
		File ext = new File(fm.getExternalFilesDir("go3settings"), "mine.g3s");
		assertTrue(ext.isFile());

		// the same name again is refused
		save(fm, "mine", "again", false);
		// The name is refused even though this save targets internal storage and mine.g3s lives
		// externally, so the duplicate check spans both places.
		assertEquals(fm.getString(R.string.toast_fm_showduplicate), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(fm.getFilesDir(), "mine.g3s").exists());

		// tapping a file shows its fuel table; burning it writes it to the unit
		lv.performItemClick(race, 0, 0);
		assertEquals("File: race.g3s", ((TextView) fm.findViewById(R.id.txtShowFile)).getText().toString());
		AdapterAdjustFuel fuel = (AdapterAdjustFuel) ((HorizontialListView) fm.findViewById(R.id.lvwViewfuel)).getAdapter();
		// 80 items, one per cell, and item 79 is 5 + 79 = 84 from write().
		assertEquals(80, fuel.getCount());
		assertEquals(84, fuel.getItem(79));
		fm.findViewById(R.id.btnBurnToGo3).performClick();
		String done = fm.getString(R.string.toast_fm_burnok, "race.g3s");
		// The burn runs over the link in the background, so the toast carrying the file name is
		// awaited rather than read at once.
		assertTrue(Go3Host.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(84, mUnit_.getCells()[79]);
		assertEquals(700, mUnit_.getCutAddFuel());
		assertEquals(1100, mUnit_.getMinFuel());
		// After the burn the app reads the unit again; the cut RPM of 9500 from the file proves
		// the reread saw the burned values.
		assertTrue(Go3Host.waitFor(() -> mGM_.isReady() && mGM_.getCutRPM() == 9500, 5000));

		// delete the checked file
		((CheckBox) lv.getChildAt(1).findViewById(R.id.checkBox1)).setChecked(true);
		// Only the ticked row (mine.g3s) may go: its external file disappears while race.g3s stays
		// in internal storage.
		fm.findViewById(R.id.btnDelete).performClick();
		waitList(fm, 1);
		assertFalse(ext.exists());
		assertTrue(new File(fm.getFilesDir(), "race.g3s").exists());

		fm.findViewById(R.id.btnDownload).performClick();
		assertEquals(Go3FileDownloaderActivity.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreadableFilesSkippedNamesMatchWholeNoSelectionAndNoStorageRefused() throws Exception
	{
		// A file holding only the first UTF string cannot be read to the end; the list of 1 in the
		// next wait shows it is skipped instead of failing the query.
		try(DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(mGM_.getFilesDir(), "broken.g3s"))))
		{
			o.writeUTF("2024-05-01 10:00:00");
		}
		// MEDIA_REMOVED makes the later external save impossible while internal saves still work.
		Go3FileManagerActivity fm = open(Environment.MEDIA_REMOVED);
		waitList(fm, 1);

		// Nothing has been tapped yet, so Burn must refuse with the no-selection toast.
		fm.findViewById(R.id.btnBurnToGo3).performClick();
		assertEquals(fm.getString(R.string.toast_fm_shownoselect), ShadowToast.getTextOfLatestToast());
		// The refusal happens before any frame is sent: the unit never received a 0x09 command.
		assertFalse(mUnit_.getCommands().contains(0x09));

		// "ace" is not "race": saved
		save(fm, "ace", "", false);
		assertEquals(fm.getString(R.string.toast_fm_showsaveok), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(fm.getFilesDir(), "ace.g3s").isFile());
		waitList(fm, 2);

		// external storage asked for but not mounted
		save(fm, "road", "", true);
		assertEquals(fm.getString(R.string.toast_fm_nosd), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(fm.getFilesDir(), "road.g3s").exists());
	}

	/** Download, in the phone's order: the file manager pauses, the catalog opens, the file manager stops; picks Zenith Z150. */
	private ActivityController<Go3FileDownloaderActivity> download(Go3FileManagerActivity fm)
	{
		// The downloader's catalog comes from WebStandIn, which must be running before the button
		// opens it.
		WebStandIn.start();
		fm.findViewById(R.id.btnDownload).performClick();
		mFm_.pause();
		ActivityController<Go3FileDownloaderActivity> fd = Robolectric.buildActivity(Go3FileDownloaderActivity.class,
				shadowOf(fm).getNextStartedActivity()).setup();
		mFm_.stop();
		// Picks entry (1, 0) of the catalog; callers then either download or download and burn it.
		WebJobsTest.pick(WebJobsTest.catalogList(fd.get()), 1, 0);
		return fd;
	}

	@Test
	public void downloadAndBurnFromTheFileManagerReachesTheUnitWithoutItsToast() throws Exception
	{
		Go3FileManagerActivity fm = open(Environment.MEDIA_MOUNTED);
		waitList(fm, 1);
		// a file picked before, but not burned
		list(fm).performItemClick(list(fm).getChildAt(0), 0, 0);
		download(fm).get().findViewById(R.id.btnDownloadAndBurn).performClick();
		// Zenith/Z150.g3s holds the cells 110 + i / 8; the unit's ack makes the app read it again
		assertTrue(Go3Host.waitFor(() -> mUnit_.getCells()[79] == 119 && mGM_.isReady() && mGM_.getFuelPercentage()[0] == 110, 10000));
		// The burn from the downloader must not show the file manager's burn toast, which would
		// name the previously selected file.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void backFromDownloadListsTheDownloadedFile() throws Exception
	{
		Go3FileManagerActivity fm = open(Environment.MEDIA_MOUNTED);
		waitList(fm, 1);
		ActivityController<Go3FileDownloaderActivity> fd = download(fm);
		fd.get().findViewById(R.id.btnDownload).performClick();
		assertTrue(Go3Host.waitFor(WebJobsTest::taskDone, 10000));
		// Same order as a phone pressing back: the downloader pauses, the file manager restarts
		// and resumes, then the downloader stops and is destroyed.
		fd.pause();
		mFm_.restart().resume();
		fd.stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The file manager re-queries on its return, so the downloaded tmp.g3s now makes two
		// files.
		waitList(fm, 2);
		ListView lv = list(fm);
		// The two rows are not in a fixed order, so tmp.g3s is accepted at either position.
		assertTrue("tmp.g3s".equals(text(lv.getChildAt(0), R.id.txtSMFilename)) || "tmp.g3s".equals(text(lv.getChildAt(1), R.id.txtSMFilename)));
	}

	@Test
	public void deleteRemovesOnlyTheTickedFileOfALongList() throws Exception
	{
		// 24 extra files plus race.g3s give 25 rows, more than the ListView lays out, so rows are
		// recycled while scrolling.
		for(int i = 0; i < 24; i++)
			write("f" + i + ".g3s");
		Go3FileManagerActivity fm = open(Environment.MEDIA_REMOVED);
		waitList(fm, 25);
		ListView lv = list(fm);
		// Proves recycling is in play: not all 25 rows have views at once.
		assertTrue(lv.getChildCount() < 20);
		lv.setSelection(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child indexes start at the first visible row, so position 20 is found by subtracting
		// getFirstVisiblePosition().
		View row = lv.getChildAt(20 - lv.getFirstVisiblePosition());
		String gone = text(row, R.id.txtSMFilename);
		// performClick() on the CheckBox toggles it the way a user tap does, so the adapter learns
		// which file is ticked.
		row.findViewById(R.id.checkBox1).performClick();
		fm.findViewById(R.id.btnDelete).performClick();
		waitList(fm, 24);
		assertFalse(new File(mGM_.getFilesDir(), gone).exists());
		// the row that now shows another file is not ticked: a second Delete removes nothing
		fm.findViewById(R.id.btnDelete).performClick();
		waitList(fm, 24);
	}
}
