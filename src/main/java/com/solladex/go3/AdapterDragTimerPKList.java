/*
 * Lists pending drag-timer PK matches. Each row has a zero-padded ID, both players' names, a
 * status line and an action button whose label and visibility depend on the match state and the
 * viewer's role. The button carries its row position as its tag, so a click handler can find the
 * matching PKListInfo. addItem and reset don't notify, so callers must refresh the list
 * afterwards.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDragTimerPKList extends BaseAdapter {
	private ArrayList<PKListInfo> mItems_;
	private LayoutInflater mLayout_;
	
	/**
	 * One match: state 0 awaits a reply, 1 is ready to start and 2 awaits result confirmation,
	 * while mIsOwner and mIsConfirm pick the viewer's side.
	 */
	static class PKListInfo
	{
		public int mPKID;
		public String mOwner;
		public String mSeconder;
		public int mState;
		public boolean mIsConfirm;
		public boolean mIsOwner;
	}
	
	public AdapterDragTimerPKList(LayoutInflater lf)
	{
		mItems_ = new ArrayList<PKListInfo>();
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
		
		if (convertView == null) {
			convertView = mLayout_.inflate(R.layout.adapter_dragtimer_pklist,null);
			
			holder = new ViewHolder();
			
			holder.mPKID = (TextView) convertView
					.findViewById(R.id.txt_id_dt_pkid);
			holder.mOwner = (TextView) convertView
					.findViewById(R.id.txt_id_dt_name1);
			holder.mSeconder = (TextView)convertView
					.findViewById(R.id.txt_id_dt_name2);
			holder.mState = (TextView)convertView
					.findViewById(R.id.txt_id_dt_state);
			holder.mAction = (Button)convertView
					.findViewById(R.id.btn_id_pkaction);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		PKListInfo tmp = mItems_.get(position);
		
		// Pads the ID to six digits, so 42 becomes "000042".
		holder.mPKID.setText(String.format("%06d", tmp.mPKID));
		holder.mOwner.setText(tmp.mOwner);
		holder.mSeconder.setText(tmp.mSeconder);
		holder.mAction.setTag(position);
		// Made visible first because a recycled row may have been hidden by a previous state.
		holder.mAction.setVisibility(View.VISIBLE);
		// States other than 0, 1 and 2 set no text, leaving the labels the reused view last
		// showed.
		switch(tmp.mState)
		{
		case 0:
			// The match owner has nothing to do while waiting, so the button is hidden; the
			// opponent gets a reply button instead.
			if(tmp.mIsOwner)
			{
				holder.mState.setText("等待對手回應");
				holder.mAction.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.mState.setText("等待回應");
				holder.mAction.setText("回應");
			}
			break;
		case 1:
			holder.mState.setText("開始比賽");
			holder.mAction.setText("開始比賽");
			break;
		case 2:
		{
			// Once this side has confirmed, the button stays hidden until the opponent confirms.
			if(tmp.mIsConfirm)
			{
				holder.mState.setText("等待對手確認成績");
				holder.mAction.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.mState.setText("等待確認成績");
				holder.mAction.setText("確認成績");
			}
			break;
		}
		}
		
		return convertView;
	}
	
	public void addItem(int pkid,String ownername,String secondname,int state,boolean isconfirm,boolean isowner)
	{
		PKListInfo tmp = new PKListInfo();
		tmp.mPKID = pkid;
		tmp.mOwner = ownername;
		tmp.mSeconder = secondname;
		tmp.mState = state;
		tmp.mIsConfirm = isconfirm;
		tmp.mIsOwner = isowner;
		mItems_.add(tmp);
	}
	
	public void reset()
	{
		mItems_.clear();
	}
	
	static class ViewHolder{
		TextView mPKID;
		TextView mOwner;
		TextView mSeconder;
		TextView mState;
		Button   mAction;
	}
}
