/*
 * Shows a ranked drag-timer result table in which each row has its 1-based place, a name, a result
 * column, a bonus and an end speed. The result column shows the timing only for result type 1,
 * while type 0 and the negative types show fixed status messages. A single ID set by setHighlight
 * marks the matching row in red. addItem does not notify, so callers must call
 * notifyDataSetChanged after adding, whereas reset notifies itself.
 */
package com.solladex.go3;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDragTimerGameResultList extends BaseAdapter {
	
	/**
	 * Starts non-null so getView can compare against it before setHighlight is called.
	 */
	private String mHighlight_ = "";
	private LayoutInflater mLayout_;
	private ArrayList<GameResult> mItems_;
    
	/**
	 * Row data: mRType chooses whether mResult or a status message is shown, and mFBID is matched
	 * against the highlight.
	 */
	static class GameResult{
		String mName;
		float  mResult;
		byte   mRType;
		int    mBonus;
		double mEndSpeed;
		String mFBID;
	}
	
	public AdapterDragTimerGameResultList(LayoutInflater lf)
	{
		mLayout_ = lf;
		mItems_ = new ArrayList<GameResult>();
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
			convertView = mLayout_.inflate(R.layout.adapter_dragtimer_gameresult,null);
			
			holder = new ViewHolder();
			holder.mOrder = (TextView) convertView.findViewById(R.id.txt_id_dtrg_order);
			holder.mName = (TextView)convertView.findViewById(R.id.txt_id_dtrg_name);
			holder.mResult = (TextView)convertView.findViewById(R.id.txt_id_dtrg_result);
			holder.mBonus = (TextView)convertView.findViewById(R.id.txt_id_dtrg_bonus);
			holder.mEndSpeed = (TextView)convertView.findViewById(R.id.txt_id_dtrg_endspeed);
			convertView.setTag(holder);	
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		GameResult tmp = mItems_.get(position);
		
		// Place is derived from position, so items must be added in ranking order: the first one
		// added shows 1.
		holder.mOrder.setText(Integer.toString(position + 1));
		holder.mName.setText(tmp.mName);
		// Types outside 1, 0 and -1 to -4 set no text, leaving whatever the reused view last
		// showed.
		switch(tmp.mRType)
		{
		case 0:
			holder.mResult.setText("無比賽記錄");
			break;
		case -1:
			holder.mResult.setText("未在時間內上傳成績");
			break;
		case -2:
			holder.mResult.setText("無GPS資料，失格");
			break;
		case -3:
			holder.mResult.setText("GPS位置離異太大，失格");
			break;
		case -4:
			holder.mResult.setText("GPS起跑速度過快，失格");
			break;
		case 1:
			holder.mResult.setText(Float.toString(tmp.mResult));
			break;
		}
		
		holder.mBonus.setText(Integer.toString(tmp.mBonus));
		holder.mEndSpeed.setText(Double.toString(tmp.mEndSpeed));
		
		// Both branches set a colour because rows are recycled, and a reused row may still be red.
		if(mHighlight_.compareTo(tmp.mFBID) == 0)
		{
			convertView.setBackgroundColor(Color.RED);
		}else
		{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}
	
	public void reset()
	{
		mItems_.clear();
		this.notifyDataSetChanged();
	}
	
	public void setHighlight(String fbid)
	{
		mHighlight_ = fbid;
	}
	
	public void addItem(String name,String fbid,byte rtype,float result,int bonus,double endspeed)
	{
		GameResult tmp = new GameResult();
		tmp.mName = name;
		tmp.mResult = result;
		tmp.mRType = rtype;
		tmp.mBonus = bonus;
		tmp.mEndSpeed = endspeed;
		tmp.mFBID = fbid;
		mItems_.add(tmp);
	}

	static class ViewHolder{
		TextView mOrder;
        TextView mName;
        TextView mResult;
        TextView mBonus;
        TextView mEndSpeed;
	}
}
