// Stand-in for the Facebook SDK 3 SessionState: the states of the stand-in Session.
package com.facebook;

/**
 * The SDK's CREATED_TOKEN_LOADED, OPENING and OPENED_TOKEN_UPDATED states are missing.
 */
public enum SessionState
{
	CREATED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
