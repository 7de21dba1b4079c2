// Stand-in for the GCM client's GCMBaseIntentService: hands the stand-in push service's intents to the app.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	// Registration results: a new "registration_id", "unregistered", or an "error" id.
	public static final String ACTION_REGISTRATION 		= "com.google.android.c2dm.intent.REGISTRATION";
	// A push message; its data are the intent's extras.
	public static final String ACTION_RECEIVE 			= "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID 	= "registration_id";
	public static final String EXTRA_UNREGISTERED 		= "unregistered";
	public static final String EXTRA_ERROR 				= "error";

	/**
	 * senderIds are ignored, whereas the library keeps them for re-registering.
	 */
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	// Public so a push can be handed in directly.
	@Override
	public void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action))
		{
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
			else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
			else
			{
				// Every error reaches onError at once, whereas the library first retries
				// SERVICE_NOT_AVAILABLE with backoff.
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			}
		}
		else if (ACTION_RECEIVE.equals(action))
		{
			// Every push reaches onMessage, whereas the library hands a deleted_messages push to
			// onDeletedMessages.
			onMessage(context, intent);
		}
	}
}
