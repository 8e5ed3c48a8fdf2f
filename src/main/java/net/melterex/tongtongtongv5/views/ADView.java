/*
 * Shows a swipeable, auto-advancing image carousel with page dots. Three image views sit side by
 * side in a strip three view-widths wide, and a left margin of minus one width shows the middle
 * one. Drags, timer ticks and page all shift the strip and then call loadPage, which picks a
 * resting position and animates there from a worker thread through moveHand. When the animation
 * ends, the views are renamed so the shown image is back in the middle slot. setImages must run
 * first, because it builds the layout params the rest uses.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Device;

public class ADView  extends LinearLayout {
	
	/**
	 * Receives the current index when a short tap lands on the carousel.
	 */
	public interface ADClickListner{
		public void onClick(int index);
	}
	/**
	 * Resource id handed to every setImage call, and shown directly while no image list is set.
	 */
	int resource;
	NetImageView image1;
	NetImageView image2;
	NetImageView image3;
	View[] pdots;
	ADClickListner listner = null;
	long AD_TIME;
	String[] image = null;
	RelativeLayout area;
	LinearLayout.LayoutParams areaParam;
	/**
	 * Start time of the current drag or auto step; it is 0 when idle and -1 while loadPage
	 * animates, and -1 makes drag moves return early.
	 */
	long moveIn = 0;
	static final int MOVE_TIME = 500;
	LinearLayout pageArea;
	Timer timer;
	TimerTask task;
	public boolean inScroll = false;
	boolean nextSet;// Set next image
	int index;// View index
	int targetIndex;
	/**
	 * 0 means idle, 1 means the last shift went toward the next image, and 2 toward the previous
	 * one; a change of direction clears nextSet so the opposite slot gets loaded.
	 */
	int scrollState;
	/**
	 * Any touch sets this, so the next timer tick is skipped and the flag is cleared, keeping
	 * auto-advance from fighting the finger.
	 */
	boolean fingerAc;
	/**
	 * Handles each timer tick on the thread that built the view. With two or more images and no
	 * animation or recent touch, it loads the next image into the right slot, shifts the strip 200
	 * px left and lets loadPage finish. For a 1000 px view the margin reaches -1200, 200 px past
	 * centre within the quick window, so loadPage targets -2000, the next page.
	 */
	final Handler hand = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(image == null || image.length <2){
				return;
			}else{
				if(!actionIn && !fingerAc){
					targetIndex = index + 1;
					if(targetIndex>=image.length){
						targetIndex = 0;
					}
				}else{
					fingerAc = false;
					return;
				}
				int move = 200;
				if(scrollState ==2){//scroll next,old scroll pre
					nextSet = false;
				}
				if(!nextSet){
					String next;
					if(image.length-1==index){
						next = image[0];
						targetIndex = 0;
					}else{
						next = image[index+1];
						targetIndex = index+1;
					}
					image3.setImage(next,resource);
					nextSet = true;
					moveIn = System.currentTimeMillis();
				}
				areaParam.leftMargin-=move;
				if(areaParam.leftMargin < -getWidth()*2){
					areaParam.leftMargin = -getWidth()*2;
				}
				area.setLayoutParams(areaParam);
				scrollState = 1;
				loadPage();
			}
		}
	};
	boolean touchIn = false;
	
	int downX;
	Point downPoint;
	long inTime;

	public ADView(Context context) {
		super(context);
		init();
	}

	public ADView(Context context,AttributeSet att) {
		super(context,att);
		init();
	}

	public void setResource(int res){
		resource = res;
		image1.setImageResource(resource);
		image2.setImageResource(resource);
		image3.setImageResource(resource);
	}

	/**
	 * Replaces any running schedule with a daemon Timer that first fires after time ms and then
	 * every time ms; the timer thread only sends a message, so the view changes happen in hand.
	 */
	public void start(final long time){
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(task!=null){
			task.cancel();
			task = null;
		}
		task = new TimerTask(){
			public void run() {
				hand.sendEmptyMessage(0);
			}
		};
		timer = new Timer(true);
		timer.schedule(task,time,time);
	}

	public void stop(){
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(task!=null){
			task.cancel();
			task = null;
		}
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.adview, this);
		image1 = (NetImageView) this.findViewById(R.id.zoomImage1);
		image2 = (NetImageView) this.findViewById(R.id.zoomImage2);
		image3 = (NetImageView) this.findViewById(R.id.zoomImage3);
	}

	public void setOnClickListner(ADClickListner listner){
		this.listner = listner;
	}

	/**
	 * Layout work is posted because getWidth is still 0 before measuring. The posted code sizes
	 * the strip to three widths and places the slots at 0, one and two widths. It then loads the
	 * first image into the middle and adds one 8 dp dot per image when there are at least two.
	 */
	public void setImages(final String[] imgs){
		this.image = imgs;
		index = 0;
		post(new Runnable(){

			@Override
			public void run() {
				areaParam = new LinearLayout.LayoutParams(getWidth()*3,LayoutParams.MATCH_PARENT);
				areaParam.leftMargin = -getWidth();
				area = (RelativeLayout) ADView.this.findViewById(R.id.area);
				area.setLayoutParams(areaParam);

				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(getWidth(),LayoutParams.MATCH_PARENT);
				param.leftMargin = 0;
				image1.setLayoutParams(param);

				param = new RelativeLayout.LayoutParams(getWidth(),LayoutParams.MATCH_PARENT);
				param.leftMargin = getWidth();
				image2.setLayoutParams(param);

				param = new RelativeLayout.LayoutParams(getWidth(),LayoutParams.MATCH_PARENT);
				param.leftMargin = getWidth()*2;
				image3.setLayoutParams(param);

				pageArea = (LinearLayout) ADView.this.findViewById(R.id.page_area);
				pageArea.removeAllViews();
				if(image==null){
					image1.setImageResource(resource);
					image2.setImageResource(resource);
					image3.setImageResource(resource);
				}else if(image.length > 0){
					image2.setImage(image[0],resource);
					int w = Device.dip2px(getContext(),8);
					LinearLayout.LayoutParams dParma = new LinearLayout.LayoutParams(w,w);
					dParma.leftMargin = w/3;
					dParma.rightMargin = w/3;
					if(image.length>1){
						pdots = new View[image.length];
						for(int i = 0;i<pdots.length;i++){
							pdots[i] = new View(getContext());
							pdots[i].setLayoutParams(dParma);
							pdots[i].setBackgroundResource(i==0?R.drawable.dot100:R.drawable.dot50);
							pageArea.addView(pdots[i]);
						}
					}
				}
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while the settle animation runs or when more than one finger is
		// down.
		if(actionIn || event.getPointerCount()>1){
			return inScroll;
		}
		if(image == null){
			return inScroll;
		}
		fingerAc = true;
		touchIn = true;
		if(event.getAction() ==MotionEvent.ACTION_DOWN){
			downX = (int) event.getX();
			downPoint = new Point((int)event.getX(),(int)event.getY());
			inTime = System.currentTimeMillis();
		}else if(event.getAction()== MotionEvent.ACTION_MOVE){
			// The finger is left of its down point, so the next image, wrapping to the first, is
			// pulled in from the right; move is the change since the last event, because downX is
			// updated after every move.
			if(downPoint.x > (int)event.getX()){
				int move = downX-(int) event.getX();
				if(image == null || moveIn == -1){
					return inScroll;
				}
				if(image.length<=1){
					return inScroll;
				}
				if(scrollState ==2){
					nextSet = false;
				}
				if(!nextSet){
					String next;
					if(image.length-1==index){
						next = image[0];
						targetIndex = 0;
					}else{
						next = image[index+1];
						targetIndex = index+1;
					}
					image3.setImage(next,resource);
					nextSet = true;
					moveIn = System.currentTimeMillis();
				}
				areaParam.leftMargin-=move;
				// Clamped at minus two widths, where the right slot fills the view.
				if(areaParam.leftMargin < -getWidth()*2){
					areaParam.leftMargin = -getWidth()*2;
				}
				area.setLayoutParams(areaParam);
				scrollState = 1;
			}else{
				int move = (int) event.getX()-downX;
				if(image == null || moveIn == -1){
					return inScroll;
				}
				if(image.length<=1){
					return inScroll;
				}
				if(scrollState ==1){
					nextSet = false;
				}
				if(!nextSet){
					String next;
					if(index==0){
						next = image[image.length-1];
						targetIndex = image.length-1;
					}else{
						next = image[index-1];
						targetIndex = index-1;
					}
					image1.setImage(next,resource);
					nextSet = true;
					moveIn = System.currentTimeMillis();
				}
				areaParam.leftMargin+=move;
				if(areaParam.leftMargin > 0){
					areaParam.leftMargin = 0;
				}
				area.setLayoutParams(areaParam);
				scrollState = 2;
			}
			downX = (int) event.getX();
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			touchIn = false;
			long time = System.currentTimeMillis()-inTime;
			Point upPoint = new Point((int)event.getX(),(int)event.getY());
			// A release counts as a tap when it is within 30 px of the down point on both axes and
			// within 300 ms.
			if(Math.max(downPoint.x,upPoint.x)-Math.min(downPoint.x,upPoint.x)<30 && Math.max(downPoint.y,upPoint.y)-Math.min(downPoint.y,upPoint.y)<30){
				if(listner!=null && time<=300){
					listner.onClick(index);
				}
			}
			// moveIn is still 0 when no drag moved the strip, so there is nothing to settle.
			if(moveIn <=0){
				return inScroll;
			}
			loadPage();
		}
		return !inScroll;
	}

	/**
	 * Advances one image from code unless a finger is down. A margin of -(width+101) puts the
	 * strip 101 px past centre, just over loadPage's 100 px quick threshold, so it settles on the
	 * next page.
	 */
	public void page(){
		if(touchIn || image == null || image.length<=1){
			return;
		}
		moveIn = System.currentTimeMillis();
		areaParam = (LinearLayout.LayoutParams) area.getLayoutParams();
		areaParam.leftMargin = -(getWidth()+101);
		area.setLayoutParams(areaParam);
		String next;
		if(image.length-1==index){
			next = image[0];
			targetIndex = 0;
		}else{
			next = image[index+1];
			targetIndex = index+1;
		}
		image3.setImage(next,resource);
		nextSet = true;
		moveIn = System.currentTimeMillis();
		loadPage();
	}
	
	// Change image when event end
	
	int targetX;
	/**
	 * Applies scrollX to the strip on each animation step (what 0). On the final message (what 1)
	 * it commits targetIndex. At minus two widths the old right view becomes the middle and the
	 * old middle becomes the right; at 0 the left and middle views swap. The slots are then
	 * re-laid and the margin reset to minus one width, so the same picture stays on screen and the
	 * dots are redrawn.
	 */
	final Handler moveHand = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			areaParam.leftMargin = scrollX;
			area.setLayoutParams(areaParam);
			if(msg.what==1){
				moveIn = 0;
				nextSet = false;
				index = targetIndex;
				NetImageView img1 = image1;
				NetImageView img2 = image2;
				NetImageView img3 = image3;
				if(areaParam.leftMargin == -getWidth()){
				
				}else if(areaParam.leftMargin==-(getWidth()*2)){
					image2 = img3;
					image1 = img1;
					image3 = img2;
				}else if(areaParam.leftMargin ==0){
					image2 = img1;
					image1 = img2;
					image3 = img3;
				}
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(getWidth(),LayoutParams.MATCH_PARENT);
				param.leftMargin = 0;
				image1.setLayoutParams(param);
				param = new RelativeLayout.LayoutParams(getWidth(),LayoutParams.MATCH_PARENT);
				param.leftMargin = getWidth();
				image2.setLayoutParams(param);
				param = new RelativeLayout.LayoutParams(getWidth(),LayoutParams.MATCH_PARENT);
				param.leftMargin = getWidth()*2;
				image3.setLayoutParams(param);
				areaParam.leftMargin = -getWidth();
				area.setLayoutParams(areaParam);
				for(int i = 0;i<pdots.length;i++){
					pdots[i].setBackgroundResource(i==index?R.drawable.dot100:R.drawable.dot50);
				}
			}
		}
	};
	/**
	 * Animated margin, written by loadPage's worker thread and applied in moveHand.
	 */
	int scrollX;
	/**
	 * True from the start of loadPage until the worker thread finishes; while true, touch input
	 * and timer steps are blocked.
	 */
	boolean actionIn;
	private void loadPage(){// Animates the strip to the nearest page, then recycles the image views
		areaParam = (LinearLayout.LayoutParams) area.getLayoutParams();
		scrollX = areaParam.leftMargin;
		scrollState = 0;
		int left = areaParam.leftMargin;
		// With a 1000 px view, a quick drag that leaves the margin at -1150 is 150 px past centre,
		// which is over 100, so the strip goes to the next page; after a slow drag the same margin
		// is under 1.5 widths, so it snaps back to -1000 and targetIndex is reset.
		long time = System.currentTimeMillis()-moveIn;
		if(time<=MOVE_TIME){ // quick swipe: a short distance is enough to change page
			if(Math.abs(left)>getWidth()){// move left
				int len = Math.abs(left)-getWidth();
				if(len>100){
					targetX = -getWidth()*2;
				}else{
					targetX = -getWidth();
					targetIndex = index;
				}
			}else{// move right
				int len = getWidth()-Math.abs(left);
				if(len>100){
					targetX = 0;
				}else{
					targetX = -getWidth();
					targetIndex = index;
				}
			}
		}else{
			// After a slow drag the strip has to pass half a width before the page changes.
			if(Math.abs(left)>getWidth()*1.5F){ // move left
				targetX = -getWidth()*2;
			}else if(Math.abs(left) < getWidth()/2){// move right
				targetX = 0;
			}else{
				targetX = -getWidth();
				targetIndex = index;
			}
		}
		// -1 marks the settle as running, so drag moves are ignored until moveHand resets moveIn
		// to 0.
		moveIn = -1;
		actionIn = true;
		new Thread(){

			@Override
			public void run() {
				// Moves scrollX 16 px toward targetX every 5 ms, clamping so it stops exactly on
				// the target, and posts each step; for example, 150 px takes 10 steps.
				while(true){
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(scrollX>targetX){
						scrollX-=16;
						if(scrollX <targetX){
							scrollX = targetX;
						}
					}else if(scrollX<targetX){
						scrollX+=16;
						if(scrollX > targetX){
							scrollX = targetX;
						}
					}else{
						break;
					}
					moveHand.sendEmptyMessage(0);
				}
				// Sent once the target is reached, and triggers the view swap and index update.
				moveHand.sendEmptyMessage(1);
				actionIn = false;
			}
		}.start();
	}

}
