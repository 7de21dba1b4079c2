/*
 * Shows adapter rows side by side and scrolls them with a single pixel offset, mNextX_. Drags add
 * to that offset and flings let the Scroller drive it. Each layout pass puts every child into a
 * recycle queue, clamps the offset to 0..mMaxX_, and rebuilds only the rows that fall inside the
 * view. Adapter changes and swaps just ask for a new layout. Touches reach the children first and
 * then the gesture detector, which turns a tap's x into an adapter position through mFirst_.
 */
package com.solladex.go3;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * An AdapterView that lays its rows out left to right, each as high as the view, and scrolls them
 * sideways by drag or fling. All rows are taken to be as wide as the last one measured. A tap on
 * a row goes to the OnItemClickListener with the adapter position.
 */
public class HorizontialListView extends AdapterView<ListAdapter>
{
	private ListAdapter mAdapter_;
	/**
	 * Scroll offset in pixels: how far the content's left edge sits left of the view's left edge.
	 */
	private int mNextX_ = 0;
	/**
	 * Largest allowed offset, count * mItemWidth_ - view width, never below 0. It stays 0 until a
	 * row has been measured.
	 */
	private int mMaxX_ = 0;
	private int mItemWidth_ = 0;
	/**
	 * Adapter position shown by child 0 after the last layout.
	 */
	private int mFirst_ = 0;
	/**
	 * Views taken down at the start of a layout, handed back to the adapter as convert views.
	 */
	private LinkedList<View> mRecycled_ = new LinkedList<View>();
	private Scroller mScroller_;
	private GestureDetector mGesture_;

	private DataSetObserver mObserver_ = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated()
		{
			requestLayout();
			invalidate();
		}
	};

	/**
	 * Posted rather than called directly, so the next layout runs after the current pass ends.
	 * This keeps a fling advancing frame by frame.
	 */
	private Runnable mRequestLayout_ = new Runnable()
	{
		@Override
		public void run()
		{
			requestLayout();
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller_ = new Scroller(context);
		mGesture_ = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Touching the list stops any running fling, so the content holds still under the
				// finger.
				mScroller_.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// distanceX is positive when the finger moves left, which raises the offset and
				// reveals later rows. The value may go out of range here because onLayout clamps
				// it.
				mNextX_ += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// The velocity is negated because a rightward fling must lower the offset. The
				// Scroller keeps x within 0..mMaxX_ and y at 0.
				mScroller_.fling(mNextX_, 0, (int) -velocityX, 0, 0, mMaxX_, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				for(int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					// Only x is tested, since every row fills the view's height; e.getX() and the
					// child bounds both use this view's coordinates.
					if(e.getX() >= child.getLeft() && e.getX() < child.getRight())
					{
						// Child i shows adapter position mFirst_ + i, because children are added
						// in order from mFirst_ on each layout.
						int position = mFirst_ + i;
						performItemClick(child, position, mAdapter_.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter_;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if(mAdapter_ != null)
			mAdapter_.unregisterDataSetObserver(mObserver_);
		mAdapter_ = adapter;
		if(mAdapter_ != null)
			mAdapter_.registerDataSetObserver(mObserver_);
		// A new adapter starts at the left edge, and the old adapter's views are dropped instead
		// of being offered to it as convert views.
		mNextX_ = 0;
		mScroller_.forceFinished(true);
		mRecycled_.clear();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean handled = super.dispatchTouchEvent(ev);
		return mGesture_.onTouchEvent(ev) || handled;
	}

	/**
	 * Lays out again only the rows that show at the current offset, reusing the views it takes
	 * down as convert views. A running fling asks for the next layout.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Every child is queued for reuse and removed, so each pass rebuilds the rows from scratch
		// at the new offset.
		super.onLayout(changed, left, top, right, bottom);
		for(int i = 0; i < getChildCount(); i++)
		{
			mRecycled_.offer(getChildAt(i));
		}
		removeAllViewsInLayout();
		if(mAdapter_ == null)
			return;

		// Advances a running fling to the current time and takes its x as the offset.
		if(mScroller_.computeScrollOffset())
			mNextX_ = mScroller_.getCurrX();
		int count = mAdapter_.getCount();
		int width = right - left;
		int height = bottom - top;
		// Uses the row width from the previous pass. On the first pass it is 0, so mMaxX_ stays 0
		// and the offset is clamped to 0.
		if(mItemWidth_ > 0)
			mMaxX_ = Math.max(0, count * mItemWidth_ - width);
		mNextX_ = Math.max(0, Math.min(mNextX_, mMaxX_));
		// For example, with rows 100 wide, 5 rows and a view 250 wide, mMaxX_ is 250. An offset of
		// 130 gives mFirst_ 1, x starts at 100 - 130 = -30, and rows 1, 2 and 3 go at -30, 70 and
		// 170. The loop stops once x reaches 270.
		mFirst_ = (mItemWidth_ > 0) ? Math.min(mNextX_ / mItemWidth_, Math.max(count - 1, 0)) : 0;

		int x = mFirst_ * mItemWidth_ - mNextX_;
		for(int pos = mFirst_; pos < count && x < width; pos++)
		{
			// poll() returns null when the queue is empty, and then the adapter has to make a new
			// view.
			View child = mAdapter_.getView(pos, mRecycled_.poll(), this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if(lp == null)
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addViewInLayout(child, -1, lp, true);
			// Width is left unbounded so the row takes its natural width; height is forced to the
			// view's height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// Each measured row overwrites the shared width, so the last row measured sets the
			// layout of the next pass.
			mItemWidth_ = child.getMeasuredWidth();
			child.layout(x, 0, x + mItemWidth_, child.getMeasuredHeight());
			x += mItemWidth_;
		}
		// Recomputed with the width just measured, so the very first layout already leaves a real
		// scroll bound.
		if(mItemWidth_ > 0)
			mMaxX_ = Math.max(0, count * mItemWidth_ - width);

		// Keeps asking for layouts while the fling runs; onDown's forceFinished ends the chain.
		if(!mScroller_.isFinished())
			post(mRequestLayout_);
	}
}
