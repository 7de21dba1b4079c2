// Stand-in for the GCM client's GCMRegistrar: a local push service hands out registration ids; no network.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar
{
	private static final String PREFS 		= "com.google.android.gcm";
	private static final String REG_ID 		= "regId";
	private static final String ON_SERVER 	= "onServer";

	private GCMRegistrar()
	{
	}

	// The stand-in push service is always present.
	public static void checkDevice(Context context)
	{
	}

	// The app must declare the service the push service delivers to.
	public static void checkManifest(Context context)
	{
		try
		{
			// Only the service is looked for; the library checks the app's permissions and
			// broadcast receivers instead.
			context.getPackageManager().getServiceInfo(new ComponentName(context, serviceName(context)), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException("No service " + serviceName(context) + " in the manifest");
		}
	}

	public static String getRegistrationId(Context context)
	{
		return prefs(context).getString(REG_ID, "");
	}

	// The push service gives a new id, which is kept and delivered to the app's GCMIntentService.
	public static void register(Context context, String... senderIds)
	{
		// The id is made and stored at once, whereas the library asks the push service and stores
		// the id on the reply.
		String regId = UUID.randomUUID().toString();
		setRegistrationId(context, regId);
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, serviceName(context));
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		// The flag never expires here, whereas the library reports false once its on-server
		// lifespan has passed.
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	// Nothing is held between calls.
	public static void onDestroy(Context context)
	{
	}

	// A new id is not yet known to the app's server.
	static void setRegistrationId(Context context, String regId)
	{
		if (!regId.equals(getRegistrationId(context)))
		{
			prefs(context).edit().putString(REG_ID, regId).putBoolean(ON_SERVER, false).commit();
		}
	}

	private static String serviceName(Context context)
	{
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
