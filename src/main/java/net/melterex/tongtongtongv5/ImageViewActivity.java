/*
 * Pages through a JSON array of image entries full-screen, using swipe gestures. Three
 * ZoomImageViews sit side by side in a container three screen widths wide. The container is
 * shifted left by one width, so the middle view, image2, is the one shown. loadImage puts the
 * selected entry in the middle view and its neighbours, wrapping at both ends, in the side views.
 * A single move listener drags the container and, on release, picks a snap target. A background
 * thread steps the margin toward that target through a Handler; on arrival the views are rotated,
 * the margin is reset and loadImage runs again. The array is taken out of MainActivity.params
 * under "data_key", and that key string is also the starting index.
 */
package net.melterex.tongtongtongv5;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.ZoomImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewActivity extends BaseActivity {
	/**
	 * A release within this many milliseconds of the drag start counts as a flick, which snaps
	 * with a 100px threshold instead of half a width.
	 */
	static final int MOVE_TIME = 500;
	LinearLayout.LayoutParams areaParam;
	int selectedIndex;
	JSONArray mData;
	RelativeLayout area;
	ZoomImageView image1,image2,image3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageview);
		int width = Device.width(this);
		areaParam = new LinearLayout.LayoutParams(
				width*3, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		// A margin of -width puts the middle child, image2, on screen.
		areaParam.leftMargin = -Device.width(this);
		area = (RelativeLayout) findViewById(R.id.area);
		area.setLayoutParams(areaParam);
		
		image1 = (ZoomImageView) findViewById(R.id.zoomImage1);
		image2 = (ZoomImageView) findViewById(R.id.zoomImage2);
		image3 = (ZoomImageView) findViewById(R.id.zoomImage3);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = 0;
		image1.setLayoutParams(param);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		param2.leftMargin = width;
		image2.setLayoutParams(param2);
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		param3.leftMargin = width*2;
		image3.setLayoutParams(param3);
		String title = this.getIntent().getStringExtra("title");
		Navigation nav = (Navigation) findViewById(R.id.navigation);
		nav.title.setText(title);
		
		final View blayout = findViewById(R.id.layout_desc);
		// Runs after layout so that the measured height is known, then lifts the description panel
		// by its own height plus 40dp.
		blayout.post(new Runnable() {
			public void run() {
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) blayout.getLayoutParams();
				param.topMargin = -(blayout.getMeasuredHeight()+Device.dip2px(ImageViewActivity.this, 40));
				blayout.setLayoutParams(param);
			}
		});
		
		String paramKey = this.getIntent().getStringExtra("data_key");
		
		if(paramKey!=null && !paramKey.equals("")){
			
			// The key must be numeric because it is parsed as the index of the first image.
			selectedIndex = Integer.parseInt(paramKey);
			mData = (JSONArray) MainActivity.params(this).get(paramKey);
			// The entry is removed once read, so the shared params map does not keep the array.
			MainActivity.params(this).remove(paramKey);
			
			loadImage();
			
		}
		
		ZoomImageView.ZoomImageMoveListner moveListner = new ZoomImageView.ZoomImageMoveListner() {
			
			@Override
			public void rightToLeft(int move) {
				// moveIn is -1 while a snap animation runs, so drags are ignored then; lists with
				// one entry never page.
				if(mData==null||moveIn==-1||mData.length()<=1){
					return;
				}
				// moveState 2 means the last drag went left-to-right; a change of direction clears
				// nextSet so the target index is chosen again.
				if(moveState==2){
					nextSet = false;
				}
				if(!nextSet){
					// Wraps forward, so with 5 entries and selectedIndex 4 the target becomes 0.
					if(mData.length()-1==selectedIndex){
						try {
							mData.getJSONObject(0).getString("img");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						targetIndex = 0;
					}else{
						try {
							mData.getJSONObject(selectedIndex+1).getString("img");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						targetIndex = selectedIndex+1;
					}
					nextSet=true;
					// Drag start time, which moveUp uses to tell a flick from a slow drag.
					moveIn = System.currentTimeMillis();
				}
				
				int width = Device.width(ImageViewActivity.this);
				areaParam.leftMargin -= move;
				// Clamps at -2*width, where image3 fills the screen.
				if(areaParam.leftMargin < -width*2){
					areaParam.leftMargin = -width*2;
				}
				area.setLayoutParams(areaParam);
				moveState = 1;
			}
			
			@Override
			public void leftToRight(int move) {
				if(mData==null||moveIn==-1||mData.length()<=1){
					return;
				}
				if(moveState==1){
					nextSet = false;
				}
				if(!nextSet){
					if(selectedIndex==0){
						try {
							mData.getJSONObject(mData.length()-1).getString("img");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						targetIndex = mData.length()-1;
					}else{
						try {
							mData.getJSONObject(selectedIndex-1).getString("img");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						targetIndex = selectedIndex-1;
					}
					nextSet=true;
					moveIn = System.currentTimeMillis();
				}
				areaParam.leftMargin += move;
				// Clamps at 0, where image1 fills the screen.
				if(areaParam.leftMargin > 0){
					areaParam.leftMargin = 0;
				}
				area.setLayoutParams(areaParam);
				moveState = 2;
			}
			
			
				@Override
			public void moveUp() {
				// Only a drag sets moveIn above 0; it is 0 when idle and -1 while snapping.
				if(moveIn>0){
					moveState = 0;
					int width = Device.width(ImageViewActivity.this);
					int left = areaParam.leftMargin;
					
					// Flick case with width 1080: at left -1200, len is 120, which is over 100, so
					// the view advances to -2160. At -1150, len is 70, so it returns to -1080 and
					// targetIndex reverts to selectedIndex.
					if(System.currentTimeMillis()-moveIn<=MOVE_TIME){
						if(Math.abs(left)>width){
							int len = Math.abs(left)-width;
							if(len>100){
								tx = -width*2;
							}else{
								tx = -width;
								targetIndex = selectedIndex;
							}
						}else{
							int len = width-Math.abs(left);
							if(len>100){
								tx = 0;
							}else{
								tx = -width;
								targetIndex = selectedIndex;
							}
						}
					}else{
						// Slow release with width 1080: past 1620 it advances, under 540 it goes
						// back, and anything else stays on the current image.
						if(Math.abs(left)>width*1.5f){
							tx = -width*2;
						}else if(Math.abs(left)<width/2){
							tx = 0;
						}else{
							tx = -width;
							targetIndex = selectedIndex;
						}
					}
					// Blocks new drags until the completion message sets moveIn back to 0.
					moveIn = -1;
					
					final Handler moveHand = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							// Each message applies the x value most recently stepped by the
							// animation thread.
							areaParam.leftMargin = x;
							area.setLayoutParams(areaParam);
							int width = Device.width(ImageViewActivity.this);
							if(msg.what==1){
								moveIn = 0;
								nextSet = false;
								
								ZoomImageView img1 = image1;
								ZoomImageView img2 = image2;
								ZoomImageView img3 = image3;
								
								selectedIndex = targetIndex;
								
								// At -2*width the right view becomes the middle one and the old
								// left view is reused on the right; at 0 the rotation is reversed.
								// The views are then re-placed and the margin is reset to -width,
								// so the picture on screen stays put.
								if(areaParam.leftMargin==-width){
									System.out.println("nomove");
								}else if(areaParam.leftMargin==-(width*2)){
									image2 = img3;
									image1 = img2;
									image3 = img1;
								}else if(areaParam.leftMargin==0){
									image2 = img1;
									image1 = img3;
									image3 = img2;
								}
								
								RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
								param.leftMargin = 0;
								image1.setLayoutParams(param);
								RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
								param2.leftMargin = width;
								image2.setLayoutParams(param2);
								RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
								param3.leftMargin = width*2;
								image3.setLayoutParams(param3);
								
								areaParam.leftMargin = -width;
								area.setLayoutParams(areaParam);
								
								// Refills the middle and side views for the new selectedIndex.
								loadhand.sendEmptyMessageDelayed(0, 10);
							}
						}
					};
					
					
					// The animation starts from where the finger released the container.
					x = left;
					// step x toward tx by 20px every 5ms, then signal completion
					new Thread(){
						public void run(){
							while(true){
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Each step is clamped so that x lands exactly on tx; the equality
							// branch then sends message 1 and ends the thread.
							if(x>tx){
								x -= 20;
								if(x<tx){
									x = tx;
								}
							}else if(x<tx){
								x += 20;
								if(x>tx){
									x = tx;
								}
							}else{
								moveHand.sendEmptyMessage(1);
								return;
							}
							moveHand.sendEmptyMessage(0);
							}
						}
					}.start();
				}
			}
		};
		image1.setMoveListner(moveListner);
		image2.setMoveListner(moveListner);
		image3.setMoveListner(moveListner);
	}
	/**
	 * x is the margin currently animated, tx is the snap target, and moveState is 0 when idle, 1
	 * after right-to-left and 2 after left-to-right.
	 */
	int x,tx,moveState;
	int targetIndex;
	/**
	 * True once targetIndex is chosen for the current drag direction.
	 */
	boolean nextSet = false;
	long moveIn = 0;
	
	/**
	 * Created with the activity on the main thread, so loadImage touches views from that thread.
	 */
	Handler loadhand = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			loadImage();
		}
	};
	private void loadImage(){
		if(mData!=null){
			try {
				JSONObject row = mData.getJSONObject(selectedIndex);
				// The panel is hidden if either the title or the subtitle is empty.
				if(row.getString("title").equals("") || row.getString("subtitle").equals("")){
					findViewById(R.id.layout_desc).setVisibility(View.GONE);
				}else{
					findViewById(R.id.layout_desc).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.text_menu_title)).setText(row.getString("title"));
					((TextView)findViewById(R.id.text_subtitle)).setText(row.getString("subtitle"));
				}
				
				image2.setImage(Api.GET_IMG_ROOT(row.getString("img")));
				// Neighbours wrap, so with 3 entries and index 0, prev is 2 and next is 1.
				if(mData.length()>1){
					int prevIndex ;
					if(selectedIndex==0){
						prevIndex = mData.length()-1;
					}else{
						prevIndex = selectedIndex-1;
					}
					int nextIndex;
					if(selectedIndex<mData.length()-1){
						nextIndex = selectedIndex+1;
					}else{
						nextIndex = 0;
					}
					
					image1.setImage(Api.GET_IMG_ROOT(mData.getJSONObject(prevIndex).getString("img")));
					image3.setImage(Api.GET_IMG_ROOT(mData.getJSONObject(nextIndex).getString("img")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onDestroy() {
		image1.release();
		image2.release();
		image3.release();
		super.onDestroy();
	}
}
