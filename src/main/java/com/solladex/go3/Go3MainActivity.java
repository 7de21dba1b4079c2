/*
 * Main menu screen for a Go3 Bluetooth unit. It holds the link to the stored device, lets the user
 * switch devices or use demo mode, and turns taps on seven image regions into feature screens. On
 * create it reads the last bonded address from the "go3uisetting" preferences and uses the
 * Application object (Go3Manager) for all link work. onResume registers this activity as the
 * manager's state listener, and onStateChange updates a shared progress dialog and, on failure or
 * loss, queues run() on mHCheckConnect_ as a delayed retry. run() counts tries and offers demo
 * mode on the second. Once the device reaches run mode or demo state, checkGCMReg sends the user's
 * details (asked for once and stored) through GCMRegTask. mIsDestroy_ and mIsForceConnectOther_
 * stop retries from being queued while the activity is closing or a new device is being chosen.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

public class Go3MainActivity extends Activity implements IDeviceStateChange , Runnable
{

	/**
	 * Preference keys for the registration details the user types once; GCM_ISHASREGINFO marks
	 * that they were saved, so the input dialog is not shown again.
	 */
	public static final String GCM_NAME = "gcm_name";
	public static final String GCM_ADDRESS = "gcm_address";
	public static final String GCM_PHONENUMBER = "gcm_phonenumber";
	public static final String GCM_ISHASREGINFO = "gcm_ishasreginfo";
	/**
	 * Request codes that onActivityResult uses to tell apart the enable-Bluetooth, scan and
	 * settings results.
	 */
	static final int REQUEST_ENABLE_BT = 2;
	static final int REQUEST_SCAN = 1;
	static final int REQUEST_SETTING = 3;
	private BluetoothAdapter mAdapter_;
	private Go3Manager 	mManager_;
	/**
	 * Refreshed from the adapter in onStart; onResume checks it before reconnecting, and the
	 * rescan menu checks it before scanning.
	 */
	private boolean mIsBluetoothEnable_ = false;    
	/**
	 * True when the address being connected differs from the stored one, so
	 * STATE_BLUETOOTH_CONNECTED writes it to preferences.
	 */
	private boolean mIsNewMac_ = false;
	private boolean mIsHasRegInfo_ = false;
	/**
	 * Set in onDestroy and cleared in onResume; while true, no retry is posted on mHCheckConnect_.
	 */
	private boolean mIsDestroy_ = false;
	/**
	 * Set when the user drops the current link to pick another device, so failure or loss states
	 * from the old link queue no retry; cleared when the scan returns a bonded device.
	 */
	private boolean mIsForceConnectOther_ = false;
	/**
	 * Counts run() calls since the last scan result; reset only in onActivityResult.
	 */
	private int   mReConnectCnt_ = 0;   
	/**
	 * Button index under the finger at onDown, or negative for none; onSingleTapConfirmed compares
	 * it with the index at the tap, and onButtonClick switches on it.
	 */
	private int  mBtnIdx_ = -1;
	/**
	 * Empty means no device has been connected and saved yet, which makes checkConnect ask about
	 * demo mode.
	 */
	private String mLastGO3MacAddress_ = "";
	private String mName_ = "default name";
	private String mAddress_ = "default address";
	private String mPhoneNumber_ = "default mobile";
	private String mProductType_ = "0";
	private String mRegID_ = "";
	private ProgressDialog mPDialog_;
	private GoImageMenuView mIMView_;
	private GestureDetector mGesture_;
	/**
	 * Posts this activity's run() as a delayed connect retry; removeCallbacks(this) drops any
	 * retry still pending.
	 */
	private Handler mHCheckConnect_ = new Handler();
	private GCMRegTask mGCMRegTask_ = null;
	private SharedPreferences mSettings_;
	/**
	 * Fields of the registration dialog, bound when checkGCMReg builds it and read only in its OK
	 * handler.
	 */
	private EditText metName_, metPhonenumber_, metAddress_;
	/**
	 * With no adapter the process exits; otherwise mAdapter_ is set. onStart and checkConnect use
	 * it without a null check, so this must run in onCreate.
	 */
	private void checkBTState()
	{
		mAdapter_ = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter_ == null) 	{
			System.exit(0);
		}
	}
	
	/**
	 * The chosen device comes back through onActivityResult under REQUEST_SCAN.
	 */
	private void scanNewBT()
	{
		Intent scanIntent = new Intent(this,BluetoothScanActivity.class);
		startActivityForResult(scanIntent, REQUEST_SCAN);
	}
	/**
	 * With no stored address, asks about demo mode. Otherwise a bonded device is connected under
	 * the progress dialog, and an unbonded one leads to the pair-or-switch question. The reconnect
	 * flag goes to the manager unchanged.
	 */
	private void checkConnect(boolean reconnect)
	{
		if(mLastGO3MacAddress_.isEmpty()) 
		{
			mIsNewMac_ = true;
			askToDemoMode();
		}
		else
		{
			// A Bluetooth discovery still running slows down a new connection, so it is stopped
			// first.
			mAdapter_.cancelDiscovery();
			BluetoothDevice bd = mAdapter_.getRemoteDevice(mLastGO3MacAddress_);
			if(bd.getBondState() == BluetoothDevice.BOND_BONDED)
			{
				mManager_.connect(bd, reconnect);
				showProgressDialog();
			}
			else
			{
				askPairedorConnectAnother(bd.getName());
			}
		}
	}
	/**
	 * Reached from a left fling; offers a device switch only while the manager reports a working
	 * link.
	 */
	private void reConnect()
	{
		if(mManager_.isReady()) askReConnect();
	}
	/**
	 * Does nothing without internet. With no stored registration ID, it only starts GCM
	 * registration. Otherwise it hands the ID to the manager and, if the server has no record yet,
	 * sends the saved details or first collects them in a dialog.
	 */
	private void checkGCMReg()
	{
		if(mManager_.isConnectingToInternet())
		{
			 /** Make sure the device has the proper dependencies. */
	        GCMRegistrar.checkDevice(this);
	        /** Make sure the manifest was properly set. */
	        GCMRegistrar.checkManifest(this);
	        mRegID_ = GCMRegistrar.getRegistrationId(this);
	        if (mRegID_.equals("")) 
	        {
	            /** Registers with GCM when no registration ID is stored yet. */
	            GCMRegistrar.register(this, GCMConfig.GOOGLE_SENDER_ID);
	        } 
	        else 
	        {
	        	/** Set Registration ID into the project wide application class. */
	        	mManager_.setGCMID(mRegID_);
	        	if(!GCMRegistrar.isRegisteredOnServer(this))
	        	{
	        		// True once the dialog's OK handler has committed the details, so later calls
	        		// send them without asking.
	        		mIsHasRegInfo_ =  mSettings_.getBoolean(GCM_ISHASREGINFO, false);
	        		if(mIsHasRegInfo_)
	        		{
	        			mName_ = mSettings_.getString(GCM_NAME, "default name");
	        			mAddress_ = mSettings_.getString(GCM_ADDRESS, "default address");
	        			mPhoneNumber_  = mSettings_.getString(GCM_PHONENUMBER, "default mobile");
	        			mProductType_ = "0";
	        			mGCMRegTask_ = new GCMRegTask();
		     			mGCMRegTask_.execute(null,null,null);
	        		}
	        		else
	        		{
	        			// The dialog cannot be cancelled by back or an outside touch, so OK is the
	        			// only way out. The details are committed before the task starts, so the
	        			// next call takes the stored branch.
	        			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						mName_ = metName_.getText().toString();
	    	        			mPhoneNumber_  = metPhonenumber_.getText().toString();
	    	        			mAddress_ = metAddress_.getText().toString();
	    	        			
	    	        			SharedPreferences.Editor et = mSettings_.edit();
	    	        			et.putBoolean(GCM_ISHASREGINFO, true);
	    	        			et.putString(GCM_NAME, mName_);
	    	        			et.putString(GCM_PHONENUMBER, mPhoneNumber_);
	    	        			et.putString(GCM_ADDRESS, mAddress_);
	    	        			et.commit();
	    	        			
	    	        			mGCMRegTask_ = new GCMRegTask();
	    		     			mGCMRegTask_.execute(null,null,null);
	    		     			dialog.dismiss();
	    					}
	    	        	});
	        			final AlertDialog dialog = builder.create();
	        			// The layout is inflated and its fields are looked up before show(). The
	        			// OK listener reads metName_ and the others only on click, after they are
	        			// bound.
	        			View view = dialog.getLayoutInflater().inflate(R.layout.dialog_gcminfo_input, null);
	        			dialog.setView(view);
	        			dialog.setTitle(R.string.label_gcminfo_title);
	        			metName_ = (EditText)view.findViewById(R.id.etName);
	        			metPhonenumber_ = (EditText)view.findViewById(R.id.etPhonenumber);
	        			metAddress_ = (EditText)view.findViewById(R.id.etAddress);
	        			dialog.setCancelable(false);
	        			dialog.setCanceledOnTouchOutside(false);
	        			dialog.show();
	        		}
	        		
	        	}
	        }
		}
	}
	/**
	 * Create a new Progress Dialog
	 */
	private void showProgressDialog()
	{
		// One dialog is reused for every attempt; onStateChange changes its message and dismisses
		// it on run mode or when retries run out.
		if(mPDialog_ == null)
		{
			mPDialog_ = new ProgressDialog(this);
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
		}
		mPDialog_.show();
	}
	private void alerInfoDialog(int titleid,int messageid)
	{
		// instantiate a new pop up window
		new AlertDialog.Builder(this)
		.setTitle(getString(titleid))
		.setMessage(getString(messageid))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		})
		.setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).show();
	}
	/**
	 * Yes puts the manager in demo state, and no opens the scanner. It is reached when no address
	 * is stored and from run() after the second attempt.
	 */
	private void askToDemoMode()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	mManager_.setState(Go3State.STATE_DEVICE_DEMO);
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	scanNewBT();
		            break;
		        }
		    }
		};
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.toast_state_demo)).setPositiveButton(getString(android.R.string.yes), dialogClickListener)
		    .setNegativeButton(getString(android.R.string.no), dialogClickListener).setCancelable(false).show();
	}
	/**
	 * Yes tears down the current link, marks the switch as forced so its loss queues no retry, and
	 * opens the scanner; no leaves the link as it is.
	 */
	private void askReConnect()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	mManager_.destroyGo3();
		        	mIsForceConnectOther_ = true;
		        	scanNewBT();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.toast_state_reconnect)).setPositiveButton(getString(android.R.string.yes), dialogClickListener)
		    .setNegativeButton(getString(android.R.string.no), dialogClickListener).setCancelable(false).show();
	}
	/**
	 * Shown when the stored or chosen device is not bonded. "Paired" closes this screen and opens
	 * the system Bluetooth settings, and the other button drops the link and scans again.
	 */
	private void askPairedorConnectAnother(String devicename)
	{
		new AlertDialog.Builder(this)
        .setTitle(String.format(getString(R.string.alert_main_bluetooth), devicename))
        .setMessage(getString(R.string.alerm_main_pairedorcad))
        .setPositiveButton(R.string.btn_main_paired, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// go to settings
				finish();
				Intent intentBluetooth = new Intent();
				intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intentBluetooth);
			}
		}).setNegativeButton(R.string.btn_main_cad, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				mManager_.destroyGo3();
				mIsForceConnectOther_ = true;
				scanNewBT();
			}
		}).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).show();
	}
	/**
	 * Shown after data retries run out. Reconnect calls checkConnect(true) on the same stored
	 * address, and the other button switches device like the rescan menu.
	 */
	private void askGetDataFailed()
	{
		new AlertDialog.Builder(this)
        .setTitle(getString(R.string.alert_main_retryfailed))
        .setMessage(getString(R.string.alerm_main_askrcntorcad))
        .setPositiveButton(R.string.btn_main_reconnect, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// re-connect
				checkConnect(true);
			}
		}).setNegativeButton(R.string.btn_main_cad, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// go to connect another device
				mManager_.destroyGo3();
				mIsForceConnectOther_ = true;
				scanNewBT();
			}
		}).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go3_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		// The manager is the Application object, so its link and state outlive this activity; the
		// state is reset to unknown on each create.
		mManager_ = (Go3Manager) getApplication();
		mManager_.setState(Go3State.STATE_UNKNOW);
		mSettings_ = getSharedPreferences("go3uisetting", MODE_PRIVATE);
		mLastGO3MacAddress_ = mSettings_.getString(BluetoothScanActivity.EXTRA_DEVICE_ADDRESS, "");
		mIMView_ = (GoImageMenuView)findViewById(R.id.imMain);
		// touch areas of the seven menu buttons
		mIMView_.setButton(new Rect(870,45,1280,105));
		// Every region spans x 870 to 1280 and is 60 px tall, and tops step by 95 (45, 140, …
		// 615), leaving a 35 px gap between rows.
		mIMView_.setButton(new Rect(870,140,1280,200));
		mIMView_.setButton(new Rect(870,235,1280,295));
		mIMView_.setButton(new Rect(870,330,1280,390));
		mIMView_.setButton(new Rect(870,425,1280,485));
		mIMView_.setButton(new Rect(870,520,1280,580));
		mIMView_.setButton(new Rect(870,615,1280,675));
		
		mGesture_ = new GestureDetector(this, mOnGesture_);
		// check bluetooth state
		checkBTState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go3_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_main_rescan:
			// Rescan drops the current link first. If Bluetooth is off it asks to enable it, and
			// that result calls checkConnect on the stored address instead of opening the scanner.
			mManager_.destroyGo3();
			if(!mIsBluetoothEnable_)
			{
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			else
			{
				mIsForceConnectOther_ = true;
				scanNewBT();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		// The enable request's answer comes back as REQUEST_ENABLE_BT, where a cancel closes the
		// screen.
		mIsBluetoothEnable_ = mAdapter_.isEnabled();
		if(!mIsBluetoothEnable_)
		{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		mIsDestroy_ = false;
		// Makes this activity receive onStateChange and onNotifyMesasge calls from the manager.
		mManager_.IStateChanged = this;
		// Reconnects on resume only when Bluetooth is on and the manager is not scanning, not
		// already connected and not in demo mode. This avoids a second connection attempt when the
		// screen returns from a child activity; a check still queued is dropped for the same reason.
		if(mIsBluetoothEnable_ && !mManager_.isBTScan() && !mManager_.isReady() && !mManager_.isDemo())
		{
			mHCheckConnect_.removeCallbacks(this);
			checkConnect(false);
		}
	}
	@Override
	public void onDestroy() {
		if (mGCMRegTask_ != null) {
			mGCMRegTask_.cancel(true);
		}
		GCMRegistrar.onDestroy(getApplicationContext());
		// Set before the manager is torn down, so a failure state reported from here on queues no
		// retry; a retry or check already queued is dropped.
		mIsDestroy_ = true;
		mHCheckConnect_.removeCallbacks(this);
		if(mPDialog_ != null) mPDialog_.dismiss();
		mManager_.destroyGo3();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A bonded scan result replaces the target address and starts a connect after 500 ms. An
		// unbonded one asks to pair. Cancelling the scan or the enable request closes the screen,
		// and settings are sent only when Go3SettingActivity returns RESULT_FIRST_USER.
		if (requestCode == REQUEST_SCAN) 
		{
			// When BluetoothScanActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) 
			{
				String sTmp;
				sTmp = data.getExtras().getString(BluetoothScanActivity.EXTRA_DEVICE_ADDRESS);
				String sName = data.getExtras().getString(BluetoothScanActivity.EXTRA_DEVICE_NAME);
				boolean isbonded = data.getExtras().getBoolean(BluetoothScanActivity.EXTRA_DEVICE_BOUNDED);
				if(!isbonded)
				{
					askPairedorConnectAnother(sName);
				}
				else
				{
					// Compared without case; a new address is only kept in memory here and is
					// written to preferences once the link connects.
					if(!mLastGO3MacAddress_.equalsIgnoreCase(sTmp))
					{
						mIsNewMac_ = true;
						mLastGO3MacAddress_ = sTmp;
					}
					else
					{
						mIsNewMac_ = false;
					}
					mIsForceConnectOther_ = false;
					if(!mIsDestroy_) 
					{
						mReConnectCnt_ = 0;
						// Resetting the count makes the posted run() the first of two tries: run()
						// sets 1 and connects; a failure posts run() again after 3 s, which sets 2
						// and asks about demo mode.
						mHCheckConnect_.postDelayed(this, 500);
					}
				}
			}
			else if(resultCode == RESULT_CANCELED)
			{
				finish();
			}
		} 
		else if (requestCode ==REQUEST_ENABLE_BT) 
		{
			if(resultCode == RESULT_CANCELED)
			{
				finish();
			}
			else
			{
				checkConnect(false);
			}
		}
		else if(requestCode == REQUEST_SETTING)
		{
			// save new setting
			if(resultCode == RESULT_FIRST_USER)
			{
				mManager_.setSettingToDBAndSendToGo3(mSettings_);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector sees every touch first. onDown reports handling only on a button
		// hit, so touches elsewhere also reach the child views.
		if(mGesture_.onTouchEvent(ev))
		{
			// The event was fully handled
			return true;
		}
		else
		{
			// this event wasn't deal with so pass it on to subviews
			return super.dispatchTouchEvent(ev);
		}
	}
	private GestureDetector.OnGestureListener mOnGesture_ = new GestureDetector.SimpleOnGestureListener() 
	{
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) 
		{
			boolean ishandle = false;
			// A left swipe faster than 20 px/s that is more horizontal than vertical; for example,
			// velocityX -300 with velocityY 100 counts.
			if(velocityX < -20 && Math.abs(velocityX) > Math.abs(velocityY))
			{
				reConnect();
				ishandle = true;
			}
			return ishandle;
		}
		
		@Override
		public boolean onDown(MotionEvent e) 
		{
			int x = 0, y = 0;
			boolean ishandle = false;
			// where user click?
			x = (int) e.getX();
			y = (int) e.getY();
			// Negative when the point is in no region, as the checks below rely on.
			mBtnIdx_ = mIMView_.getOnTouchButton(x, y);
			// if user click a button
			if(mBtnIdx_ >= 0)
			{
				// set the touch button look as down button
				mIMView_.setButtonDown(mBtnIdx_);
				ishandle = true;
			}
			return ishandle;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			int x = 0, y = 0;
			boolean ishandle = false;
			x = (int) e.getX();
			y = (int) e.getY();
			// release the pressed look of all buttons
			mIMView_.setButtonDown(-1);
			int idx = mIMView_.getOnTouchButton(x, y);
			// a tap that hit no button (-1 both down and up) opens nothing
			if(idx < 0)
				return ishandle;
			// the tap ended on the same button it started on
			if(mBtnIdx_ == idx)
			{
				onButtonClick();
				ishandle = true;
			}
			return ishandle;
		}
	};
	@Override
	public void onStateChange(Go3State oldstate, Go3State newstate) 
	{
		 switch (newstate)
		 {
			// The new address is saved only after a successful connect, so failed attempts keep
			// the previous stored device.
			case STATE_BLUETOOTH_CONNECTED:// when connect successful this call will be run
				// A link is up, so a retry queued by the loss of a stopped one (Reconnect) is dropped.
				mHCheckConnect_.removeCallbacks(this);
				if(mPDialog_ != null) mPDialog_.setMessage(getString(R.string.state_txt_connected));
				if(mIsNewMac_)
				{
					mSettings_.edit().putString(BluetoothScanActivity.EXTRA_DEVICE_ADDRESS,mLastGO3MacAddress_).commit();
				}
				mManager_.getMode();
				break;
				
			case STATE_BLUETOOTH_CONNECTING:// this state run when bluetooth is connecting
				if(mPDialog_ != null) mPDialog_.setMessage(getString(R.string.state_txt_connecting));
				break;
				
			case STATE_DEVICE_GETDATA_VERSION:
				if(mPDialog_ != null) mPDialog_.setMessage(getString(R.string.state_txt_getmode));
				break;
				
			case STATE_BLUETOOTH_CONNECTFAIL: // when connect fail the program will receive this state, this call will be run
				if(mPDialog_ != null) mPDialog_.setMessage(getString(R.string.state_txt_connectfail));
				// Retries after 3 s unless the activity is closing or the user is switching
				// devices; run() decides between a new try and the demo question.
				if(!mIsDestroy_ && !mIsForceConnectOther_) mHCheckConnect_.postDelayed(this, 3000);
				break;
			// Loss of a live link takes the same 3 s retry path as a failed connect.
			case STATE_BLUETOOTH_CONNECTLOST: // when bluetooth connect lost the program will receive this state
				if(mPDialog_ != null) mPDialog_.setMessage(getString(R.string.state_txt_connectfail));
				if(!mIsDestroy_ && !mIsForceConnectOther_) mHCheckConnect_.postDelayed(this, 3000);
				break;
			
			case STATE_DEVICE_BOOTMODE: // this state receive when device from go3 is BOOT mode
				// go to Go3UpdateFirmware
				startActivity(new Intent(this, Go3UpdateFirmware.class));
				break;
			case STATE_DEVICE_GETDATA_RETRYOUT:
				if(mPDialog_ != null) mPDialog_.dismiss();
				askGetDataFailed();
				break;
			
			// The device is running, so the progress dialog closes, registration is checked and
			// the manager gets the connected address.
			case STATE_DEVICE_RUNMODE:
				if(mPDialog_ != null)mPDialog_.dismiss();
				checkGCMReg();
				mManager_.updateBSRI(mLastGO3MacAddress_);
				break;
			case STATE_DEVICE_DEMO:
				checkGCMReg();
				break;
			default:
				break;
		 }
	}
	@Override
	public void onNotifyMesasge(byte msgid, String msg) 
	{
		// 0x88: the unit saved the settings sent on return from Go3SettingActivity
		if(msgid == (byte)0x88)
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void run() 
	{
		// Drops any duplicate run still queued, so two failure states in a row lead to one
		// attempt.
		mHCheckConnect_.removeCallbacks(this);
		mReConnectCnt_++;
		// The count reaches 2 on the second run after a scan result, and the user is then asked
		// about demo mode instead of another connect.
		if(mReConnectCnt_ >= 2){
			if(mPDialog_ != null) mPDialog_.dismiss();
			askToDemoMode();
		}
		else
		{
			checkConnect(false);
		}
	}

	/**
	 * Called only when a confirmed tap ends on the button it started on. In demo mode with no
	 * link, only indices 0 and 3 open; the others show a not-supported notice.
	 */
	public void onButtonClick()
	{
		if(!mManager_.isReady() && mManager_.isDemo() && mBtnIdx_ != 0 && mBtnIdx_ != 3)
		{
			alerInfoDialog(R.string.alert_main_demo, R.string.alerm_main_notsupport);
		}
		else{
			switch (mBtnIdx_) 
			{
			case 0:
				// RPM GAUGE
				startActivity(new Intent(this, Go3GaugeActivity.class));
				break;
			case 1:
				// FUEL SETUP
				startActivity(new Intent(this, Go3AdjFuelActivity.class));
				break;
			case 2:
				// LAP TIMER
				startActivity(new Intent(this, Go3LapTimerActivity.class));
				break;
			case 3:
				// DRAG TIMER
				startActivity(new Intent(this, Go3DragTimerActivity.class));
				break;
			case 4:
				// FILE MANAGER
				startActivity(new Intent(this, Go3FileManagerActivity.class));
				break;
			case 5:
				// DEVICE INFO
				startActivity(new Intent(this, Go3DeviceInfoActivity.class));
				break;
			case 6:
				// SETTINGS
				mManager_.setSettingToSharedPreferenceFile(mSettings_);
				startActivityForResult(new Intent(this, Go3SettingActivity.class),REQUEST_SETTING);
				break;

			default:
				break;
			}
		}
	}
	/**
	 * Sends the registration off the main thread, using the details and ID held in fields at run
	 * time. onPostExecute clears mGCMRegTask_, so onDestroy cancels only a task still running.
	 */
	class GCMRegTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			/** Call the register() method of the project wide application class */
			mManager_.register(Go3MainActivity.this, mName_, mAddress_, mPhoneNumber_, mProductType_, mRegID_);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
    		/** Clear the AsyncTask Instance. */
    		mGCMRegTask_ = null;
		}	
	}
}
