/*
 * Sends one HTTP request through HttpURLConnection and returns the whole reply body as a
 * JSONObject. The connection is closed on every path. Any failure is logged and turned into null,
 * so callers only need to check for null.
 */
package com.solladex.go3;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class JSONParser
{
	public JSONParser()
	{
	}

	/**
	 * "POST" sends params url-encoded as the request body, anything else sends a GET with params
	 * (which may be null) as the query. Returns the reply parsed as a JSONObject, or null when the
	 * request fails or the reply is not a JSON object.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params)
	{
		HttpURLConnection conn = null;
		try
		{
			// URLEncodedUtils encodes the pairs as name=value joined by '&'. With null params
			// nothing is sent.
			String query = (params != null) ? URLEncodedUtils.format(params, "UTF-8") : "";
			if(method.equals("POST"))
			{
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			}
			else
			{
				// Joins with '&' when the URL already has a query, otherwise starts one with '?'.
				if(query.length() > 0)
					url += (url.contains("?") ? "&" : "?") + query;
				conn = (HttpURLConnection) new URL(url).openConnection();
			}

			// For error statuses getInputStream throws, so they also end in the catch and return
			// null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null)
			{
				// readLine drops line breaks, so '\n' is put back to keep multi-line strings in
				// the body intact.
				sb.append(line).append('\n');
			}
			reader.close();
			// The JSONObject constructor throws when the text is not a single object, and the
			// catch turns that into null.
			return new JSONObject(sb.toString());
		}
		catch(Exception e)
		{
			Log.e("JSONParser", "request to " + url + " failed: " + e);
			return null;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
	}
}
