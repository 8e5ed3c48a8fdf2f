/*
 * A level meter drawing up to six white bars from the bottom, each wider than the one below it.
 * setPer must be called after layout, since it reads the view's size; until then all sizes are
 * zero.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SoundView extends View{

	static final int LEN = 6;
	float maxWidth;
	float height;
	float minWidth;
	float oneHeight ;
	float margin;
	float per;
	
	public SoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public SoundView(Context context) {
		super(context);
	}
	
	public void setPer(float p){
		per = p;
		maxWidth = this.getWidth();
		height = this.getHeight();
		minWidth = maxWidth * 0.2f;
		float oneArea = height /  LEN;
		oneHeight = oneArea * 0.4f;
		margin = oneArea * 0.6f;
		this.invalidate();
	}
	
	
	public void draw(Canvas canvas){
		super.draw(canvas);
		Paint p = new Paint();
		p.setColor(0xFFFFFFFF);
		float ar = maxWidth - minWidth;
		// Example: per 0.5 gives 3 bars. On a 60x100 view each 10px slot holds a 4px bar above a
		// 6px gap, and bar i reaches 20 + 80*i/6.
		int len = (int)Math.ceil(per * LEN);
		if(len < 1) len = 1;
		if(len > LEN ) len = LEN;
		for(int i = 0 ; i < len; i++ ){
			float po = (float)i / LEN;
			float top = height - i * (margin + oneHeight) - oneHeight;
			float bottom = top + oneHeight;
			float right = minWidth + ar * po;
			RectF r = new RectF(0, top, right, bottom);
			canvas.drawRect(r, p);
		}
	}

}
