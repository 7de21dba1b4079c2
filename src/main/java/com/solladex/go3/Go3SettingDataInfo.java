/*
 * Immutable holder for one stored setting's mode, file name, date, remark, crank-type byte and cut
 * RPM. All values are set once in the constructor and read back through getters.
 */
package com.solladex.go3;

public class Go3SettingDataInfo 
{
	private int mMode_;
	private String mFilename_;
	private String mDate_;
	private String mRemark_;
	private byte mCType_;
	private int mCutRPM_;
	
	public Go3SettingDataInfo(int md, String fname, String dt, String rk, byte type, int cutrpm)
	{
		mMode_=md;
		mFilename_=fname;
		mDate_=dt;
		mRemark_=rk;
		mCType_=type;
		mCutRPM_=cutrpm;
	}
	
	public int getMode()
	{
		return mMode_;
	}
	
	public String getName()
	{
		return mFilename_;
	}
	
	public String getDate()
	{
		return mDate_;
	}
	
	public String getRemark()
	{
		return mRemark_;
	}
	
	public byte getCrankType()
	{
		return mCType_;
	}
	
	public int getCutRPM()
	{
		return mCutRPM_;
	}
}
