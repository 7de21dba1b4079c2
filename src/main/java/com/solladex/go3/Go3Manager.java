/*
 * Manages one device connection for the whole app, plus device history, GPS and push registration.
 * Bytes from BluetoothConnector reach BluetoothMessageHadler on the main thread, then
 * processBluetoothData. Depending on mState_, that method detects the device mode, passes raw
 * bytes to the bootloader listener, or rebuilds framed packets in a ring buffer for processPacket,
 * which parses them through Go3DB and notifies the listeners. Startup is a chain: getMode, then
 * version, fuel, setting and keep requests. Each request sets its state, sends a framed command
 * and arms a one-second timeout that run() answers by resending, until five timeouts give up.
 * Outgoing commands are framed by sendCommandToGo3, and most public getters and senders depend on
 * initial() having run through connect.
 */
package com.solladex.go3;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own Runnable for the one-second reply timeouts posted on mCheckState_, and as
 * the GPS LocationListener.
 */
public class Go3Manager extends Application implements Runnable, LocationListener 
{
	//error retry
	final static private int MAX_ATTEMPTS = 5;
    final static private int BACKOFF_MILLI_SECONDS = 2000;
    final static private Random mRandom_ = new Random();
    
    /**
     * Holds the manager weakly so queued messages do not keep the Application alive.
     * WHAT_DATA carries received bytes with their count in arg1; the other whats map to Bluetooth states.
     */
    static class BluetoothMessageHadler extends Handler
    {
    	WeakReference<Go3Manager> managerRef;
    	
    	public BluetoothMessageHadler(Go3Manager manager)
    	{
    		managerRef = new WeakReference<Go3Manager>(manager);    			
    	}
		@Override
		public void handleMessage(Message msg) 
		{
			Go3Manager manager = managerRef.get();
			switch (msg.what)
			{
			// Only the first arg1 bytes of the array are read by processBluetoothData.
			case BluetoothConnector.WHAT_DATA:
				{
					byte[] data = (byte[])msg.obj;
					manager.processBluetoothData(data,msg.arg1);
				}
				break;
			case BluetoothConnector.WHAT_CONNECTFAIL:
				manager.setState(IDeviceStateChange.Go3State.STATE_BLUETOOTH_CONNECTFAIL);					
				break;
			case BluetoothConnector.WHAT_CONNECTLOST:
				manager.setState(IDeviceStateChange.Go3State.STATE_BLUETOOTH_CONNECTLOST);
				break;
			case BluetoothConnector.WHAT_CONNECTING:
				manager.setState(IDeviceStateChange.Go3State.STATE_BLUETOOTH_CONNECTING);
				break;					
			case BluetoothConnector.WHAT_CONNECTED:
				// A new link starts with no unanswered reads.
				manager.mRetryGetData_ = 0;
				manager.setState(IDeviceStateChange.Go3State.STATE_BLUETOOTH_CONNECTED);
				break;  
			}
		}
    }
    	
	private BluetoothMessageHadler mBTHandler_;
	private BluetoothConnector mConnector_;
	/**
	 * Circular receive buffer of 10240 bytes. mInIdx_ is the next write slot and mOutIdx_ the next
	 * unread byte; equal indexes mean empty.
	 */
	private byte[] mRingQueue_ = new byte[1024 * 10];
	private int mInIdx_ = 0;
	private int mOutIdx_ = 0;
	/**
	 * Counts unread bytes, adding across the wrap. Example: length 10240, in 5, out 10238 gives 5
	 * + 2 = 7.
	 */
	private int ringSize()
	{
		if(mInIdx_ >= mOutIdx_)			
			return (mInIdx_ - mOutIdx_);
		else
			return mInIdx_ +(mRingQueue_.length - mOutIdx_);
	}
	private Go3DB mDB_;
	/**
	 * Known devices keyed by MAC address; stays null until readBSRI first runs.
	 */
	private HashMap<String,BluetoothScanResultInfo> mBluetoothHistory_;
	/**
	 * Created with the Application on the main thread. It runs the reply timeouts (this) and the
	 * forwarded push data.
	 */
	private Handler mCheckState_ = new Handler();
	 
	private IDeviceStateChange.Go3State mState_ = IDeviceStateChange.Go3State.STATE_UNKNOW;
	private boolean mInitialed_ = false;
	/**
	 * Consecutive unanswered requests, counted in run() and reset by replies 0x81, 0x84 and 0x87,
	 * by a new connection and by resetGO3.
	 */
	private int mRetryGetData_ = 0;
	private Thread.UncaughtExceptionHandler mUEHandler_;
	private LocationManager mLM_;
	private String mGCMID_ = "";
		
