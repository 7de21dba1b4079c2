/*
 * Shows lap timer files, one row per LaptimerFileList entry with filename, date-time and remark.
 * The adapter keeps the caller's list by reference, so changes by the caller or by resetItems are
 * seen on both sides. resetItems clears that list without notifying, so the caller must call
 * notifyDataSetChanged to redraw. Rows are reused through a ViewHolder stored in the view's tag.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterLaptimerFileList extends BaseAdapter {
	
	private LayoutInflater mLayout_;
	private ArrayList<LaptimerFileList> mItems_;
	
	static class ViewHolder{
		TextView mFilename;
		TextView mDatetime;
		TextView mRemark;
	}
	
	public AdapterLaptimerFileList(LayoutInflater lf, ArrayList<LaptimerFileList> items )
	{
		mLayout_ = lf;
		mItems_ = items;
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
	public View getView(int position, View convertView, ViewGroup parentView ) {
		ViewHolder holder;
		// A new row is inflated only when the list has no recycled view to hand over; otherwise
		// the holder saved in its tag avoids repeating the findViewById lookups.
		if (convertView == null) {
			convertView = mLayout_.inflate(
					R.layout.adapter_laptimer_filelist, null);

			holder = new ViewHolder();
			
			holder.mFilename = (TextView) convertView
					.findViewById(R.id.txt_lp_colfilename);
			
			holder.mDatetime = (TextView) convertView
					.findViewById(R.id.txt_lp_coldatetime);
			
			holder.mRemark = (TextView) convertView
					.findViewById(R.id.txt_lp_remark);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		LaptimerFileList tmp =  mItems_.get(position);
		
		holder.mFilename.setText(tmp.mFilename);
		holder.mDatetime.setText(tmp.mDataTime);
		holder.mRemark.setText(tmp.mRemark);
		
		return convertView;
	}

	public void resetItems()
	{
		// This empties the caller's list too, since it is the same object.
		mItems_.clear();
		
	}
}
