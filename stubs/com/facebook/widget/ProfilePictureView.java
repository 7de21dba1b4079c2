// Stand-in for the Facebook SDK 3 ProfilePictureView: draws a plain placeholder instead of the profile picture.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View
{
	private final Paint mPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mCropped_;
	private String mProfileId_;

	public ProfilePictureView(Context context)
	{
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCropped(boolean cropped)
	{
		mCropped_ = cropped;
		invalidate();
	}

	public String getProfileId()
	{
		return mProfileId_;
	}

	public void setProfileId(String profileId)
	{
		mProfileId_ = profileId;
		invalidate();
	}

	// A cropped picture is a centred square; a circle stands for the face of a set profile.
	@Override
	protected void onDraw(Canvas canvas)
	{
		float w = getWidth(), h = getHeight();
		if (mCropped_)
		{
			w = h = Math.min(w, h);
		}
		float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		mPaint_.setColor(0xFF3B5998);
		canvas.drawRect(left, top, left + w, top + h, mPaint_);
		if (mProfileId_ != null)
		{
			mPaint_.setColor(0xFFD8DFEA);
			canvas.drawCircle(left + w / 2, top + h / 2, Math.min(w, h) / 3, mPaint_);
		}
	}
}
