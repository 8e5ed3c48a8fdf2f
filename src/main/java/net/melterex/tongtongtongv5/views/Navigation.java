/*
 * Title bar that inflates the navigation layout into itself and exposes its title and two buttons
 * as public fields. The right button is wired here to the host activity's back handling. The left
 * button gets no listener here.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;

public class Navigation extends RelativeLayout {
	public Button left_button;
	public Button right_button;
	public TextView title;

	public Navigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public Navigation(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		inflate(this.getContext(), R.layout.navigation, this);
		title = (TextView)this.findViewById(R.id.text_title);
		left_button = (Button)this.findViewById(R.id.btn_left);
		right_button = (Button)this.findViewById(R.id.btn_close);
		// The context is cast to BaseActivity, so this view must be created with such an activity
		// as its context, or a click throws a ClassCastException.
		right_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseActivity)(Navigation.this.getContext())).onBackPressed();
			}
		});
	}
	
	

}
