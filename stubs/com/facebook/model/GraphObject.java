// Stand-in for the Facebook SDK 3 GraphObject: a JSON object the stand-in answers with.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; in the SDK, GraphObject is an interface created through GraphObject.Factory.
 */
public class GraphObject
{
	private final JSONObject mJSON_;

	public GraphObject(JSONObject json)
	{
		mJSON_ = json;
	}

	public JSONObject getInnerJSONObject()
	{
		return mJSON_;
	}
}
