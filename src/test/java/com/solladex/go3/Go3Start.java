/*
 * Starts the app once the way a phone would and reports what came of it, as a manual check rather
 * than an assertion-based test. It brings up WebStandIn, pairs the Go3Unit and, unless the
 * go3.device system property is "new", saves the device so the main screen connects on its own.
 * After up to 15 s of waiting it prints the app's mode, any alert on screen and the path of a
 * screenshot of the main window.
 */
package com.solladex.go3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.WebStandIn;

/**
 * The start: plays the phone's part only (Bluetooth on, permissions granted, the Go3 unit stand-in
 * paired, the web stand-ins up) and starts the app as the phone does. Run it with
 * mvn -B test -Dtest=Go3Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h768dp-land-mdpi")
public class Go3Start
{
	@Test
	public void start() throws Exception
	{
		WebStandIn.start();
		Go3Manager app = (Go3Manager)RuntimeEnvironment.getApplication();
		Go3Host.pair(app);
		// With go3.device set to "new" no address is saved, so the app starts as on a first run
		// without a remembered device.
		if(!"new".equals(System.getProperty("go3.device")))
			Go3Host.saveDevice(app);
		Go3MainActivity main = Robolectric.buildActivity(Go3MainActivity.class).setup().get();
		// Any of these ends the wait early; a ProgressDialog does not count as it only shows that
		// connecting is still in progress, and a timeout is reported below instead of failing the
		// test.
		Go3Host.waitFor(() -> app.isReady() || app.isBootMode()
				|| ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000);

		// Run mode is checked first, then bootloader, then demo, so the first matching state is
		// the one printed.
		System.out.println("Go3Manager state: " + (app.isReady() ? "run mode, firmware " + app.getVersion()
				: app.isBootMode() ? "bootloader mode" : app.isDemo() ? "demo mode" : "not connected"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if(dialog instanceof AlertDialog && dialog.isShowing())
			System.out.println("Dialog on screen: " + shadowOf((AlertDialog)dialog).getMessage());
		else
			System.out.println("Dialog on screen: none");

		View root = main.getWindow().getDecorView();
		// Native graphics mode makes the draw produce real pixels, and the qualifiers fix the
		// window at 1280 by 768 dp landscape.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// Written under target so the build's output folder holds the screenshot.
		File out = new File("target/go3-main.png");
		try(FileOutputStream os = new FileOutputStream(out))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
