/*
 * Constants for cloud messaging: sender id, registration and unregistration endpoints, and a
 * back-off delay value.
 */
package com.solladex.go3;

public interface GCMConfig {
	// Google Cloud Messaging
	public static final String GOOGLE_SENDER_ID 	= "YOUR_GCM_SENDER_ID";
	public static final String 	GCMREG_URL			= "http://push.example/gcm/gcmreg.php";
	public static final String 	GCMUNREG_URL		= "http://push.example/gcm/gcmunreg.php";
	public static final int 	BACKOFF_MILLI_SECONDS = 2000;
}
