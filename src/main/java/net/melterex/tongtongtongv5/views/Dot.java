package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import net.melterex.tongtongtongv5.R;

/**
 * Animated "waiting" dots, like SoundIcon: start() cycles the background through frames every
 * 200ms, stop() halts it. Callers may replace the frames after inflation.
 */
public class Dot extends View{

	public int[] frames;
	int curPin = 0;
	static final int ACTION = 200;
	Handler hand = new Handler();

	public Dot(Context context) {
		super(context);
		init();
	}

	public Dot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		frames = new int[]{
				R.drawable.dot1,
				R.drawable.dot2,
				R.drawable.dot3,
		};
	}

	Runnable tick = new Runnable() {
		public void run() {
			if(curPin >= frames.length){
				curPin = 0;
			}
			setBackgroundResource(frames[curPin]);
			curPin++;
			hand.postDelayed(this, ACTION);
		}
	};

	/**
	 * Cancels any earlier run first, so repeated calls don't stack ticks.
	 */
	public void start(){
		hand.removeCallbacks(tick);
		curPin = 0;
		hand.post(tick);
	}

	/**
	 * Safe to call at any time, also before start().
	 */
	public void stop(){
		hand.removeCallbacks(tick);
		curPin = 0;
	}
}
