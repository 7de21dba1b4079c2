/*
 * Shows live engine readings and GPS speed on a gauge view. From resume until stop, a handler loop
 * asks Go3Manager for runtime data every 330 ms; replies come back through onRuntimeData and speed
 * through onGPS, and each one updates the view and redraws it. The activity registers itself as
 * the data and state listener on the shared application object and starts or stops the GPS service
 * along with the lifecycle.
 */
package com.solladex.go3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;

public class Go3GaugeActivity extends Activity implements IDeviceDataIn,IDeviceStateChange,Runnable {

	private Go3GaugeView  mView_;
	private Handler		  mHandler_;
	private Go3Manager	  mGM_;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_go3_gauge);

		mView_ = (Go3GaugeView)findViewById(R.id.ggvMain);
		
		mHandler_ = new Handler();
		
		mGM_ = (Go3Manager)getApplication();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go3_gauge, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mGM_.registerGPSService();
		
		// Removing first stops a second polling loop from starting after repeated resumes.
		mHandler_.removeCallbacks(this);
		mHandler_.postDelayed(this, 330);
		
		mGM_.IDataIn = this;
		
		mGM_.IStateChanged = this;
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	    
	    mHandler_.removeCallbacks(this);
	    
	    mGM_.unregisterGPSService();
	}

	@Override
	public void onRuntimeData(Go3DB.RuntimeData rd) {
		mView_.setValue(rd);
		mView_.invalidate();
	}
	
	@Override
	public void onTimerData(Go3DB.TimerData tdata) {
	}

	@Override
	public void onGPS(GPSData gdata) {
		// Drops the fractional part of the speed before it is drawn.
		mView_.setVelocity((int)gdata.GPSSpeed);
		mView_.invalidate();
	}
	
	@Override
	public void onBootloader(byte[] data, int len) {
	}

	@Override
	public void run() {
		mGM_.getRuntimeData();
		// Schedules the next request, keeping the loop going until onStop removes it.
		mHandler_.postDelayed(this, 330);
	}

	@Override
	public void onStateChange(Go3State oldstate, Go3State newstate) {
	}

	@Override
	public void onNotifyMesasge(byte msgid, String msg) {
	}
}
