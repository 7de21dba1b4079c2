/*
 * Hands push intents straight to GCMIntentService and checks what each message type leaves behind:
 * a notification whose tap opens a viewer page and a dial button, a plain notification with
 * nothing to tap, or a dialog on the drag timer screen while that screen is running. push builds
 * the intent from a type, a numeric id and key-value extras, runs the service until it stops
 * itself, and returns the notification posted under that id. Each test then follows the
 * notification's pending intent or the shown dialogs to check where the message went.
 */
package com.solladex.go3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: push messages handed to GCMIntentService become notifications or reach the drag timer screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	/** Delivers a push as the push service does; returns the notification posted under id, or null. */
	static Notification push(String type, String id, String... extras)
	{
		// Title and text are derived from id, so each test can tell its notifications apart, e.g.
		// id "7" gives "Title 7" and "Text 7".
		Intent it = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("gcmtype", type).putExtra("id", id)
				.putExtra("title", "Title " + id).putExtra("text", "Text " + id);
		// extras is read as key, value pairs, so it must have an even length.
		for(int i = 0; i < extras.length; i += 2)
			it.putExtra(extras[i], extras[i + 1]);
		// startCommand lets the service handle the intent on its own worker thread.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, it).create().startCommand(0, 1).get();
		// The service stops itself after handling the intent; its result is ignored here and only
		// the time limit of 5000 ms applies.
		Go3Host.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000);
		shadowOf(Looper.getMainLooper()).idle();
		Context app = RuntimeEnvironment.getApplication();
		// id must parse as an int, because the notification is looked up under that number.
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(id));
	}

	@Test
	public void messageNotificationOpensViewerWithPageAndCall()
	{
		String url = "http://www.vendor-site.example/news/7.html";
		// Type 100 with a url and a cnum extra gives a notification that opens a page and offers a
		// call.
		Notification n = push("100", "7", "url", url, "cnum", "0223456789");
		assertEquals("Title 7", shadowOf(n).getContentTitle().toString());
		assertEquals("Text 7", shadowOf(n).getContentText().toString());
		// The sound is the raw resource of the app, addressed by package name and resource id.
		assertEquals(Uri.parse("android.resource://com.solladex.go3/" + R.raw.notifysound), n.sound);

		// The saved intent of the pending intent shows which screen a tap opens and with which
		// extras.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GoGCMViewer.class.getName(), tap.getComponent().getClassName());
		GoGCMViewer viewer = Robolectric.buildActivity(GoGCMViewer.class, tap).setup().get();
		// The viewer loads the url from the push into its WebView.
		assertEquals(url, shadowOf((WebView)viewer.findViewById(R.id.wbUrl)).getLastLoadedUrl());
		View call = viewer.findViewById(R.id.btnCall);
		assertEquals(View.VISIBLE, call.getVisibility());
		// Tapping the call button starts a dial intent with the number from cnum; it is not a call
		// made directly.
		call.performClick();
		Intent dial = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0223456789", dial.getDataString());

		// A push of type 120 with no cnum leaves the call button invisible.
		tap = shadowOf(push("120", "8", "url", url).contentIntent).getSavedIntent();
		viewer = Robolectric.buildActivity(GoGCMViewer.class, tap).setup().get();
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.btnCall).getVisibility());
	}

	@Test
	public void gameTypeReachesListeningDragTimerElseNotifiesWithoutTap()
	{
		// Type 10 while no drag timer screen runs gives a notification without a content intent,
		// so tapping it opens nothing.
		Notification n = push("10", "3", "message", "Race starts");
		assertEquals("Title 3", shadowOf(n).getContentTitle().toString());
		assertNull(n.contentIntent);

		// The dialog the main screen shows at start must be confirmed before its menu can be used.
		Go3MainActivity main = DemoModeTest.startMain();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Menu entry 3 starts the drag timer screen, which is then built from that intent and
		// brought to resumed.
		DemoModeTest.tapMenu(main, 3);
		ActivityController<Go3DragTimerActivity> dt = Robolectric.buildActivity(Go3DragTimerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// With the drag timer screen running, the push posts no notification and shows its message
		// in a dialog there.
		assertNull(push("11", "4", "message", "Race judged"));
		// the screen's own loading dialogs may come after it
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& "Race judged".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));

		// Once the screen is paused and stopped, a push notifies again.
		dt.pause().stop();
		assertEquals("Title 5", shadowOf(push("12", "5", "message", "Race over")).getContentTitle().toString());
	}

	@Test
	public void eachMessageNotificationOpensItsOwnMessage()
	{
		// Two message pushes with different ids must keep separate pending intents, so the older
		// one still opens its own page.
		Notification older = push("100", "21", "url", "http://www.vendor-site.example/news/21.html", "cnum", "021");
		push("100", "22", "url", "http://www.vendor-site.example/news/22.html", "cnum", "022");
		GoGCMViewer viewer = Robolectric.buildActivity(GoGCMViewer.class, shadowOf(older.contentIntent).getSavedIntent()).setup().get();
		assertEquals("http://www.vendor-site.example/news/21.html", shadowOf((WebView)viewer.findViewById(R.id.wbUrl)).getLastLoadedUrl());
		viewer.findViewById(R.id.btnCall).performClick();
		// The dial number also comes from the older push, not from the last one.
		assertEquals("tel:021", shadowOf(viewer).getNextStartedActivity().getDataString());
	}
}
