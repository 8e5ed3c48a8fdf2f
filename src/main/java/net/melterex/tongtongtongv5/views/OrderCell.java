/*
 * A chat-bubble row inflated from cell_order, whose child views are looked up once into public
 * fields for callers to fill in. setLeft and setRight restyle the same views for a bubble on the
 * left or the right edge: side padding, bubble and image-corner drawables, text and divider
 * colors, user icon visibility and the frame set of both SoundIcon children. Neither is applied
 * during construction, so the row keeps the layout's own styling until one of them is called. Each
 * call sets every property the other one changes, so a recycled cell can switch sides in either
 * order.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Device;

public class OrderCell extends LinearLayout {

	public LinearLayout parent;	
	public LinearLayout popLayout;
	public LinearLayout soundLayout;
	public RelativeLayout imageLayout;
	public View imageNode;
	
	public LinearLayout popoParent;
	public SoundIcon leftIc;
	public SoundIcon rightIc;
	public View line;
	public View btnLeft;
	public View btnRight;
	
	public TextView soundTextLeft;
	public TextView soundTextRight;
	public TextView msgText;
	public TextView transText;
	public TextView statusText;
	public NetImageView userIcon;
	public NetImageView image;
	
	public OrderCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OrderCell(Context context) {
		super(context);
		init();
	}
	
	/**
	 * The casts require cell_order to declare these ids with exactly these view types, including
	 * SoundIcon and NetImageView, or construction throws.
	 */
	private void init(){
		
		inflate(getContext(), R.layout.cell_order, this);
		
		parent = (LinearLayout)findViewById(R.id.parent);
		popLayout = (LinearLayout)findViewById(R.id.popo_layout);
		soundLayout = (LinearLayout)findViewById(R.id.sound_layout);
		imageLayout = (RelativeLayout)findViewById(R.id.image_layout);
		imageNode = findViewById(R.id.image_node);
		
		popoParent = (LinearLayout)findViewById(R.id.pop_parent);
		leftIc =  (SoundIcon)findViewById(R.id.sound_ic_left);
		rightIc = (SoundIcon)findViewById(R.id.sound_ic_right);
		line = findViewById(R.id.line);
		btnLeft = findViewById(R.id.btn_sound_left);
		btnRight = findViewById(R.id.btn_sound_right);
		
		soundTextLeft = (TextView)findViewById(R.id.tv_sound_left);
		soundTextRight = (TextView)findViewById(R.id.tv_sound_right);
		msgText = (TextView)findViewById(R.id.tv_original);
		transText = (TextView)findViewById(R.id.tv_trans);
		statusText = (TextView)findViewById(R.id.tv_status);
		userIcon = (NetImageView)findViewById(R.id.user_icon);
		image = (NetImageView)findViewById(R.id.image_);
	}
	
	/**
	 * A 60dp gap on the right keeps a left bubble from reaching the far edge; dark 0xFF3F3F3F text
	 * suits the left bubble background.
	 */
	public void setLeft(){
		
		parent.setPadding(0, 0, Device.dip2px(getContext(), 60), 
				Device.dip2px(getContext(),12));	
		parent.setGravity(Gravity.LEFT);
		popLayout.setBackgroundResource(R.drawable.style_popo_left);
		soundTextLeft.setTextColor(0xFF3F3F3F);
		soundTextRight.setTextColor(0xFF3F3F3F);
		msgText.setTextColor(0xFF3F3F3F);	
		transText.setTextColor(0xFF3F3F3F);
		// The status text sits at the side facing the bubble's open edge, padded 15dp from it.
		statusText.setGravity(Gravity.RIGHT);
		
		line.setBackgroundColor(0xFFC3C3C3);
		userIcon.setVisibility(VISIBLE);
		
		leftIc.setLeft();
		rightIc.setLeft();
		imageNode.setBackgroundResource(R.drawable.popo_left_image);
		popoParent.setGravity(Gravity.RIGHT);
		statusText.setPadding(0, 0, Device.dip2px(getContext(), 15), 
				0);	
	}
	
	
	/**
	 * Mirror of setLeft: 60dp gap on the left, white text and a translucent white divider, with
	 * the user icon removed from layout entirely.
	 */
	public void setRight(){

		parent.setPadding(Device.dip2px(getContext(), 60), 0, 0, 
				Device.dip2px(getContext(),12));
		
		parent.setGravity(Gravity.RIGHT);
		popLayout.setBackgroundResource(R.drawable.style_popo_right);
		soundTextLeft.setTextColor(0xFFFFFFFF);
		soundTextRight.setTextColor(0xFFFFFFFF);
		msgText.setTextColor(0xFFFFFFFF);
		transText.setTextColor(0xFFFFFFFF);
		statusText.setGravity(Gravity.LEFT);
		
		line.setBackgroundColor(0x99FFFFFF);
		userIcon.setVisibility(GONE);
		
		leftIc.setRight();
		rightIc.setRight();
		imageNode.setBackgroundResource(R.drawable.popo_right_image);
		popoParent.setGravity(Gravity.LEFT);
		statusText.setPadding(Device.dip2px(getContext(), 15), 0,
				0, 0);	
	}
}
