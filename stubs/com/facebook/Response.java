// Stand-in for the Facebook SDK 3 Response: the stand-in's answer to a Request.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject mGraphObject_;
	private final FacebookRequestError mError_;

	Response(GraphObject graphObject, FacebookRequestError error)
	{
		mGraphObject_ = graphObject;
		mError_ = error;
	}

	public GraphObject getGraphObject()
	{
		return mGraphObject_;
	}

	public FacebookRequestError getError()
	{
		return mError_;
	}
}
