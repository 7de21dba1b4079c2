/*
 * Plain record for one device row, filled in by the scan screen.
 */
package com.solladex.go3;

public class BluetoothScanResultInfo {
	public int			mType;
	public String 		mName;
	public String		mAliasName;
	public String		mMacAddress;
	public boolean		mIsBounded;
	public String		mLastAccess;
}
