/*
 * Backs an expandable list of official setting entries grouped under header strings. Group i takes
 * its title from header.get(i) and its children from data.get(i), so both lists must match in
 * length and order. Child rows show product, a zero-padded SID, stroke, header, cam, and peak
 * power and torque, each with the RPM where it is reached; group rows show only the header text.
 * Both lists are kept by reference, not copied.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class AdpaterOffiicalSetting extends BaseExpandableListAdapter {
	
	static class ViewHolder
	{
		TextView mProduct;
		TextView mSID;
		CheckBox mCheckBox;
		TextView mStroke;
		TextView mHeader;
		TextView mCam;
		TextView mMaxHP;
		TextView mMaxTorque;
	}
	
	private ArrayList<String> mHeaderList_;
	private ArrayList<ArrayList<Go3OfficialSettingInfo>> mItems_;
    private LayoutInflater mLayout_;
	
	public AdpaterOffiicalSetting(ArrayList<String> header, ArrayList<ArrayList<Go3OfficialSettingInfo>> data, 
			                    LayoutInflater lf)
	{
		mLayout_ = lf;
		mHeaderList_ = header;
		mItems_ = data;
	}

	@Override
	public Object getChild(int parentid, int childid) {
		// Both indexes must be in range; the outer list is indexed by group, the inner list by
		// child.
		return mItems_.get(parentid).get(childid);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are plain positions and repeat across groups, which is consistent with
		// hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null)
		{
			convertView = mLayout_.inflate(R.layout.adapter_filedownload, null);
			
			holder = new ViewHolder();
			
			holder.mProduct = (TextView)convertView
					.findViewById(R.id.txtProduct);
			
			holder.mSID = (TextView)convertView
					.findViewById(R.id.txtSID);
			
			holder.mStroke = (TextView)convertView
					.findViewById(R.id.txt_fd_stroke);
			
			holder.mHeader = (TextView)convertView
					.findViewById(R.id.txt_fd_header);
			
			holder.mCam= (TextView)convertView
					.findViewById(R.id.txt_fd_cam);
			
			holder.mMaxHP= (TextView)convertView
					.findViewById(R.id.txt_fd_maxhp);
			
			holder.mMaxTorque= (TextView)convertView
					.findViewById(R.id.txt_fd_maxtorque);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		Go3OfficialSettingInfo gsitem = mItems_.get(groupPosition).get(childPosition);
		
		holder.mProduct.setText(gsitem.getProduct());
		// The SID is padded to five digits after a fixed label, e.g. 42 becomes 00042.
		holder.mSID.setText(String.format("代碼：%05d", gsitem.getSID()));
		// Stroke is shown with one decimal, e.g. 54.25 becomes "54.3 mm" under Java's half-up
		// rounding.
		holder.mStroke.setText(String.format("%.1f mm", gsitem.getStroke()));
		holder.mHeader.setText(gsitem.getHeader());
		holder.mCam.setText(gsitem.getCam());
		// Two decimals for power, e.g. 12.345 at 9000 gives "12.35 hp (9000 rpm)".
		holder.mMaxHP.setText(String.format("%.2f hp (%d rpm)", gsitem.getMaxHP(), gsitem.getMHPAtRPM()));
		holder.mMaxTorque.setText(String.format("%.2f kg-m (%d rpm)", gsitem.getMaxTorque(), gsitem.getMTQAtRPM()));
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws if the group index is past the end of the data list, so it relies on header and
		// data having the same size.
		return mItems_.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mHeaderList_.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mHeaderList_.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		
		// Group rows keep no holder, so the header view is looked up on every call.
		if(convertView == null)
			convertView = mLayout_.inflate(R.layout.adapter_filedownload_header, null);
		
		TextView header = (TextView)convertView.findViewById(R.id.txt_fd_header);
		header.setText(mHeaderList_.get(groupPosition));
		
		return convertView;
	}

	/**
	 * Ids come from positions, so they are not stable across data changes.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected, so taps on child rows reach the list's child click
		// handling.
		return true;
	}

}
