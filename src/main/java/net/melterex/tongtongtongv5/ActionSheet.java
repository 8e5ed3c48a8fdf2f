/*
 * Shows a bottom-sliding dialog that builds one full-width button per string from the
 * constructor's array, reports the tapped button's index to the listener and then dismisses
 * itself. The full-screen transparent parent view and the separate cancel button both dismiss
 * without a callback, so the listener only hears about real choices. Buttons are built once in
 * onCreate from mItems, so the items can't change after the dialog is first shown.
 */
package net.melterex.tongtongtongv5;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import net.melterex.tongtongtongv5.utils.Device;

/**
 * 底部弹出的选项菜单：每项一个按钮，点击后回调序号并关闭
 */
public class ActionSheet extends AlertDialog {

	Context mContext;
	String[] mItems;

	public interface ItemChangeListner {
		public void onChange(int index);
	}

	/**
	 * Optional; when null a button tap still dismisses the dialog, just with no index reported.
	 */
	ItemChangeListner listner;

	public void setItemChangeListner(ItemChangeListner l) {
		listner = l;
	}

	public ActionSheet(Context context, String[] items) {
		super(context);
		mContext = context;
		// A null array becomes empty, so the button loop in onCreate adds no buttons instead of
		// failing.
		mItems = items == null ? new String[0] : items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionsheet);
		setCanceledOnTouchOutside(true);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 弹框适应屏幕大小，点击空白处关闭
		LinearLayout parent = (LinearLayout) findViewById(R.id.parent_view);
		ViewGroup.LayoutParams param = parent.getLayoutParams();
		// Stretches the root to the full screen size in pixels so taps anywhere outside the button
		// panel reach the touch listener below.
		param.width = Device.width(mContext);
		param.height = Device.height(mContext);
		parent.setLayoutParams(param);
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					dismiss();
				}
				// The touch is not consumed; the dismiss has already been triggered on
				// ACTION_DOWN.
				return false;
			}
		});

		LinearLayout layout = (LinearLayout) findViewById(R.id.btn_layout);
		for (int i = 0; i < mItems.length; i++) {
			// Copied into a final local so each click listener captures its own position, e.g. the
			// third button reports 2.
			final int index = i;
			Button btn = new Button(getContext());
			btn.setText(mItems[i]);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listner != null) {
						listner.onChange(index);
					}
					dismiss();
				}
			});
			layout.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		findViewById(R.id.btn_cans).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		((View) layout.getParent()).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bottom));
	}
}
