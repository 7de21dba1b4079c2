// Stand-in for the Facebook SDK 3 RequestAsyncTask: answers a Request on the main looper; no network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask
{
	private final Request mRequest_;

	public RequestAsyncTask(Request request)
	{
		mRequest_ = request;
	}

	public RequestAsyncTask execute()
	{
		// Delivery is queued on the main looper instead of running in an AsyncTask.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				mRequest_.deliver();
			}
		});
		return this;
	}
}
