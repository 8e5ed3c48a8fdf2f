/*
 * A NetImageView that resizes its layout params to the bitmap's aspect ratio, fitting either the
 * set width or the set height.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ResizeNetImageView extends NetImageView{

	public ResizeNetImageView(Context context) {
		super(context);

	}

	public ResizeNetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	boolean mMatchWidth = false;
	public void setMatchWidth(boolean m){
		mMatchWidth = m;
	}

	public void setImageBitmap(Bitmap bm){
		super.setImageBitmap(bm);
		if(bm == null || bm.getWidth() == 0 || bm.getHeight() == 0) return ;
		ViewGroup.LayoutParams param = this.getLayoutParams();
		float per;
		float ow = bm.getWidth();
		float oh = bm.getHeight();
		float rw = param.width;
		float rh = param.height;
		// A height of 0 means fit the width. Example: width 200 with a 400x300 bitmap gives per
		// 0.5, so 200x150.
		if(rh == 0){
			per = rw / ow;
		}else{
			per = rh / oh;
		}
		param.width = (int)(ow * per);
		param.height = (int)(oh * per);
		this.setLayoutParams(param);
		
	}

	
}
