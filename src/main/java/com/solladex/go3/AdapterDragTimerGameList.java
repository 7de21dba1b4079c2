/*
 * Shows a list of drag-timer games, one text row per game, coloured by an integer state. addGame
 * and reset change the data without notifying, so callers must call notifyDataSetChanged
 * afterwards.
 */
package com.solladex.go3;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDragTimerGameList extends BaseAdapter {
	private ArrayList<GameListData> mData_;
	private LayoutInflater mLayout_;
	
	AdapterDragTimerGameList(LayoutInflater lf){
		mData_ = new ArrayList<GameListData>();
		mLayout_ = lf;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			convertView = mLayout_.inflate(R.layout.adapter_dragtimer_gamelist, null);

			holder = new ViewHolder();
			holder.mGame = (TextView)convertView.findViewById(R.id.txtGame);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		GameListData tmp = mData_.get(position);
		
		holder.mGame.setText(tmp.mName);
		
		// States 0 to 3 map to white, green, blue and red. Any other state sets no colour, so the
		// row keeps the colour last applied to the reused view.
		switch(tmp.mState)
		{
		case 0:
			holder.mGame.setTextColor(Color.WHITE);
			break;
		case 1:
			holder.mGame.setTextColor(Color.GREEN);
			break;
		case 2:
			holder.mGame.setTextColor(Color.BLUE);
			break;
		case 3:
			holder.mGame.setTextColor(Color.RED);
			break;
		}
		
		return convertView;
	}
	
	public void addGame(String game,int state)
	{
		GameListData tmp = new GameListData();
		tmp.mName = game;
		tmp.mState = state;
		mData_.add(tmp);
	}
	
	public void reset()
	{
		mData_.clear();
	}
	
	/**
	 * One row's data: the game name and its state code.
	 */
	static class GameListData
	{
		String mName;
		int mState;
	}
	
	static class ViewHolder {
		TextView mGame;
	}
}
