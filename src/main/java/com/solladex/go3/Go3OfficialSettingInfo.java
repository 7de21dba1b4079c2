/*
 * Holds one setting record parsed from a JSON object. The constructor reads every field by key,
 * and the getters expose the values unchanged.
 */
package com.solladex.go3;

import org.json.JSONException;
import org.json.JSONObject;

public class Go3OfficialSettingInfo 
{
	private int		mSID_;
	private String	mBrand_;
	private String	mProduct_;
	private float	mStroke_;
	private String	mCam_;
	private String	mHeader_;
	private float	mMaxHP_;
	private float	mMaxTorque_;
	private int		mMHPAtRPM_;
	private int		mMTQAtRPM_;
	private String	mFileURL_;
	private boolean mIsChecked_;
	
	public Go3OfficialSettingInfo(JSONObject data)
	{
		// Fields are read in order. A missing or mistyped key throws and stops parsing there, so
		// that field and every later one keep their defaults (0, null or false), and the caller
		// gets no sign of the failure.
		try
		{
			mSID_=data.getInt("settingid");
			mBrand_=data.getString("brand");
			mProduct_=data.getString("product");
			mStroke_=(float)data.getDouble("stroke");
			mCam_=data.getString("cam");
			mHeader_=data.getString("header");
			mMaxHP_=(float)data.getDouble("maxhp");
			mMaxTorque_=(float)data.getDouble("maxtorque");
			mMHPAtRPM_=data.getInt("mhpatrpm");
			mMTQAtRPM_=data.getInt("mtqatrpm");
			mFileURL_=data.getString("g3sfile");
			// The flag starts false here and nothing in this class changes it.
			mIsChecked_=false;
		}
		catch(JSONException e)
		{
			
		}
	}
	
	public int getSID()
	{
		return mSID_;
	}
	
	
	public String getBrand()
	{
		return mBrand_;
	}
	
	public String getProduct()
	{
		return mProduct_;
	}
	
	public float getStroke()
	{
		return mStroke_;
	}
	
	public String getHeader()
	{
		return mHeader_;
	}
	
	public String getCam()
	{
		return mCam_;
	}
	
	public float getMaxHP()
	{
		return mMaxHP_;
	}
	
	public float getMaxTorque()
	{
		return mMaxTorque_;
	}
	
	public int getMHPAtRPM()
	{
		return mMHPAtRPM_;
	}
	
	public int getMTQAtRPM()
	{
		return mMTQAtRPM_;
	}
	
	public String getFileURL()
	{
		return mFileURL_;
	}
	
	public boolean isChecked()
	{
		return mIsChecked_;
	}
}
