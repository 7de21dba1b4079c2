// Stand-in for the Facebook SDK 3 Session: signs in a local test user; no network.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActive_;
	// The stand-in's signed-in user and friends; tests may change them.
	private static GraphUser sUser_ = new GraphUser("100001", "Test Rider");
	private static final List<GraphUser> sFriends_ = new ArrayList<GraphUser>();
	static
	{
		addFriend("100002", "Friend One");
		addFriend("100003", "Friend Two");
	}

	private SessionState mState_ = SessionState.CREATED;
	private StatusCallback mCallback_;

	public static void setUser(String id, String name)
	{
		sUser_ = new GraphUser(id, name);
	}

	public static void addFriend(String id, String name)
	{
		sFriends_.add(new GraphUser(id, name));
	}

	public static void clearFriends()
	{
		sFriends_.clear();
	}

	static GraphUser getUser()
	{
		return sUser_;
	}

	static List<GraphUser> getFriends()
	{
		return sFriends_;
	}

	public static Session getActiveSession()
	{
		return sActive_;
	}

	public static void setActiveSession(Session session)
	{
		sActive_ = session;
	}

	// Signs the stand-in's user in at once; OPENED reaches the callback on the main looper.
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		// allowLoginUI is ignored, so the session always opens. The SDK, given false and no cached
		// token, opens nothing and returns null.
		Session session = new Session();
		session.mCallback_ = callback;
		sActive_ = session;
		session.setState(SessionState.OPENED);
		return session;
	}

	public boolean isOpened()
	{
		return mState_ == SessionState.OPENED;
	}

	public SessionState getState()
	{
		return mState_;
	}

	// No login screen is shown, so no result is ever the session's.
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void closeAndClearTokenInformation()
	{
		if (mState_ != SessionState.CLOSED)
		{
			setState(SessionState.CLOSED);
		}
	}

	private void setState(final SessionState state)
	{
		mState_ = state;
		if (mCallback_ != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback_.call(Session.this, state, null);
				}
			});
		}
	}
}
