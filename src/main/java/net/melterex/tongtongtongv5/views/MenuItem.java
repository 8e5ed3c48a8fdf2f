package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melterex.tongtongtongv5.R;

/**
 * One menu tile (image, title, subtitle) of cell_menu. Inflates item_menu into itself; the
 * caller fills the public views and sets click and tag.
 */
public class MenuItem extends LinearLayout {

	public NetImageView image;
	public TextView title;
	public TextView subtitle;

	public MenuItem(Context context) {
		super(context);
		init();
	}

	public MenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		inflate(this.getContext(), R.layout.item_menu, this);
		image = (NetImageView)findViewById(R.id.image);
		title = (TextView)findViewById(R.id.text_menu_title);
		subtitle = (TextView)findViewById(R.id.text_subtitle);
	}
}
