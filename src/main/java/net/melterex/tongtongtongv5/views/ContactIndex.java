/*
 * Draws a vertical strip of the letters A to Z plus "#" and turns touches on it into letters.
 * onTouchEvent maps the touch y to an index and calls the listener's change only when that index
 * differs from the last one, then calls modeOut on lift. setHead highlights a letter from outside.
 * onDraw draws the highlight, and draws a dark rounded backdrop while a touch is held.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ContactIndex extends View {

	public interface ContactIndexListner {
		public void change(String c);
		public void modeOut();
	}
	
	/**
	 * Order matters: the index from a touch and the highlight from setHead are both positions in
	 * this array, which is drawn top to bottom.
	 */
	static final String[] indexs = {"A","B","C","D","E","F","G","H","I",
									"J","K","L","M","N","O","P","Q",
									"R","S","T","U","V","W","X","Y",
									"Z","#"};

	boolean touchIn = false;
	/**
	 * Last letter index reported to the listener, or -1 for none; each touch event compares
	 * against it so a repeated index makes no change call.
	 */
	int selectedIndex = -1;
	/**
	 * Position set by setHead. It stays -1, with no letter orange, until a matching head is given.
	 */
	int colorIndex = -1;
	ContactIndexListner listner = null;
	
	public ContactIndex(Context context) {
		super(context);
	}

	public ContactIndex(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setContactIndexListner(ContactIndexListner l){
		listner = l;
	}
	
	/**
	 * A head that matches no entry leaves the current highlight unchanged.
	 */
	public void setHead(String head){
		for(int i = 0; i < ContactIndex.indexs.length; i++){
			if(head.equals(ContactIndex.indexs[i])){
				this.colorIndex = i;
				this.postInvalidate();
				break;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float width = getWidth() * 0.66f;
		float height = getHeight();
				
		int len = ContactIndex.indexs.length;
		
		// One width's worth of height is left out, so the rows fit between the top and bottom
		// padding.
		float oneH = (height - width) / len;

		if(touchIn){
			Paint bPaint = new Paint();
			bPaint.setColor(0x32000000);
			canvas.drawRoundRect(
					new RectF(
							width * 0.3f,
							width * 0.4f, 
							width * 1.3f,
							height - width * 0.4f
					), 
					width * 0.5f,
					width * 0.5f, 
					bPaint
			);
		}
		
		Paint tpaint = new Paint();
		tpaint.setTextSize(width * 0.6f);
		tpaint.setTextAlign(Paint.Align.CENTER);
		for(int i = 0; i < len; i++){
			if(i == this.colorIndex){
				tpaint.setColor(0xffff6600);
			}else{
				tpaint.setColor(this.touchIn ? 0xffeeeeee : 0xffa2a2a2);
			}
			canvas.drawText(ContactIndex.indexs[i], width / 2 + width * 0.3f, width * 1.2f + i * oneH, tpaint);			
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float width = getWidth() * 0.66f;
		float y = event.getY();
		float start = width * 0.4f;
		float end = getHeight() - width * 0.4f;
		float oneH = (end - start) / indexs.length;
		// Example: with oneH 50 and y 120, floor(2.4) - 1 gives 1, so "B". Touches in the top band
		// give -1 or less and report nothing.
		int sIndex = (int) Math.floor(y / oneH) - 1;
		if(sIndex >= indexs.length){
			sIndex = indexs.length - 1;
		}
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			touchIn = true;
		}else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			
		}else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting forces the index to -1, so the next press reports a letter again even if it
			// is the same one.
			sIndex = -1;
			touchIn = false;
			if(listner != null)
				listner.modeOut();
		}
		
		
		if(sIndex != selectedIndex){
			selectedIndex = sIndex;
			if(selectedIndex >=0 && selectedIndex < indexs.length)
				if(listner != null)
					listner.change(ContactIndex.indexs[selectedIndex]);
		}
		this.postInvalidate();
		return true;		
	}
	
	
}
