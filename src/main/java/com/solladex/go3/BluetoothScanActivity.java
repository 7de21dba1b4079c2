/*
 * Lets the user pick a Bluetooth device whose name begins with "GO" and returns its address, name
 * and bond flag as the activity result. On creation it lists the bonded matching devices. Each
 * resume asks whether to scan; a scan shows a progress dialog and adds devices as ACTION_FOUND
 * broadcasts arrive, until DISCOVERY_FINISHED closes the dialog. Entries reuse records that the
 * application's Go3Manager already holds for the same MAC address, and mType marks their source: 0
 * found and known, 1 bonded and known, 2 found and new, 3 bonded and new. Tapping a row stores its
 * record through addBSRI and finishes with RESULT_OK.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Set;

public class BluetoothScanActivity extends Activity implements Runnable {
	/**
	 * Both bonded and discovered devices must have a name starting with this prefix; nameless
	 * devices are skipped.
	 */
	static final String						GO3PREFIX = "GO";
	
    /**
     * Keys of the result extras: address and name as strings, the bond flag as a boolean.
     */
    public static String					EXTRA_DEVICE_ADDRESS = "device_address";
    public static String					EXTRA_DEVICE_NAME = "device_name";
    public static String					EXTRA_DEVICE_BOUNDED = "device_bounded";
    
    private BluetoothAdapter 				mBtAdapter_;
    private Set<BluetoothDevice>			mPairedDevices_;
	private AdapterBluetoothScanResult		mResultAdapter_;
	private ListView						mlvwScan_;
	private ProgressDialog					mPDialog_;
	private Go3Manager 						mGM_;
	
	private AdapterView.OnItemClickListener 	mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if ( mPDialog_ != null ) {
				mPDialog_.dismiss();
			}
			
			mBtAdapter_.cancelDiscovery();
			
			// The list's own lookup steps over its header row, which gives null.
			BluetoothScanResultInfo tmp = (BluetoothScanResultInfo)parent.getItemAtPosition(position);
			if ( tmp != null ) {
				// The manager gets the chosen record before the result goes back to the caller.
				mGM_.addBSRI(tmp);
				
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, tmp.mMacAddress);
				intent.putExtra(EXTRA_DEVICE_NAME, tmp.mName);
				intent.putExtra(EXTRA_DEVICE_BOUNDED, tmp.mIsBounded);
			    
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	};
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	if ( device != null ) {
            		String name = device.getName();
            		if ( name != null && name.startsWith(GO3PREFIX) ) {
            			// A known record is reused as it is; a new one takes the device name as
            			// both name and alias and an empty last access.
            			BluetoothScanResultInfo tmp = mGM_.getBSRIbyMacAddress(device.getAddress());
            			if ( tmp == null ) {
            				tmp = new BluetoothScanResultInfo();
                			tmp.mType = 2;
                			tmp.mName = name;
                			tmp.mAliasName = name;
                			tmp.mMacAddress = device.getAddress();
                			tmp.mLastAccess = "";
            			} else {
            				tmp.mType = 0;
            			}
            			
            			// The bond flag is set from the state at the time of each broadcast.
            			if ( device.getBondState() == BluetoothDevice.BOND_BONDED ) {
                			tmp.mIsBounded = true;            				
            			} else {
                			tmp.mIsBounded = false;
            			}
            			
            			mResultAdapter_.addItem(tmp);
            		}
            	}
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	if ( mPDialog_ != null ) {
					mPDialog_.dismiss();
					mPDialog_ = null;
				}
            	
            	// Once the scan ends, run() on the UI thread asks again, with a no-devices
            	// message, if the list is empty.
            	runOnUiThread(BluetoothScanActivity.this);
            }
        }
    };
    
    private void doDiscovery() {
   		// A running scan is stopped first, so a scan always starts over.
   		if (mBtAdapter_.isDiscovering()) {
   			mBtAdapter_.cancelDiscovery();
   		}

   		mBtAdapter_.startDiscovery();
   		
		// A progress dialog left from an earlier scan is closed before the new one replaces it.
		if ( mPDialog_ != null ) {
			mPDialog_.dismiss();
		}
		mPDialog_ = new ProgressDialog(BluetoothScanActivity.this);
		mPDialog_.setMessage(getString(R.string.msg_scanbt_pleasewait));
		mPDialog_.setIndeterminate(false);
		// Not cancelable by the user; it closes on DISCOVERY_FINISHED, when an item is picked, when
		// a new scan replaces it or when this screen is destroyed.
		mPDialog_.setCancelable(false);
		mPDialog_.show();
		
   		// The list is cleared once the new scan has started, so its rows come from this scan's
   		// broadcasts.
   		mResultAdapter_.clear();
    }
    
    /**
     * Yes starts a scan; No leaves the list as it is.
     */
    private void askDoiscovery(int messageid) {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	doDiscovery();
	                break;
	            
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothScanActivity.this);
	    builder.setMessage(getString(messageid))
	    	.setPositiveButton(getString(android.R.string.yes), dialogClickListener)
	    	.setNegativeButton(getString(android.R.string.no), dialogClickListener)
	    	.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scan);
        
        mGM_ = (Go3Manager)getApplication();
        mGM_.setState(IDeviceStateChange.Go3State.STATE_BLUETOOTH_SCAN);
        
        // Set to cancelled up front, so leaving without a tap reports no choice.
        setResult(Activity.RESULT_CANCELED);
        
        mResultAdapter_ = new AdapterBluetoothScanResult(getLayoutInflater());
        
        mlvwScan_ = (ListView)findViewById(R.id.lvwGo3Devices);
        // The header takes list position 0, which is why the click handler can get null.
        mlvwScan_.addHeaderView(getLayoutInflater().inflate(R.layout.adapter_bluetooth_scanresultheader, null, false));
        mlvwScan_.setOnItemClickListener(mDeviceClickListener);
        mlvwScan_.setAdapter(mResultAdapter_);
        
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver serves both actions and is unregistered in onDestroy.
        registerReceiver(mReceiver, filter);
        
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        
        mBtAdapter_ = BluetoothAdapter.getDefaultAdapter();        
        mPairedDevices_ = mBtAdapter_.getBondedDevices();        
        if ( mPairedDevices_.size() > 0 ) {
        	for( BluetoothDevice device : mPairedDevices_ ) {
            	String dname = device.getName();
            	if ( dname != null && dname.startsWith(GO3PREFIX) ) {
	            	
	            	BluetoothScanResultInfo tmp = mGM_.getBSRIbyMacAddress(device.getAddress());
	            	if ( tmp == null ) {
	            		tmp = new BluetoothScanResultInfo();
            			// 3 marks a bonded device new to the manager, 1 a bonded device it already
            			// knows.
            			tmp.mType = 3;
            			tmp.mName = device.getName();
            			tmp.mAliasName = device.getName();
            			tmp.mMacAddress = device.getAddress();
            			tmp.mLastAccess = "";
	            	} else {
	            		tmp.mType = 1;
	            	}
	            	
	            	// Entries from the bonded list are always marked bonded.
	            	tmp.mIsBounded = true;
	            	mResultAdapter_.addItem(tmp);
            	}
        	}
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stops any scan and closes the dialog so neither outlives the screen.
    	if (mBtAdapter_ != null) {
    		mBtAdapter_.cancelDiscovery();
    	}
    	if ( mPDialog_ != null ) {
    		mPDialog_.dismiss();
    	}

    	unregisterReceiver(mReceiver);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Asked on every resume, including a return from another screen.
    	askDoiscovery(R.string.txt_bs_isdodiscovery);
    }
    
    public void run() {
    	// Reached only through runOnUiThread after a scan finishes.
    	if ( mResultAdapter_.getCount() <= 0 ) {    		
    		askDoiscovery(R.string.txt_bs_nodevicesisdodiscovery);
    	}
    }
}
