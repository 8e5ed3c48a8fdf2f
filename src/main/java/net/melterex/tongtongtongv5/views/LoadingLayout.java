/*
 * Inflates loading_area into itself and exposes its progress bar, text and button as public fields
 * for callers to show and change. The layout starts GONE, so callers must make it visible. The
 * STATE_ constants and the listener interface are declared here for callers to share.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.melterex.tongtongtongv5.R;

public class LoadingLayout extends LinearLayout {


	public ProgressBar loadingBar;
	public TextView loadingText;
	public Button loadingButton;
	public final static int STATE_NORMAL = 0;
	public final static int STATE_LOADING = 1;
	public final static int STATE_NETWORK = 2;
	public final static int STATE_NODATA = 3;



	
	public LoadingLayout(Context context) {
		super(context);
		init();
	}
	
	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		// The inflated children are added to this layout, so the lookups below search inside it.
		inflate(this.getContext(), R.layout.loading_area, this);
 		loadingBar = (ProgressBar)findViewById(R.id.loading_bar_bar);
		loadingText = (TextView)findViewById(R.id.loading_text);
		loadingButton = (Button)findViewById(R.id.loading_btn);
		this.setVisibility(View.GONE);
	}
	
	
	public interface LoadingLayoutListner{
		public void onRef();
	}
	
	
	
	
}
