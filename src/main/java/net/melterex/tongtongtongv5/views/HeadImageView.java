/*
 * Shows one bitmap that the user pans with one finger and pinch-zooms with two, and can crop the
 * visible part into a 200x200 bitmap. Touch handling updates a translation (x, y), a scale and a
 * pivot (cx, cy) in bitmap coordinates. onDraw turns these into an effective offset, clamps it so
 * the image keeps covering the view, and writes the corrected translation back before drawing.
 * setImage reads a file cache keyed by the URL's MD5; on a miss it downloads on a background
 * thread and finishes through ImageHandler.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;

public class HeadImageView extends View{

    /**
     * Values from the latest setImage call; ImageHandler reads these, not the values its download
     * started with.
     */
    String localPath = null;
    String serverUrl = null;
    float y;
    float x;
    float scale;
    float maxScale;
    float minScale;
    Bitmap bitmap = null;
    /**
     * Bitmap size, filled in only when the posted setup in setImageBitmap runs; until then drawing
     * and cropping use 0.
     */
    int width;
    int height;
    /**
     * Zoom pivot in unscaled bitmap coordinates, set at the start of each pinch. Any non-move
     * event folds it into x and y and resets it to 0.
     */
    float cx;
    float cy;
    float startJuli;
    float backScale;
    float backX ;
    float backY = -1;
    int backPointCount = 0;
    /**
     * Set by each non-move event, so the first move frame of the next gesture only records a
     * baseline instead of applying a jump.
     */
    Boolean moveRestart = false;
    Boolean zoomRestart;
    boolean isloaded = false;
	final static float MAX_ZOOM = 1.5f;
    
	public HeadImageView(Context context) {
		super(context);
	}

	public HeadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setImageBitmap(Bitmap bm) {
		if(bm != null){
			if(this.bitmap != null)
				this.bitmap.recycle();
			this.bitmap = bm;
			this.scale = 1;
			this.minScale = 1;
			
			// minScale is the larger view/bitmap ratio, so the image covers the view both ways. An
			// 800x600 bitmap in a 400x600 view gives max(0.5, 1.0) = 1.0. A 100x100 bitmap there
			// gives 6, which also raises maxScale to 6.
			post(new Runnable(){
				public void run() {
					width = bitmap.getWidth();
					height = bitmap.getHeight();
					minScale = Math.max((float)(getWidth()) / width, (float)(getHeight()) / height);
					maxScale = 2f;
					if(maxScale < minScale){
						maxScale = minScale;
					}
					scale = minScale;
					postInvalidate();
				}				
			});
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if(event.getPointerCount() > 1){
				float x1 = event.getX(0);
				float x2 = event.getX(1);
				float y1 = event.getY(0);
				float y2 = event.getY(1);
				float xJuli = Math.max(x2, x1) - Math.min(x2, x1);
				float monitorX = Math.min(x2, x1) + xJuli / 2;
				float yJuli = Math.max(y2, y1) - Math.min(y2, y1);
				float monitorY = Math.min(y2, y1) + yJuli / 2;
				
				if(zoomRestart){
					zoomRestart = false;

					// The pinch midpoint is turned into bitmap coordinates. The next two lines
					// shift the translation so that moving the pivot from cx to newCX keeps the
					// image in place at the current scale.
					float newCX = (monitorX - this.x) / this.scale;
					float newCY = (monitorY - this.y) / this.scale;
					
					this.x -= (this.cx - newCX) * (this.scale - 1);
					this.y -= (this.cy - newCY) * (this.scale - 1);
					
					this.cx = newCX;
					this.cy = newCY;
					
					this.startJuli = (float)Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
					this.backScale = this.scale;
					
				}else{
					float curJuli = (float)Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
					// Example: fingers 200 px apart at scale 1.2, now 300 px apart, give 1.8,
					// which is then clamped to [minScale, maxScale].
					float per = curJuli / startJuli;
					float cScale = per * backScale;
					scale = cScale;
					scale = Math.max(cScale, this.minScale);
					scale = Math.min(scale, this.maxScale);
				}	
			}else if(event.getPointerCount() == 1){
				// Raw screen coordinates, so the delta does not depend on where the view sits.
				float x1 = event.getRawX();
				float y1 = event.getRawY();
				if(this.moveRestart){
					this.moveRestart = false;
				}else{
					this.x += x1 - this.backX;
					this.y += y1 - this.backY;
				}
				this.backX = x1;
				this.backY = y1;				
			}
			this.backPointCount = event.getPointerCount();
		} else {
			// Any other action (down, up, an extra finger) folds the pivot into the translation,
			// which keeps the drawn position with cx and cy at 0, and arms both restart flags.
			this.x = (this.x - cx * this.scale + cx);
			this.y = (this.y - cy * this.scale + cy);
			
			this.cx = 0;
			this.cy =  0;
			this.zoomRestart = true;
			this.backX = -1;
			this.backY = -1;			
			this.moveRestart = true;
		}
		invalidate();
		return true;
	}
	
	public Bitmap  getResizeBitmp(){

		Bitmap bm = null;
		
		if(this.bitmap == null)
			return null;
		
		float mx = this.x - cx * this.scale + cx;
		float my = this.y - cy * this.scale + cy;
		
		float fillWidth = this.width * this.scale;
		float fillHeight = this.height * this.scale;

		float xper = Math.abs(mx) / fillWidth;
		float yper = Math.abs(my) / fillHeight;
		
		// Offset and view size are taken as fractions of the drawn size, then applied to the
		// bitmap's pixels. Example: a 1000-wide bitmap at scale 0.5, mx -100 and a view 400 wide
		// give vx = 1000*100/500 = 200 and vw = 1000*400/500 = 800.
		int vx = (int) (this.width * xper);
		int vy = (int) (this.height * yper);
		
		float wper = getWidth() / fillWidth;
		float hper = getHeight() / fillHeight;
		
		int vw = (int) (this.width * wper);
		int vh = (int) (this.height * hper);
		
		System.out.println("w:" + this.width  + ", h" + this.height );
		System.out.println("x:" + vx  + ", y:" + vy + ", w:" + vw + ", h" + vh);
    	Matrix met = new Matrix();
    	// The region is scaled to 200x200 pixels whatever its aspect ratio.
    	met.postScale((float)(200) / vw,(float)(200) / vh);
    	bm = Bitmap.createBitmap(this.bitmap, vx, vy, vw, vh, met, true);
    	
    	return bm;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// onDraw writes back x and y, so its clamping carries over into later touch handling.
		float mx = this.x - cx * this.scale + cx;
		float my = this.y - cy * this.scale + cy;
		
		float fillWidth = this.width * this.scale;
		float maxX = fillWidth - this.getWidth();
		// Example: view 400 wide, drawn width 600, so maxX is 200. mx -250 gives xCha 50, and x
		// moves right by 50, putting the right edge at -200 + 600 = 400.
		if(Math.abs(mx) >= maxX && fillWidth >= this.getWidth()){
			float xCha = Math.max(Math.abs(mx) - maxX, maxX - Math.abs(mx)); 
			mx = mx + xCha;
			if(mx <= 0){
				this.x = this.x + xCha;	
			}
		}else if(fillWidth <= this.getWidth() && mx < 0){
			this.x = this.x + Math.abs(mx); 
		}

		float fillHeight = this.height * this.scale;
		float maxY = fillHeight - this.getHeight();
		if(Math.abs(my) > maxY && fillHeight > this.getHeight()){
			float yCha = Math.max(Math.abs(my) - maxY, maxY - Math.abs(my));
			my = my + yCha;
			if(my < 0){
				this.y = this.y + yCha;	
			}
		}else if(fillHeight <= this.getHeight()){
			if(my < 0){
				this.y = this.y + Math.abs(my);
			}
		}
		
		if(mx > 0){
			this.x -= mx;
		}
		if(my > 0){
			this.y -= my;
		}
		if(mx > 0 && cx == 0)
			this.x = 0;
		if(my > 0 && cy == 0)
			this.y = 0;
		// An image shorter than the view is centred vertically.
		if(fillHeight <= this.getHeight()){
			this.y = this.y + this.getHeight() / 2 - fillHeight / 2;
		}
		if(this.bitmap != null){
            canvas.translate(this.x, this.y);
            // Translate first, then scale around the pivot; this matches the mx and my formula.
            canvas.scale(this.scale, this.scale, cx, cy);

        	Rect imageRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        	Rect canvasRect = new Rect(0, 0, this.width, this.height);
            canvas.drawBitmap(this.bitmap, imageRect, canvasRect, null);
		}
	}
	
	
    public void setImage(String serverUrl){
        String localPath = Device.getPath("image_cache") + Http.getMD5Str(serverUrl);
        this.localPath = localPath;
        this.serverUrl = serverUrl;
        File image = new File(localPath);
        if(image.exists()){
            setImageBitmap(BitmapFactory.decodeFile(localPath));
        }else if(!this.isloaded){
        	this.isloaded = true;
	        Thread thread = new Thread(){
	            public void run(){
	            	String uri = serverUrl;
	            	// The thread uses the parameter serverUrl and the local image file, both fixed
	            	// at start, not the fields later calls may change.
	            	Bitmap bp = NetImageView.getHttpBitmapApache(uri);
	                try {
	                    image.createNewFile();
	                } catch (IOException e2) {
	                    e2.printStackTrace();
	                }

	                FileOutputStream fOut = null;
	                try {
	                    fOut = new FileOutputStream(image);
	                } catch (FileNotFoundException e1) {
	                    e1.printStackTrace();
	                }
	                try {
	                    bp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                try {
	                    fOut.flush();
	                    fOut.close();
	                } catch (Exception e1) {
	                    e1.printStackTrace();
	                }
	                // When the fetch returns null, the file created above is deleted so the exists
	                // check does not treat it as cached.
	                if(bp != null)
	                	bp.recycle();
	                else
	                	image.delete();
	                // the handler shows the view's current url, and starts its download if it was set meanwhile
	                ImageHandler.obtainMessage(0, uri).sendToTarget();
	            }
	        };
	        thread.start();
        }
        
    }
	
  Handler ImageHandler = new Handler(){
      public void handleMessage(Message msg) {
          File image = new File(localPath);
          if(image.exists()){
              setImageBitmap(BitmapFactory.decodeFile(localPath));
          }
          // Cleared before the retry check so setImage can start a new download.
          isloaded = false;
          if(!image.exists() && !serverUrl.equals(msg.obj))
        	  setImage(serverUrl);
      };
  };
  
  /**
   * Resets to the empty state; setImageBitmap must be called again before anything is drawn.
   */
  public void release(){
	  if(this.bitmap != null)
		  this.bitmap.recycle();
	  this.bitmap = null;
	  this.maxScale = 1;
	  this.minScale = 1;
	  this.width = 0;
	  this.height = 0;
	  this.x = 0;
	  this.y = 0;
	  invalidate();
	  
  }
  
}