    /**
     * The first connect creates the connector, handler and Go3DB, so calls that need mConnector_
     * or mDB_ do nothing or use defaults before it.
     */
    public void connect(BluetoothDevice bd,boolean newbd)
    {
		if(!mInitialed_)
			initial();
		mConnector_.Connect(bd,newbd);
    }
    public IDeviceDataIn IDataIn;
    public IDeviceStateChange IStateChanged;
    public IGCMDataIn IGCM;
    
    public boolean isInitialed()
    {
		return mInitialed_;
    }
    public boolean isReady()
    {
    	return (mState_ == IDeviceStateChange.Go3State.STATE_DEVICE_RUNMODE);
    }
    public boolean isDemo()
    {
    	return  (mState_ == IDeviceStateChange.Go3State.STATE_DEVICE_DEMO);
    }
    public boolean isBootMode()
    {
    	return  (mState_ == IDeviceStateChange.Go3State.STATE_DEVICE_BOOTMODE);
    }
    public boolean isBTScan() 
    {
		return (mState_ == IDeviceStateChange.Go3State.STATE_BLUETOOTH_SCAN);
	}	
    
    /**
     * Loads the history from file on first use. Until then addBSRI does nothing.
     */
    public BluetoothScanResultInfo getBSRIbyMacAddress(String macaddress)
    {
  		  if(mBluetoothHistory_ == null)
  			readBSRI();
  		  // An unknown MAC returns null.
  		  if(mBluetoothHistory_.containsKey(macaddress))
  			  return mBluetoothHistory_.get(macaddress);
  		  else
  			  return null;
    }
    /**
     * Stamps today's date as yyyy-MM-dd in the current locale, then rewrites the whole history
     * file. An unknown MAC changes nothing.
     */
    public void updateBSRI( String macaddress) 
    {
    	if(mBluetoothHistory_ == null)
    		readBSRI();
    	if(mBluetoothHistory_ != null)
    	{
    		if(mBluetoothHistory_.containsKey(macaddress))
    		{    		
    			BluetoothScanResultInfo tmp = mBluetoothHistory_.get(macaddress);
 	  			Calendar c = Calendar.getInstance();
 	  			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd",this.getResources().getConfiguration().locale);	  
 	  			String date = sf.format(c.getTime());
 	  			tmp.mLastAccess = date;
 	  			writeBSRI();
    		}    		
    	}	
    }
    /**
     * The first entry for a MAC wins and duplicates are ignored. Nothing is written to file here;
     * the map is saved the next time updateBSRI stamps a known device.
     */
    public void addBSRI(BluetoothScanResultInfo bsri)
    {
    	if(mBluetoothHistory_ != null)
    	{
    		if(!mBluetoothHistory_.containsKey(bsri.mMacAddress))
    			mBluetoothHistory_.put(bsri.mMacAddress, bsri);
    	}    		
    }
  
    public void getRuntimeData()
    {
    	// Framed command 0x0c; the data comes back later as a packet of type 0x00.
    	sendCommandToGo3((byte) 0x0c,null,true);
    }
    public int[] getFuelPercentage()
    {
    	return ((mDB_ != null) ? mDB_.getFuelPercentage() : null);     		
    }
    public Go3DB.PreviewFuelPecentage getPreviewFuelPecentage(DataInputStream di) throws IOException
    {    
		return ((mDB_ != null) ? mDB_.getPreviewFuelPecentage(di) : null);     		
    }
    public Go3DB.SettingData getSettingFromFile(DataInputStream di) throws IOException
    {
		return ((mDB_ != null) ? mDB_.getSettingFromFile(di) : null);     		    	
    }
    /**
     * Until initial() creates mDB_, these getters return fixed fallbacks: 250, 9000, 0, 0 and
     * 1234.
     */
    public int getRPMStep()
    {
		return ((mDB_ != null) ? mDB_.getRPMStep() : 250);     		    	
    }
    public int getCutRPM()
    {
		return ((mDB_ != null) ? mDB_.getCutRPM() : 9000);     		    	
    }
    public int getCutFuel()
    {
		return ((mDB_ != null) ? mDB_.getCutFuel() : 0);     		    	
    }
    public int getMinFuel()
    {
		return ((mDB_ != null) ? mDB_.getMinFuel() : 0);     		    	
    }
   
