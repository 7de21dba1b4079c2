// Stand-in for the Facebook SDK 3 Request: answered from the stand-in Session's user and friends; no network.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback
	{
		void onCompleted(List<GraphUser> users, Response response);
	}

	// Every post answered, in order; tests read (and may clear) it.
	private static final List<Request> sPosted_ = new ArrayList<Request>();

	private final Session mSession_;
	private final String mGraphPath_;
	private Bundle mParameters_;
	private final HttpMethod mMethod_;
	private final Callback mCallback_;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		mSession_ = session;
		mGraphPath_ = graphPath;
		mParameters_ = parameters != null ? parameters : new Bundle();
		mMethod_ = httpMethod != null ? httpMethod : HttpMethod.GET;
		mCallback_ = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback)
	{
		return new Request(session, "me", null, HttpMethod.GET, new Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				callback.onCompleted((GraphUser)response.getGraphObject(), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback)
	{
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				List<GraphUser> users = new ArrayList<GraphUser>();
				if (response.getGraphObject() != null)
				{
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; i < data.length(); i++)
					{
						users.add(new GraphUser(data.optJSONObject(i)));
					}
				}
				// as the SDK: no list when the request failed
				callback.onCompleted(response.getError() == null ? users : null, response);
			}
		});
	}

	public static List<Request> getPosted()
	{
		return sPosted_;
	}

	public String getGraphPath()
	{
		return mGraphPath_;
	}

	public Bundle getParameters()
	{
		return mParameters_;
	}

	public void setParameters(Bundle parameters)
	{
		mParameters_ = parameters;
	}

	public RequestAsyncTask executeAsync()
	{
		return new RequestAsyncTask(this).execute();
	}

	void deliver()
	{
		Response response = answer();
		if (mCallback_ != null)
		{
			mCallback_.onCompleted(response);
		}
	}

	/**
	 * Only GET "me", GET "me/friends" and a POST to "me/feed" or "me/photos" are answered. Every
	 * other method or path gets an error Response, whereas the SDK sends any Graph path over the
	 * network.
	 */
	private Response answer()
	{
		if (mSession_ == null || !mSession_.isOpened())
		{
			return error("Session is not open");
		}
		try
		{
			if (mMethod_ == HttpMethod.GET && mGraphPath_.equals("me"))
			{
				return new Response(Session.getUser(), null);
			}
			if (mMethod_ == HttpMethod.GET && mGraphPath_.equals("me/friends"))
			{
				JSONArray data = new JSONArray();
				for (GraphUser friend : Session.getFriends())
				{
					data.put(friend.getInnerJSONObject());
				}
				return new Response(new GraphObject(new JSONObject().put("data", data)), null);
			}
			if (mMethod_ == HttpMethod.POST && (mGraphPath_.equals("me/feed") || mGraphPath_.equals("me/photos")))
			{
				sPosted_.add(this);
				String id = Session.getUser().getId() + "_" + sPosted_.size();
				return new Response(new GraphObject(new JSONObject().put("id", id)), null);
			}
		}
		catch (JSONException e)
		{
			return error(e.getMessage());
		}
		return error("Unsupported request: " + mMethod_ + " " + mGraphPath_);
	}

	private static Response error(String message)
	{
		return new Response(null, new FacebookRequestError(message));
	}
}
