// Stand-in for the Facebook SDK 3 FacebookRequestError: the reason a stand-in request failed.
package com.facebook;

public class FacebookRequestError
{
	private final String mMessage_;

	FacebookRequestError(String message)
	{
		mMessage_ = message;
	}

	public String getErrorMessage()
	{
		return mMessage_;
	}
}
