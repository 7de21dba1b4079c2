/*
 * Turns big-endian byte packets from a Go3 device into one shared set of runtime, setting,
 * keep-data, fuel-table and lap records, and converts Android GPS fixes into the same object. It
 * also builds outgoing byte packets from edited values, keeps a SharedPreferences copy of the
 * settings, and writes and reads a stream layout. saveGo3Data writes that layout, and
 * getSettingFromFile, getPreviewFuelPecentage and getBurnFile read it back by skipping fields in
 * the same order. mSetting_.RPMStepType decides how the 80-entry fuel table is grouped (1, 2 or 4
 * raw entries per visible step), so settings should be parsed before the fuel helpers are used.
 */
package com.solladex.go3;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Go3DB {
	/**
	 * Four raw version bytes. They are written first by both save methods and shown by getVersion.
	 */
	private byte mVersion_[] = new byte[4];
	/**
	 * Each parser overwrites and returns these same instances, so callers that keep a returned
	 * object see later packets change it.
	 */
	private RuntimeData 	mCurrentRData_ 	= new RuntimeData();
	private SettingData		mSetting_		= new SettingData();
	private KeepData		mKeepData_		= new KeepData();
	private FuelData		mFuelData_		= new FuelData();
	private GPSData			mCurrentGPSData_= new GPSData();
	private TimerData       mTimerData_     = new TimerData();
	
	/**
	 * Reads 13 bytes starting at index. The tick is a 4-byte big-endian value, and the long
	 * arithmetic keeps high values positive. The fuel fields are 16-bit raw values times 0.8/1000,
	 * so raw 1250 gives 1.0. Voltage is a tenth of its byte, so 125 gives 12.5.
	 */
	public RuntimeData parserRuntimeData(byte[]data, int index){
		mCurrentRData_.Timetick		= data[index++] & 0xFF;
		mCurrentRData_.Timetick		= mCurrentRData_.Timetick * 16777216;
		mCurrentRData_.Timetick		+= (data[index++] & 0xFF)* 65536;
		mCurrentRData_.Timetick		+= (data[index++] & 0xFF)* 256;
		mCurrentRData_.Timetick     += (data[index++] & 0xFF);
		mCurrentRData_.RPM			= (data[index++] & 0xFF)* 256;
		mCurrentRData_.RPM	    	+= (data[index++] & 0xFF);
		mCurrentRData_.OFuel		= (float) ((data[index++] & 0xFF)* 256 + (data[index++] & 0xFF)) * 0.8F / 1000F;
		mCurrentRData_.RFuel		= (float) ((data[index++] & 0xFF)* 256 + (data[index++] & 0xFF)) * 0.8F / 1000F;
		mCurrentRData_.AFule		= (data[index++] & 0xFF);
		mCurrentRData_.Voltage		= (float) (data[index++] & 0xFF) * 1.0F / 10.0F;
		mCurrentRData_.Status		= data[index++];
		return mCurrentRData_;
	}
	
	/**
	 * Speed from Location is in m/s and times 3.6 becomes km/h, so 10 m/s is stored as 36.
	 */
	public GPSData parserGPSData(Location lt){
		mCurrentGPSData_.Latitude	= lt.getLatitude();
		mCurrentGPSData_.Longitude	= lt.getLongitude();
		mCurrentGPSData_.Altitude	= lt.getAltitude();
		mCurrentGPSData_.GPSSpeed	= lt.getSpeed() * 3.6f;
		mCurrentGPSData_.GPSAccuracy= lt.getAccuracy();
		return mCurrentGPSData_;
	}

	/**
	 * Reads 6 bytes and leaves FuelPWD untouched, so it keeps its constructor default unless it is
	 * set elsewhere.
	 */
	public void parserSettingData(byte[]data,int index){
		mSetting_.CrankType		= data[index++];
		mSetting_.RPMStepType	= data[index++];
		mSetting_.CutRPM	    = (data[index++] & 0XFF) * 256;
		mSetting_.CutRPM 	    += (data[index++] & 0XFF);
		mSetting_.CutAddCount	= (data[index++] & 0XFF) * 256;
		mSetting_.CutAddCount	+= (data[index++] & 0XFF);
	}
	
	/**
	 * The 4-byte engine count is optional. When the packet is too short for it, the previous count
	 * stays as it was.
	 */
	public void parserKeepData(byte[]data,int index){
		mKeepData_.MaxRPM			= (data[index++] & 0XFF) * 256;
		mKeepData_.MaxRPM	 		+= (data[index++] & 0XFF);
		mKeepData_.TotalEnginetime 	= (data[index++] & 0XFF) * 16777216L;
		mKeepData_.TotalEnginetime 	+= (data[index++] & 0XFF)* 65536;
		mKeepData_.TotalEnginetime 	+= (data[index++] & 0XFF)* 256;
		mKeepData_.TotalEnginetime	+= (data[index++] & 0XFF);
		if(data.length >= (index + 4)){
			mKeepData_.TotalEngineCount = (data[index++] & 0XFF) * 16777216L;
			mKeepData_.TotalEngineCount += (data[index++] & 0XFF)* 65536;
			mKeepData_.TotalEngineCount += (data[index++] & 0XFF)* 256;
			mKeepData_.TotalEngineCount += (data[index++] & 0XFF);
		}
	}
	
	/**
	 * Consumes 84 bytes: two 16-bit values followed by 80 single-byte table entries.
	 */
	public void parserFuelData(byte[]data,int index){
		mFuelData_.CutAddFuel	    = (data[index++] & 0XFF) * 256;
		mFuelData_.CutAddFuel		+= (data[index++] & 0XFF);
		mFuelData_.MinFuel	    	= (data[index++] & 0XFF) * 256;
		mFuelData_.MinFuel	    	+= (data[index++] & 0XFF);
		for(int i = 0; i<80; i++){
			mFuelData_.AdditionalPercentage[i] = (data[index++] & 0XFF);
		}
	}
	
	/**
	 * Reads a 4-byte tick followed by a signed lap byte. Lap bytes of 0x80 and above arrive
	 * negative, so updateTimer stores no tick for them.
	 */
	public TimerData parserLapData(byte[]data, int index){
		long tick = data[index++] & 0xFF;
		tick      = tick * 16777216;
		tick      += (data[index++] & 0xFF)*65536;
		tick      += (data[index++] & 0xFF)*256;
		tick      += (data[index++] & 0xFF);
		byte lap  = data[index++];
		mTimerData_.updateTimer(lap, tick);
		return mTimerData_;	
	}
	
	public void parserVersion(byte[]data, int index){
		for(int i=0; i<4; i++){
			mVersion_[i] = data[index++];
		}
	}
			
	/**
	 * Keeps only the last raw entry of each group. With factor 2 it returns 40 values taken from
	 * indices 1, 3, …, 79. With factor 4 it returns 20 values taken from 3, 7, …, 79.
	 */
	public int[] getFuelPercentage()
	{
		int nFactor;
		if(mSetting_.RPMStepType == (byte) 0x00)
			nFactor = 1;
		else if(mSetting_.RPMStepType == (byte) 0x01)
			nFactor = 2;
		else
			nFactor = 4;
		
		int nCnt   = mFuelData_.AdditionalPercentage.length/nFactor;
		int[] nRtn = new int[nCnt];
		for(int i=0; i<nCnt; i++)
		{
			nRtn[i] = mFuelData_.AdditionalPercentage[(i+1)*nFactor-1];
		}
		
		return nRtn;
	}
	
	/**
	 * Offsets match saveGo3Data. It skips 5 (version and crank type), reads the step type and
	 * CutRPM, skips CutAddCount, reads FuelPWD, then skips CutAddFuel and MinFuel.
	 */
	public PreviewFuelPecentage getPreviewFuelPecentage(DataInputStream input) throws IOException
	{
		PreviewFuelPecentage tmp = new PreviewFuelPecentage();
		
		input.skipBytes(5);
		byte rpmStepType = input.readByte();
		tmp.CutRPM = input.readInt();
		input.skipBytes(4);
		tmp.FuelPWD = input.readInt();
		input.skipBytes(8);
		
		//Read fuel pecentage
		int len = input.readInt();
		// Bounding the count to the table size keeps a damaged length from allocating a huge
		// array.
		if(len < 0 || len > mFuelData_.AdditionalPercentage.length)
			throw new IOException("Invalid fuel percentage count: " + len);
		int nAll[] = new int[len];
		for(int i=0; i< len; i++)
		{
			nAll[i] = input.readInt();
		}
		
		int nFactor;
		if(rpmStepType == (byte) 0x00){
			nFactor = 1;
			tmp.RPMStep = 250;
		}
		else if(rpmStepType == (byte) 0x01){
			nFactor = 2;
			tmp.RPMStep = 500;
		}
		else{
			nFactor = 4;
			tmp.RPMStep = 1000;
		}
		
		// Uses the same last-of-group sampling as getFuelPercentage, but follows the step type
		// stored in the file and not the current setting.
		int nCnt   = len / nFactor;
		tmp.AP = new int[nCnt];
		for(int i=0; i<nCnt; i++)
		{
			tmp.AP[i] = nAll[(i+1) * nFactor -1];
		}
		
		return tmp;
	}
	
	public SettingData getSettingFromFile(DataInputStream input) throws IOException
	{
		SettingData tmp = new SettingData();
		input.skipBytes(4);
		tmp.CrankType  = input.readByte();
		tmp.RPMStepType= input.readByte();
		tmp.CutRPM     = input.readInt();
		tmp.CutAddCount= input.readInt();
		
		return tmp;
	}
	
	/**
	 * Values are stored as strings because setSettingToDBAndSendToGo3 reads them with getString
	 * and parses them. commit writes synchronously.
	 */
	public void setSettingToSharedPreferenceFile(SharedPreferences prefs)
	{
		if(mSetting_ == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cranktype", Byte.toString(mSetting_.CrankType));
		editor.putString("rpmstep", Byte.toString(mSetting_.RPMStepType));
		editor.putString("cutrpm", Integer.toString(mSetting_.CutRPM));
		editor.putString("cutaddcount", Integer.toString(mSetting_.CutAddCount));
		editor.commit();				
	}
	
	/**
	 * Returns null when the stored preferences equal the current settings. Otherwise it adopts
	 * them and returns an 8-byte packet. Non-numeric preference strings make the parse throw
	 * NumberFormatException.
	 */
	public byte[] setSettingToDBAndSendToGo3(SharedPreferences prefs)
	{	
		byte[] byRtn = null;
		
		if(mSetting_ == null)
			return byRtn;
		
		SettingData tmpset = new SettingData();
		tmpset.CrankType = Byte.parseByte(prefs.getString("cranktype", "0"));
		tmpset.RPMStepType = Byte.parseByte(prefs.getString("rpmstep", "0"));
		tmpset.CutRPM = Integer.parseInt(prefs.getString("cutrpm", "8500"));
		tmpset.CutAddCount = Integer.parseInt(prefs.getString("cutaddcount", "100"));		
		
		if(tmpset.CrankType != mSetting_.CrankType
			|| tmpset.RPMStepType != mSetting_.RPMStepType
			|| tmpset.CutRPM != mSetting_.CutRPM
			|| tmpset.CutAddCount != mSetting_.CutAddCount)
		{
			mSetting_.CrankType = tmpset.CrankType;
			mSetting_.RPMStepType = tmpset.RPMStepType;
			mSetting_.CutRPM = tmpset.CutRPM;
			mSetting_.CutAddCount = tmpset.CutAddCount;
			
			byRtn = new byte[8];
			byRtn[0] = mSetting_.CrankType;
			byRtn[1] = mSetting_.RPMStepType;
			// High and low byte split, so 8500 becomes 33 and 52 (33*256 = 8448, remainder 52).
			byRtn[2] = (byte) (mSetting_.CutRPM/256);
			byRtn[3] = (byte) (mSetting_.CutRPM % 256);
			byRtn[4] = (byte) (mSetting_.CutAddCount / 256);
			byRtn[5] = (byte) (mSetting_.CutAddCount % 256);
			byRtn[6] = (byte) 0x00;
			byRtn[7] = (byte) 0x00;
		}
		
		return byRtn;
	}
	
	/**
	 * The field order here is the contract the file readers depend on, and it must be changed
	 * together with them.
	 */
	public void saveGo3Data(DataOutputStream output) throws IOException
	{		
		output.write(mVersion_);
		
		//Write setting data
		output.writeByte(mSetting_.CrankType);
		output.writeByte(mSetting_.RPMStepType);
		output.writeInt(mSetting_.CutRPM);
		output.writeInt(mSetting_.CutAddCount);
		output.writeInt(mSetting_.FuelPWD);
		
		//Write fuel data
		output.writeInt(mFuelData_.CutAddFuel);
		output.writeInt(mFuelData_.MinFuel);
		//Write fuel additonal pecentage
		int cnt = mFuelData_.AdditionalPercentage.length;
		output.writeInt(cnt);
		for(int i=0; i<cnt;i++)
		{
			output.writeInt(mFuelData_.AdditionalPercentage[i]);
		}		
	}
	
	public void saveLapData(DataOutputStream output) throws IOException {
	    output.write(mVersion_);
	    mTimerData_.saveToFile(output);
	}
	
	/**
	 * Returns null for an empty list. Otherwise byte 0 holds the adjustment, followed by every raw
	 * table index covered by each visible step. With factor 2 and item 3, the packet is [adj, 6,
	 * 7].
	 */
	public byte[] getAdjFuelData(ArrayList<Byte> adjitems, int adjvalue)
	{
		byte[] byRtn = null;
		
		int nCnt = adjitems.size();
		if(nCnt == 0)
			return byRtn;
		
		int nFactor;
		if(mSetting_.RPMStepType == (byte) 0x00)
			nFactor = 1;
		else if(mSetting_.RPMStepType == (byte) 0x01)
			nFactor = 2;
		else
			nFactor = 4;
		
		byRtn = new byte[nCnt * nFactor + 1];
		byRtn[0] = (byte) adjvalue;
		int nDIdx = 1;
		for(int i = 0;i<nCnt; i++)
		{
			byte idx = adjitems.get(i);
			for(int j = 0;j<nFactor;j++)
			{
				byRtn[nDIdx++] = (byte)(idx * nFactor + j);
			}
		}
		
		return byRtn;
	}
	
	/**
	 * Applies the same change locally. Each group is set to its last entry plus adjvalue, so with
	 * factor 4, item 2, entry 11 equal to 5 and adj 3, entries 8 to 11 all become 8.
	 */
	public void setAdjFuelData(ArrayList<Byte> adjitems, int adjvalue)
	{		
		int nCnt = adjitems.size();
		int nFactor;
		if(mSetting_.RPMStepType == (byte) 0x00)
			nFactor = 1;
		else if(mSetting_.RPMStepType == (byte) 0x01)
			nFactor = 2;
		else
			nFactor = 4;
		
		for(int i = 0;i<nCnt; i++)
		{
			byte idx = adjitems.get(i);
			int nLastValue = mFuelData_.AdditionalPercentage[(idx+1)*nFactor - 1];
			
			int value = nLastValue;
			value += adjvalue;			
			
			for(int j = 0;j<nFactor;j++)
			{
				mFuelData_.AdditionalPercentage[idx * nFactor + j] = value;
			}
		}
	}
	
	/**
	 * Maps a percentage to a raw value of 18 per percent. 50 gives 900, sent as bytes 3 and 132.
	 * Integer division truncates.
	 */
	public byte[] getAdjCutFuel(int cutfuel)
	{
		byte[] byRtn = new byte[2];
		int nReal = cutfuel * 1800/ 100;
		byRtn[0] = (byte) (nReal/256);
		byRtn[1] = (byte) (nReal%256);
		
		return byRtn;
	}
	
	/**
	 * Maps a percentage onto the range 1250 to 5000. 40 gives 1500 + 1250 = 2750, sent as bytes 10
	 * and 190.
	 */
	public byte[] getAdjMinFuel(int minfuel)
	{
		byte[] byRtn = new byte[2];
		int nReal = minfuel * 3750 /100 + 1250;
		byRtn[0] = (byte) (nReal/256);
		byRtn[1] = (byte) (nReal%256);
		
		return byRtn;
	}
	
	public void setAdjCutFuel(int cutfuel)
	{
		int nReal = cutfuel * 1800/ 100;
		mFuelData_.CutAddFuel = nReal;
	}
	
	public void setAdjMinFuel(int minfuel)
	{
		int nReal = minfuel * 3750 /100 + 1250;
		mFuelData_.MinFuel = nReal;
	}
	
	public int getRPMStep()
	{
		int nRet = 250;
		if(mSetting_ != null)
		{
			if(mSetting_.RPMStepType == 0x00)
			{
				nRet = 250;
			}
			else if(mSetting_.RPMStepType == 0x01)
			{
				nRet = 500;
			}
			else
			{
				nRet = 1000;
			}
		}
		
		return nRet;
	}
	
	public int getCutRPM()
	{
		return (mSetting_ != null)?(mSetting_.CutRPM):9000;
	}
	
	public int getCutFuel()
	{
		// Inverse of the cut-fuel scaling, so 900 reads back as 50. Values that were truncated on
		// the way in do not round-trip exactly.
		return (mFuelData_ != null)?(mFuelData_.CutAddFuel * 100/1800):0;
	}
	
	public int getMinFuel()
	{
		// Inverse of the min-fuel scaling, so 2750 gives (1500*100)/3750 = 40.
		return (mFuelData_ != null)?((mFuelData_.MinFuel- 1250) * 100/3750):0;
	}
	
	public int getFuelPWD()
	{
		return (mSetting_ != null)?(mSetting_.FuelPWD):1234;
	}
	
	public String getVersion()
	{
		String version;    
		version = String.format("%02d.%02d.%02d.%02d", mVersion_[0], mVersion_[1], mVersion_[2], mVersion_[3]);
		return version;
	}
	
	/**
	 * Rebuilds a 92-byte image from a saved file. Bytes 0–11 hold the settings and fuel values as
	 * bytes or high/low pairs. Bytes 12–91 hold up to 80 table entries, each cut to its low byte.
	 */
	public byte[] getBurnFile(DataInputStream input) throws IOException
	{
		int tmp;
		byte[] bydata = new byte[92];
		
		byte[] versions = new byte[4];
		input.read(versions);		
		//Read setting data
		bydata[0] = input.readByte(); //crank type
		bydata[1] = input.readByte(); //rpm type
		tmp = input.readInt();		 //cut rpm
		bydata[2] = (byte) (tmp/256);
		bydata[3] = (byte) (tmp%256);
		tmp = input.readInt();        //cut add count
		bydata[4] = (byte) (tmp/256);
		bydata[5] = (byte) (tmp%256);
		tmp = input.readInt();        //fuel pwd
		bydata[6] = (byte) (tmp/256);
		bydata[7] = (byte) (tmp%256);	
		tmp = input.readInt();		 //cut add fuel
		bydata[8] = (byte) (tmp/256);
		bydata[9] = (byte) (tmp%256);
		tmp = input.readInt();       //min fuel
		bydata[10] = (byte) (tmp/256);
		bydata[11] = (byte) (tmp%256);		
		
		//Read fuel additional percentage
		tmp= input.readInt();
		// The second bound stops writing at the end of the image. Any entries past 80 are left
		// unread in the stream.
		for(int i=0; i<tmp && 12 + i < bydata.length;i++)
		{
			int tmp1= input.readInt();
			bydata[12 + i] = (byte) tmp1;
		}
		
		return bydata;
	}
	
	public int getMaximumRPM()
	{
		return (mKeepData_ != null)?(mKeepData_.MaxRPM):0;
	}
	
	public long getEngineTime()
	{
		return (mKeepData_ != null)?(mKeepData_.TotalEnginetime):0;
	}
	
	public long getEngineCount()
	{
		return (mKeepData_ != null)?(mKeepData_.TotalEngineCount):0;
	}
	
	public void resetTimer()
	{
		if(mTimerData_ != null)
			mTimerData_.reset();
	}
	
	/**
	 * TimerData is an inner class, so a new instance needs an outer Go3DB. This one is separate
	 * from mTimerData_.
	 */
	public TimerData createTimerDatgaInstance()
	{
		return new TimerData();
	}
	
	/**
	 * All record classes are non-static inner classes, so creating one needs a Go3DB instance.
	 */
	public class RuntimeData
	{
		public long Timetick;
		public int	RPM;
		public float OFuel;
		public float RFuel;
		public int AFule;
		public float Voltage;
		public byte Status;
		public RuntimeData(){
			Timetick = 0;
			RPM	     = 0;
			OFuel	 = 0;
			RFuel	 = 0;
			AFule	 = 0;
			Voltage  = 0;
			Status	 = 0;
		}
	}
	
	public class SettingData
	{
		public byte CrankType;
		public byte RPMStepType;
		public int CutRPM;
		public int CutAddCount;
		public int FuelPWD;
		
		public SettingData(){
			CrankType	 = 0;
			RPMStepType	 = 0;
			CutRPM	     = 0;
			CutAddCount	 = 0;
			FuelPWD      = 1234;
		}
	}
	
	public class KeepData
	{
		public int MaxRPM;
		public long TotalEnginetime;
		public long TotalEngineCount;
		
		public KeepData(){
			MaxRPM	 		 = 0;
			TotalEnginetime  = 0;
			TotalEngineCount = 0;
		}
	}
	
	public class FuelData
	{
		public int CutAddFuel;
		public int MinFuel;
		/**
		 * Fixed at 80 entries. Every grouping factor divides it evenly.
		 */
		public int[] AdditionalPercentage;
		public FuelData(){
			CutAddFuel		  = 0; 
			MinFuel           = 0;
			AdditionalPercentage = new int[80];
		}
	}
	
	public class PreviewFuelPecentage
	{
		public int CutRPM;
		public int FuelPWD;
		public int RPMStep;
		public int[] AP;
	}
	
	/**
	 * Indexes by lap number from 0 to 127. Lap 0 marks the start tick, and each later lap's time
	 * is its tick minus the previous lap's tick. It also tracks the best (smallest) lap time.
	 */
	public class TimerData {
	    
	    private long mRawData_[];
	    private long mLapData_[];
	    private int  mMaxRPM_[];
	    private int  mMinRPM_[];
	    private int  mCurrentLap_;
	    private int  mBestLap_;
	    private long mBestTime_;
	    
	    TimerData(){
	        mRawData_ = new long[128];
	        mLapData_ = new long[128];
	        mMaxRPM_  = new int[128];
	        mMinRPM_  = new int[128];
	        mCurrentLap_ = -1;
	        mBestLap_ = -1;
	        mBestTime_ = Long.MAX_VALUE;
	        reset();  
	    }
	    
	    /**
	     * The log only reports a gap in lap numbers and does not stop the calculation. For
	     * example, ticks 1000 at lap 0 and 62500 at lap 1 give a lap 1 time of 61500.
	     */
	    public void updateTimer(int lap, long data){
	        if(lap < 128 && lap >= 0)
	            mRawData_[lap] = data;
	        if(lap >= 1){
	            if(lap != (mCurrentLap_+1))
	                Log.d("LapTimer", "Lost Lap");
	            mLapData_[lap] = mRawData_[lap] - mRawData_[lap - 1];
	            if(mLapData_[lap] < mBestTime_){
	                mBestTime_ = mLapData_[lap];
	                mBestLap_ = lap;
	            }
	        }
	        mCurrentLap_ = lap;
	    }
	   
	    public long getLapTime(int lap){
	        if(lap == -1)
	            lap = mCurrentLap_;
	        // -1 selects the current lap. Laps below 1 or beyond the current lap return
	        // Long.MIN_VALUE as a no-data marker.
	        return (lap > mCurrentLap_ || lap < 1)?Long.MIN_VALUE:mLapData_[lap];
	    }
	    
	    public long getLapDiffBest(int lap){
	        if(lap == -1)
	            lap = mCurrentLap_;
	        return (lap > mCurrentLap_ || lap < 1)?0:(mLapData_[lap]-mBestTime_);
	    }
	    
	    public long getLapTotalTime(int lap){
	        if(lap == -1)
	            lap = mCurrentLap_;
	        long total = 0;
	        // Sums lap times from lap 1 up to the requested lap. Lap 0 holds no duration.
	        for(int i=1; i<=lap; i++)
	            total += mLapData_[i];
	        return total;
	    }
	    
	    public int getCurrentLap(){
	        return mCurrentLap_;
	    }
	    
	    public int getBestLap(){
	        return mBestLap_;
	    }
	    
	    public long getBestLapTime(){
	        return mBestTime_;
	    }
	    
	    public int getMaxRPM(int lap)
	    {
	    	if(lap == -1)
	    		lap = mCurrentLap_;
	    	
	    	return mMaxRPM_[lap];
	    }
	    
	    public int getMinRPM(int lap)
	    {
	    	if(lap == -1)
	    		lap = mCurrentLap_;
	    	
	    	return mMinRPM_[lap];
	    }
	    
	    /**
	     * Needs at least one lap mark received, because the current lap starts at -1.
	     */
	    public void setCurrentLapRPM(int max, int min)
	    {
	    	mMaxRPM_[mCurrentLap_] = max;
	    	mMinRPM_[mCurrentLap_] = min;
	    }
	    
	    public boolean isDragStart(){
	        return mCurrentLap_ == 0;
	    }
	    
	    public boolean isDragEnd(){
	        return mCurrentLap_ >= 1;
	    }
	    
	    public float getDragTime(){
	        // Divides the tick difference between laps 0 and 1 by 1000, so ticks 1000 and 13500
	        // give 12.5.
	        return (mRawData_[1] - mRawData_[0])/1000.0f;
	    }
	    
	    public long getDragStart(){
	        return (mCurrentLap_ >= 0)?mRawData_[0]:0;
	    }
	    
	    /**
	     * Clears only the raw ticks and the counters. Stored lap times and RPM slots keep their
	     * values until they are overwritten.
	     */
	    public void reset(){
	        for(int i=0; i<128; i++)
	            mRawData_[i] = -1;
	        mCurrentLap_ = -1;
            mBestLap_ = -1; 
            mBestTime_ = Long.MAX_VALUE; 
	    }
	    
	    /**
	     * Each of the 128 slots takes 16 bytes: a long lap time, then the max and min RPM ints.
	     */
	    public void saveToFile(DataOutputStream output) throws IOException {
	        output.writeInt(mCurrentLap_);
	        output.writeInt(mBestLap_);
	        output.writeLong(mBestTime_);
	        for(int i=0; i<128; i++){
	            output.writeLong(mLapData_[i]);
	            output.writeInt(mMaxRPM_[i]);
	            output.writeInt(mMinRPM_[i]);
	        }
	    }
	    
	    /**
	     * Expects the stream layout from saveLapData, so it first consumes the four version bytes
	     * written before the timer data.
	     */
	    public void loadFromFile(DataInputStream input) throws IOException {
	        byte[] versions = new byte[4];
	        input.read(versions);	       	
	        mCurrentLap_ = input.readInt();
	        mBestLap_    = input.readInt();
	        mBestTime_   = input.readLong();
	        for(int i=0; i<128; i++){
	            mLapData_[i] = input.readLong();
	            mMaxRPM_[i]  = input.readInt();
	            mMinRPM_[i]  = input.readInt();
	        }
	    }
	    
	}
}
