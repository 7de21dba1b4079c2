/*
 * Shows the web page named by the intent's "url" extra and offers a call button for the "cnum"
 * extra. The button is hidden when no number is given. onCall opens the dialer with the number
 * filled in rather than placing the call.
 */
package com.solladex.go3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class GoGCMViewer extends Activity 
{
	private String mURL_="";
	private String mNumber_="";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_gcmviewer);
		Intent it=getIntent();
		if(it!=null)
		{
			mURL_=it.getStringExtra("url");
			mNumber_=it.getStringExtra("cnum");
			// A missing number becomes "", so the isEmpty checks here and in onCall cannot fail on
			// null.
			if(mNumber_==null)
				mNumber_="";
		}
		
		WebView tmp=(WebView)findViewById(R.id.wbUrl);
		tmp.loadUrl(mURL_);
		if(mNumber_.isEmpty())
		{
			Button btnCall=(Button)findViewById(R.id.btnCall);
			btnCall.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go_gcmviewer, menu);
		return true;
	}

	public void onCall(View v)
	{
		// The guard makes the handler do nothing when no number was supplied, even though the
		// button is already hidden in that case.
		if(!mNumber_.isEmpty())
		{
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mNumber_));
			startActivity(i);
		}
	}
}
