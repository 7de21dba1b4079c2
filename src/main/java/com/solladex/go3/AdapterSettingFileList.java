/*
 * Lists stored setting files with a mode LED, name, date, crank type, cut-off RPM and remark, plus
 * a checkbox per row for choosing files. Ticked items are kept in mChecked_, which the checkbox
 * listener fills and which getView and isChecked read back. setFiles must be called before rows
 * are built: until then mItems_ is null. getCount and getItem allow for that, but getView,
 * isChecked and clearAll assume a list. setFiles also drops every tick.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class AdapterSettingFileList extends BaseAdapter {
	
	static class ViewHolder
	{
		ImageView mType;
		TextView  mName;
		TextView  mDate;
		TextView  mCrank;
		TextView  mCutRPM;
		TextView  mRemark;
		CheckBox  mChecked;
	}
	
	private LayoutInflater mLayout_;
	private ArrayList<Go3SettingDataInfo> mItems_;
	// The ticked files, kept by item because a row's view is reused for other files.
	private HashSet<Go3SettingDataInfo> mChecked_ = new HashSet<Go3SettingDataInfo>();
	
	public AdapterSettingFileList(LayoutInflater lt){
		mLayout_ = lt;
		
	}

	@Override
	public int getCount() {
		return mItems_ == null ? 0 : mItems_.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems_ == null ? null : mItems_.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null)
		{
			convertView = mLayout_.inflate(R.layout.adapter_setting_filelist, null);
			
			holder = new ViewHolder();
			
			holder.mType = (ImageView)convertView.findViewById(R.id.imgType);
			holder.mName = (TextView)convertView.findViewById(R.id.txtSMFilename);
			holder.mDate = (TextView)convertView.findViewById(R.id.txtSMDate);
			holder.mCrank = (TextView)convertView.findViewById(R.id.txtCrankType);
			holder.mCutRPM = (TextView)convertView.findViewById(R.id.txtCutRPM);
			holder.mRemark = (TextView)convertView.findViewById(R.id.txtSMRemark);
			holder.mChecked = (CheckBox)convertView.findViewById(R.id.checkBox1);
			// The listener is attached once per inflated row. It reads its item from the checkbox
			// tag, so it follows whichever item the reused row currently shows.
			holder.mChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton bx, boolean checked)
				{
					if(checked)
						mChecked_.add((Go3SettingDataInfo)bx.getTag());
					else
						mChecked_.remove(bx.getTag());
				}
			});
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		Go3SettingDataInfo gsitem = mItems_.get(position);
		// The tag must be set before setChecked. setChecked fires the listener when the state
		// flips, and the listener must act on this row's item. Since the state comes from
		// mChecked_, that call only re-adds an item already present or removes one that is absent.
		holder.mChecked.setTag(gsitem);
		holder.mChecked.setChecked(mChecked_.contains(gsitem));
		
		int nMode = gsitem.getMode();
		// Mode 0 shows the green LED; any other mode shows red.
		if(nMode == 0)
		{
			holder.mType.setImageResource(R.drawable.img_led_green);
		}
		else
		{
			holder.mType.setImageResource(R.drawable.img_led_red);
		}
		
		holder.mName.setText(gsitem.getName());
		holder.mDate.setText(gsitem.getDate());
		holder.mRemark.setText(gsitem.getRemark());
		
		byte tmptype = gsitem.getCrankType();
		// Crank types 0 and 1 have their own strings; any other value falls through to the third
		// string.
		if(tmptype == 0)
		{
			holder.mCrank.setText(R.string.txt_fm_ct12m1);
		}
		else if(tmptype == 1)
		{
			holder.mCrank.setText(R.string.txt_fm_ct18m1);
		}
		else
		{
			holder.mCrank.setText(R.string.txt_fm_ct24m1);
		}
		// %5d pads the RPM to five characters, e.g. 9500 becomes " 9500RPM".
		holder.mCutRPM.setText(String.format("%5dRPM", gsitem.getCutRPM()));
		
		return convertView;
	}
	
	public boolean isChecked(int position)
	{
		// position must be a valid index into the list from setFiles.
		return mChecked_.contains(mItems_.get(position));
	}
	
	/**
	 * This empties the list passed to setFiles, which belongs to the caller; ticks stay in
	 * mChecked_.
	 */
	public void clearAll()
	{
		mItems_.clear();
		notifyDataSetChanged();
	}

	public void setFiles(ArrayList<Go3SettingDataInfo> fs) {
		mItems_ = fs;
		mChecked_.clear();
		notifyDataSetChanged();
	}
}
