/*
 * Lays out child views from rectangles given in a fixed design space (1920x1080 unless the
 * layout's own width and height attributes say otherwise), scaled uniformly to fit the real size.
 * onMeasure computes the scale factor and onLayout reads it, so measuring must come before layout.
 * onLayout also decodes the optional background resource and scales it to the design size times
 * that factor. dispatchDraw paints that background at the origin beneath the children. Every child
 * must carry Go3LayoutParams; the generate and check overrides convert any other params.
 */
package com.solladex.go3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class Go3MixingLayout extends ViewGroup 
{
	private Bitmap mBG_=null;
	private int mBGID_=0;
	private int mOWidth_=1920;
	private int mOHeight_=1080;
	/**
	 * Design-to-pixel scale shared between onMeasure, which sets it, and onLayout, which reads it;
	 * it stays 1.0 until the first measure.
	 */
	private float mFactor_=1.0f;
	public static class Go3LayoutParams extends LayoutParams 
	{
		/**
		 * Child bounds in design units, with right as x plus width and bottom as y plus height.
		 * Params built by the other two constructors leave it empty, so such a child is laid out
		 * as a zero-size box at 0,0.
		 */
		public Rect mOriginalRect=new Rect();
		public Go3LayoutParams(Context context, AttributeSet attrs) 
		{
			super(context, attrs);
			
        	// Pull the layout param values from the layout XML during
	        // inflation: x, y, width and height in design coordinates.
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Go3LayoutParam);
	        mOriginalRect.left=a.getInt(R.styleable.Go3LayoutParam_x, 0);
	        mOriginalRect.top=a.getInt(R.styleable.Go3LayoutParam_y, 0);
	        mOriginalRect.right=mOriginalRect.left+a.getInt(R.styleable.Go3LayoutParam_width, 0);
	        mOriginalRect.bottom=mOriginalRect.top+a.getInt(R.styleable.Go3LayoutParam_height, 0);
	        a.recycle();
		}

        /**
         * Creates a new set of layout parameters with the specified width
         * and height.
         */
        public Go3LayoutParams(int width, int height) 
        {
            super(width, height);
        }

        public Go3LayoutParams(LayoutParams source) 
        {
            super(source);
        }
    }
	public Go3MixingLayout(Context context) 
	{
		super(context);
	}

    public Go3MixingLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs, 0);

        // The layout reads its design width and height from the same styleable its children use
        // for their rectangles.
        TypedArray a=context.getTheme().obtainStyledAttributes(attrs,R.styleable.Go3LayoutParam,0, 0);

    	try { 

        	// The background resource comes from the android namespace's src attribute; 0 means no
        	// background is drawn.
        	mBGID_=attrs.	getAttributeResourceValue("http://schemas.android.com/apk/res/android","src",0);
        	mOWidth_=a.getInteger(R.styleable.Go3LayoutParam_width, 1920);
        	mOHeight_=a.getInteger(R.styleable.Go3LayoutParam_height, 1080);
    	} finally { 
    	    	a.recycle(); 
    	    }	

    }
    
    public Go3MixingLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    private Bitmap loadScaledBitmap(int rid, int w, int h) 
    {
    	Bitmap scaledBmp= BitmapFactory.decodeResource(this.getResources(), rid);
        // Math.max keeps a zero target size at 1 pixel, since createScaledBitmap rejects widths or
        // heights of 0.
        return Bitmap.createScaledBitmap(scaledBmp, Math.max(w, 1), Math.max(h, 1), true);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	measureChildren(widthMeasureSpec, heightMeasureSpec);
    	int width=MeasureSpec.getSize(widthMeasureSpec);
    	int height=MeasureSpec.getSize(heightMeasureSpec);
    	float wfactor=(width*1.0f)/mOWidth_;
    	float hfactor=(height*1.0f)/mOHeight_;
    	
    	// The smaller ratio keeps the aspect ratio. For example, a 960x720 view gives ratios 0.5
    	// and 0.667, so the factor is 0.5 and the content fills 960x540, leaving the bottom strip
    	// blank.
    	mFactor_=Math.min(wfactor, hfactor);
    	
    	// Children are measured against the parent's spec, not their own rectangles; their real
    	// bounds come only from onLayout.
    	setMeasuredDimension(resolveSize(width,widthMeasureSpec),resolveSize(height,heightMeasureSpec));
    } 

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
    	int nCount=getChildCount();
    	
    	for(int i=0;i<nCount;i++)
    	{
    		View child=getChildAt(i);
    		Go3LayoutParams  gpchild=(Go3LayoutParams)child.getLayoutParams();
    		// Each edge is scaled and truncated, so at factor 0.5 an edge at 101 lands on pixel
    		// 50.
    		child.layout((int)(gpchild.mOriginalRect.left*mFactor_), (int)(gpchild.mOriginalRect.top*mFactor_),
    				(int)(gpchild.mOriginalRect.right*mFactor_), (int)(gpchild.mOriginalRect.bottom*mFactor_));
    	}
    	if(mBGID_!=0)
    	{
    		// The background is decoded and rescaled on every layout pass; at factor 0.5 a
    		// 1920x1080 design yields a 960x540 bitmap.
    		mBG_=loadScaledBitmap(mBGID_,(int)(mOWidth_*mFactor_), (int)(mOHeight_*mFactor_));
    	}
    	
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) 
    {
    	if(mBG_!=null)
    		canvas.drawBitmap(mBG_, 0,0, null);
        // Painting the background before super.dispatchDraw puts the children on top of it.
        super.dispatchDraw(canvas);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) 
    {
        return new Go3LayoutParams(getContext(), attrs);
    }
    
    @Override 
    protected Go3LayoutParams generateDefaultLayoutParams() 
    {
        return new Go3LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) 
    {
        return new Go3LayoutParams(p);
    }
    
    @Override
    protected boolean checkLayoutParams(LayoutParams p) 
    {
        return (p instanceof Go3LayoutParams);
    }
    
    @Override
    public boolean shouldDelayChildPressedState() 
    {
        return false;
    }
}
