package com.solladex.go3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GoImageTextView extends ImageView {

	private Paint mTxtPaint_ = new Paint();
	private String mText_ = "0.0";
	
	public GoImageTextView(Context context) {
		super(context);
	}
	
	public GoImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
						
		mTxtPaint_.setTextSize(15);
		mTxtPaint_.setColor(Color.WHITE);		
	}
	
	public GoImageTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	} 

	public void setText(String text) {
		mText_ = text;
		invalidate();
	}
	
	public void setTypeface(Typeface tf) {
		if(mTxtPaint_ != null)
			mTxtPaint_.setTypeface(tf);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		float x,y;
		
		Rect result = new Rect();
		
		// Text is centered within the right half of the view
		mTxtPaint_.getTextBounds(mText_, 0, mText_.length(), result);
		// Integer halves of the width; the text is centered in the right half.
		x = (getWidth()/2 - result.width())/2 + getWidth()/2;
		// ascent() is negative, so subtracting it moves the baseline down to center the text
		// vertically.
		y = (getHeight() - result.height())/2 - mTxtPaint_.ascent();
	
		
		canvas.drawText(mText_, x, y, mTxtPaint_);
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    // Steps down from 40 until "1234567" is narrower than 0.7 of half the width, or at the
	    // latest to 0. Example: w=400 stops below 140.
	    float tmp = 40;
		// Shrink the text size until seven digits fit in 70% of half the width
		while(true) {			
			mTxtPaint_.setTextSize(tmp);			
			float panLength = mTxtPaint_.measureText("1234567");
			if( panLength < (w/2 * 0.7) || tmp <= 0)
				break;
			
			--tmp;					
		}
	}
}
