/*
 * Displays one bitmap that first fits the view's width, and lets the user zoom it with two fingers
 * and pan it with one. onTouchEvent updates the shared offset (x, y), zoom pivot (cx, cy) and
 * scale, and every non-move event folds the pivot back into the offset. onDraw clamps that offset
 * against the view's edges, writing the corrections back into x and y, then draws. setImage loads
 * the picture from a disk cache named by the URL's MD5 or downloads it on a worker thread, and
 * ImageHandler later decodes the cached file. Horizontal drags at the image edges go to a
 * ZoomImageMoveListner.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;

/**
 * 支持双指缩放
 */
public class ZoomImageView extends View {
	/**
	 * Owned by this view: it is recycled when setImageBitmap replaces it or release() clears it.
	 */
	Bitmap bitmap = null;
	private String localPath = null;
	private String serverUrl = null;
	/**
	 * scale stays within minScale..maxScale, and backScale keeps the scale from the start of the
	 * current pinch.
	 */
	float scale,minScale,maxScale,backScale;	//缩放大小，原图比例大小	
	/**
	 * x and y are the canvas translation, and cx, cy are the zoom pivot in bitmap pixels; backX is
	 * the previous raw X and startJuli the finger distance when the pinch began.
	 */
	float x,y,cx,cy,backX,startJuli;			//缩放中心的当前点坐标，用于移动
	final static float MAX_ZOOM = 1.5f;
	float backY = -1;
	//是否重新开始
	Boolean zoomRestart,moveRestart = false;
	int width,height,backPointCount =0;
	boolean isloaded = false;
	ZoomImageMoveListner listner = null;
	
	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xffEEEEEE);
	}
	public ZoomImageView(Context context) {
		super(context);
		setBackgroundColor(0xffEEEEEE);
	}
	public void setMoveListner(ZoomImageMoveListner listener) {
		this.listner = listener;
	}
	
	/**
	 * A null bitmap is ignored; the scale limits are set in a posted Runnable so that getWidth()
	 * already holds the laid-out width.
	 */
	public void setImageBitmap(Bitmap bm) {
		if (bm != null)  {
			if(bitmap != null) {
				bitmap.recycle();
			}
			bitmap = bm;
			scale = 1.0f;
			minScale = 1f;
			post(new Runnable() {
				@Override
				public void run() {
					width = bitmap.getWidth();
					height = bitmap.getHeight();
					//把图片的宽换成屏幕宽的比例 作为最小比例
					minScale = getWidth() / (float)width + 0;
					maxScale = 2f;
					if(maxScale < minScale) {
						maxScale = minScale;
					}
					scale = minScale;
					postInvalidate();
				}
			});
		}
	}

	/**
	 *	双指缩放
	 */
    public boolean onTouchEvent(MotionEvent event) {
    	// Only ACTION_MOVE lands here; down, up, cancel and second-finger down or up all take the
    	// else branch, which resets the pinch and drag state.
    	if(event.getAction() == MotionEvent.ACTION_MOVE) {
    		if(event.getPointerCount() > 1) {
    			//两根手指放大缩小
    			float x1 = event.getX(0);
    			float x2 = event.getX(1);
    			float y1 = event.getY(0);
    			float y2 = event.getY(1); 
    			
    			// monitorX and monitorY are the midpoint between the two fingers, the new zoom
    			// pivot on screen.
    			float xJuli = Math.max(x2, x1) - Math.min(x2, x1);
    			float monitorX = Math.min(x2, x1) + xJuli/2;
    			float yJuli = Math.max(y2, y1) - Math.min(y2, y1);
    			float monitorY = Math.min(y2, y1) + yJuli/2;
    			
    			if(zoomRestart) {
    				zoomRestart = false;
    				//当前中心手指点在画布position的比例
					float nowCX = (monitorX - x) / scale; // 在画布里的比例
					float nowCY = (monitorY - y) / scale;
					// A point is drawn at x + p*scale + cx*(1-scale), so moving the pivot from cx
					// to nowCX needs this shift to keep the image still.
					x -= (cx - nowCX)*(scale-1);	//当前缩放中心减去上次的缩放中心  用距离算出比例
					y -= (cy - nowCY)*(scale-1);
					cx = nowCX;
					cy = nowCY;
					startJuli = (float)Math.sqrt(Math.pow(x2-x1, 2)+Math.pow(y2-y1, 2));
					backScale = scale;
		    	} else {
					//当前距离手指点的距离
					float nowJuli = (float) Math.sqrt(Math.pow(x2-x1, 2)+Math.pow(y2-y1, 2));
					// Example: fingers 200 px apart at start and 300 px now give per 1.5; with
					// backScale 1.5 the result 2.25 is clamped to maxScale 2.
					float per = nowJuli/startJuli;
					scale = backScale * per;	//当前比例=原始比例*距离比例
					scale = Math.max(scale, minScale);
					scale = Math.min(scale, maxScale);
		    	}
    		} else if(event.getPointerCount() == 1) {
    			// Raw screen coordinates are used so the readings stay steady while the listener
    			// shifts the parent.
    			float nowX = event.getRawX();
    			float nowY = event.getRawY();
    			//是否是刚开始移动
    			if(moveRestart) { 
    				moveRestart = false;
    			} else {
					x += nowX - backX;
					y += nowY - backY;
					//图片宽
					float w = width * scale;
	    			if(x > 0 && listner != null) {
	    				// 向右边 外移
	    				listner.leftToRight((int)(nowX-backX));
	    			}
	    			if(Math.abs(x) + getWidth() >= w && x <0) {
	    				//向左边  外移
	    				if(listner != null)
	    				    listner.rightToLeft((int)(backX-nowX));
	    			}
	    			// The parent's layout params must be LinearLayout.LayoutParams, or the cast
	    			// throws ClassCastException. When zoomed in and the parent's margin is past
	    			// one screen width, the drag goes to the listener and x is moved back so the
	    			// image stays put.
	    			LinearLayout.LayoutParams areaParam = (LinearLayout.LayoutParams) ((View)this.getParent()).getLayoutParams();
	    			if(nowX > backX && scale > minScale && Math.abs(areaParam.leftMargin) > Device.width(getContext())) {
	    				if(listner != null) {
	    					listner.leftToRight((int)(nowX-backX));
	    					x -= nowX - backX;
	    				}
	    			}
	    			if(nowX < backX && scale > minScale && Math.abs(areaParam.leftMargin) < Device.width(getContext())) {
    					if(listner != null) {
		    				listner.rightToLeft((int)(backX-nowX));
		    				x -= nowX - backX;
    					}
	    			}
    			}
    			backX = nowX;
    			backY = nowY;
    		}
    		backPointCount = event.getPointerCount();
    	} else {
    		if(event.getAction() == MotionEvent.ACTION_UP && listner != null) {
    			listner.moveUp();
    		}
    		// Matches the mx and my formula in onDraw, so after cx and cy become 0 the image stays
    		// where it was drawn.
    		x = x - cx*scale + cx;
    		y = y - cy*scale + cy;
    		cx = 0;
    		cy = 0;
    		zoomRestart = true;
    		backX = -1;
    		backY = -1;
    		moveRestart = true;
    	}
    	invalidate();
    	return true;
    }
    
    @Override
	protected void onDraw(Canvas canvas) {
     	// mx and my are where the image's left and top edges fall on screen.
     	float mx = x - cx*scale + cx;
    	float my = y - cy*scale + cy;
    	float w = width * scale;
    	float cw = w - getWidth();
    	
    	// 如果图片超过边界
		if((Math.abs(mx) >= cw && w >= getWidth())) { 	
			// Example: w 1500 in a 1080 view gives cw 420; mx -500 gives chu 80, so x moves by 80
			// and the right edge lines up with the view's right side.
			float chu = Math.max(Math.abs(mx) - cw, cw-Math.abs(mx));
			mx += chu;
			if(mx <= 0) {
				x += chu;	//抵消缩放的正常误差
			}
		} else if(w < getWidth()) {  
			if(mx < 0) {
				x += Math.abs(mx);
			}
		}
    	
    	
    	float h = height * scale;
    	float ch = h - getHeight();
    	if(Math.abs(my) > ch && h > getHeight()) 
		{ 
			float chu = Math.max(Math.abs(my) - ch, ch-Math.abs(my));
			my += chu;
			if(my < 0) {
				y += chu;	//抵消缩放的正常误差
			}
		} else if(h < getHeight()){ 
			if(my < 0) {
				y += Math.abs(my);	//抵消缩放的正常误差
			}
		}
    	
    	// 只抵消缩放正常误差 不用于缩放抵消
    	if(mx > 0) {	//x 大于0  说明要向右移动 并且缩放是从图片的左边开始，还没缩放到
    		//因为x =  nextx - cx * scale + cx; 两种都可以消除图片缩放的误差
    		//往左边移动 
    		x = x - (mx);
    	}
    	// As with mx above, a gap above the image is removed by subtracting it from the offset;
    	// when the pivot is 0 the offset is simply set to 0.
    	if(my > 0) {
    		y = y - (my);
    	}
    	//当cx小于0  是从从图片顶部开始缩放  x 会大于0 && 抵消大于0的方法 会把图片直接移动到0点
    	if(mx > 0 && cx == 0) {
    		x = 0;
    	}
    	if(my > 0 && cy == 0) {
    		y = 0;
    	}
    	//向下移动
    	if(h < getHeight()) {
    		// Centres an image shorter than the view; it adds to y, which keeps its value for the
    		// next draw.
    		y += getHeight()/2 - h/2f;
    	}
    	if(bitmap != null) {
        	canvas.translate(x, y);
    		// The canvas already scales, so the bitmap is drawn at its unscaled size into area.
    		canvas.scale(scale, scale, cx, cy);
        	Rect imageRect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        	Rect area = new Rect(0,0,width,height);
        	canvas.drawBitmap(bitmap, imageRect, area, null);
    	} else {
    		Paint p = new Paint();
    		p.setColor(0xff999999);
    		p.setTextSize(Device.dip2px(getContext(), 12));
    		p.setTextAlign(Paint.Align.CENTER);
    		canvas.drawText("Loading...", getWidth()/2, getHeight()/2, p);
    	}
	}
    
    public void setImage(String url) {
    	// The cache file name is the MD5 of the URL inside the image_cache directory.
    	String path = Device.getPath("image_cache") + Http.getMD5Str(url);
    	
    	if(serverUrl != null && serverUrl.equals(url)) {
			System.out.println(url);
		} else {
	    	this.localPath = path;
	    	this.serverUrl = url;
	    	File f = new File(localPath);
	    	//如果文件存在 就显示文件
	    	if(f.exists()) {
				setImageBitmap(BitmapFactory.decodeFile(localPath));
	    	} else {	//如果文件不存在，就直接终端下载
	    		// Only one download runs at a time; if the URL changes meanwhile, ImageHandler
	    		// starts the next one.
	    		if(!isloaded) {
	    			isloaded = true;
	    			new Thread() {
	    				public void run() {
	    					String uri = url;
	    					Bitmap bp = NetImageView.getHttpBitmapApache(uri);
	    					try {
								f.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
	    					FileOutputStream fOut = null;
							try {
								fOut = new FileOutputStream(f);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
	 
	    					try {
								bp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							} catch (Exception e) {
								e.printStackTrace();
							}
	    					try {
								fOut.flush();
								fOut.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
	    					// When the download returns null, the empty file is deleted so that
	    					// ImageHandler sees no cached image.
	    					if(bp != null) bp.recycle(); else f.delete();
	    					// The handler shows the current URL, and starts its download if it was set meanwhile.
	    					ImageHandler.obtainMessage(0, uri).sendToTarget();
	    				}
	    			}.start();
	    		}
	    	}
		}
		
    }
    
    /**
     * Resets the bitmap, size, offset and scale limits, and redraws the view with its Loading...
     * text.
     */
    public void release() {
    	if(bitmap != null) bitmap.recycle();
    	bitmap = null;
    	maxScale = 1;
		minScale = 1;
		width = 0;
		height = 0;
		x = 0;
		y = 0;
		invalidate();
    }
    
	/**
	 * The no-argument Handler runs handleMessage on the thread that built this view. It decodes
	 * whatever localPath names now, which may belong to a newer URL than the finished download.
	 */
	Handler ImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			File f = new File(localPath);
			if(f.exists()) {
				setImageBitmap(BitmapFactory.decodeFile(localPath));
            }
			isloaded = false;
			// Only when the current URL still has no cached file and isn't the one just finished
			// is its download started.
			if(!f.exists() && !serverUrl.equals(msg.obj)) {
				// setImage skips the URL it already holds
				String url = serverUrl;
				serverUrl = null;
				setImage(url);
			}
		};
	};
    
    
    /**
     * leftToRight and rightToLeft receive the drag distance in pixels as a positive number, and
     * moveUp fires when ACTION_UP ends a touch.
     */
    public  interface ZoomImageMoveListner {
    	public void leftToRight(int value);	//从左边滑到右边，参数是每条小的距离   应该是缩放比例*image滑动距离
    	public void rightToLeft(int value);
    	public void moveUp();
    }
    
}
