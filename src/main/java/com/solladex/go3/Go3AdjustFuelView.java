/*
 * Draws a vertical bar gauge with a percentage label and an RPM readout, laid out in design units
 * of 110 by 610 and scaled to the view. onMeasure derives the width from the height, onSizeChanged
 * computes the scale, fits the font sizes and rescales the bitmaps, and setPercentage and setRPM
 * update the strings, segment count and color before requesting a redraw. Text offsets are cached
 * with -1 meaning "measure again", so onDraw recenters a label only after it changes. The setters
 * and onDraw synchronize on the view, and postInvalidate lets the setters run off the UI thread.
 */
package com.solladex.go3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class Go3AdjustFuelView extends View {
    private static final int[] mTxtColor_={0xFF00FF00, 0xFF05F900, 0xFF0AF400, 0xFF0FEF00, 0xFF14EA00, 0xFF19E500,
            0xFF1EE000, 0xFF23DB00, 0xFF28D600, 0xFF2DD100, 0xFF33CC00, 0xFF38C600, 0xFF3DC100, 0xFF42BC00, 0xFF47B700,
            0xFF4CB200, 0xFF51AD00, 0xFF56A800, 0xFF5BA300, 0xFF609E00, 0xFF669900, 0xFF6B9300, 0xFF708E00, 0xFF758900, 0xFF7A8400,
            0xFF7F7F00, 0xFF847A00, 0xFF897500, 0xFF8E7000, 0xFF936B00, 0xFF996600, 0xFF9E6000, 0xFFA35B00, 0xFFA85600, 0xFFAD5100,
            0xFFB24C00, 0xFFB74700, 0xFFBC4200, 0xFFC13D00, 0xFFC63800, 0xFFCC3200, 0xFFD12D00, 0xFFD62800, 0xFFDB2300, 0xFFE01E00,
            0xFFE51900, 0xFFEA1400, 0xFFEF0F00, 0xFFF40A00, 0xFFF90500, 0xFFFF0000};
    /**
     * Static, so one value is shared by all instances; the activity overwrites it from the
     * manager.
     */
    public static int mCutRPM=9500;
    private Bitmap mBgPar_;
    /**
     * Five segment images; onDraw picks one for each segment by its position.
     */
    private Bitmap[] mPar_=new Bitmap[5];
    private String mstrRPM_="";
    private String mstrPecentage_="";
    /**
     * Index of the highest segment to draw; -1 draws no segments.
     */
    private int mIdx_=-1;
    /**
     * Used only to fit the percentage font size; both labels are centered across the full width in
     * mMaxWidth2_.
     */
    private int mMaxWidth1_=0;
    private int mMaxWidth2_=0;
    private int mRPMColor_=Color.GREEN;
    private int mOffset1_=-1;
    private int mOffset2_=-1;
    /**
     * Pixels per design unit, taken from the smaller of the width and height ratios.
     */
    private float mFactor_=1;
    private float mFontSize1_=40;
    private float mFontSize2_=40;
    private Paint mPaint_=new Paint();

    public Go3AdjustFuelView(Context context) {
        super(context);
    }

    public Go3AdjustFuelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets up the paint.
        mPaint_.setColor(Color.WHITE);
        mPaint_.setTextSize(25);
    }
    public Go3AdjustFuelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    private Bitmap loadScaledBitmap(int rid,int w,int h){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),rid);
        // Math.max keeps both sizes at least 1 pixel, because createScaledBitmap throws on a zero
        // size; a resource that fails to decode yields null.
        if (bitmap != null) {
            Bitmap resbit= Bitmap.createScaledBitmap(bitmap,
                    Math.max(w,1),
                    Math.max(h,1), true);
            return resbit;
        }
        return null;
    }
    private void reloadImage(){

        // Sizes are in design units: the background is 105 by 556, and the segments are 105 wide
        // and 23 or 25 tall.
        mBgPar_=loadScaledBitmap(R.drawable.bg_par,(int)(105*mFactor_),(int)(556*mFactor_));
        mPar_[0]=loadScaledBitmap(R.drawable.pbar01,(int)(105*mFactor_),(int)(25*mFactor_));
        mPar_[1]=loadScaledBitmap(R.drawable.pbar02,(int)(105*mFactor_),(int)(23*mFactor_));
        mPar_[2]=loadScaledBitmap(R.drawable.pbar03,(int)(105*mFactor_),(int)(25*mFactor_));
        mPar_[3]=loadScaledBitmap(R.drawable.pbar04,(int)(105*mFactor_),(int)(23*mFactor_));
        mPar_[4]=loadScaledBitmap(R.drawable.pbar05,(int)(105*mFactor_),(int)(25*mFactor_));
    }
    /**
     * Starts 5 above csize and shrinks by 1 until the text measures narrower than mwidth, or at
     * the latest when the size reaches 0.
     */
    private  float CalculateFontSize(float csize,String text,int mwidth){
        float nTmp=0;
        float fontSize=csize+5;
        while (true) {
            mPaint_.setTextSize(fontSize);
            nTmp = mPaint_.measureText(text);
            if (nTmp < mwidth || fontSize <= 0) {
                break;
            } else {
                fontSize=fontSize-1;
            }
        }
        return fontSize;

    }
    public synchronized void setPercentage(int perc){
        mstrPecentage_=String.format("%d%%",perc);
        if(perc>0) {
            // Example: 128 gives 128*24/255 = 12, so segments 0..12 are drawn; 255 gives 24, all
            // 25 segments.
            mIdx_ = perc * 24 / 255;
        }else {
            mIdx_=-1;
        }
        mOffset1_ =-1;
        postInvalidate();
    }
    public void setTypeface(Typeface tf){
        mPaint_.setTypeface(tf);
    }
    public synchronized void setRPM(int rpm){

        if(rpm<mCutRPM){
            // Example: 6000 RPM gives index 24; 13000 would give 52, which is capped to 50, the
            // last entry of the 51-entry table.
            int clridx=rpm/250;
            if(clridx>=51){
                clridx=50;
            }
            mRPMColor_=mTxtColor_[clridx];

        }else {
            mRPMColor_=Color.RED;
        }

        mstrRPM_=String.format("%d",rpm);
        mOffset2_=-1;
        postInvalidate();
    }
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mBgPar_!=null) {
            canvas.drawBitmap(mBgPar_, 0, 0, null);
        }
        if(mIdx_>=0){
            // The y position starts at the bottom of the 556-unit background and moves up by each
            // segment's height, so segment 0 lands at 531 and segment 1 at 508.
            int oneheight=556;
            for(int i=0;i<=mIdx_;i++){
                int pidx=0;
                if(i==0){
                    pidx=0;
                    oneheight=oneheight-25;
                }else if(i==1){
                    pidx=1;
                    oneheight=oneheight-23;
                }else if(i>=2&&i<=21){
                    pidx=2;
                    oneheight=oneheight-23;
                }else if(i==22){
                    pidx=3;
                    oneheight=oneheight-22;
                }else {
                    pidx=4;
                    oneheight=oneheight-25;
                }
                canvas.drawBitmap(mPar_[pidx],0,oneheight*mFactor_,null);
            }
        }
        mPaint_.setColor(Color.WHITE);
        // The size must be set before measuring, or the cached offset would be computed for the
        // wrong font.
        mPaint_.setTextSize(mFontSize1_);
        if(mOffset1_ ==-1){
            float nTmp=mPaint_.measureText(mstrPecentage_);
            // Centers the text: in a 220 px wide view, a 100 px label starts at 60.
            mOffset1_ =(int)((mMaxWidth2_-nTmp)/2.0);
        }

        // Baselines sit at design heights 300 and 600, scaled by mFactor_.
        canvas.drawText(mstrPecentage_, mOffset1_,(int)(300*mFactor_), mPaint_);
        mPaint_.setColor(mRPMColor_);
        mPaint_.setTextSize(mFontSize2_);
        if(mOffset2_==-1){
            float nTmp=mPaint_.measureText(mstrRPM_);
            mOffset2_=(int)((mMaxWidth2_-nTmp)/2.0);
        }
        canvas.drawText(mstrRPM_, mOffset2_,(int)(600*mFactor_),mPaint_);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Keeps the 110:610 design ratio: a height of 1220 gives a width of 220.
        int width = height * (110) / (610);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float wfactor=w*1.0f/110;
        float hfactor=h*1.0f/610;
        // Example: 220 by 1220 gives a factor of 2.0, so mMaxWidth1_ becomes (int)(105*2.0*0.7) =
        // 147.
        mFactor_=Math.min(wfactor,hfactor);
        mMaxWidth2_ =w;
        mMaxWidth1_=(int)(105*mFactor_*0.7);
        // Sizes are fitted to the widest expected strings, "555%" and "55555", so real values of
        // up to that length fit.
        mFontSize1_=CalculateFontSize(30,"555%", mMaxWidth1_);
        mFontSize2_=CalculateFontSize(50,"55555", mMaxWidth2_);
        reloadImage();
    }
}
