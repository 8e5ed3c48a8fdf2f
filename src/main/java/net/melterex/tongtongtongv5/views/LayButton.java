/*
 * Makes a LinearLayout act as a button with its own click rule. It keeps the listener itself
 * instead of passing it to View, and shows the pressed state while the finger stays inside. On
 * lift it calls onClick only if the finger never left the bounds and moved at most point pixels on
 * each axis from where it went down.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LayButton extends LinearLayout {
	
	float x, y;
	OnClickListener clickListner = null;
	/**
	 * Allowed movement per axis in pixels. Example: down at (100, 100) and up at (115, 90) differ
	 * by 15 and 10, so it clicks; up at (125, 100) does not.
	 */
	float point = 20;
	boolean in = false;

	public LayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayButton(Context context) {
		super(context);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListner = l;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			x = event.getRawX();
			y = event.getRawY();
			this.setPressed(true);
			in = true;
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			// The bounds check uses view-relative coordinates; the distance check uses raw screen
			// coordinates.
			float moveX = event.getX();
			float moveY = event.getY();
			if (moveX < 0 || moveX > this.getWidth() || moveY < 0 || moveY > this.getHeight()) {
				this.setPressed(false);
				in = false;
			}
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			if(clickListner != null && in)
				if(Math.max(x, event.getRawX()) - Math.min(x, event.getRawX()) <= point && Math.max(y, event.getRawY()) - Math.min(y, event.getRawY()) <= point)
					clickListner.onClick(this);
			this.setPressed(false);
			in = false;
		}else{
			// Any other action, such as a cancel, clears the pressed state, so no click follows.
			this.setPressed(false);
			in = false;
		}
		
		// Every event is consumed, so no touch passes on to other handlers.
		return true;
	}

}
