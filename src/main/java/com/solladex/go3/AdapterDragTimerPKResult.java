/*
 * Shows finished drag-timer PK results: the match time, both players' names and times, and a
 * status text picked from string resources by a state code. Data only enters through addResult and
 * leaves through reset. Neither of these notifies, so callers must call notifyDataSetChanged after
 * changing the data.
 */
package com.solladex.go3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDragTimerPKResult extends BaseAdapter {
	private ArrayList<PKResultInfo> mItems_;
	private LayoutInflater mLayout_;
    
	/**
	 * One result row: mResult1 belongs to mOwner and mResult2 to mSeconder, and mState selects the
	 * status text.
	 */
	static class PKResultInfo
	{
		public String mPKTime;
		public String mOwner;
		public String mSeconder;
		public float mResult1;
		public float mResult2;
		public int mState;
	}
	
	public AdapterDragTimerPKResult(LayoutInflater lf)
	{
		mLayout_ = lf;
		mItems_ = new ArrayList<PKResultInfo>();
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

			convertView = mLayout_.inflate(R.layout.adapter_dragtimer_pkresult,null);

			holder = new ViewHolder();
			holder.mPKtime = (TextView) convertView
					.findViewById(R.id.txt_id_dt_pktime);
			holder.mOwner = (TextView) convertView
					.findViewById(R.id.txt_id_dt_name1);
			holder.mResult1 = (TextView)convertView
					.findViewById(R.id.txt_id_dt_result1);
			holder.mSeconder = (TextView) convertView
					.findViewById(R.id.txt_id_dt_name2);
			holder.mResult2 = (TextView)convertView
					.findViewById(R.id.txt_id_dt_result2);
			holder.mState = (TextView)convertView
					.findViewById(R.id.txt_id_dt_state);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		PKResultInfo tmp = mItems_.get(position);
		
		holder.mPKtime.setText(tmp.mPKTime);
		holder.mOwner.setText(tmp.mOwner);
		// Times are printed with Float.toString, so 9.5 shows as "9.5" without padding or
		// rounding.
		holder.mResult1.setText(Float.toString(tmp.mResult1));
		holder.mSeconder.setText(tmp.mSeconder);
		holder.mResult2.setText(Float.toString(tmp.mResult2));
		
		// Codes 1 to 4 and -1 to -4 each map to their own string resource. Any other code sets
		// nothing, leaving the text last shown by the reused view.
		switch(tmp.mState)
		{
		case 1 : holder.mState.setText(R.string.txt_dt_pkstate_1); break;
		case 2 : holder.mState.setText(R.string.txt_dt_pkstate_2); break;
		case 3 : holder.mState.setText(R.string.txt_dt_pkstate_3); break;
		case 4 : holder.mState.setText(R.string.txt_dt_pkstate_4); break;
		case -1: holder.mState.setText(R.string.txt_dt_pkstate_N1);break;
		case -2: holder.mState.setText(R.string.txt_dt_pkstate_N2);break;
		case -3: holder.mState.setText(R.string.txt_dt_pkstate_N3);break;
		case -4: holder.mState.setText(R.string.txt_dt_pkstate_N4);break; 
		}
		
		return convertView;
	}
	
	/**
	 * Argument order pairs each name with its time: owner then result1, second then result2.
	 */
	public void addResult(String pktime,String owner,float result1,
			                                            String second,float result2,
			                                            int state)
	{
		PKResultInfo info = new PKResultInfo();
		info.mPKTime  = pktime;
		info.mOwner   = owner;
		info.mSeconder= second;
		info.mResult1 = result1;
		info.mResult2 = result2;
		info.mState = state;
		mItems_.add(info);
	}
	
	public void reset()
	{
		mItems_.clear();
	}
	
	static class ViewHolder{
		TextView mPKtime;
        TextView mOwner;
        TextView mResult1;
        TextView mSeconder;
        TextView mResult2;
        TextView mState;
	}
}
