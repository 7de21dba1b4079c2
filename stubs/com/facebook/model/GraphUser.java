// Stand-in for the Facebook SDK 3 GraphUser: a user of the stand-in (id and name).
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class here; in the SDK, GraphUser is an interface extending GraphObject.
 */
public class GraphUser extends GraphObject
{
	public GraphUser(JSONObject json)
	{
		super(json);
	}

	public GraphUser(String id, String name)
	{
		super(user(id, name));
	}

	public String getId()
	{
		return getInnerJSONObject().optString("id");
	}

	public String getName()
	{
		return getInnerJSONObject().optString("name");
	}

	private static JSONObject user(String id, String name)
	{
		try
		{
			return new JSONObject().put("id", id).put("name", name);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
