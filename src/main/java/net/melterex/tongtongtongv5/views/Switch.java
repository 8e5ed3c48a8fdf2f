/*
 * A two-state toggle drawn with switch_on or switch_off backgrounds. A click flips the state
 * unless the switch is locked, then reports it to the listener. setOn changes the state without
 * notifying anyone.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.melterex.tongtongtongv5.R;

public class Switch extends View			implements View.OnClickListener{

	boolean mOn = false;
	public interface SwitchListner{
		public void onSwitch(boolean on);
	}
	
	SwitchListner mListner = null;
	public void setOnSwitchListner(SwitchListner l){
		mListner = l;	
	}
	
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Switch(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		setOn(false);
		setOnClickListener(this);
	}
	
	public void setOn(boolean on){
		mOn = on;
		setBackgroundResource(mOn? R.drawable.switch_on : R.drawable.switch_off);
		this.invalidate();
	}
	
	public boolean isOn(){
		return mOn;
	}
	
	/**
	 * Blocks only clicks; setOn still works while locked.
	 */
	boolean mLock = false;
	
	@Override
	public void onClick(View v) {
		if(!mLock){
			mOn = !mOn;
			setOn(mOn);
			if(mListner != null)
				mListner.onSwitch(mOn);
		}
	}

	
	public void lock(){
		mLock = true;
	}
	
	public void unLock(){
		mLock = false;
		
		
	}




}
