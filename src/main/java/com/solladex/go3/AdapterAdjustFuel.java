/*
 * Backs a horizontal list of fuel-adjustment cells, one per entry of the int array passed in, each
 * drawn by a Go3AdjustFuelView showing a percentage and an RPM derived from its position. A
 * parallel boolean array tracks which cells are selected. setSelected, selectNone and selectedAll
 * change it, getSelectedItems reads it, and setData applies a delta only to selected cells.
 * setItems overwrites values in place, so the item array and the selection flags keep their
 * length, and each mutator calls notifyDataSetChanged itself so the list redraws.
 */
package com.solladex.go3;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class AdapterAdjustFuel extends BaseAdapter{
	private int[] mItems_;
	private LayoutInflater mLayout_;
	
	private int   mRPMStep_;
	private Typeface mTF_;
	/**
	 * One flag per item, sized from the item array in the constructor and never resized
	 * afterwards.
	 */
	private boolean[] mSelected_;
	
	public AdapterAdjustFuel(int[] fuelitem,LayoutInflater lf,int rpmstep,Typeface tf){
		mItems_ = fuelitem;
		mLayout_ = lf;
		mRPMStep_ = rpmstep;
		mTF_ = tf;
		mSelected_ = new boolean[mItems_.length];
	}
	
	@Override
	public int getCount() {
		return mItems_.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems_[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) {

			convertView = mLayout_.inflate(R.layout.adapter_hlistview_adjfuel,null);

			holder = new ViewHolder();
			holder.vpb_Percentage = (Go3AdjustFuelView) convertView.findViewById(R.id.vpbPercentage);
			holder.vpb_Percentage.setTypeface(mTF_);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		  
		int byFuelPercentage = mItems_[position];
		// RPM rises linearly with position, starting at one step: with a step of 500, position 0
		// shows 500 and position 3 shows 2000.
		int nRPM = (position + 1)*mRPMStep_;
		
		holder.vpb_Percentage.setPercentage(byFuelPercentage);
		holder.vpb_Percentage.setRPM(nRPM);
		// Both branches set the background because rows are recycled, and a reused view could
		// otherwise keep the green of a previously selected row.
		if(mSelected_[position]){
			convertView.setBackgroundColor(Color.GREEN);
		}else{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
					
		return convertView;
	}
	
	//Toggle the selection of an item
		public void setSelected(byte pos)
		{
			// Flips the flag, so repeated taps alternate a cell between selected and unselected.
			if(mSelected_[pos])
				mSelected_[pos] = false;
			else
				mSelected_[pos] = true;
			
			this.notifyDataSetChanged();
		}
		
		//set all item to unselect
		public void selectNone()
		{
			for(int i = 0;i < mSelected_.length;i++)
			{
				mSelected_[i] = false;
			}
			this.notifyDataSetChanged();
		}
		
		//set all item to select
		public void selectedAll()
		{
			for(int i = 0;i < mSelected_.length;i++)
			{
				mSelected_[i] = true;
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * Indices are returned as bytes to match the parameter type of setSelected.
		 */
		public ArrayList<Byte> getSelectedItems()
		{
			ArrayList<Byte> bRtn = new ArrayList<Byte>();
			
			for(int i = 0;i < mSelected_.length;i++)
			{
				if(mSelected_[i])
					bRtn.add((byte)i);
			}
			return bRtn;
		}
		
		//Add value to every selected item, clamped to 0-255;
		//returns false if any selected item stayed within range
		public boolean setData(int value)
		{
			boolean bRtn = true;
			
			for(int i = 0;i < mSelected_.length;i++)
			{
				if(mSelected_[i])
				{
					// Example with value 10: an item at 250 becomes 260 and is set to 255, leaving
					// the result true, while an item at 100 becomes 110 and turns the result
					// false. With nothing selected the result stays true.
					mItems_[i] += value;
					if(mItems_[i] >= 256)
						mItems_[i] = 255;
					else if(mItems_[i] < 0)
						mItems_[i] = 0;
					else
						bRtn = false;						
				}				
			}	
			this.notifyDataSetChanged();
			return bRtn;
		}
		
		public void setItems(int[] fueldata)
		{
			// Copies element by element into the existing array, so fueldata must be no longer
			// than the array given to the constructor, and items beyond its length keep their old
			// values.
			int nCnt = fueldata.length;
			for(int i = 0;i < nCnt;i++)
			{
				mItems_[i] = fueldata[i];
			}
			this.notifyDataSetChanged();
		}

	static class ViewHolder{
		Go3AdjustFuelView vpb_Percentage;
	}
}
