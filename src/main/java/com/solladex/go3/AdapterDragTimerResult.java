/*
 * Backs a result list of drag timer runs, each holding elapsed time, velocity, distance and peak
 * RPM, and marks the fastest run. addData appends a run, updates the index of the lowest time and
 * notifies the list. getView formats each row and paints the best row red. A velocity or distance
 * equal to Float.MIN_VALUE is shown as a "none" string instead of a number.
 */
package com.solladex.go3;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDragTimerResult extends BaseAdapter {

	static class ViewHolder
	{
		TextView mNo;
		TextView mResult;
		TextView mVelocity;
		TextView mDistance;
		TextView mMaxRPM;
	}
	
	static class DragTimerData
	{
		float  mResult;
		float  mVelocity;
		float  mDistance;
		int    mMaxRPM;
	}
	
	private LayoutInflater mLayout_;

	 private ArrayList<DragTimerData> mItems_;
	 /**
	  * Index of the row with the lowest result, or -1 while no run has been added.
	  */
	 private int mBestPosition_ = -1;
	
	public AdapterDragTimerResult (LayoutInflater lf)
	{
		mLayout_ = lf;
		mItems_ = new ArrayList<DragTimerData>();
	}

	
	@Override
	public int getCount() {
		return mItems_.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems_.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mLayout_.inflate(
					R.layout.adapter_dragtimer_result, null);
			
			holder = new ViewHolder();
			
			holder.mNo = (TextView)convertView.findViewById(R.id.txt_dr_colno);
			holder.mResult = (TextView)convertView.findViewById(R.id.txt_dr_coltime);
			holder.mVelocity = (TextView)convertView.findViewById(R.id.txt_dr_colgpslastvelocity);
			holder.mDistance = (TextView)convertView.findViewById(R.id.txt_dr_colgpsedistance);
			holder.mMaxRPM = (TextView)convertView.findViewById(R.id.txt_dr_colmaxrpm);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		DragTimerData tmp = mItems_.get(position);
		// The row number is the zero-based position padded to two digits, e.g. position 3 shows
		// "03".
		holder.mNo.setText(String.format("%02d", position));
		
		holder.mResult.setText(String.format("%.3f", tmp.mResult));
		
		// Float.MIN_VALUE serves as the "no reading" marker; it is the smallest positive float,
		// not a negative number, so a real reading of that exact value would also show as none.
		if(tmp.mVelocity == Float.MIN_VALUE)
			holder.mVelocity.setText(convertView.getContext().getString(R.string.txt_dr_non));
		else
		    holder.mVelocity.setText(String.format("%f", tmp.mVelocity));
		
		if(tmp.mDistance == Float.MIN_VALUE)
			holder.mDistance.setText(convertView.getContext().getString(R.string.txt_dr_non));
		else
		    holder.mDistance.setText(String.format("%f", tmp.mDistance));
		
		holder.mMaxRPM.setText(String.format("%d", tmp.mMaxRPM));
		
		// The background is set in both branches because a reused row may still be red from
		// another position.
		if(position == mBestPosition_)
			convertView.setBackgroundColor(Color.RED);
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);
		
		return convertView;
	}

	/**
	 * Returns true when the new run becomes the best: the first run always does, and later runs
	 * only when strictly lower than the current best. Example: best 5.200 and new 4.900 gives a
	 * new best index and true; a tie at 5.200 keeps the earlier row and returns false.
	 */
	public boolean addData(float result, float velocity, float distance, int maxrpm)
	{
		boolean bRtn = false;
		
		if(mBestPosition_ >= 0)
		{
			if(result < mItems_.get(mBestPosition_).mResult)
			{
				// The size before the add equals the index the new item is about to take.
				mBestPosition_ = mItems_.size();
				bRtn = true;
			}
		}
		else
		{
			mBestPosition_ = 0;
			bRtn = true;
		}
			
		
		DragTimerData dtd = new DragTimerData();
		dtd.mResult = result;
		dtd.mVelocity = velocity;
		dtd.mDistance = distance;
		dtd.mMaxRPM   = maxrpm;
		
		mItems_.add(dtd);
		notifyDataSetChanged();
		
		return bRtn;
	}
}