    public int getFuelPWD()
    {
		return ((mDB_ != null) ? mDB_.getFuelPWD() : 1234);     		    	    	
    }
    /**
     * Returns null when the GPS provider is disabled. It needs initial() to have run, because
     * isGPSReady reads mLM_ directly.
     */
    public Location getLastLocation()
    {
    	Location tmp = null;
    	if(isGPSReady())
    		tmp = mLM_.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	return tmp;
    }
    public void destroyGo3()
    {
    	if(mConnector_ != null)
    		mConnector_.Stop();
    }
    /**
     * Setting the same state again is ignored, so the listener hears each transition once, with
     * the old and new state.
     */
    public void setState(IDeviceStateChange.Go3State newstate)
    {
    	if(mState_ != newstate)
    	{    	
	    	IDeviceStateChange.Go3State pre = mState_;
	    	mState_ = newstate;
	    	
	    	if(IStateChanged != null)
	    		IStateChanged.onStateChange(pre, newstate);    	
    	}
    }
    
    public void setSettingToSharedPreferenceFile(SharedPreferences sp)
    {
    	if(mDB_ != null)
    		mDB_.setSettingToSharedPreferenceFile(sp);    		
    }
    
    /**
     * Go3DB stores the preferences and returns the payload. Nothing is sent if it returns null;
     * otherwise the device answers 0x88.
     */
    public void setSettingToDBAndSendToGo3(SharedPreferences sp)
    {
    	if(mDB_ != null)
    	{    		    		
    		byte[] byData = mDB_.setSettingToDBAndSendToGo3(sp);
    		if(byData != null)
    			sendCommandToGo3((byte) 0x08,byData,true);    		
    	}    		
    }
    public void saveGo3Data(DataOutputStream dt)  throws IOException
    {
    	if(mDB_ != null)
    		mDB_.saveGo3Data(dt);
    }
    public void saveLapData(DataOutputStream dt)  throws IOException
    {
    	if(mDB_ != null)
    		mDB_.saveLapData(dt);
    }
    /**
     * byPacket[0] is the packet type. Types 0x00 and 0x01 are streamed data and leave the timeout
     * alone. Every other type is a reply, so the pending timeout is cancelled first.
     */
    private void processPacket(byte[] byPacket)
    {    	
    	if(byPacket[0] == 0x0)
    	{
    		Go3DB.RuntimeData tmp = mDB_.parserRuntimeData(byPacket,1);
    		if(IDataIn != null)
    			IDataIn.onRuntimeData(tmp);
    	}
    	else if(byPacket[0] == 0x01)
    	{
    		Go3DB.TimerData tmp = mDB_.parserLapData(byPacket,1);
    		if(IDataIn != null)
    			IDataIn.onTimerData(tmp);
    	}
    	else
    	{
    		// Cancelling before the next step lets that step arm a fresh one-second timeout
    		// without a stale one firing.
    		mCheckState_.removeCallbacks(this);
    		switch(byPacket[0])
    		{
    		// Startup chain: 0x81 leads to the fuel request, 0x84 to setting, 0x87 to keep, and
    		// 0x8A ends it in run mode.
    		case (byte)0x81:
    	    	mDB_.parserVersion(byPacket,1);
    	    	mRetryGetData_ = 0;
    	    	stepGetFuel();
	    		break;    			
    		case (byte)0x87: 
    			mDB_.parserSettingData(byPacket,1);
    			mRetryGetData_ = 0;
    			stepGetKeep();
    			break;
    		case (byte)0x84:
    			mDB_.parserFuelData(byPacket,1);
    			mRetryGetData_ = 0;
    			stepGetSetting();
    			break;
    		case (byte)0x86:
    			mDB_.parserFuelData(byPacket,1);
    			// byPacket[1] is the first byte after the type byte.
    			parserAck(byPacket[0],byPacket[1]);
    			break;
    		case (byte)0x8A:
    			mDB_.parserKeepData(byPacket,1);
    			setState(IDeviceStateChange.Go3State.STATE_DEVICE_RUNMODE);    				
        		parserAck(byPacket[0],byPacket[1]);
        		break;    			
    		// Acknowledgement-only replies, reported through parserAck.
    		case (byte)0x82:
    		case (byte)0x85:
	    	case (byte)0x88:
	    	case (byte)0x89:
	    	case (byte)0x8b:
	    	case (byte)0x8d:
	    	case (byte)0x8e: 
	    	case (byte)0x8f:
	    	case (byte)0x90:
	    		parserAck(byPacket[0],byPacket[1]);
	    		break;
    		}
    	}    	
    }
    /**
     * The state is set before the timeout is armed, so run() knows which step to repeat. Each step
     * follows the same order: state, send, wait.
     */
    private void stepGetVersion()
    {
    	setState(IDeviceStateChange.Go3State.STATE_DEVICE_GETDATA_VERSION);
    	sendCommandToGo3((byte) 0x01, null, true);
    	mCheckState_.postDelayed(this, 1000);
    }
    private void stepGetFuel()
    {
    	setState(IDeviceStateChange.Go3State.STATE_DEVICE_GETDATA_FUEL);
    	sendCommandToGo3((byte) 0x04, null, true);
    	mCheckState_.postDelayed(this, 1000);    	
    }
    private void stepGetSetting()
    {
    	setState(IDeviceStateChange.Go3State.STATE_DEVICE_GETDATA_SETTING);
    	sendCommandToGo3((byte) 0x07, null, true);
    	mCheckState_.postDelayed(this, 1000);
    }
    private void stepGetKeep()
    {
    	setState(IDeviceStateChange.Go3State.STATE_DEVICE_GETDATA_KEEP);
    	sendCommandToGo3((byte) 0x0a, null, true);
    	mCheckState_.postDelayed(this, 1000);
    }
    /**
     * With packet02_03 the frame is 0x02, length, command, payload, checksum, 0x03. The length
     * counts the command plus payload, and the checksum is their wrapping byte sum. Example: cmd
     * 0x0f with {0x05} gives 02 02 0F 05 14 03. Without it, the command and data go unframed.
     * Nothing is sent before initial().
     */
    private void sendCommandToGo3(byte cmd,byte[] data,boolean packet02_03)
    {
    	if(mConnector_ != null)
    	{
    		byte[] bySend;
    		if(packet02_03)
    		{    			
				int len = 1;
				byte checksum = cmd; 
    			if(data == null)
    				bySend = new byte[5];
    			else
    			{
    				bySend = new byte[5+data.length];
    				len += data.length;				
    			}
    			int idx = 0;
    			bySend[idx++] = 02;
    			// The length occupies one byte, so the cast keeps only its low 8 bits.
    			bySend[idx++] = (byte)len;
    			bySend[idx++] = cmd;
    			if(data != null)
    			{
    				for(int i=0;i<data.length;i++)
    				{
    					bySend[idx++] = data[i];				
    					checksum += data[i];
    				}    				
    			}
    			bySend[idx++] = checksum;
    			bySend[idx++] = 03;
    		}
    		else
    		{
    			if(data == null)
    			{
    				bySend = new byte[1];
    				bySend[0] = cmd;
    			}
    			else
    			{
    				bySend = new byte[1 + data.length];
    				bySend[0] = cmd;
    				for(int i=0;i<data.length;i++)
    				{
    					bySend[i+1] = data[i];
    				}
    			}
    		}
    		mConnector_.Write(bySend);
    	}
    }   
    /**
     * Reads an int count, then four UTF strings per device, marking each loaded entry with type 1.
     * The map is emptied or created first, so a missing file leaves an empty map and returns
     * false. A truncated file keeps the entries read before the error.
     */
    private boolean readBSRI()
    {
  		  boolean bRtn = true;
  		  
  		  if(mBluetoothHistory_ != null)
  			  mBluetoothHistory_.clear();
  		  else
  			  mBluetoothHistory_ = new HashMap<String, BluetoothScanResultInfo>();
  		  
  		  try (FileInputStream is = new FileInputStream(new File(this.getFilesDir(), "go3bsri.hsy")))
  		  {
  			  DataInputStream di = new DataInputStream(is);
  			  int nCount = di.readInt();
  			  for(int i=0;i<nCount;i++)
  			  {
  				  BluetoothScanResultInfo tmp = new BluetoothScanResultInfo();
  				  tmp.mType = 1;
  				  tmp.mMacAddress = di.readUTF();
  				  tmp.mName = di.readUTF();
  				  tmp.mAliasName = di.readUTF();
  				  tmp.mLastAccess = di.readUTF();
  				  mBluetoothHistory_.put(tmp.mMacAddress, tmp);
  			  }
  			  
  			  di.close();
  		  } 
  		  catch (FileNotFoundException e) 
  		  {
  			  bRtn = false;
  		  } 
  		  catch (IOException e) 
  		  {
  			  bRtn = false;
  		  }    		  
  		  return bRtn;    		  
    }
    /**
     * Writes the count and four UTF strings per entry, the layout readBSRI expects, in HashMap
     * iteration order, replacing the old file. Errors are printed, not returned.
     */
    private void writeBSRI()
    {    	
  		  DataOutputStream doST = null;
  		  
  		  try 
  		  {
  			  if(mBluetoothHistory_ != null)
  			  {
  				  doST = new DataOutputStream(new BufferedOutputStream(this.openFileOutput("go3bsri.hsy",MODE_PRIVATE)));
  				  
  				  doST.writeInt(mBluetoothHistory_.size());
  				  
  				  for(Map.Entry<String, BluetoothScanResultInfo> entry : mBluetoothHistory_.entrySet())
  				  {
  					  BluetoothScanResultInfo tmp = entry.getValue();
  					  doST.writeUTF(tmp.mMacAddress);
  					  doST.writeUTF(tmp.mName);
  					  doST.writeUTF(tmp.mAliasName);
  					  doST.writeUTF(tmp.mLastAccess);
  				  }
  				  
  				  doST.close();
  			  }
  		  } 
  		  catch (FileNotFoundException e) 
  		  {
  			  e.printStackTrace();
  		  } 
  		  catch (IOException e) 
  		  {
  			  e.printStackTrace();
  		  } 
  		  finally
  		  {
  			  // A write that threw still closes the file.
  			  try { if(doST != null) doST.close(); } catch (IOException e) { }
  		  }
  		  
  }
    /**
     * Called once from connect. It builds the connector around the weak-reference handler and
     * installs a process-wide default exception handler. That handler stops the connector and ends
     * the process with status 1.
     */
    private void initial()
    {
    	mBTHandler_ = new BluetoothMessageHadler(this);
    	mConnector_ = new BluetoothConnector(mBTHandler_); 
    	mDB_ = new Go3DB();
    	mLM_ = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	mInitialed_ = true;
    	mUEHandler_ = new Thread.UncaughtExceptionHandler() 
    	{    		
			@Override
			public void uncaughtException(Thread thread, Throwable ex) 
			{
				ex.printStackTrace();
				destroyGo3();				
				System.exit(1);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(mUEHandler_);
    }
    /**
     * Maps a reply code to a string resource and always notifies the listener, with an empty
     * message for codes that have none. Reply 0x89 also restarts the startup chain at the version
     * step.
     */
    private void parserAck(byte cmd,byte ack)
    {
    	String msg = "";
    	switch(cmd)
    	{
    	case (byte)0x85:
    		msg = getString(R.string.msg_ack_savefueldataok);
    		break;
    	case (byte)0x86:
    		msg = getString(R.string.msg_ack_burnfueldataok);    		
    		break;
    	case (byte)0x88:
    		msg = getString(R.string.msg_ack_savesettingok);    		
    		break;
    	case (byte)0x89:
    		stepGetVersion();
    		break;    		
    	case (byte)0x8a:
    		break;
    	case (byte)0x8b:
    		msg = getString(R.string.msg_ack_resetkeepdataok);
    		break;
    	case (byte)0x8d:
    		msg = getString(R.string.msg_ack_savefueldataok);
    		break;
    	}
    	if(IStateChanged != null)
    		IStateChanged.onNotifyMesasge(cmd, msg);
    }
    /**
     * Behaviour depends on mState_. During mode detection only single-byte chunks matter: 0x88
     * means boot mode and 0x66 starts the data steps. Any other chunk is ignored while the timeout
     * keeps running. In boot mode the bytes go unbuffered to IDataIn, which must be set. Otherwise
     * they are framed.
     */
    public void processBluetoothData(byte[] data,int len)
    {
    	if(mState_ == IDeviceStateChange.Go3State.STATE_DEVICE_GETMODE)
    	{
    		if(len == 1)
    		{
    			if(data[0] == (byte)0x88)
    			{
    				mCheckState_.removeCallbacks(this);
    				//bootloader mode    				
    				setState(IDeviceStateChange.Go3State.STATE_DEVICE_BOOTMODE);
    			}
    			else if(data[0] == 0x66)
    			{    				
    				mCheckState_.removeCallbacks(this);
    				stepGetVersion();
    			}
    		}
    	}
    	else if(mState_ == IDeviceStateChange.Go3State.STATE_DEVICE_BOOTMODE)
    	{
    		//notify write to go3
    		IDataIn.onBootloader(data, len);    		
    	}
    	else
    	{
    		// Appends every received byte, wrapping the write index to 0 at the end of the array.
    		for(int j=0;j<len;j++)
        	{				 
        		mRingQueue_[mInIdx_++] =  data[j];		
        		if(mInIdx_ >= mRingQueue_.length)
        			mInIdx_ = 0;
        	}
    		int nLen = ringSize();
    		// Five bytes is the smallest frame: start, length, one command byte, checksum and end.
    		while(nLen >= 5)
    		{
    			// Saved so an incomplete frame can be left in place until more bytes arrive.
    			int nFrameStart = mOutIdx_;
    			byte byTmp;

    			byTmp = mRingQueue_[mOutIdx_++];
    			if(mOutIdx_ >= mRingQueue_.length)
    				mOutIdx_ = 0;
    			// Any byte other than 0x02 is dropped, so the parser resyncs on the next start
    			// marker.
    			if(byTmp == 2)
    			{
    				int nLengthIdx = mOutIdx_;
    				byte PSize = mRingQueue_[mOutIdx_++];
    				// A length byte of 0 (no command byte) and those of 0x80 and above (read as
    				// negative) are rejected like a bad checksum, so valid payloads are 1 to 127 bytes.
    				if(PSize<=0)
    				{    				
    					// Rewinds only to the length byte. The 0x02 just read is discarded and
    					// scanning resumes one byte later; the same happens for a bad checksum or
    					// end byte.
    					mOutIdx_ = nLengthIdx;
    					Log.d("Socket","negative length");
    				}
    				else
    				{
    					if(mOutIdx_ >= mRingQueue_.length)
    						mOutIdx_ = 0;
    					// Needs the payload plus start, length, checksum and end bytes. Example:
    					// length 2 needs 6 buffered bytes.
    					if(nLen >= (PSize+4))
    					{
    						byte byChecksum = 0;
    						byte[] byPacket = new byte[PSize];
    						byte byIdx = 0;
    						while(byIdx < PSize)
    						{
    							byPacket[byIdx] = mRingQueue_[mOutIdx_++];
    							byChecksum += byPacket[byIdx];
    							if(mOutIdx_ >= mRingQueue_.length)
    								mOutIdx_ = 0;    						
    							byIdx++;
    						}    						
    						// Example: 02 02 88 01 89 03 gives payload {0x88, 0x01}. Its sum 0x89
    						// matches, the end byte is 3, and processPacket gets type 0x88.
    						if(byChecksum == mRingQueue_[mOutIdx_++])
    						{
    							if(mOutIdx_ >= mRingQueue_.length)
    								mOutIdx_ = 0;
        						if(mRingQueue_[mOutIdx_++] == 3)
        						{
        							if(mOutIdx_ >= mRingQueue_.length)
        								mOutIdx_ = 0;
        							processPacket(byPacket);        							
        						}
        						else
        						{
        							mOutIdx_ = nLengthIdx;
        							Log.d("Socket","no 0x03");
        						}
    						}
    						else
    						{
    							mOutIdx_ = nLengthIdx;
    							Log.d("Socket","check sum fail");
    						}
    					}
    					else
    					{
    						// The frame is not all here yet, so reading returns to its 0x02 and
    						// stops until the next chunk.
    						mOutIdx_ = nFrameStart;
							return;    						
    					}
    				}
    			}
    			nLen = ringSize();
    		}
    	}    		
    }
    
    /**
     * Sends framed 0xff and waits for the single-byte answer handled in processBluetoothData.
     * run() repeats this on each timeout.
     */
    public void getMode()
    {
    	sendCommandToGo3((byte) 0xff, null, true);
    	setState(IDeviceStateChange.Go3State.STATE_DEVICE_GETMODE);
    	mCheckState_.postDelayed(this, 1000);
    }
    public int getMaximumRPM()
    {
    	return ((mDB_ != null) ? mDB_.getMaximumRPM() : 0);     		        	
    }
    public long getEngineTime()
    {
    	return ((mDB_ != null) ? mDB_.getEngineTime() : 0);     		            	
    }
    public long getEngineCount()
    {
    	// Reports twice the count held by Go3DB.
    	return ((mDB_ != null) ? mDB_.getEngineCount()*2 : 0);     		            	    	
    }
    /**
     * Computes 60 times the undoubled count, divided by the time with integer division, for
     * example 3000 * 60 / 60 = 3000. A zero time returns 0.
     */
    public long getRealAvgRPM()
    {
    	if(mDB_ != null)
    	{
    		long tmp = mDB_.getEngineCount();
    		long time = mDB_.getEngineTime();
    		if(time > 0)
    			return 60* tmp / time;    		    	
    	}
    	return 0;    	
    }
    public String getVersion()
    {
    	return ((mDB_ != null) ? mDB_.getVersion() : "");     		        	    	
    }
    public void sendResetKeepData()
    {
    	sendCommandToGo3((byte) 0x0b,null,true);
    }
    /**
     * Sends framed 0x0d only when Go3DB builds a payload; setAdjFuelData below updates Go3DB
     * without sending.
     */
    public void sendAdjFuelData(ArrayList<Byte> adjitems,int value)
    {
    	if(mDB_ != null)
    	{
    		byte[] byData = mDB_.getAdjFuelData(adjitems,value);
    		if(byData != null)
    			sendCommandToGo3((byte) 0x0d,byData,true);
    	}
    }
    public void sendGetKeepdata() 
    {
    	sendCommandToGo3((byte) 0x0a,null,true);		
	}
    public void setAdjFuelData(ArrayList<Byte> adjitems,int value)
    {
    	if(mDB_ != null)
    		mDB_.setAdjFuelData(adjitems,value);
    }
    /**
     * The payload is sent whatever getAdjCutFuel returns. A null payload produces a command-only
     * frame.
     */
    public void sendAdjCutFuelData(int cutfuel)
    {
    	if(mDB_ != null)
    	{
    		byte[] byData = mDB_.getAdjCutFuel(cutfuel);
    		sendCommandToGo3((byte) 0x0e,byData,true);
    	}
    }
    public void setAdjCutFuel(int cutfuel)
    {
    	if(mDB_ != null)
    		mDB_.setAdjCutFuel(cutfuel);
    }
    public void sendAdjMinFuelData(int minfuel)
    {
    	if(mDB_ != null)
    	{
    		byte[] byData = mDB_.getAdjMinFuel(minfuel);
    		sendCommandToGo3((byte) 0x10,byData,true);
    	}
    }
    public void setAdjMinFuel(int minfuel)
    {
    	if(mDB_ != null)
    		mDB_.setAdjMinFuel(minfuel);
    }   
    public void setGCMID(String id)
    {
    	mGCMID_ = id;
    }
    public String getGCMID()
    {
    	return mGCMID_;
    }
    /**
     * Type 0 sends 0x06 and type 1 sends 0x09; any other type sends nothing.
     */
    public void sendBurn(byte type)
    {
    	switch(type)
    	{
    	case 0://burn normal
       		sendCommandToGo3((byte) 0x06,null,true);
       		break;	    	
    	case 1://burn range
       		sendCommandToGo3((byte) 0x09,null,true);
    		break;
    	}
    }
    /**
     * Sends framed 0x0f with the single given byte, then clears the local timer data; mDB_ must
     * already exist.
     */
    public void sendResetTimer(byte fakerange)
    {
    	byte[] bydata = new byte[] {fakerange};
   		sendCommandToGo3((byte) 0x0f,bydata,true);
   		mDB_.resetTimer();
    }
    /**
     * Sends the same framed 0x02 command as sendWriteFirmwareCommand.
     */
    public void setBootloaderMode()
    {
    	sendCommandToGo3((byte) 0x02,null,true);
    }
    /**
     * Sends the same framed 0x01 command used by the version step.
     */
    public void eraseGO3Device()
    { 
    	sendCommandToGo3((byte) 0x01,null,true);
    }    
    /**
     * mState_ is assigned directly, not through setState, so the listener is not told about
     * UNKNOW. getMode then reports the change from UNKNOW to GETMODE.
     */
    public void resetGO3()
    {
    	//reset device
    	sendCommandToGo3((byte) 0x03,null,true);
    	mState_ = IDeviceStateChange.Go3State.STATE_UNKNOW;
    	// Mode detection starts again, so earlier unanswered reads no longer count.
    	mRetryGetData_ = 0;
    	getMode();
    }
    public void sendWriteFirmwareCommand()
    {
    	//write data
    	sendCommandToGo3((byte) 0x02,null,true);
    }
    /**
     * Writes raw firmware bytes unframed. The device's answers come back through the boot-mode
     * branch of processBluetoothData.
     */
    public void writeOneFirmware(byte[] data)
    {
    	mConnector_.Write(data);
    }
    /**
     * Sends framed 0x09 with the payload Go3DB reads from the stream.
     */
    public void burnAllFile(DataInputStream di) throws IOException
    {
    	if(mDB_ != null )
    	{
    		byte[] tmp = mDB_.getBurnFile(di); 
    		sendCommandToGo3((byte) 0x09,tmp,true);
    	}
    }
    public Go3DB.TimerData createTimerDataInstance()
    {
    	return mDB_.createTimerDatgaInstance();
    }
    /**
     * Returns false and drops the push when no IGCM listener is set. The listener is copied first
     * so the posted task keeps the one seen here.
     */
    public boolean receiveGameGCM(final int gcmtype,final Bundle bd)
    {
    	boolean bRtn = false;
    	final IGCMDataIn gcm = IGCM;
    	if(gcm != null)
    	{
    		// Pushes arrive on the push service's worker thread; the screen takes them on the main one.
    		mCheckState_.post(new Runnable() { public void run() { gcm.onGCMData(gcmtype, bd); } });
    		bRtn = true;
    	}    	    	
    	return bRtn;    	
    }	
	/**
	 * Blocks the calling thread through network requests and sleeps. Success is a JSON "success"
	 * value above 0, which marks the app registered and returns. A null reply or a reply without
	 * that key is retried. An interrupt restores the flag and stops retrying.
	 */
	public void register(final Context context, final String name,
            final String address,final String phonenumber,final String ptype, final String regID) 
	{
	        long backoff = BACKOFF_MILLI_SECONDS + mRandom_.nextInt(1000);
	        for (int i = 1; i <= MAX_ATTEMPTS; i++) 
	        {
	    	    //register on our server
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("regID",regID));
				params.add(new BasicNameValuePair("name",name));
				params.add(new BasicNameValuePair("address",address));
				params.add(new BasicNameValuePair("ptype",ptype));
				params.add(new BasicNameValuePair("phonenumber",phonenumber));
	        	
				JSONParser jsonParser = new JSONParser();
				JSONObject json = jsonParser.makeHttpRequest("https://www.gcmserver.example/gcm/gcmreg.php", "POST", params);
				if(json != null)
				{
					try
					{
						int nRtn = json.getInt("success");
						if(nRtn > 0)
						{
							GCMRegistrar.setRegisteredOnServer(context, true);
							return;
						}
					}
					catch(JSONException e)
					{
						
					}
				}
	            if (i == MAX_ATTEMPTS) 
	            {
	                break;
	            }
	            try 
	            {	         
	                Thread.sleep(backoff);
	            } 
	            catch (InterruptedException e) 
	            {
	                Thread.currentThread().interrupt();
	                break;
	            }
	            backoff *= 2;
	        }
	}
	 /**
	  * Makes one attempt with only regID, and clears the registered flag only when "success" is
	  * above 0.
	  */
	 public void unregister(final Context context, final String regID)
	 {
		 int nRtn;
		 
	    	//unregister from our own server
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("regID",regID));
			JSONParser jsonParser = new JSONParser();
			JSONObject json = jsonParser.makeHttpRequest("https://www.gcmserver.example/gcm/gcmreg.php", "POST", params);
	    	if(json != null)
	    	{
				try {
					nRtn = json.getInt("success");
				
					if(nRtn > 0)
					{
						GCMRegistrar.setRegisteredOnServer(context, false);
					}
				
				} catch (JSONException e) {
				}	    		
	    	}
	 }
	 /**
	  * True as soon as any network reports CONNECTED; false when there is no connectivity service
	  * or no networks.
	  */
	 public boolean isConnectingToInternet(){
		 
	        ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	          if (connectivity != null) 
	          {
	              NetworkInfo[] info = connectivity.getAllNetworkInfo();
	              if (info != null) 
	                  for (int i = 0; i < info.length; i++) 
	                      if (info[i].getState() == NetworkInfo.State.CONNECTED)
	                      {
	                          return true;
	                      }
	                 
	          }
	          return false;
	    }
	 /**
	  * Asks for GPS fixes with 0 ms and 0 m minimums, so every fix is delivered. It does nothing
	  * before initial().
	  */
	 public void registerGPSService()
	 {
		 if((mLM_ != null) && (mDB_ != null))
		 {
		     mLM_.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);				   
		 }		    		 
	 }
	 public void unregisterGPSService()
	 {
		 if(mLM_ != null)
			 mLM_.removeUpdates(this);
	 }
	 public boolean isGPSReady()
	 {
		 boolean bRtn = false;		 
		 bRtn = mLM_.isProviderEnabled(LocationManager.GPS_PROVIDER);		
		 return bRtn;
	 }
	/**
	 * Go3DB converts each fix before it reaches IDataIn.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		if((mDB_ != null) && (IDataIn != null))
		{
			IDataIn.onGPS(mDB_.parserGPSData(location));
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	/**
	 * Fires one second after a request that no reply cancelled. The fifth consecutive timeout sets
	 * RETRYOUT and stops. Earlier ones repeat the step for the current state, which re-arms the
	 * timeout. For example, an unanswered version request is sent five times in all, then gives
	 * up.
	 */
	@Override
	public void run() 
	{
		synchronized(this) 
		{
			// Drops any duplicate post of this runnable before the step re-arms it.
			mCheckState_.removeCallbacks(this);						
			mRetryGetData_++;
			if(mRetryGetData_ >= 5)
			{
				setState(IDeviceStateChange.Go3State.STATE_DEVICE_GETDATA_RETRYOUT);
			}
			else
			{
				switch(mState_)
				{
				case STATE_DEVICE_GETMODE:
					{
						getMode();						
					}
					break;
				case STATE_DEVICE_GETDATA_VERSION:
					stepGetVersion();
					break;
				case STATE_DEVICE_GETDATA_FUEL:
					stepGetFuel();
					break;
				case STATE_DEVICE_GETDATA_SETTING:
					stepGetSetting();
					break;
				case STATE_DEVICE_GETDATA_KEEP:
					stepGetKeep();
					break;
				default:
					break;
				}
			}
		}
	}	
}
