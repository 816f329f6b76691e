/*
 * Captures the field's right compound drawable once, at construction, and tests each touch against
 * a strip at the field's right edge as wide as that drawable.
 */
package com.melvotor.calllooper;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Calls onDrawableTouch when a touch ends on the right-hand compound drawable of the field; every
 * other touch passes on to the field.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

	private Drawable mDrawable;

	public RightDrawableOnTouchListener(TextView view) {
		mDrawable = view.getCompoundDrawables()[2];
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mDrawable != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= v.getWidth() - v.getPaddingRight() - mDrawable.getBounds().width()) {
			return onDrawableTouch(event);
		}
		return false;
	}

	public abstract boolean onDrawableTouch(MotionEvent event);
}
