/*
 * Draws a dashboard gauge from bitmaps: a background, a needle rotated by RPM, digit images for
 * RPM, velocity, voltage and two fuel values, and arcs of repeated bar images whose counts come
 * from voltage and fuel. All positions are in a 1920x1080 reference space and multiplied by one
 * scale factor, which onSizeChanged computes before reloading every bitmap at that scale; onDraw
 * reads those bitmaps, so a size change must come first. setValue and setVelocity turn raw
 * readings into the angle, bar counts and digit arrays that onDraw reads. A touch-down cycles
 * among three background images.
 */
package com.solladex.go3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class Go3GaugeView extends View {
	private Bitmap mBG_;
	private Bitmap mIndicator_;
	private Bitmap mOInjector_;
	private Bitmap mRInjector_;
	private Bitmap mVotltage_;
	private Bitmap mPoint_;
	
	/**
	 * Scale from the reference layout to the view, the smaller of the width and height ratios so
	 * the layout fits; a 1280x800 view gives min(0.667, 0.741) = 0.667.
	 */
	private float mFactor_ = 1.0f;
	/**
	 * Needle angle in degrees; 45 is where setValue puts RPM 0.
	 */
	private float mRPMAngle_ = 45.0f; 
	private int mOBGWidth_ = 1920;
	private int mOBGHeight_ = 1080;
	private int mOIWidth_ = 92;		// indicator
	private int mOIHeight_ = 257;
	private int mOVWidth_ = 98;		// voltage
	private int mOVHeight_ = 119;
	private int mOIJWidth_ = 55;	// injector
	private int mOIJHeight_ = 96;
	/**
	 * Centre of the reference background and the pivot for every rotation in onDraw.
	 */
	private int mCX_ = 960;
	private int mCY_ = 540;
	/**
	 * Half the needle width and a vertical offset, so the needle is centred horizontally on the
	 * pivot and starts 120 units below it before rotating.
	 */
	private int mIX_ = 46;
	private int mIY_ = -120;
	/**
	 * Indexed by digit value 0 to 9.
	 */
	private Bitmap mNumbers_[] = new Bitmap[10];
	/**
	 * Shared by onDraw and drawNumber; each use resets it before building its own transform.
	 */
	private Matrix mRotate_ = new Matrix();
	
	private int mBGType_ = 0;
	private GestureDetector mGesture;
	
	/**
	 * Bar counts drawn along the voltage and fuel arcs.
	 */
	private int mVoltageCnt_ = 0;
	private int mOFuelCnt_ = 0;
	private int mRFuelCnt_ = 0;
	
	/**
	 * Hundreds, tens and units of velocity; -1 means the position is not drawn.
	 */
	private int mNum3_Velocity_ = -1;
	private int mNum2_Velocity_ = -1;
	private int mNum1_Velocity_ = -1;
	/**
	 * Digit arrays, least significant first; -1 marks an unused slot that drawNumber skips.
	 */
	private int mNum_RPM[] = new int[5];
	private int mNum_Votlage[] = new int[3];
	private int mNum_OFuel_[] = new int[3];
	private int mNum_RFuel_[] = new int[3];
	
	/**
	 * Alpha 180 of 255 makes the bar bitmaps drawn with this paint partly transparent.
	 */
	private Paint mEmptyPaint_ = new Paint();
	
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent ev) {
			// cycle through the background brightness variants
			mBGType_ ++;
			// Wraps the background type through 0, 1, 2.
			if (mBGType_ >= 3) {
				mBGType_ = 0;
			}
			reloadBG();
			Go3GaugeView.this.invalidate();
			// Returning true from onDown lets the GestureDetector keep tracking the gesture.
			return true;
		}
	};
	
	public Go3GaugeView(Context context) {
		super(context);
		initView();
	}
	
	public Go3GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public Go3GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Decodes at the resource's own size, then scales to w by h; returns null if decoding fails.
	 */
	private Bitmap loadScaledBitmap(int rid, int w, int h) {
		Bitmap tmp = BitmapFactory.decodeResource(getResources(), rid);
		if (tmp != null) {
			return Bitmap.createScaledBitmap(tmp, w, h, true);
		}
		
		return null;
	}
	
	private void reloadBG() {
		if (mBGType_ == 0) {
			mBG_ = loadScaledBitmap(R.drawable.go3_bg_normal, (int)(mOBGWidth_ * mFactor_), (int)(mOBGHeight_ * mFactor_));
		} else if (mBGType_ == 1) {
			mBG_ = loadScaledBitmap(R.drawable.go3_bg_bright1, (int)(mOBGWidth_ * mFactor_), (int)(mOBGHeight_ * mFactor_));
		} else {
			mBG_ = loadScaledBitmap(R.drawable.go3_bg_bright2, (int)(mOBGWidth_ * mFactor_), (int)(mOBGHeight_ * mFactor_));
		}
	}
	
	private void reloadAllImage() {
		reloadBG();
		mIndicator_ = loadScaledBitmap(R.drawable.go3_indicator, (int)(mOIWidth_ * mFactor_), (int)(mOIHeight_ * mFactor_));
		// Digits are 119x143 and the decimal point 40x40 in reference units.
		mNumbers_[0] = loadScaledBitmap(R.drawable.go3_num_0, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[1] = loadScaledBitmap(R.drawable.go3_num_1, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[2] = loadScaledBitmap(R.drawable.go3_num_2, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[3] = loadScaledBitmap(R.drawable.go3_num_3, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[4] = loadScaledBitmap(R.drawable.go3_num_4, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[5] = loadScaledBitmap(R.drawable.go3_num_5, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[6] = loadScaledBitmap(R.drawable.go3_num_6, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[7] = loadScaledBitmap(R.drawable.go3_num_7, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[8] = loadScaledBitmap(R.drawable.go3_num_8, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		mNumbers_[9] = loadScaledBitmap(R.drawable.go3_num_9, (int)(119.0f * mFactor_), (int)(143 * mFactor_));
		
		mOInjector_ = loadScaledBitmap(R.drawable.go3_injector_box1, (int)(mOIJWidth_ * mFactor_), (int)(mOIJHeight_ * mFactor_));
		mRInjector_ = loadScaledBitmap(R.drawable.go3_injector_box2, (int)(mOIJWidth_ * mFactor_), (int)(mOIJHeight_ * mFactor_));
		
		mVotltage_ = loadScaledBitmap(R.drawable.go3_voltage_box1, (int)(mOVWidth_ * mFactor_), (int)(mOVHeight_ * mFactor_));
		
		mPoint_ = loadScaledBitmap(R.drawable.go3_num_point, (int)(40.0f * mFactor_), (int)(40.0f * mFactor_));
	}
	
	private void initView() {
		mEmptyPaint_.setARGB(180, 0, 255, 0);
		// Fed from dispatchTouchEvent.
		mGesture = new GestureDetector(getContext(), mOnGesture);
	}
	
	// digits are stored least significant first and drawn right to left
	private void drawNumber(Canvas canvas, int num[], boolean haspoint, float px, float py, float scale) {
		// Scale is applied first and the translations after, so later shifts are in screen units.
		// Each drawn digit moves the next 30 units left; a point after the first digit nets a
		// further 25 left. For {5,2,1} with a point: 5 at px, point at px-15, 2 at px-55, 1 at
		// px-85 (times mFactor_). With {5,-1,-1} the point is still drawn but no leading zero.
		mRotate_.reset();
		mRotate_.postScale(scale, scale);
		mRotate_.postTranslate(px, py);
		int nLen = num.length;
		for (int i=0; i<nLen; ++i) {
			if (haspoint && (i==1)) {
				mRotate_.postTranslate(15.0f * mFactor_, 15.0f * mFactor_);
				canvas.drawBitmap(mPoint_, mRotate_, null);
				mRotate_.postTranslate(-40.0f * mFactor_, -15.0f * mFactor_);
			}
			
			if (num[i] >= 0) {
				canvas.drawBitmap(mNumbers_[num[i]], mRotate_, null);
				mRotate_.postTranslate(-30.0f * mFactor_, 0.0f);
			}
		}
	}
	
	public void setValue(Go3DB.RuntimeData rd) {
		// Two linear pieces: 0 to 2000 RPM sweeps 45 to 60 degrees, 2000 to 19000 sweeps 60 to
		// 315. RPM 1000 gives 52.5; RPM 10500 gives 8500/17000*255+60 = 187.5.
		if (rd.RPM <= 2000) {
			mRPMAngle_ = 1.0f * rd.RPM / 2000 * 15.0f + 45.0f;
		} else {
			mRPMAngle_ = 1.0f * (rd.RPM - 2000) / (19000 - 2000) * 255.0f + 60.0f;
		}
		// Two bars per volt, truncated: 12.5 V gives 25 bars.
		mVoltageCnt_ = (int)((rd.Voltage * 36.0f / 18.0f));
		// Two bars per fuel unit: 7.5 gives 15.
		mOFuelCnt_ = (int)(rd.OFuel * 2.0f);
		mRFuelCnt_ = (int)(rd.RFuel * 2.0f);
		
		// Clears every slot so digits from a longer earlier value don't remain.
		for (int i=0; i<5; ++i) {
			mNum_RPM[i] = -1;
			if (i < 3) {
				mNum_Votlage[i] = -1;
				mNum_OFuel_[i] = -1;
				mNum_RFuel_[i] = -1;
			}
		}
		
		// split each value into its decimal digits, least significant first
		int nRPM = rd.RPM;
		// The loop writes before testing, so a value of 0 still yields one digit 0.
		int i = 0;
		while (true) {
			mNum_RPM[i++] = nRPM % 10;
			nRPM /= 10;
			if (nRPM <= 0) {
				break;
			}
		}
		
		// One decimal place kept as an integer: 12.5 becomes 125, stored {5,2,1}, drawn as 12.5.
		int nVol = (int)(rd.Voltage * 10.0f);
		i = 0;
		while (true) {
			mNum_Votlage[i++] = nVol % 10;
			nVol /= 10;
			if (nVol <= 0) {
				break;
			}
		}
		
		int nOFuel = (int)(rd.OFuel * 10.0f);
		i = 0;
		while (true) {
			mNum_OFuel_[i++] = nOFuel % 10;
			nOFuel /= 10;
			if (nOFuel <= 0) {
				break;
			}
		}
		
		int nRFuel = (int)(rd.RFuel * 10.0f);
		i = 0;
		while (true) {
			mNum_RFuel_[i++] = nRFuel % 10;
			nRFuel /= 10;
			if (nRFuel <= 0) {
				break;
			}
		}
	}
	
	public void setVelocity(int vgps) {
		if (vgps >= 100) {
			// 85 gives -1, 8, 5; 7 gives -1, -1, 7.
			mNum3_Velocity_ = vgps / 100;
		} else {
			mNum3_Velocity_ = -1;
		}
		
		if (vgps >= 10) {
			mNum2_Velocity_ = (vgps % 100) / 10;
		} else {
			mNum2_Velocity_ = -1;
		}
		
		mNum1_Velocity_ = vgps % 10;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Background first so every later layer is drawn over it.
		canvas.drawBitmap(mBG_, 0, 0, null);
		
		// rpm indicator
		mRotate_.reset();
		// Moves the needle bitmap below the pivot, then swings it about the gauge centre by the
		// RPM angle.
		mRotate_.postTranslate((mCX_ - mIX_) * mFactor_, (mCY_ - mIY_) * mFactor_);
		mRotate_.postRotate(mRPMAngle_, mCX_ * mFactor_, mCY_ * mFactor_);
		canvas.drawBitmap(mIndicator_, mRotate_, null);
		
		// draw rpm number
		drawNumber(canvas, mNum_RPM, false, 950.0f * mFactor_, 940.0f * mFactor_, 0.35f);
		
		
		// draw velocity number
		if ((mNum3_Velocity_ != -1) && (mNum3_Velocity_ <= 9)) {
			// Three digits sit 85 units apart from 815; two start at 860 and one at 900, keeping
			// each group around the same middle. A hundreds value above 9 (velocity 1000 or more)
			// skips this branch and shows only tens and units.
			canvas.drawBitmap(mNumbers_[mNum3_Velocity_], 815.0f * mFactor_, 465.0f * mFactor_, null);
			canvas.drawBitmap(mNumbers_[mNum2_Velocity_], 900.0f * mFactor_, 465.0f * mFactor_, null);
			canvas.drawBitmap(mNumbers_[mNum1_Velocity_], 985.0f * mFactor_, 465.0f * mFactor_, null);
		} else if ((mNum2_Velocity_ != -1) && (mNum2_Velocity_ <= 9)) {
			canvas.drawBitmap(mNumbers_[mNum2_Velocity_], 860.0f * mFactor_, 465.0f * mFactor_, null);
			canvas.drawBitmap(mNumbers_[mNum1_Velocity_], 945.0f * mFactor_, 465.0f * mFactor_, null);
		} else if (mNum1_Velocity_ != -1) {
			canvas.drawBitmap(mNumbers_[mNum1_Velocity_], 900.0f * mFactor_, 465.0f * mFactor_, null);
		}
		
		// draw voltage bars
		mRotate_.reset();
		// The voltage arc starts 54.7 degrees about the centre and each bar turns 2 degrees
		// further, so 25 bars span 48 degrees.
		mRotate_.postTranslate((mCX_ - 49) * mFactor_, (mCY_ + 623) * mFactor_);
		mRotate_.postRotate(54.7f, mCX_ * mFactor_, mCY_ * mFactor_);
		int i;
		for (i=0; i<mVoltageCnt_; ++i) {
			canvas.drawBitmap(mVotltage_, mRotate_, mEmptyPaint_);
			mRotate_.postRotate(2.0f, mCX_ * mFactor_, mCY_ * mFactor_);
		}
		// draw voltage number
		drawNumber(canvas, mNum_Votlage, true, 220.0f * mFactor_, 940.0f * mFactor_, 0.35f);
		
		// draw right
		mRotate_.reset();
		// The fuel arc mirrors the voltage arc at -54.7 degrees, stepping -0.9 degrees per bar.
		mRotate_.postTranslate((mCX_ - 28) * mFactor_, (mCY_ + 635) * mFactor_);
		mRotate_.postRotate(-54.7f, mCX_ * mFactor_, mCY_ * mFactor_);
		for (i=0; i<mRFuelCnt_; ++i) {
			canvas.drawBitmap(mRInjector_, mRotate_, mEmptyPaint_);
			mRotate_.postRotate(-0.9f, mCX_ * mFactor_, mCY_ * mFactor_);
		}
		
		// draw left
		mRotate_.reset();
		// Same start and step as the arc above, so these bars land on the same positions and are
		// drawn on top of them.
		mRotate_.postTranslate((mCX_ - 28) * mFactor_, (mCY_ + 635) * mFactor_);
		mRotate_.postRotate(-54.7f, mCX_ * mFactor_, mCY_ * mFactor_);
		for (i=0; i<mOFuelCnt_; ++i) {
			canvas.drawBitmap(mOInjector_, mRotate_, mEmptyPaint_);
			mRotate_.postRotate(-0.9f, mCX_ * mFactor_, mCY_ * mFactor_);
		}
		
		// draw left number
		drawNumber(canvas, mNum_OFuel_, true, 1650.0f * mFactor_, 940.0f * mFactor_, 0.35f);
		
		// draw right number
		drawNumber(canvas, mNum_RFuel_, true, 1650.0f * mFactor_, 980.0f * mFactor_, 0.35f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height ratios against the 1920x1080 reference.
		float wfactor = (float)w / mOBGWidth_;
		float hfactor = (float)h / mOBGHeight_;
		mFactor_ = Math.min(wfactor, hfactor);
		
		// Rebuilds every bitmap at the new scale, including the current background.
		reloadAllImage();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event goes only to the gesture detector; the base View dispatch is not called, so
		// the view's own touch handling is not reached.
		boolean handled = mGesture.onTouchEvent(ev);
		return handled;
	}
}
