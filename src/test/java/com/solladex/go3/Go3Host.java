/*
 * Plays the phone's side of the link for the tests: it bonds a named Bluetooth device, starts a
 * Go3Unit on Robolectric's shared socket and drives the main looper while waiting. Call pair()
 * before any activity starts, because the app's connect looks up the bonded device and opens the
 * socket whose streams the unit already serves. saveDevice() and startSaved() make the app
 * reconnect on its own as on a later run, and waitFor() is the single sync point every test uses
 * while Bluetooth threads post to the main looper.
 */
package com.solladex.go3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import standin.Go3Unit;

/** The phone's side of the Go3 link: Bluetooth on, the unit stand-in paired, the main looper driven. */
public class Go3Host
{
	/**
	 * Both pair() and socket() look the device up by this value, which is how the test reaches the
	 * very socket the app connects through.
	 */
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "GO3-Unit";

	/**
	 * Turns Bluetooth on, grants the runtime permissions and bonds a "GO3-Unit" at ADDRESS. Robolectric
	 * hands out one shared BluetoothSocket for every createRfcommSocketToServiceRecord, so the unit
	 * answers on that socket's streams.
	 */
	public static Go3Unit pair(Application app) throws IOException
	{
		// Granted up front so the app's permission checks pass without any prompt.
		shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
				android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// The unit reads what the app writes from the socket's output sink and writes its replies
		// into the socket's input feeder.
		ShadowBluetoothSocket socket = shadowOf(socket());
		Go3Unit unit = new Go3Unit(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		unit.start();
		return unit;
	}

	/**
	 * A new link to a new unit stand-in, as the phone opens a new socket on each connect: Robolectric's
	 * shared socket stays closed once the app stopped the link, so it is dropped first.
	 */
	public static Go3Unit relink(Application app) throws IOException
	{
		// Clearing the shadow's cached socket makes the next createRfcommSocketToServiceRecord
		// build a fresh, open one for the new unit.
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		return pair(app);
	}

	/** The shared socket the app connects through. */
	public static BluetoothSocket socket() throws IOException
	{
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(BluetoothConnector.SPP_UUID);
	}

	/** Saves ADDRESS as the last device, as Go3MainActivity does once it connected. */
	public static void saveDevice(Context context)
	{
		// The key is the one BluetoothScanActivity uses for the chosen address, stored in the
		// go3uisetting preferences the app reads on start.
		context.getSharedPreferences("go3uisetting", 0).edit()
				.putString(BluetoothScanActivity.EXTRA_DEVICE_ADDRESS, ADDRESS).commit();
	}

	/** Starts the main screen with ADDRESS saved, as on a later run, and waits until the unit is read. */
	public static Go3MainActivity startSaved(Go3Manager app)
	{
		saveDevice(app);
		Go3MainActivity main = Robolectric.buildActivity(Go3MainActivity.class).setup().get();
		// Fails the test if the app does not reach the ready state within 15 s.
		assertTrue(waitFor(app::isReady, 15000));
		return main;
	}

	/** Idles the main looper (the Bluetooth threads post to it) until cond holds or timeoutMs passed. */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs)
	{
		// The condition is checked before the deadline, so one that becomes true during the last
		// idle still passes.
		long end = System.currentTimeMillis() + timeoutMs;
		while(true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(cond.getAsBoolean())
				return true;
			if(System.currentTimeMillis() > end)
				return false;
			try
			{
				// Sleeps between polls so the Bluetooth threads get time to deliver bytes.
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				// An interrupt ends the wait as a failure instead of swallowing it.
				return false;
			}
		}
	}
}
