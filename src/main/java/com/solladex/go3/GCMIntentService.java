/*
 * Receives cloud messages for the app, whose values all arrive as string extras, with "gcmtype"
 * parsed as an integer. For types below 100, Go3Manager.receiveGameGCM is called first, and a true
 * result ends the handling. Any other message becomes a notification showing the "title" and
 * "text" extras, with the app icon and sound. Only types of 100 or more get a tap action, which
 * opens GoGCMViewer with the text, cnum and url extras. The "id" extra serves as both notification
 * id and request code, so a later message with the same id replaces the earlier notification.
 */
package com.solladex.go3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	private Go3Manager		mGM_		= null;
	
	public GCMIntentService() {
		super(GCMConfig.GOOGLE_SENDER_ID);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
	}
	
	// Game messages (type below 100) go to the application first; the rest become notifications
	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle bd = intent.getExtras();
		// Integer.parseInt throws if "gcmtype" is missing or not a number.
		int gcmtype = Integer.parseInt(bd.getString("gcmtype"));
		
		if ( context != null && gcmtype < 100 ) {
			Context appContext = context.getApplicationContext();
			if ( appContext instanceof Go3Manager ) {
				mGM_ = (Go3Manager)appContext;
				// True means the game handled it; false falls through to a notification.
				if ( mGM_.receiveGameGCM(gcmtype, bd) ) {
					return;
				}
			}
		}

		GCMIntentService.generateNotification(context, gcmtype, bd);
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if ( mGM_ == null ) {
			// Reuses the manager cached by an earlier message, or looks it up now.
			mGM_ = (Go3Manager)context.getApplicationContext();
		}
		
		mGM_.unregister(context, registrationId);
	}
	
	private static void generateNotification(Context context, int gcmtype, Bundle bd) {
		Bitmap bmlicon = BitmapFactory.decodeResource(context.getResources(), R.drawable.go3_icon);

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setLargeIcon(bmlicon)
		        .setSmallIcon(R.drawable.go3_icon)
		        .setContentTitle(bd.getString("title"))
		        .setContentText(bd.getString("text"))
		        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notifysound));

		// Below 100 the notification has no tap action.
		if ( gcmtype >= 100 ) {
			// Creates an explicit intent for an Activity in your app
	        Intent ni = new Intent(context, GoGCMViewer.class);
	        
	        TaskStackBuilder sb = TaskStackBuilder.create(context);
	        sb.addParentStack(GoGCMViewer.class);
	        sb.addNextIntent(ni);
	        
	        ni.putExtra("text", bd.getString("text"));
	        ni.putExtra("cnum", bd.getString("cnum"));
	        ni.putExtra("url", bd.getString("url"));
	        // With FLAG_UPDATE_CURRENT and the same id as request code, a repeated id updates the
	        // extras of the existing pending intent instead of keeping the old ones.
	        PendingIntent resultPendingItent =
	            PendingIntent.getActivity(
	            context,
	            Integer.parseInt(bd.getString("id")),
	            ni,
	            PendingIntent.FLAG_UPDATE_CURRENT
	        );
	        mBuilder.setContentIntent(resultPendingItent);
		}

		NotificationManager notificationManager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifying again with an existing id replaces that notification.
		notificationManager.notify(Integer.parseInt(bd.getString("id")), mBuilder.build());
	}
}
