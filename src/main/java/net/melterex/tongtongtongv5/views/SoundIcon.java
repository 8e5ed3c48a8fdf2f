/*
 * A speaker icon animated by cycling through one of two three-frame drawable sets, black or white.
 * setLeft or setRight picks the set and shows its last frame as the resting image. start runs a
 * daemon Timer every 200 ms that posts to a Handler, which advances curPin on the thread that
 * called start. stop cancels both and restores the resting frame.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import net.melterex.tongtongtongv5.R;

public class SoundIcon extends View{

	

	int[] frames1;
	int[] frames2;
	int[] frames;
	
	
	public SoundIcon(Context context) {
		super(context);
		init();
	}

	public SoundIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SoundIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Not reset by start or stop, so a restarted animation continues from where the previous one
	 * stopped.
	 */
	int curPin = 0;
	

	public void setLeft(){
		frames = frames1;
		setBackgroundResource(frames[frames.length -1]);
	}
	
	public void setRight(){
		frames = frames2;
		setBackgroundResource(frames[frames.length -1]);
	}
	
	private void init(){
		
		frames1 = new int[]{
				R.drawable.ic_sound_black0,
				R.drawable.ic_sound_black1,
				R.drawable.ic_sound_black,
		};
		
		frames2 = new int[]{
				R.drawable.ic_sound_white0,
				R.drawable.ic_sound_white1,
				R.drawable.ic_sound_white,
		};	
		frames = frames1;
	}
	
	TimerTask task;
	Timer timer;
	static final int ACTION = 200;
	

	public void start(){
		// Cancelling first keeps repeated start calls from running two timers at once.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(task != null){
			task.cancel();
			task = null;
		}
		
		final Handler hand = new Handler(){
			public void handleMessage(Message msg){
				// Wraps after the last frame, so the three frames repeat 0, 1, 2, 0.
				if(curPin >= frames.length){
					curPin = 0;
	        	}
				setBackgroundResource(frames[curPin]);
				invalidate();
				curPin++;
				
			}
		};
		
		task = new TimerTask() {
            public void run() {
                hand.sendEmptyMessage(0);
            }
        };
        timer = new Timer(true);
        timer.schedule(task, ACTION, ACTION);
	}

	public void stop(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(task != null){
			task.cancel();
			task = null;
		}
		
		setBackgroundResource(frames[frames.length -1]);
		invalidate();	
		
	}
	

}
