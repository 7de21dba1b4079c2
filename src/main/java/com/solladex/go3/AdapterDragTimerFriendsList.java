/*
 * Holds two source lists of people, social-network friends and Go3 users, and builds the displayed
 * list from them according to a show mode set by setShowType. addFriend and addGo3User only fill
 * the sources. The displayed list changes only when setShowType is called with a mode different
 * from the current one, or when resetAll empties everything. Rows show the name and a cropped
 * profile picture looked up by the stored ID.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.util.ArrayList;

public class AdapterDragTimerFriendsList extends BaseAdapter {
	private ArrayList<UserInfo> mFriend_;
	private ArrayList<UserInfo> mGo3s_; 
	private ArrayList<UserInfo> mItems_;
	/**
	 * Current show mode; -1 means no list has been built, so any mode passed to setShowType will
	 * rebuild.
	 */
	private int mType = -1;
	public boolean IsUpdateGo3s = false;
	private LayoutInflater mLayout_;
	
	AdapterDragTimerFriendsList(LayoutInflater lf){
		mFriend_ = new ArrayList<UserInfo>();
		mGo3s_ = new ArrayList<UserInfo>();
		mItems_ = new ArrayList<UserInfo>();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			convertView = mLayout_.inflate(R.layout.adapter_dragtimer_friendslist,null);
			holder = new ViewHolder();
			holder.mImage = (ProfilePictureView)convertView.findViewById(R.id.imgfriends);
			holder.mFriend = (TextView)convertView.findViewById(R.id.txtFriend);
			// Cropping is set once at inflation, since every row uses the same setting.
			holder.mImage.setCropped(true);
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		UserInfo tmp = (UserInfo)getItem(position);
		
		holder.mFriend.setText(tmp.mName);
		holder.mImage.setProfileId(tmp.mID);
		
		return convertView;
	}
	
	public void addFriend(String name,String id)
	{
		UserInfo info = new UserInfo();
		info.mName = name;
		info.mID = id;
		mFriend_.add(info);
	}
	
	public void addGo3User(String name,String id)
	{
		UserInfo tmp = new UserInfo();
		tmp.mID = id;
		tmp.mName = name;
		mGo3s_.add(tmp);
	}
	
	public String getName(int position)
	{
		// Out-of-range positions yield an empty string instead of throwing.
		return (mItems_ != null && position < mItems_.size()) ? mItems_.get(position).mName : "";
	}
	
	public String getFBID(int position)
	{
		return (mItems_ != null && position < mItems_.size()) ? mItems_.get(position).mID : "";
	}
	
	public void resetAll()
	{
		mFriend_.clear();
		mGo3s_.clear();
		mItems_.clear();
		this.notifyDataSetChanged();
	}
	
	//0: facebook friends only, 1: Go3 users only, otherwise: friends who are Go3 users
	public int setShowType(int type)
	{
		int iFCnt,iGCnt;
		// The same mode as before returns 0 without rebuilding, even if entries were added since.
		// No notifyDataSetChanged is made here, so the caller must refresh the list after a
		// rebuild.
		if(mType != type)
		{
			mType = type;
			mItems_.clear();
			iFCnt = mFriend_.size();
			iGCnt = mGo3s_.size();
			if(mType == 0)
			{
				if(iFCnt == 0)
				{
					// On an empty source the mode is reset to -1 and the displayed list stays
					// empty, so a later call with the same mode tries again. The code 2 reports no
					// friends and 3 reports no Go3 users.
					mType = -1;
					return 2;
				}
				mItems_.addAll(mFriend_);
			}
			else if(mType == 1)
			{
				if(iGCnt == 0)
				{
					mType = -1;
					return 3;
				}
				mItems_.addAll(mGo3s_);
			}
			else
			{
				if(iGCnt == 0)
				{
					mType = -1;
					return 3;
				}
				// The shorter list is walked and membership is checked in the other, so order
				// follows the shorter list. Example: friends A, B, C and users B, D walk the users
				// and keep only B.
				if(iFCnt > iGCnt){
					for(int i = 0;i < iGCnt;i++)
						if(mFriend_.contains(mGo3s_.get(i)))
							mItems_.add(mGo3s_.get(i));
				}else{
					for(int i = 0;i < iFCnt;i++)
						if(mGo3s_.contains(mFriend_.get(i)))
							mItems_.add(mFriend_.get(i));
				}
			}
		}
		return 0;
	}
	
	static class UserInfo
	{
		String mName;
		String mID;
		
		@Override
		public boolean equals(Object other)
		{
			// Equality is by ID alone, which is what the contains checks in setShowType rely on.
			UserInfo otherInfo = (UserInfo)other;
			return otherInfo.mID.compareTo(mID) == 0;
		}
	}
	
	static class ViewHolder {
		ProfilePictureView mImage;
		TextView mFriend;
	}
}
