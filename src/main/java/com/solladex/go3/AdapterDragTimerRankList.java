/*
 * Feeds a list view with rank rows, each a display name plus a profile id shown through a Facebook
 * profile picture view. Callers fill the list with addRankData and empty it with reset, but
 * neither method notifies the view, so the caller must call notifyDataSetChanged afterwards for
 * the list to redraw. getView reuses rows by keeping a ViewHolder in each view's tag.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.util.ArrayList;

public class AdapterDragTimerRankList extends BaseAdapter {
	
	static class RankData
	{
		String name;
		String id;
	}
	
	static class ViewHolder
	{
		TextView mFBName;
		ProfilePictureView mImage;
	}
	
	private LayoutInflater mLayout_;
	private ArrayList<RankData> mData_ = new ArrayList<RankData>();
	
	AdapterDragTimerRankList(LayoutInflater lf)
	{
		mLayout_  = lf;
	}


	@Override
	public int getCount() {
		return mData_.size();
	}

	@Override
	public Object getItem(int position) {
		return mData_.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mLayout_.inflate(
					R.layout.adapter_dragtimer_ranklist, null);
			
			holder = new ViewHolder();
			
			holder.mImage = (ProfilePictureView)convertView.findViewById(R.id.imgrankfbid);
			holder.mFBName = (TextView)convertView.findViewById(R.id.txtRank);
		
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// position must be below getCount; otherwise the ArrayList throws.
		RankData tmp = mData_.get(position);
		holder.mFBName.setText(tmp.name);
		holder.mImage.setProfileId(tmp.id);
		
		return convertView;
	}

	/**
	 * Appends to the end, so rows appear in the order they were added, and duplicates are kept.
	 */
	public void addRankData(String name, String id)
	{
		RankData data = new RankData();
		data.id = id;
		data.name = name;
		mData_.add(data);
		
	}
	
	public void reset()
	{
		mData_.clear();
	}
}
