/*
 * Lists Bluetooth scan results, one row per BluetoothScanResultInfo, showing a coloured status
 * icon chosen from its type, an "alias(name)" label and its last-access text. Items only grow
 * through addItem until clear empties them. Both methods lock on the adapter and notify the list
 * inside the lock.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterBluetoothScanResult extends BaseAdapter {
	private ArrayList<BluetoothScanResultInfo> mItems_;
	private LayoutInflater mLF_;
	
	public AdapterBluetoothScanResult(LayoutInflater lf){
		mItems_ = new ArrayList<BluetoothScanResultInfo>();
		mLF_ = lf;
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
		// Ids are just positions, so they are reused after clear.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = mLF_.inflate(R.layout.adapter_bluetooth_scanresult,null);

			holder = new ViewHolder();
			holder.mType = (ImageView) convertView
					.findViewById(R.id.img_bs_type);
			holder.mName = (TextView) convertView
					.findViewById(R.id.txt_bs_Name);
			holder.mLastTime = (TextView) convertView
					.findViewById(R.id.txt_bs_LastTime);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		   
		BluetoothScanResultInfo tmp = mItems_.get(position);
		// Types 0, 1 and 2 pick the green, red and purple icons, and any other value falls back to
		// gray.
		if(tmp.mType == 0)
		{
			holder.mType.setImageResource(R.drawable.img_led_green);
		}
		else if(tmp.mType == 1)
		{
			holder.mType.setImageResource(R.drawable.img_led_red);
		}
		else if(tmp.mType == 2)
		{
			holder.mType.setImageResource(R.drawable.img_led_purple);
		}
		else
		{
			holder.mType.setImageResource(R.drawable.img_led_gray);
		}
		
		// For alias "Bike" and name "Dev1" the label reads "Bike(Dev1)".
		holder.mName.setText(String.format("%s(%s)", tmp.mAliasName,tmp.mName));
		holder.mLastTime.setText(tmp.mLastAccess);
		
		return convertView;
	}
	
	public void addItem(BluetoothScanResultInfo bsi){
		// Null entries are ignored rather than added.
		if(bsi != null)
		{
			synchronized (this) {  
				mItems_.add(bsi);
				this.notifyDataSetChanged();
			}
		}
	}
	
	public void clear(){
		if(mItems_ != null)
		{
			synchronized (this) {
				mItems_.clear();
				this.notifyDataSetChanged();
			}
		}
	}
	
	static class ViewHolder{
		ImageView mType;
		TextView mName;
		TextView mLastTime;
	}
}
