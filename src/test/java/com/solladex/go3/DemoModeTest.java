/*
 * Tests the first start with no saved device: the demo question, what demo mode opens, and the
 * menu art behind it. Taps are aimed at design-image coordinates scaled to the menu view's size.
 * The last test reads the menu drawable as an image and checks that each of the seven button bands
 * holds enough contrasting pixels to carry a word.
 */
package com.solladex.go3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: first run with no saved device offers demo mode; demo opens only buttons 0 and 3. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest
{
	static Go3MainActivity startMain()
	{
		// The adapter is enabled so start-up reaches the demo question instead of a Bluetooth
		// prompt.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Go3MainActivity main = Robolectric.buildActivity(Go3MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Taps menu button idx (design rects 870..1280 x 45+95*idx..105+95*idx, scaled to the view). */
	static void tapMenu(Go3MainActivity main, int idx)
	{
		GoImageMenuView menu = (GoImageMenuView)main.findViewById(R.id.imMain);
		int[] at = new int[2];
		menu.getLocationInWindow(at);
		// f is the smaller of the two scale ratios of the 1280x768 design, and the design is taken
		// to start at the view's top-left. With a 640x384 view f is 0.5, so button 0 is tapped
		// 537.5 right and 37.5 down from the view's corner.
		float f = Math.min(menu.getWidth() / 1280f, menu.getHeight() / 768f);
		// 1075 and 75 + 95 * idx are the middle of the button's design rectangle.
		float x = at[0] + 1075 * f, y = at[1] + (75 + 95 * idx) * f;
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point 50 ms apart make a tap, not a drag.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The clock is advanced so the handlers posted by the tap run before the test checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void yesEntersDemoWhereOnlyGaugeAndDragTimerOpen()
	{
		Go3MainActivity main = startMain();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.toast_state_demo), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((Go3Manager)main.getApplication()).isDemo());

		// Button 1 is unsupported in demo: it shows the notice and starts no activity.
		tapMenu(main, 1);
		assertEquals(main.getString(R.string.alerm_main_notsupport),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		tapMenu(main, 0);
		assertEquals(Go3GaugeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tapMenu(main, 3);
		assertEquals(Go3DragTimerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void demoTapAwayFromTheButtonsOpensNothing()
	{
		Go3MainActivity main = startMain();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// "button" 7 lies below the seven bands
		tapMenu(main, 7);
		// The latest dialog is still the demo question, so the tap below the bands raised nothing.
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void noOpensTheDeviceScan()
	{
		Go3MainActivity main = startMain();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothScanActivity.class.getName(), scan.getComponent().getClassName());
	}

	/** Each of the seven menu bands of the main image carries a word that stands out from its band. */
	@Test
	public void eachMenuBandCarriesAWord() throws Exception
	{
		// The drawable is read with ImageIO, so pixels are in the 1280x768 design coordinates used
		// by tapMenu.
		BufferedImage img = ImageIO.read(RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.go3_bg_main));
		for(int i = 0; i < 7; i++)
		{
			// The band's own colour is sampled near its top-left corner at (875, 50 + 95 * i).
			// Pixels whose brightness differs from it by more than 90 count as text, and each band
			// needs over 300.
			int band = luma(img.getRGB(875, 50 + 95 * i)), text = 0;
			for(int y = 45 + 95 * i; y < 105 + 95 * i; y++)
				for(int x = 870; x < 1280; x++)
					if(Math.abs(luma(img.getRGB(x, y)) - band) > 90)
						text++;
			assertTrue("band " + i + " has " + text + " text pixels", text > 300);
		}
	}

	static int luma(int rgb)
	{
		// The weights 54, 183 and 19 add up to 256, so the shift gives a 0..255 brightness; white
		// gives (256 * 255) >> 8 = 255.
		return (54 * (rgb >> 16 & 255) + 183 * (rgb >> 8 & 255) + 19 * (rgb & 255)) >> 8;
	}
}
