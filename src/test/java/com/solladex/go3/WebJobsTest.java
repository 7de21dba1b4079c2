/*
 * Exercises the screens that use the web server, WebStandIn, which runs plain http and https on a
 * shared server: the catalog of settings and its download, burn and dyno picture; the firmware
 * update check; and push registration and unregistration. Before each test the server is started
 * and its replies reset, so a reply set with WebStandIn.reply lasts for one test only. connect
 * pairs the unit and waits until the app is ready before a test needs it. taskDone waits for the
 * progress dialog of a background task to go away, and catalogList and pick work the grouped list
 * the way a user taps it. The error tests feed missing, broken or refusing replies and check that
 * the screens fall back.
 */
package com.solladex.go3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import standin.Go3Unit;
import standin.WebStandIn;

/** Jobs 10 (official settings), 11 (update check) and 14 (push registration) against the web stand-in, and the error paths their callers handle. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest
{
	/**
	 * The application object cast to the app's type, so the tests can call its push registration
	 * methods and read the stored push id.
	 */
	private final Go3Manager mGM_ = (Go3Manager) RuntimeEnvironment.getApplication();

	@Before
	public void startWeb()
	{
		// start comes before reset, so the server runs before its replies are cleared.
		WebStandIn.start();
		WebStandIn.reset();
	}

	private Go3Unit connect() throws Exception
	{
		// The device must be paired and saved before the main screen is built, which then connects
		// to it.
		Go3Unit unit = Go3Host.pair(mGM_);
		Go3Host.saveDevice(mGM_);
		Robolectric.buildActivity(Go3MainActivity.class).setup();
		// Tests that talk to the unit need the app ready; waitFor gives up after 10 s and returns
		// false.
		assertTrue(Go3Host.waitFor(mGM_::isReady, 10000));
		return unit;
	}

	/** True once the latest progress dialog (shown while an AsyncTask runs) is gone again. */
	static boolean taskDone()
	{
		// Only the latest dialog is checked, so an alert shown after a progress dialog makes this
		// false.
		Dialog d = ShadowDialog.getLatestDialog();
		// Before a task has shown its progress dialog this is also false, so a wait does not end
		// too early.
		return d instanceof ProgressDialog && !d.isShowing();
	}

	static ExpandableListView catalogList(Go3FileDownloaderActivity fd)
	{
		// The list is looked up once; the catalog arrives later and sets its adapter.
		ExpandableListView list = (ExpandableListView) fd.findViewById(R.id.lvw_fd_filelist);
		// A missing adapter after 10 s fails the test here rather than at first use.
		assertTrue(Go3Host.waitFor(() -> list.getExpandableListAdapter() != null, 10000));
		return list;
	}

	/** Taps child c of group g the way the list reports it (group g expanded, the groups before it closed). */
	static void pick(ExpandableListView list, int g, int c)
	{
		// Expanding first makes the clicked child row visible, as it is for a user.
		list.expandGroup(g);
		View row = list.getExpandableListAdapter().getChildView(g, c, false, null, list);
		// The flat position counts one row per group before g, the row of g and then c children,
		// e.g. group 1 child 0 gives 1 + 1 + 0 = 2 while group 0 is collapsed.
		list.performItemClick(row, g + 1 + c, 0);
	}

	/** Turns the stand-in's plain http (port 80) off or back on; https stays. */
	static void plainHttp(boolean on)
	{
		// The servers are kept in a system property so the running instance is shared across
		// tests; index 0 is the plain http server.
		HttpServer http = ((HttpServer[]) System.getProperties().get("standin.web"))[0];
		// Turning it on again adds a new WebStandIn handler for the whole path.
		if(on)
			http.createContext("/", new WebStandIn());
		else
			http.removeContext("/");
	}

	private static byte[] stubFile(String name) throws Exception
	{
		// Gives the bytes that the server sends for name, so a download can be compared with them.
		return Files.readAllBytes(new File(WebStandIn.ROOT, name).toPath());
	}

	@Test
	public void officialSettingsAreListedByBrandDownloadedAndShowTheirDynoPicture() throws Exception
	{
		// No connect here: listing and downloading need only the web server.
		Go3FileDownloaderActivity fd = Robolectric.buildActivity(Go3FileDownloaderActivity.class).setup().get();
		ExpandableListView list = catalogList(fd);
		ExpandableListAdapter catalog = list.getExpandableListAdapter();
		// Settings are grouped by brand: two groups, the first with two children and the second
		// with one.
		assertEquals(2, catalog.getGroupCount());
		assertEquals("Acme", catalog.getGroup(0));
		assertEquals("Zenith", catalog.getGroup(1));
		assertEquals(2, catalog.getChildrenCount(0));
		assertEquals(1, catalog.getChildrenCount(1));
		// The child holds the parsed fields of one setting, including the SID used for its
		// picture.
		Go3OfficialSettingInfo rs125 = (Go3OfficialSettingInfo) catalog.getChild(0, 1);
		assertEquals("RS125", rs125.getProduct());
		assertEquals(2, rs125.getSID());
		assertEquals(8750, rs125.getMHPAtRPM());
		assertEquals(57.9f, rs125.getStroke(), 0.001f);

		// Picking a row first makes it the download target.
		pick(list, 0, 1);
		fd.onDownload(null);
		// The download writes tmp.g3s, which must hold the server's file byte for byte.
		assertTrue(Go3Host.waitFor(WebJobsTest::taskDone, 10000));
		assertArrayEquals(stubFile("settings/Acme/RS125.g3s"), Files.readAllBytes(new File(fd.getFilesDir(), "tmp.g3s").toPath()));

		// long press: the dyno picture of that setting in a popup
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		assertTrue(Go3Host.waitFor(WebJobsTest::taskDone, 10000));
		// The picture is asked for under the SID of the picked setting, 2.
		assertNotNull(WebStandIn.posted("/go3/dynapic/2.jpg"));
		// The popup is found among the window manager's views, since it is not part of the
		// activity's layout.
		View popup = ((ShadowWindowManagerImpl) Shadow.extract(fd.getWindowManager())).getViews().stream()
				.filter(v -> v.findViewById(R.id.img_id_dynapro) != null).findFirst().get();
		ImageView dyno = (ImageView) popup.findViewById(R.id.img_id_dynapro);
		// The decoded bitmap is 400 px wide.
		assertEquals(400, ((BitmapDrawable) dyno.getDrawable()).getBitmap().getWidth());

		// two fingers spread from 100 to 200 px apart zoom the picture twice, one finger pans it
		float[] m = new float[9];
		// The second pointer goes down 100 px to the right of the first.
		dyno.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		dyno.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		// The fingers move to 50 and 250, 200 px apart against 100 at the start, so the scale
		// becomes 200 / 100 = 2.
		dyno.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		dyno.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);
		// Lifting one finger ends the zoom; the next down starts a pan with the scale kept.
		dyno.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100));
		dyno.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		dyno.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 90));
		dyno.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);
		// Zooming twice around the midpoint x = 150 gives a translation of 150 - 2 * 150 = -150;
		// the pan of 130 - 100 = 30 px moves it to -120.
		assertEquals(-150f + 30f, m[Matrix.MTRANS_X], 0.01f);
	}

	/** A touch event with one pointer per x, y pair. */
	private static MotionEvent touch(int action, float... xy)
	{
		// Pointer ids run 0, 1 and so on in pair order; an odd last value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for(int i = 0; i < n; i++)
		{
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// All events share time 0; the pointer count and coordinates are all a view needs to find
		// the spread.
		return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void downloadAndBurnSendsTheSettingToTheUnit() throws Exception
	{
		// Burning needs a connected unit.
		Go3Unit unit = connect();
		Go3FileDownloaderActivity fd = Robolectric.buildActivity(Go3FileDownloaderActivity.class).setup().get();
		pick(catalogList(fd), 1, 0);
		fd.onDownloadAndBurn(null);
		// Zenith/Z150.g3s holds the cells 110 + i / 8
		assertTrue(Go3Host.waitFor(() -> unit.getCells()[79] == 119 && unit.getCells()[0] == 110, 10000));
		// Command 0x09 must reach the unit along with the cells.
		assertTrue(unit.getCommands().contains(0x09));
	}

	@Test
	public void updateCheckOffersNewerFirmwareElseSaysNoUpdate() throws Exception
	{
		connect();
		Go3DeviceInfoActivity info = Robolectric.buildActivity(Go3DeviceInfoActivity.class).setup().get();
		info.onCheckUpdate(null);
		// The offer dialog holds the version field only when a newer firmware is offered.
		assertTrue(Go3Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtLVersion) != null, 10000));
		// The check posts the unit's firmware version to the server.
		assertEquals("01.02.03.04", WebStandIn.posted("/firmware/update.php").get("version"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(WebStandIn.FIRMWARE_VERSION, ((TextView) offer.findViewById(R.id.txtLVersion)).getText().toString());
		assertEquals(WebStandIn.FIRMWARE_DESC, ((TextView) offer.findViewById(R.id.txtVDesc)).getText().toString());
		// Accepting the offer starts the firmware update screen.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(Go3UpdateFirmware.class.getName(), next.getComponent().getClassName());

		// Both an older and an equal version on the server must give the no update toast.
		for(String held : new String[] {"01.00.00.00", "01.02.03.04"})
		{
			WebStandIn.setFirmwareVersion(held);
			ShadowToast.reset();
			info.onCheckUpdate(null);
			assertTrue(Go3Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
			assertEquals(info.getString(R.string.toast_di_noupdate), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void pushRegistrationAsksOncePostsAndUnregisters() throws Exception
	{
		// first demo run: the push service hands out an id
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// With Bluetooth on, the first run of the main screen gets a push id.
		Go3MainActivity main = Robolectric.buildActivity(Go3MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the start dialog carries the run on to registration.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A registration id that is not empty shows that the push service handed one out.
		String regID = GCMRegistrar.getRegistrationId(main);
		assertFalse(regID.isEmpty());

		// next run: asked for name, phone and address, which go to the registration server
		Go3MainActivity again = Robolectric.buildActivity(Go3MainActivity.class).setup().get();
		// The second run asks for the user's details once an id is held.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is now the request for those details, not the start dialog.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.getString(R.string.label_gcminfo_title), shadowOf(ask).getTitle().toString());
		((EditText) ask.findViewById(R.id.etName)).setText("Rider One");
		((EditText) ask.findViewById(R.id.etPhonenumber)).setText("0912345678");
		((EditText) ask.findViewById(R.id.etAddress)).setText("1 Track Road");
		// The details are posted with the id, and the app marks itself registered on the server.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Go3Host.waitFor(() -> GCMRegistrar.isRegisteredOnServer(again), 10000));
		Map<String, String> kept = WebStandIn.registrations().get(regID);
		assertEquals("Rider One", kept.get("name"));
		assertEquals("0912345678", kept.get("phonenumber"));
		assertEquals("1 Track Road", kept.get("address"));
		// The app keeps the id it registered.
		assertEquals(regID, mGM_.getGCMID());

		// the push service's unregister callback
		Intent unreg = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, "1");
		// onHandleIntent runs the unregister callback directly on the test thread.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(unreg);
		// The server drops the record for the id.
		assertNull(WebStandIn.registrations().get(regID));
		assertEquals(regID, WebStandIn.posted("/gcm/gcmreg.php").get("regID"));
		// The last post to the registration page holds just the id.
		assertEquals(1, WebStandIn.posted("/gcm/gcmreg.php").size());
	}

	@Test
	public void catalogErrorsLeaveTheListEmpty() throws Exception
	{
		// No answer, not JSON, success 0 and success 2 must all leave the list without an adapter.
		for(String reply : new String[] {null, "<html>busy</html>", "{\"success\":0}", "{\"success\":2}"})
		{
			WebStandIn.reply("/go3/go3settings.php", reply);
			Go3FileDownloaderActivity fd = Robolectric.buildActivity(Go3FileDownloaderActivity.class).setup().get();
			assertTrue(Go3Host.waitFor(WebJobsTest::taskDone, 10000));
			// No adapter means no list was built from a failed reply.
			assertNull(((ExpandableListView) fd.findViewById(R.id.lvw_fd_filelist)).getExpandableListAdapter());
		}
	}

	@Test
	public void unansweredCatalogAskedAgainSettingsComeOverHttpsAndAFailedDownloadBurnsNothing() throws Exception
	{
		// no answer the first time: asked again on return to the screen
		Go3Unit unit = connect();
		// The first catalog request gets no answer.
		WebStandIn.reply("/go3/go3settings.php", null);
		ActivityController<Go3FileDownloaderActivity> c = Robolectric.buildActivity(Go3FileDownloaderActivity.class).setup();
		assertTrue(Go3Host.waitFor(WebJobsTest::taskDone, 10000));
		// With the replies reset, the next request is answered.
		WebStandIn.reset();
		// Pausing and resuming asks for the catalog again.
		c.pause().resume();
		Go3FileDownloaderActivity fd = c.get();
		ExpandableListView list = catalogList(fd);
		// the setting file comes while plain http answers nothing
		plainHttp(false);
		// plainHttp(false) just above turns plain http off; the finally block turns it back on so
		// later tests get it.
		try
		{
			pick(list, 0, 1);
			fd.onDownload(null);
			assertTrue(Go3Host.waitFor(WebJobsTest::taskDone, 10000));
			// The file still comes with plain http off, so settings are fetched over https.
			assertArrayEquals(stubFile("settings/Acme/RS125.g3s"), Files.readAllBytes(new File(fd.getFilesDir(), "tmp.g3s").toPath()));
			// Z150 does not come: the RS125 file left from before is not burned
			WebStandIn.reply("/go3/settings/Zenith/Z150.g3s", null);
			// Group 0 is collapsed so that pick(1, 0) maps to flat position 2.
			list.collapseGroup(0);
			pick(list, 1, 0);
			fd.onDownloadAndBurn(null);
			assertTrue(Go3Host.waitFor(WebJobsTest::taskDone, 10000));
			// No 0x09 within 2 s: the earlier tmp.g3s is not burned when the new file does not
			// come.
			assertFalse(Go3Host.waitFor(() -> unit.getCommands().contains(0x09), 2000));
		}
		finally
		{
			plainHttp(true);
		}
	}

	@Test
	public void updateCheckErrorsSayNoUpdate() throws Exception
	{
		connect();
		Go3DeviceInfoActivity info = Robolectric.buildActivity(Go3DeviceInfoActivity.class).setup().get();
		// No answer, text that is not JSON, status 0 and status 2 with a higher version must all
		// end in the no update toast.
		for(String reply : new String[] {null, "not json", "{\"status\":0}", "{\"status\":2,\"fileversion\":\"09.00.00.00\",\"filedescription\":\"x\"}"})
		{
			WebStandIn.reply("/firmware/update.php", reply);
			ShadowToast.reset();
			info.onCheckUpdate(null);
			assertTrue(Go3Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
			// The toast is waited for because the check runs in the background.
			assertEquals(info.getString(R.string.toast_di_noupdate), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void unregisterKeepsTheFlagUnlessTheServerSaysSuccess()
	{
		// A reply with success 0 leaves the registered flag set.
		WebStandIn.reply("/gcm/gcmreg.php", "{\"success\":0}");
		GCMRegistrar.setRegisteredOnServer(mGM_, true);
		mGM_.unregister(mGM_, "id-1");
		assertTrue(GCMRegistrar.isRegisteredOnServer(mGM_));
		// No reply at all also leaves it set.
		WebStandIn.reply("/gcm/gcmreg.php", null);
		mGM_.unregister(mGM_, "id-1");
		assertTrue(GCMRegistrar.isRegisteredOnServer(mGM_));
		// Only the normal reply of the server clears the flag.
		WebStandIn.reset();
		mGM_.unregister(mGM_, "id-1");
		assertFalse(GCMRegistrar.isRegisteredOnServer(mGM_));
	}
}
