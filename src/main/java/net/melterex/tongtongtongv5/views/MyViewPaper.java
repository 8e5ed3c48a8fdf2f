/*
 * Gates both touch entry points on canScroll: when it is false, super never sees the event, so the
 * pager neither starts a swipe nor keeps events away from its children.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still works.
 */
public class MyViewPaper extends ViewPager {

	boolean canScroll = true;

	public MyViewPaper(Context context) {
		super(context);
	}

	public MyViewPaper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean canScroll){
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The short-circuit skips super entirely while swiping is off, rather than calling it and
		// ignoring the result.
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canScroll && super.onTouchEvent(ev);
	}
}
