/*
 * Image-based on/off switch showing one of several drawables: on or off, each with a resting and a
 * pressed variant, plus an optional grey one when disabled. Touches only swap between the pressed
 * and resting images. mButtonState changes only through setButtonOn/Off or the background setters,
 * never on a tap, so getState() reports whatever the last of those calls set.
 */
package com.hikvision.logisticscloud.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.hikvision.logisticscloud.R;

/**
 * 开关按钮
 */

public class SwitchButton extends ImageView implements View.OnTouchListener
{
	private Drawable mOnBgDrawable = null;

	/**
	 * Shown while a finger is down on the button in the on state; the off pressed drawable plays
	 * the same role for off.
	 */
	private Drawable mOnStayBgDrawable = null;

	private Drawable mOffBgDrawable = null;

	private Drawable mOffStayBgDrawable = null;

	/**
	 * Logical switch state; the image shown is derived from it together with the pressed and
	 * enabled state.
	 */
	private boolean mButtonState = false;

	private boolean mIsEnable = true;

	private Drawable mDisableBgDrawable = null; //置灰

	public SwitchButton(Context context)
	{
		super(context);
		init();
	}

	public SwitchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		try
		{
			// Reads the initial drawables and checked flag from XML. Any exception while loading
			// is printed and the view keeps its defaults.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);

			if (a != null)
			{
				mOnBgDrawable = a.getDrawable(R.styleable.SwitchButton_sb_on);

				mOnStayBgDrawable = a.getDrawable(R.styleable.SwitchButton_sb_on_pressed);

				mOffBgDrawable = a.getDrawable(R.styleable.SwitchButton_sb_off);

				mOffStayBgDrawable = a.getDrawable(R.styleable.SwitchButton_sb_off_pressed);

				mButtonState = a.getBoolean(R.styleable.SwitchButton_sb_checked, false);

				mDisableBgDrawable = a.getDrawable(R.styleable.SwitchButton_sb_disabled);

				if (mButtonState)
				{
					SwitchButton.this.setImageDrawable(mOnBgDrawable);
					mOnBgDrawable.setColorFilter(new ColorFilter());
				}
				else
				{
					SwitchButton.this.setImageDrawable(mOffBgDrawable);
				}

				a.recycle();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		init();
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		this.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning false lets ImageView handle the event too, so click listeners still run.
		// Returning true when disabled swallows every touch; setEnabled(false) also disables the
		// view, so the framework then delivers none here.
		if (mIsEnable)
		{
			handleTouch(v, event);
			return false;
		}
		return true;
	}

	private void handleTouch(View v, MotionEvent event)
	{
		// Uses getAction() rather than getActionMasked(), so multi-touch pointer actions fall into
		// default and change nothing.
		int action = event.getAction();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			if (mButtonState)
			{
				SwitchButton.this.setImageDrawable(mOnStayBgDrawable);
			}
			else
			{
				SwitchButton.this.setImageDrawable(mOffStayBgDrawable);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mButtonState)
			{
				SwitchButton.this.setImageDrawable(mOnBgDrawable);
			}
			else
			{
				SwitchButton.this.setImageDrawable(mOffBgDrawable);
			}
			break;

		// A cancelled gesture, such as a scrolling parent taking over, restores the resting image
		// just like a release.
		case MotionEvent.ACTION_CANCEL:
			if (mButtonState)
			{
				SwitchButton.this.setImageDrawable(mOnBgDrawable);
			}
			else
			{
				SwitchButton.this.setImageDrawable(mOffBgDrawable);
			}
			break;

		default:
			break;
		}
	}

	public boolean getState()
	{
		return mButtonState;
	}

	public void setButtonOn()
	{
		SwitchButton.this.setImageDrawable(mOnBgDrawable);
		mButtonState = true;
	}

	/**
	 * Each background setter replaces a drawable, shows it at once and sets the state to match. A
	 * pressed-variant setter therefore leaves the pressed image on screen until the next touch or
	 * state change.
	 */
	public void setButtonOnBg(int resid)
	{
		mOnBgDrawable = this.getContext().getResources().getDrawable(resid);
		SwitchButton.this.setImageDrawable(mOnBgDrawable);
		mButtonState = true;
	}

	public void setButtonOnStayBg(int resid)
	{
		mOnStayBgDrawable = this.getContext().getResources().getDrawable(resid);
		SwitchButton.this.setImageDrawable(mOnStayBgDrawable);
		mButtonState = true;
	}

	public void setButtonOffBg(int resid)
	{
		mOffBgDrawable = this.getContext().getResources().getDrawable(resid);
		SwitchButton.this.setImageDrawable(mOffBgDrawable);
		mButtonState = false;
	}

	public void setButtonOffStayBg(int resid)
	{
		mOffStayBgDrawable = this.getContext().getResources().getDrawable(resid);
		SwitchButton.this.setImageDrawable(mOffStayBgDrawable);
		mButtonState = false;
	}

	public void setButtonOff()
	{
		SwitchButton.this.setImageDrawable(mOffBgDrawable);
		mButtonState = false;
	}

	@Override
	public void setEnabled(boolean isEnable)
	{
		super.setEnabled(isEnable);
		mIsEnable = isEnable;
		// Disabling with no grey drawable keeps whatever image is showing; re-enabling always
		// redraws the resting image for the current state.
		if ((!isEnable) && (mDisableBgDrawable != null))
		{
			SwitchButton.this.setImageDrawable(mDisableBgDrawable);
		}
		else
		{
			if (mIsEnable)
			{
				if (mButtonState)
				{
					SwitchButton.this.setImageDrawable(mOnBgDrawable);
				}
				else
				{
					SwitchButton.this.setImageDrawable(mOffBgDrawable);
				}
			}
		}
	}
}
