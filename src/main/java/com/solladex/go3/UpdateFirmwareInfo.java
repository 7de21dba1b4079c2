/*
 * Holds a firmware update step label and its progress value. Only the progress can change after
 * construction.
 */
package com.solladex.go3;

public class UpdateFirmwareInfo {
	
	private String mStep_;
	private int mProgress_;
	
	public UpdateFirmwareInfo(String step, int pg) {
		
		mStep_ =step;
		mProgress_ =pg;
	}
	
	public String getStep() {
		return mStep_;
	}
	
	public int getProgress() {
		return mProgress_;
	}
	
	public void setProgress(int pg) {
		mProgress_ =pg;
	}

}
