/*
 * Tests Go3DragTimerActivity by reaching it from the main screen's menu item 3, in demo mode or
 * with a paired Go3Unit, and signing racers in through Session. The server side is WebStandIn,
 * whose replies, game states and recorded posts the tests set and read. Because requests finish on
 * worker threads, every check waits through until, which calls Go3Host.waitFor with a 10 s limit.
 * Dialogs, popups and popup menus are read and then closed, so the next wait finds the next one.
 * race stands in for the racing screen by writing its result file and delivering result 1.
 */
package com.solladex.go3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Go3Unit;
import standin.WebStandIn;

/** Job 7: the drag timer screen against the sign-in stand-in and the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DragTimerTest
{
	/**
	 * Racer ids: A is the usual signed-in racer, and setUp adds B and C as that session's friends.
	 */
	static final String A = "100001", B = "100002", C = "100003";
	Go3Manager app;
	Intent open;
	ActivityController<Go3DragTimerActivity> ctl;
	Go3DragTimerActivity act;
	Go3Unit unit;

	@Before
	public void setUp()
	{
		// WebStandIn and Session keep static state, so each test resets them and clears recorded
		// Graph posts before it starts.
		WebStandIn.start();
		WebStandIn.reset();
		Session.setActiveSession(null);
		Session.clearFriends();
		Session.addFriend(B, "Friend One");
		Session.addFriend(C, "Friend Two");
		Request.getPosted().clear();
		app = (Go3Manager)RuntimeEnvironment.getApplication();
	}

	/** Opens main, then button 3: in demo mode, or with the unit paired and connected. */
	void start(boolean demo) throws IOException
	{
		Go3MainActivity main;
		if(demo)
		{
			// Demo mode is entered by accepting the alert the main screen shows.
			main = DemoModeTest.startMain();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		else
		{
			unit = Go3Host.pair(app);
			main = Go3Host.startSaved(app);
		}
		DemoModeTest.tapMenu(main, 3);
		// The intent is kept so signIn can build any number of drag timer screens from it.
		open = shadowOf(main).getNextStartedActivity();
	}

	/** A new drag timer screen with this racer signed in (once the racer's level shows). */
	void signIn(String id, String name)
	{
		// The previous screen is torn down first so only one activity reacts to replies and
		// dialogs.
		if(ctl != null)
			ctl.pause().stop().destroy();
		// Clearing the active session makes the new screen start from a session for this user.
		Session.setActiveSession(null);
		Session.setUser(id, name);
		ctl = Robolectric.buildActivity(Go3DragTimerActivity.class, open).setup();
		act = ctl.get();
		// A null racer is used for the no-network case, where the level never fills, so there is
		// no wait then.
		if(id != null)
			until(() -> text(R.id.txt_dg_level).length() > 0);
	}

	static String text(View in, int id)
	{
		return ((TextView)in.findViewById(id)).getText().toString();
	}

	String text(int id)
	{
		return text(act.getWindow().getDecorView(), id);
	}

	void until(java.util.function.BooleanSupplier cond)
	{
		assertTrue(Go3Host.waitFor(cond, 10000));
	}

	/** The dialog now showing (not a progress dialog). */
	AlertDialog dialog()
	{
		// An array holds the result because the lambda can only capture effectively final locals.
		Dialog[] d = new Dialog[1];
		until(() ->
		{
			for(Dialog x : ShadowDialog.getShownDialogs())
				d[0] = x.isShowing() && x instanceof AlertDialog && !(x instanceof ProgressDialog) ? x : d[0];
			return d[0] != null;
		});
		return (AlertDialog)d[0];
	}

	/** The message of the alert now showing; the alert is closed. */
	String alert()
	{
		AlertDialog d = dialog();
		// It is dismissed before the message is read so that the next dialog() call waits for a
		// new one.
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	void expect(int msg)
	{
		assertEquals(act.getString(msg), alert());
	}

	void yes()
	{
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The content of the popup window now showing; the window is closed. */
	View popup()
	{
		// The popup is taken only while it is showing; since each one is dismissed after use, the
		// next call waits for a fresh window.
		until(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		w.dismiss();
		return w.getContentView();
	}

	void menu(int button, int item)
	{
		act.findViewById(button).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// The menu is closed and its listener called directly with the item, as a tap on that item
		// would do.
		p.dismiss();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
	}

	ListView list(int id, int count)
	{
		ListView l = (ListView)act.findViewById(id);
		// The wait on the exact count also lets the server's list reply land before rows are
		// tapped.
		until(() -> l.getAdapter().getCount() == count);
		return l;
	}

	void tapRow(int id, int count, int pos)
	{
		ListView l = list(id, count);
		// A fresh row view from the adapter is passed as the clicked view.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
	}

	/** Row pos of the list in the popup now showing (row 0 is the header). */
	View popupRow(int listId, int pos)
	{
		ListView l = (ListView)popup().findViewById(listId);
		return l.getAdapter().getView(pos + 1, null, l);
	}

	/** Plays the drag race screen (job 8): writes its result file and returns 1. */
	void race(float time, int fixes) throws IOException
	{
		// The screen must have started the racing activity; its result file name comes from that
		// intent.
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(Go3DragRacingActivity.class.getName(), it.getComponent().getClassName());
		// Stopping the timer screen first mirrors leaving it for the racing screen.
		ctl.pause().stop();
		// Written in the layout DragRaceTest reads: two strings, time, speed, distance, peak rpm,
		// fix count, then the fixes.
		DataOutputStream o = new DataOutputStream(act.openFileOutput(it.getStringExtra("resultfilename"), 0));
		o.writeUTF("2026-12-16");
		o.writeUTF("");
		o.writeFloat(time);
		o.writeFloat(98.5f);
		o.writeFloat(402f);
		o.writeInt(9000);
		o.writeInt(fixes);
		for(int i = 0; i < fixes; ++i)
		{
			GPSData g = new GPSData();
			// Fix 0 is at 25.03000,121.56000, the point the static map path is checked for.
			g.Latitude = 25.03 + i * 0.0002;
			g.Longitude = 121.56;
			g.GPSSpeed = 5 * i;
			g.saveGPSData(o);
		}
		o.close();
		ctl.restart();
		// Result code 1 marks a finished run, like the race screen's back press.
		shadowOf(act).receiveResult(it, 1, null);
		ctl.resume();
	}

	@Test
	public void signInShowsRacerRanksAndFriends() throws IOException
	{
		WebStandIn.addRacer(B, "Friend One");
		start(true);
		signIn(A, "Test Rider");
		assertEquals("Test Rider", text(R.id.txt_dg_name));
		assertEquals(act.getString(R.string.txt_dr_fmtwin, 0, 0), text(R.id.txt_dg_win));
		assertEquals(act.getString(R.string.txt_dr_fmtcoin, 1000), text(R.id.txt_dg_gocoin));
		// setUp leaves the server with no stats for A, so the screen shows zero wins, 1000 coins
		// and the level Racer.
		assertEquals("Racer", text(R.id.txt_dg_level));

		menu(R.id.drag_id_listbtn01, R.id.menu_id_rlist_levelking);
		// Row 1 of the level ranking is A, since B was added to the server first.
		tapRow(R.id.drag_id_lvwranklist, 2, 1);
		View info = popup();
		assertEquals("Test Rider", text(info, R.id.txt_id_ri_fbname));
		assertEquals("Racer", text(info, R.id.txt_id_ri_level));

		list(R.id.drag_id_lvwfriendList, 2);
		menu(R.id.drag_id_listbtn03, R.id.menu_id_fdlist_showgo3);
		list(R.id.drag_id_lvwfriendList, 2);
		menu(R.id.drag_id_listbtn03, R.id.menu_id_fdlist_showgo3fb);
		// The showgo3fb filter keeps only friends that the server also knows, so only Friend One
		// is left.
		assertEquals("Friend One", ((AdapterDragTimerFriendsList)list(R.id.drag_id_lvwfriendList, 1).getAdapter()).getName(0));
	}

	void create(String name, String fee, boolean locate)
	{
		act.findViewById(R.id.drag_id_btn01).performClick();
		AlertDialog d = dialog();
		((EditText)d.findViewById(R.id.et_id_rname)).setText(name);
		((EditText)d.findViewById(R.id.et_id_rplace)).setText("Dam Road");
		((EditText)d.findViewById(R.id.et_id_entrollfee)).setText(fee);
		((EditText)d.findViewById(R.id.et_id_maxracer)).setText("1");
		if(locate)
			d.findViewById(R.id.btn_id_getcoordinate).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void gameCreatedJoinedRacedAndResultShown() throws IOException
	{
		start(false);
		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		signIn(A, "Test Rider");
		act.findViewById(R.id.drag_id_btn01).performClick();
		expect(R.string.alerm_dt_create_needgps);
		// Create is refused while GPS is off, and the location settings screen is opened.
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(act).getNextStartedActivity().getAction());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.04);
		here.setLongitude(121.51);
		shadowOf(lm).simulateLocation(here);
		create("Cup", "300", false);
		expect(R.string.alerm_dt_create_nolocation);
		create("Cup", "300", true);
		list(R.id.drag_id_lvwgameList, 1);
		create("Gold", "5000", true);
		// Rows are in creation order, so row 0 is Cup and row 1 is Gold.
		tapRow(R.id.drag_id_lvwgameList, 2, 0);
		View detail = popup();
		assertEquals("Cup", text(detail, R.id.txt_dt_gamename));
		assertEquals("25.04000,121.51000", text(detail, R.id.txt_dt_gpspos));
		// The owner cannot join their own game.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_dt_join).getVisibility());

		signIn(B, "Friend One");
		tapRow(R.id.drag_id_lvwgameList, 2, 1);
		popup().findViewById(R.id.btn_dt_join).performClick();
		// Gold's 5000 entry fee is refused with the nomoney message.
		expect(R.string.alerm_dt_join_nomoney);
		tapRow(R.id.drag_id_lvwgameList, 2, 0);
		popup().findViewById(R.id.btn_dt_join).performClick();
		expect(R.string.alerm_dt_join_ok);
		// Cup's id is read from the join request the server recorded, so its state can be set
		// below.
		int cup = Integer.parseInt(WebStandIn.posted("/dragtimer/joingame.php").get("racingid"));

		signIn(C, "Friend Two");
		tapRow(R.id.drag_id_lvwgameList, 2, 0);
		popup().findViewById(R.id.btn_dt_join).performClick();
		// Cup already has its one racer, so a third racer is refused.
		expect(R.string.alerm_dt_join_elimited);

		WebStandIn.setGameState(cup, 1);
		menu(R.id.drag_id_listbtn02, R.id.menu_id_glist_show1);
		tapRow(R.id.drag_id_lvwgameList, 1, 0);
		popup().findViewById(R.id.btn_dt_queryresult).performClick();
		// A running game with no uploads yet has no result to show.
		expect(R.string.alerm_dt_noresult);

		signIn(B, "Friend One");
		tapRow(R.id.drag_id_lvwgameList, 2, 0);
		popup().findViewById(R.id.btn_dt_start).performClick();
		race(8.5f, 3);
		assertEquals(act.getString(R.string.txt_dt_msguploadresult, "Cup"), shadowOf(dialog()).getMessage().toString());
		yes();
		View result = popup();
		assertEquals("Cup", text(result, R.id.txt_id_dtresulttitle));
		ListView rows = (ListView)result.findViewById(R.id.lvw_id_dtresult);
		// One header row plus Friend One's row.
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Friend One", text(row, R.id.txt_id_dtrg_name));
		assertEquals("8.5", text(row, R.id.txt_id_dtrg_result));
		// The bonus equals Cup's entry fee of 300.
		assertEquals("300", text(row, R.id.txt_id_dtrg_bonus));
		// The upload flags GPS because the run wrote three fixes.
		assertEquals("1", WebStandIn.posted("/dragtimer/uploadresult.php").get("isgps"));
	}

	/** Challenges the selected friend for 50 coins. */
	void challenge()
	{
		menu(R.id.drag_id_btn02, R.id.menu_id_pk_sendrequest);
		View send = popup();
		((EditText)send.findViewById(R.id.et_id_pk_betmoney)).setText("50");
		send.findViewById(R.id.btn_id_pk_sendrequest).performClick();
	}

	/** Opens the challenge list and taps the action of its first row. */
	void pkAction()
	{
		menu(R.id.drag_id_btn02, R.id.menu_id_pk_showpk);
		popupRow(R.id.lvw_id_dt_pklist, 0).findViewById(R.id.btn_id_pkaction).performClick();
	}

	@Test
	public void challengeWithItsChecksAnsweredRacedConfirmedAndListed() throws IOException
	{
		start(false);
		signIn(B, "Friend One");
		signIn(A, "Test Rider");
		menu(R.id.drag_id_btn02, R.id.menu_id_pk_sendrequest);
		// Sending with no friend selected is refused.
		expect(R.string.alerm_dt_pknoselect);
		tapRow(R.id.drag_id_lvwfriendList, 2, 1);
		challenge();
		// Friend row 1 (Friend Two) is not registered with the server, so it has no racer id.
		expect(R.string.alerm_dt_pknorid);
		tapRow(R.id.drag_id_lvwfriendList, 2, 0);
		challenge();
		expect(R.string.alerm_dt_pksendok);
		challenge();
		// A second challenge to the same friend right after the first is refused.
		expect(R.string.alerm_dt_pktoonear);

		signIn(B, "Friend One");
		menu(R.id.drag_id_btn02, R.id.menu_id_pk_showpk);
		int pkid = Integer.parseInt(text(popupRow(R.id.lvw_id_dt_pklist, 0), R.id.txt_id_dt_pkid));
		// The push hands B the challenge request that the acknowledge popup then answers.
		PushTest.push("0", Integer.toString(pkid), "oid", A, "sid", B, "oname", "Test Rider");
		popup().findViewById(R.id.btn_id_pk_ackrequestyes).performClick();
		expect(R.string.alerm_dt_pkackrequestok);
		pkAction();
		race(9.25f, 0);
		yes();
		expect(R.string.alerm_dt_pkuploadresultok);

		signIn(A, "Test Rider");
		// The push tells A the challenge was accepted and brings up the list whose first row's
		// action starts A's race.
		PushTest.push("1", "5", "state", "1", "message", "accepted");
		popupRow(R.id.lvw_id_dt_pklist, 0).findViewById(R.id.btn_id_pkaction).performClick();
		race(8.75f, 0);
		yes();
		expect(R.string.alerm_dt_pkuploadresultok);
		pkAction();
		expect(R.string.alerm_dt_pkconfirmresultok);

		signIn(B, "Friend One");
		pkAction();
		expect(R.string.alerm_dt_pkconfirmresultok);
		menu(R.id.drag_id_btn02, R.id.menu_id_pk_showpkresult);
		View row = popupRow(R.id.lvw_id_dt_pkresult, 0);
		assertEquals("Test Rider", text(row, R.id.txt_id_dt_name1));
		// A's 8.75 s is listed first with B's 9.25 s beside it.
		assertEquals("8.75", text(row, R.id.txt_id_dt_result1));
		assertEquals("9.25", text(row, R.id.txt_id_dt_result2));

		// A null reply makes the notify request fail, which must show the send error.
		WebStandIn.reply("/dragtimer/game_pknotify.php", null);
		tapRow(R.id.drag_id_lvwfriendList, 2, 0);
		challenge();
		expect(R.string.alerm_dt_pksendrequesterror);
	}

	@Test
	public void practicePostsToWallAndNoNetworkIsTold() throws IOException
	{
		start(false);
		signIn(A, "Test Rider");
		act.findViewById(R.id.drag_id_btn03).performClick();
		// Twelve fixes make the wall post a photo with a route map.
		race(7.25f, 12);
		yes();
		expect(R.string.alerm_dt_postfbok);
		Request post = Request.getPosted().get(0);
		assertEquals("me/photos", post.getGraphPath());
		assertTrue(post.getParameters().getByteArray("picture").length > 0);
		assertTrue(post.getParameters().getString("message").contains("7.250"));
		// The map request's path includes the first fix at 25.03000,121.56000.
		assertTrue(WebStandIn.posted("/maps/api/staticmap").get("path").contains("|25.03000,121.56000|"));

		act.findViewById(R.id.drag_id_btn03).performClick();
		race(7.5f, 0);
		yes();
		expect(R.string.alerm_dt_postfbok);
		post = Request.getPosted().get(1);
		assertEquals("me/feed", post.getGraphPath());
		// With no fixes the post goes to the feed as text ending with the asserted suffix.
		assertTrue(post.getParameters().getString("message").endsWith("本成績不支援GPS路徑"));

		for(NetworkInfo ni : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
			shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		signIn(null, null);
		expect(R.string.alerm_dt_nointernet);
	}

	void fix(double lat)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(121.51);
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	@Test
	public void practiceRaceOpenedInPhoneOrderGetsFixesAndPostsTheRouteMap() throws IOException
	{
		start(false);
		signIn(A, "Test Rider");
		act.findViewById(R.id.drag_id_btn03).performClick();
		Intent it = shadowOf(act).getNextStartedActivity();
		ctl.pause();
		// The race screen is built and resumed before the timer screen stops, as on a phone.
		ActivityController<Go3DragRacingActivity> rc = Robolectric.buildActivity(Go3DragRacingActivity.class, it).setup();
		ctl.stop();
		until(() -> DragRaceTest.lamp(rc.get(), R.id.img_dc_end, R.drawable.light_3));
		// Each crossLine is one timer crossing from the unit; the first lights the start lamp, the
		// second the end lamp.
		unit.crossLine();
		until(() -> DragRaceTest.lamp(rc.get(), R.id.img_dc_start, R.drawable.light_1));
		fix(25.04);
		unit.crossLine();
		until(() -> DragRaceTest.lamp(rc.get(), R.id.img_dc_end, R.drawable.light_1));
		fix(25.0405);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		rc.get().onBackPressed();
		rc.pause();
		ctl.restart();
		// Whatever code the back press left is passed on as the activity result.
		shadowOf(act).receiveResult(it, shadowOf(rc.get()).getResultCode(), null);
		ctl.resume();
		rc.stop().destroy();
		yes();
		expect(R.string.alerm_dt_postfbok);
		assertTrue(Request.getPosted().get(0).getParameters().getByteArray("picture").length > 0);
	}

	@Test
	public void gameListOfAStateWithNoGameIsEmptied() throws IOException
	{
		start(false);
		fix(25.04);
		signIn(A, "Test Rider");
		create("Cup", "300", true);
		ListView l = list(R.id.drag_id_lvwgameList, 1);
		menu(R.id.drag_id_listbtn02, R.id.menu_id_glist_show1);
		// Cup stays in state 0, so the list for state 1 must empty once its loading dialog closes.
		until(() -> !ShadowDialog.getLatestDialog().isShowing() && l.getCount() == 0);
	}

	static final String GAMES = "/dragtimer/query_dragrace.php", RESULTS = "/dragtimer/query_gameresult.php";

	/** The server's game list: Cup, made by B, in this state. */
	static String cup(int success, int state)
	{
		// Builds a game list reply of one game, Cup, made by B, with the given success and state
		// values.
		return "{\"success\":" + success + ",\"gamelist\":[{\"racingid\":7,\"name\":\"Cup\",\"place\":\"Dam Road\","
				+ "\"placelongitude\":121.5,\"placelatitude\":25,\"starttime\":\"2026-01-01 00:00:00\",\"endtime\":\"2026-12-31 23:59:59\","
				+ "\"maxracer\":2,\"limitlevel\":0,\"owner\":\"" + B + "\",\"fbname\":\"Friend One\",\"state\":" + state
				+ ",\"enrollfee\":0,\"cnt\":1,\"joinstate\":0}]}";
	}

	@Test
	public void gameListAnsweredWithSuccessOneIsShown() throws IOException
	{
		WebStandIn.reply(GAMES, cup(1, 0));
		start(true);
		signIn(A, "Test Rider");
		tapRow(R.id.drag_id_lvwgameList, 1, 0);
		assertEquals("Cup", text(popup(), R.id.txt_dt_gamename));
	}

	@Test
	public void resultRowsChangeOnTheMainThreadOnly() throws Exception
	{
		WebStandIn.reply(GAMES, cup(2, 3));
		WebStandIn.reply(RESULTS, "{\"success\":1,\"resultlist\":[{\"fbname\":\"Friend One\",\"nameid\":\"" + B
				+ "\",\"rtype\":1,\"result\":8.5,\"bonus\":0,\"endgpsspeed\":90}]}");
		start(true);
		signIn(A, "Test Rider");
		tapRow(R.id.drag_id_lvwgameList, 1, 0);
		ListView rows = (ListView)popup().findViewById(R.id.lvw_id_dtresult);
		Object asked = WebStandIn.posted(RESULTS);
		// Tapping again sends a second results query, which the loop below sees as a new recorded
		// post.
		tapRow(R.id.drag_id_lvwgameList, 1, 0);
		// the server has answered the worker; the main thread has not run since the tap
		for(int i = 0; i < 300 && WebStandIn.posted(RESULTS) == asked; i++)
			Thread.sleep(10);
		Thread.sleep(500);
		// Even after 500 ms the row count must not change, because the reply is applied only on
		// the main thread.
		assertEquals(1, rows.getAdapter().getCount());
		until(() -> rows.getAdapter().getCount() == 2);
	}

	@Test
	public void gameAndRankListsStayUsableWhenRacerInfoFails() throws IOException
	{
		WebStandIn.reply("/dragtimer/query_racerinfo.php", null);
		WebStandIn.addRacer(B, "Friend One");
		start(true);
		Session.setUser(A, "Test Rider");
		act = Robolectric.buildActivity(Go3DragTimerActivity.class, open).setup().get();
		// Waits for the failed racer info request and for its loading dialog to close before using
		// the lists.
		until(() -> WebStandIn.posted("/dragtimer/query_racerinfo.php") != null && !ShadowDialog.getLatestDialog().isShowing());
		menu(R.id.drag_id_listbtn02, R.id.menu_id_glist_show0);
		menu(R.id.drag_id_listbtn01, R.id.menu_id_rlist_levelking);
		tapRow(R.id.drag_id_lvwranklist, 1, 0);
		assertEquals("Friend One", text(popup(), R.id.txt_id_ri_fbname));
	}

	@Test
	public void friendsRequestFailingListsNoFriends() throws IOException
	{
		start(true);
		Session.setUser(A, "Test Rider");
		ctl = Robolectric.buildActivity(Go3DragTimerActivity.class, open).create().start().resume();
		act = ctl.get();
		// Runs main-looper tasks one by one, at most 50, until the name shows, so the friends
		// request is still pending.
		for(int i = 0; i < 50 && text(R.id.txt_dg_name).isEmpty(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// signed out while the friends request is out
		Session.getActiveSession().closeAndClearTokenInformation();
		ctl.visible();
		// The failed request leaves one row whose id is "0".
		assertEquals("0", ((AdapterDragTimerFriendsList)list(R.id.drag_id_lvwfriendList, 1).getAdapter()).getFBID(0));
	}

	@Test
	public void resultsShownAfterAnUploadListEachRacerOnce() throws IOException
	{
		start(false);
		fix(25.04);
		signIn(A, "Test Rider");
		create("Cup", "300", true);
		signIn(B, "Friend One");
		tapRow(R.id.drag_id_lvwgameList, 1, 0);
		popup().findViewById(R.id.btn_dt_join).performClick();
		expect(R.string.alerm_dt_join_ok);
		int cup = Integer.parseInt(WebStandIn.posted("/dragtimer/joingame.php").get("racingid"));
		View result = null;
		// Two uploads of the same game, at 8.5 s and then 7.5 s.
		for(int i = 0; i < 2; i++)
		{
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
			// running again; the second time after the first upload (and its results) closed it
			WebStandIn.setGameState(cup, 1);
			menu(R.id.drag_id_listbtn02, R.id.menu_id_glist_show1);
			tapRow(R.id.drag_id_lvwgameList, 1, 0);
			popup().findViewById(R.id.btn_dt_start).performClick();
			race(8.5f - i, 0);
			yes();
			result = popup();
		}
		// Header plus one row: B is listed once after uploading twice.
		assertEquals(2, ((ListView)result.findViewById(R.id.lvw_id_dtresult)).getAdapter().getCount());
	}
}
