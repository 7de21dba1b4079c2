/*
 * Lists the laps of a timer session with lap time, gap to the best lap, running total and max/min
 * RPM, and highlights the best lap in red. Data comes from Go3DB.TimerData. setTimerData rebuilds
 * every row for laps 1 through the current lap, while setLapData appends one row for the current
 * lap and re-flags the best lap across all rows. reset empties the list. Times are turned into
 * strings by Tools.millsecToHHMMSS when added, so rows keep display text, not milliseconds.
 */
package com.solladex.go3;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterLaptimerResultList extends BaseAdapter {

	static class LaptimerData
	{
		int Lap;
		String TimeStr;
		String DiffStr;
		String TotalTimeStr;
		int MaxRPM;
		int MinRPM;
		boolean IsBest;
	}
	
	static class ViewHolder
	{
		TextView mLap;
		TextView mTime;
		TextView mDiff;
		TextView mTotal;
		TextView mMaxRPM;
		TextView mMinRPM;
	}
	
	private LayoutInflater mLayout_;
    private ArrayList<LaptimerData> mItems_;
	
    public AdapterLaptimerResultList(LayoutInflater lf){
    	mLayout_ = lf;
    	
    	// The capacity of 20 is only an initial size; the list grows beyond it.
    	mItems_ = new ArrayList<AdapterLaptimerResultList.LaptimerData>(20);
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
			convertView = mLayout_.inflate(
					R.layout.adapter_laptimer_result, null);
			
			holder = new ViewHolder();
			
			holder.mLap = (TextView)convertView.findViewById(R.id.txt_lp_collap);
			holder.mTime = (TextView)convertView.findViewById(R.id.txt_lp_coltime);
			holder.mDiff = (TextView)convertView.findViewById(R.id.txt_lp_coldiff);
			holder.mTotal = (TextView)convertView.findViewById(R.id.txt_lp_coltotal);
			holder.mMaxRPM = (TextView)convertView.findViewById(R.id.txt_lp_colmaxrpm);
			holder.mMinRPM = (TextView)convertView.findViewById(R.id.txt_lp_colminrpm);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		LaptimerData tmp = mItems_.get(position);
		holder.mLap.setText(String.format("%d", tmp.Lap));
		holder.mTime.setText(tmp.TimeStr);
		holder.mDiff.setText(tmp.DiffStr);
		holder.mTotal.setText(tmp.TotalTimeStr);
		holder.mMaxRPM.setText(String.format("%d", tmp.MaxRPM));
		holder.mMinRPM.setText(String.format("%d", tmp.MinRPM));
		
		// The background is set in both branches because a reused row may still be red from
		// another lap.
		if(tmp.IsBest)
			convertView.setBackgroundColor(Color.RED);
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);
		
		return convertView;
	}
	
	/**
	 * Appends a row labelled with ct's current lap, with its values fetched by passing -1 instead
	 * of a lap number. Every row's IsBest is then recomputed, because a new lap can take over as
	 * best and the old best row must lose its highlight. Example: rows for laps 1–2 with best 2,
	 * then lap 3 arrives with getBestLap 3, so row 2 turns false and row 3 turns true.
	 */
	public void setLapData(Go3DB.TimerData ct)
	{
		
		LaptimerData tmp = new LaptimerData();
		tmp.Lap = ct.getCurrentLap();
		tmp.TimeStr = Tools.millsecToHHMMSS(ct.getLapTime(-1));
		tmp.DiffStr = Tools.millsecToHHMMSS(ct.getLapDiffBest(-1));
		tmp.TotalTimeStr = Tools.millsecToHHMMSS(ct.getLapTotalTime(-1));
		tmp.MaxRPM = ct.getMaxRPM(-1);
		tmp.MinRPM = ct.getMinRPM(-1);
		
		if(mItems_ != null)
		{
		   mItems_.add(tmp);
		   for(int i=0; i < mItems_.size(); i++)
		   {
			   LaptimerData tmp1 = mItems_.get(i);
			   if(tmp1.Lap == ct.getBestLap())
			     tmp1.IsBest = true;
			   else
				 tmp1.IsBest = false;
		   }
		   notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Replaces all rows. With a null ct or a current lap of 0, the list ends empty but is still
	 * invalidated. Example: current lap 3 yields rows for laps 1, 2 and 3, each queried by its own
	 * lap number.
	 */
	public void setTimerData(Go3DB.TimerData ct)
	{
		mItems_.clear();
		
		if(ct != null)
		{
		   int lap = ct.getCurrentLap();
		   for(int i = 1; i <= lap; i++)
		   {
			   LaptimerData tmp = new LaptimerData();
			   tmp.Lap = i;
			   tmp.TimeStr = Tools.millsecToHHMMSS(ct.getLapTime(i));
			   tmp.DiffStr = Tools.millsecToHHMMSS(ct.getLapDiffBest(i));
			   tmp.TotalTimeStr = Tools.millsecToHHMMSS(ct.getLapTotalTime(i));
			   tmp.MaxRPM = ct.getMaxRPM(i);
			   tmp.MinRPM = ct.getMinRPM(i);
			   
			   // Only the row whose lap number equals getBestLap is flagged, so at most one row is
			   // red.
			   if(tmp.Lap == ct.getBestLap())
			     tmp.IsBest = true;
			   else
				  tmp.IsBest = false;
			   
			   mItems_.add(tmp);
 		   }
		}
		notifyDataSetInvalidated();
		return;
	}
	
	/**
	 * Uses notifyDataSetChanged here, while the two fill methods use notifyDataSetInvalidated.
	 */
	public void reset()
	{
		if(mItems_ != null)
		{
			mItems_.clear();
			notifyDataSetChanged();
		}
	}
}
