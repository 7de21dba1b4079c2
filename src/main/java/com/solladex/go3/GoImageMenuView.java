/*
 * Draws a menu image scaled to fit the view and maps button rectangles from the image's design
 * size (default 1280x768) to view pixels for hit tests and a red pressed outline. setButton stores
 * the design rect and a copy scaled by the current factor. onSizeChanged recomputes the factor,
 * decodes the android:src resource again and rebuilds every scaled rect. Callers pass a touch
 * point to getOnTouchButton, then give the returned index to setButtonDown.
 */
package com.solladex.go3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GoImageMenuView extends View {

	private Bitmap mImage_;

	private int mOWidth_=0;
	private int mOHeight_=0;
	private int mODrawid_=0;

	/**
	 * Starts at 1, so buttons added before the first layout keep design coordinates until
	 * onSizeChanged rebuilds them.
	 */
	private float mFactor_=1;

	/**
	 * Parallel lists: index i in both refers to the same button.
	 */
	private List<Rect> mOButtons_ = new ArrayList<>();
	private List<Rect> mRButtons_ = new ArrayList<>();

	/**
	 * -1 means no button is outlined.
	 */
	private int mClickIdx_=-1;
	private Paint mClickPaint_;

	public GoImageMenuView(Context context) {
		super(context);
	}

	public GoImageMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GoImageMenuView, 0, 0);
		try {
			mOWidth_ = a.getInteger(R.styleable.GoImageMenuView_owidth, 1280);
			mOHeight_ = a.getInteger(R.styleable.GoImageMenuView_oheight, 768);
			mODrawid_ = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

			mClickPaint_ = new Paint();
			mClickPaint_.setARGB(200, 255, 0, 0);
			mClickPaint_.setStyle(Paint.Style.STROKE);
		} finally {
			a.recycle();
		}
	}

	public GoImageMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float wfactor = (float)w / mOWidth_;
		float hfactor = (float)h / mOHeight_;

		// The smaller ratio keeps the aspect ratio. Example: a 640x480 view gives 0.5 and 0.625,
		// so 0.5 is used and the image becomes 640x384, drawn at the top left.
		mFactor_ = Math.min(wfactor, hfactor);

		Bitmap tmp= BitmapFactory.decodeResource(getResources(), mODrawid_);
		mImage_ = Bitmap.createScaledBitmap(tmp, (int)(mOWidth_ * mFactor_), (int)(mOHeight_ * mFactor_), true);

		// Rescale the button areas from original image coordinates to view coordinates
		Rect or,rr;
		// Cleared first so the scaled list holds exactly one entry per design rect.
		mRButtons_.clear();
		int nCnt = mOButtons_.size();
		for(int i=0;i<nCnt;++i) {
			or = mOButtons_.get(i);
			rr = new Rect((int)(or.left * mFactor_),(int)(or.top * mFactor_),(int)(or.right * mFactor_),(int)(or.bottom * mFactor_));
			mRButtons_.add(rr);
		}

	}

    @Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mImage_, 0,0, null);
		if(mClickIdx_ >= 0 && mClickIdx_ < mRButtons_.size()) {
			canvas.drawRect(mRButtons_.get(mClickIdx_), mClickPaint_);
		}
	}

	public void setButton(Rect or) {
		mOButtons_.add(or);
		Rect rr = new Rect((int)(or.left * mFactor_),(int)(or.top * mFactor_),(int)(or.right * mFactor_),(int)(or.bottom * mFactor_));
		mRButtons_.add(rr);
	}

	/**
	 * Checks in insertion order, so where rects overlap the earliest added button wins.
	 */
	public int getOnTouchButton(int ex, int ey) {
		int nCnt = mRButtons_.size();
		for(int i=0;i<nCnt;++i) {
			if(mRButtons_.get(i).contains(ex, ey)) {
				return i;
			}
		}
		return -1;
	}

	public void setButtonDown(int idx) {
		mClickIdx_ = idx;
		// A negative index redraws the whole view to erase the last outline, whose rect is no
		// longer held. A valid index redraws only that button's area. An out-of-range index is
		// stored, but nothing is redrawn.
		if(mClickIdx_ < 0)
			invalidate();
		else if(mClickIdx_ >= 0 && mClickIdx_ < mRButtons_.size()) {
			invalidate(mRButtons_.get(mClickIdx_));
		}
	}



}
