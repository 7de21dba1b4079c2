/*
 * Plain record for one lap timer file entry: file name, time text, remark and mode.
 */
package com.solladex.go3;

public class LaptimerFileList {
    public String mFilename;
    public String mDataTime;
    public String mRemark;
    public int mMode;
}
