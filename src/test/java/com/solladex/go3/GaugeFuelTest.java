/*
 * Drives the gauge screen (button 0) and the fuel setup screen (button 1) against a paired Go3Unit
 * and checks what they draw and what they send. connect() pairs the unit and starts the main
 * screen before every test; open() then builds the wanted screen from the intent the main screen
 * started. Engine values are set on the unit with setEngine(), the screens poll them on their own
 * timers, and after() first runs those timers then waits for the reply to show up. The static
 * helpers (open, after, touch, tap, draw, gauge, gps) are package-visible and are shared with
 * other tests.
 */
package com.solladex.go3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Go3Unit;

/** Jobs 4 (RPM gauge) and 5 (fuel setup) against the Go3 unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GaugeFuelTest
{
	private final Go3Manager mGM_ = (Go3Manager) RuntimeEnvironment.getApplication();
	private Go3Unit mUnit_;
	private Go3MainActivity mMain_;

	/**
	 * Runs before each test so every test starts with the unit paired and the main screen already
	 * read from the unit.
	 */
	@Before
	public void connect() throws Exception
	{
		mUnit_ = Go3Host.pair(mGM_);
		mMain_ = Go3Host.startSaved(mGM_);
	}

	/**
	 * Taps menu entry button on the main screen and builds the started activity with setup(), so
	 * it is created, started and resumed.
	 */
	static <T extends Activity> T open(Go3MainActivity main, Class<T> c, int button)
	{
		DemoModeTest.tapMenu(main, button);
		return Robolectric.buildActivity(c, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Lets the screen's timers run for ms, then waits for the unit's reply to show cond. */
	static void after(long ms, BooleanSupplier cond)
	{
		// The screens poll on main-looper timers, so time must be advanced before the unit's
		// answer can arrive; waitFor then pumps the looper while the reply comes back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		assertTrue(Go3Host.waitFor(cond, 3000));
	}

	static void touch(View v, int action, float x)
	{
		// Down and event time share one timestamp, and y is the view's vertical middle, so only x
		// picks where the touch lands.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
		// Idling runs any handler the touch posted, such as a hold-to-repeat start or a popup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View v, float x)
	{
		touch(v, MotionEvent.ACTION_DOWN, x);
		touch(v, MotionEvent.ACTION_UP, x);
	}

	static Canvas draw(View v)
	{
		// Drawing into a bitmap canvas lets the Robolectric canvas shadow record each bitmap and
		// text drawn, which gauge() and text() read back.
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(c);
		return c;
	}

	/** What a gauge draws, a word per bitmap (digits as themselves, the needle with its angle). */
	static String gauge(View v)
	{
		// Each match is one drawn bitmap named go3_<word> or go3_num_<word>; for the needle the
		// optional group captures the rotate angle that follows it in the description.
		Matcher m = Pattern.compile("go3_(?:num_)?(\\w+)(.*rotate (\\S+))?").matcher(shadowOf(draw(v)).getDescription());
		StringBuilder sb = new StringBuilder();
		while(m.find())
			sb.append(m.group(1).equals("indicator") ? "indicator@" + m.group(3) : m.group(1).replace("point", ".")).append(' ');
		return sb.toString();
	}

	static void gps(float speed)
	{
		// The Robolectric LocationManager shadow delivers the fix to any listener on the GPS
		// provider, which must be enabled first or the screen would not receive it.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setSpeed(speed);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id)
	{
		Canvas c = draw(a.findViewById(id));
		// Only the last drawn text counts, because a view can draw more than one string per pass.
		return shadowOf(c).getDrawnTextEvent(shadowOf(c).getTextHistoryCount() - 1).text;
	}

	private static int lamp(Activity a, int id)
	{
		// Lamps are compared by the drawable resource they were created from, not by pixels.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int band(Activity a, int pos)
	{
		// The adapter item at pos is the band's current value, so a change is visible without
		// redrawing.
		return (Integer) ((HorizontialListView) a.findViewById(R.id.lvwAdjustfuel)).getAdapter().getItem(pos);
	}

	private int sent(int cmd)
	{
		// Counts every frame the unit received with that command byte across the whole test.
		return Collections.frequency(mUnit_.getCommands(), cmd);
	}

	/** Opens the fuel screen and confirms its warning. */
	private Go3AdjFuelActivity fuel()
	{
		Go3AdjFuelActivity f = open(mMain_, Go3AdjFuelActivity.class, 1);
		// The fuel screen opens behind a warning dialog and polls nothing until it is confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return f;
	}

	private void pick(Go3AdjFuelActivity f, int item, int value)
	{
		// The cut-fuel button opens a popup menu whose item leads to a number picker dialog;
		// confirming it is what sends a value.
		tap(f.findViewById(R.id.btncutfuel), 5);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) d.findViewById(R.id.np_picker)).setValue(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void gaugeShowsTheUnitsEngineValuesAndGpsSpeedAndATapCyclesTheBackground()
	{
		View v = open(mMain_, Go3GaugeActivity.class, 0).findViewById(R.id.ggvMain);
		mUnit_.setEngine(10500, 4250, 5000, 20, 125, 0);
		// RPM digits are drawn lowest first, so 10500 shows as 0 0 5 0 1, with the needle at
		// 187.5.
		after(330, () -> gauge(v).startsWith("bg_normal indicator@187.5 0 0 5 0 1 "));
		gps(20f);
		// 20 m/s shows as 7 2, that is 72 km/h, and a voltage of 125 as 5 . 2 1 with 25 boxes lit.
		assertEquals("bg_normal indicator@187.5 0 0 5 0 1 7 2 " + "voltage_box1 ".repeat(25) + "5 . 2 1 "
				+ "injector_box2 ".repeat(8) + "injector_box1 ".repeat(6) + "4 . 3 0 . 4 ", gauge(v));
		for(String bg : new String[] {"bg_bright1", "bg_bright2", "bg_normal"})
		{
			// Each tap moves to the next background: bright1, bright2, then back to normal.
			touch(v, MotionEvent.ACTION_DOWN, 10);
			assertTrue(gauge(v).startsWith(bg + " "));
		}
	}

	@Test
	public void gaugeNeedleBelow2000AndShorterValuesDropTheOldDigits()
	{
		View v = open(mMain_, Go3GaugeActivity.class, 0).findViewById(R.id.ggvMain);
		mUnit_.setEngine(10500, 4250, 5000, 20, 125, 0);
		after(330, () -> gauge(v).startsWith("bg_normal indicator@187.5 0 0 5 0 1 "));
		gps(35f);
		// 35 m/s is 126 km/h, drawn after the RPM digits as 1 2 6.
		assertTrue(gauge(v).contains(" 0 1 1 2 6 voltage_box1 "));
		mUnit_.setEngine(1000, 1250, 1250, 0, 98, 0);
		gps(1f);
		// Below 2000 RPM the needle sits at 52.5; 1 m/s gives 3 km/h, a single digit that must
		// replace all three of 126.
		after(330, () -> gauge(v).startsWith("bg_normal indicator@52.5 0 0 0 1 3 voltage_box1 "));
		// A voltage of 98 reads 8 . 9 with 19 boxes, and the injector bars shrink to 2 plus 2.
		assertEquals("bg_normal indicator@52.5 0 0 0 1 3 " + "voltage_box1 ".repeat(19) + "8 . 9 "
				+ "injector_box2 ".repeat(2) + "injector_box1 ".repeat(2) + "0 . 1 0 . 1 ", gauge(v));
	}

	@Test
	public void fuelScreenShowsLiveValuesAndLampsAndPlusRaisesTheTappedBand()
	{
		mUnit_.setEngine(6000, 2500, 3750, 50, 131, 0x0b);
		Go3AdjFuelActivity f = open(mMain_, Go3AdjFuelActivity.class, 1);
		// While the warning dialog is up the screen must not poll: a full second passes without a
		// single 0x0c.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, sent(0x0c));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		after(500, () -> text(f, R.id.itRPM).equals(" 6000"));
		assertEquals("2.0 ms", text(f, R.id.itOriginal));
		assertEquals(" 50%", text(f, R.id.itAdditional));
		assertEquals("3.0 ms", text(f, R.id.itRealTime));
		assertEquals("13.1 V", text(f, R.id.itVoltage));
		assertEquals(R.drawable.light_1, lamp(f, R.id.imgCut));
		assertEquals(R.drawable.light_2, lamp(f, R.id.imgSync));
		assertEquals(R.drawable.light_4, lamp(f, R.id.imgNeedBurn));
		assertEquals(R.drawable.light_0, lamp(f, R.id.img_id_injuserate));

		HorizontialListView lv = (HorizontialListView) f.findViewById(R.id.lvwAdjustfuel);
		assertEquals(40, lv.getAdapter().getCount());
		// Band 3 reads 27 and band 2 reads 25 before any change.
		assertEquals(27, band(f, 3));
		View row = lv.getChildAt(3);
		// Taps the middle of row 3 so the band under the finger is selected, which turns its
		// background green.
		tap(lv, row.getLeft() + row.getWidth() / 2f);
		assertEquals(Color.GREEN, ((ColorDrawable) lv.getChildAt(3).getBackground()).getColor());
		tap(f.findViewById(R.id.btnPlusFuel), 5);
		// Band i covers cells 2i and 2i + 1, so raising band 3 from 27 to 28 writes cells 6 and 7,
		// while band 2 stays at 25.
		assertTrue(Go3Host.waitFor(() -> band(f, 3) == 28, 3000));
		assertEquals(28, mUnit_.getCells()[6]);
		assertEquals(28, mUnit_.getCells()[7]);
		assertEquals(25, band(f, 2));
	}

	@Test
	public void noneSelectedWarnsAndSelectAllAdjustsEveryBand()
	{
		Go3AdjFuelActivity f = fuel();
		// Nothing is selected yet, so Minus shows the no-selection alert and sends nothing.
		tap(f.findViewById(R.id.btnMinusFuel), 5);
		assertEquals(f.getString(R.string.alerm_ad_noselectitem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		f.findViewById(R.id.btnSelectAll).performClick();
		tap(f.findViewById(R.id.btnMinusFuel), 5);
		// With every band selected one step down takes band 39 to 98 and band 0 to 20; cell 0
		// matches the new band 0 value.
		assertTrue(Go3Host.waitFor(() -> band(f, 39) == 98, 3000));
		assertEquals(20, band(f, 0));
		assertEquals(20, mUnit_.getCells()[0]);
		f.findViewById(R.id.btnSelectNone).performClick();
		ShadowAlertDialog.reset();
		tap(f.findViewById(R.id.btnPlusFuel), 5);
		// After Select None a Plus brings up the alert again, and only the one earlier 0x0d from
		// Select All was sent.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, sent(0x0d));
	}

	@Test
	public void holdingPlusRepeatsWithAGrowingStepCappedAt20()
	{
		Go3AdjFuelActivity f = fuel();
		HorizontialListView lv = (HorizontialListView) f.findViewById(R.id.lvwAdjustfuel);
		// Selects band 0, which starts at 21.
		tap(lv, lv.getChildAt(0).getWidth() / 2f);
		View plus = f.findViewById(R.id.btnPlusFuel);
		touch(plus, MotionEvent.ACTION_DOWN, 5);
		// Holding Plus repeats with a step that grows by 4 each time up to 20: 21 + 7 + 11 + 15 +
		// 19 + 20 = 93.
		int value = 21;
		long wait = 1000;
		for(int step : new int[] {7, 11, 15, 19, 20})
		{
			int want = value += step;
			// The first repeat waits 1000 ms, later ones 400 ms; want is copied so each lambda
			// checks its own target.
			after(wait, () -> band(f, 0) == want);
			wait = 400;
		}
		// Cell 1 on the unit already holds 93 while the button is still down.
		assertEquals(value, mUnit_.getCells()[1]);
		touch(plus, MotionEvent.ACTION_UP, 5);
		// The release adds one more step, leaving band 0 at 94 and six 0x0d frames in total, none
		// more after two further seconds.
		assertTrue(Go3Host.waitFor(() -> band(f, 0) == 94, 3000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(6, sent(0x0d));
	}

	@Test
	public void cutAndMinFuelSendOnlyChangesTheirAcksStoreThemAndBurnReloadsTheTable() throws Exception
	{
		Go3AdjFuelActivity f = fuel();
		// Picking the values the screen already holds must not send anything, as the zero count of
		// 0x0e and 0x10 below shows.
		pick(f, R.id.menu_id_adjcufuel_cutfuel, 50);
		pick(f, R.id.menu_id_adjcufuel_minfuel, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sent(0x0e) + sent(0x10));

		pick(f, R.id.menu_id_adjcufuel_cutfuel, 30);
		// A changed cut fuel of 30 reaches the unit as a cut add fuel of 540 and, once
		// acknowledged, is stored in the app.
		assertTrue(Go3Host.waitFor(() -> mGM_.getCutFuel() == 30, 3000));
		assertEquals(540, mUnit_.getCutAddFuel());
		pick(f, R.id.menu_id_adjcufuel_minfuel, 60);
		assertTrue(Go3Host.waitFor(() -> mGM_.getMinFuel() == 60, 3000));
		assertEquals(3500, mUnit_.getMinFuel());

		// the unit's table changes behind the screen (cells 0 and 1 of band 0 become 26); burning reloads it
		Go3Host.socket().getOutputStream().write(Go3Unit.frame((byte) 0x0d, (byte) 5, (byte) 0, (byte) 1));
		assertTrue(Go3Host.waitFor(() -> mUnit_.getCells()[0] == 26, 3000));
		// The screen still shows 21 for band 0 until Burn makes it read the table again.
		assertEquals(21, band(f, 0));
		f.findViewById(R.id.btnBurn).performClick();
		assertTrue(Go3Host.waitFor(() -> band(f, 0) == 26, 3000));
		// Exactly one 0x06 was sent for the burn.
		assertEquals(1, sent(0x06));
	}

	@Test
	public void barTextAndMixingLayoutBuiltInCodeLayOutAndDraw()
	{
		Go3AdjustFuelView bar = new Go3AdjustFuelView(mMain_);
		// Built in code with no XML attributes, each view must still lay out and draw: the bar
		// draws its value as 128%.
		bar.setPercentage(128);
		bar.layout(0, 0, 110, 610);
		assertEquals("128%", shadowOf(draw(bar)).getDrawnTextEvent(0).text);
		GoImageTextView text = new GoImageTextView(mMain_);
		text.setText("12.5 V");
		text.layout(0, 0, 400, 100);
		assertEquals("12.5 V", shadowOf(draw(text)).getDrawnTextEvent(0).text);
		Go3MixingLayout mix = new Go3MixingLayout(mMain_);
		View child = new View(mMain_);
		mix.addView(child);
		mix.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
		mix.layout(0, 0, 960, 540);
		// The mixing layout leaves its plain child at width 0 even at 960 by 540.
		assertEquals(0, child.getWidth());
	}

	/** Lays out, off the main thread so that a hang fails after 20 s: the views at full size, then with none. */
	@Test
	public void barTextAndMixingLayoutWithNoSizeNeitherHangNorThrow() throws Exception
	{
		// The mixing layout gets a background source by attribute so it has a bitmap to scale
		// while sizes are zero.
		View[] views = {new Go3AdjustFuelView(mMain_), new GoImageTextView(mMain_),
				new Go3MixingLayout(mMain_, Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/go3_bg_normal").build())};
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			for(View v : views)
			{
				// measure(0, 0) is an unspecified spec of size 0; the second layout with no size
				// is what could divide by zero or loop.
				v.measure(0, 0);
				v.layout(0, 0, 400, 610);
				v.measure(0, 0);
				v.layout(0, 0, 0, 0);
			}
		}, null);
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		// get() fails the test with a TimeoutException after 20 s; the thread is a daemon so a
		// hung layout cannot keep the run alive.
		task.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void anEmptiedInjectorLimitKeepsTheDefault80()
	{
		// An empty limit string must not break parsing: the screen falls back to 80 and still
		// lights light_3 for these engine values.
		mGM_.getSharedPreferences("go3uisetting", 0).edit().putString("injuserate", "").commit();
		mUnit_.setEngine(12000, 0, 11250, 0, 120, 0);
		Go3AdjFuelActivity f = fuel();
		after(500, () -> lamp(f, R.id.img_id_injuserate) == R.drawable.light_3);
	}
}
