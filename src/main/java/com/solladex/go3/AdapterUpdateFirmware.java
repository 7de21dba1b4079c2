/*
 * Shows firmware update steps, each row a status LED, step text and progress bar drawn from an
 * UpdateFirmwareInfo. The adapter keeps the caller's list by reference. setProgress writes a
 * percentage into one item and notifies the list, and getView then picks the LED colour from that
 * same value.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterUpdateFirmware extends BaseAdapter {
	
	static class ViewHolder
	{
		ImageView mType;
		TextView mStep;
		ProgressBar mProgress;
	}
	
	private ArrayList<UpdateFirmwareInfo> mItems_;
    private LayoutInflater mLayout_;
	
    public AdapterUpdateFirmware(ArrayList<UpdateFirmwareInfo> data, LayoutInflater lf)
    {
    	mItems_ = data;
    	mLayout_ = lf;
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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mLayout_.inflate(
					R.layout.adapter_updatefirm_step, null);

			holder = new ViewHolder();
			
			holder.mType = (ImageView) convertView
					.findViewById(R.id.imgState);
			
			holder.mStep = (TextView) convertView
					.findViewById(R.id.txtStep);
			
			holder.mProgress = (ProgressBar)convertView
					.findViewById(R.id.pgStep);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		UpdateFirmwareInfo info = mItems_.get(position);
		int pg = info.getProgress();
		// 0 shows gray, anything below 100 shows orange, and 100 or more shows green. Example: 45
		// shows orange; a negative value also lands on orange.
		if(pg == 0)
		{
			holder.mType.setImageResource(R.drawable.img_led_gray);
		}
		else if(pg < 100)
		{
			holder.mType.setImageResource(R.drawable.img_led_orange);
		}
		else
		{
			holder.mType.setImageResource(R.drawable.img_led_green);
		}
		
		holder.mStep.setText(info.getStep());
		
		holder.mProgress.setProgress(pg);
		
		return convertView;
	}
	
	/**
	 * pos must be a valid index. Notifying redraws every row so the new percentage and LED colour
	 * appear.
	 */
	public void setProgress(int pos, int percentage)
	{
		mItems_.get(pos).setProgress(percentage);
		notifyDataSetChanged();
	}
	

}
