/*
 * Puts a horizontal ProgressBar inside the WebView at an absolute position and feeds it load
 * progress from a WebChromeClient installed at construction. On every scroll the bar's position is
 * moved to the new scroll origin, so it sits along the visible top edge instead of scrolling away
 * with the content.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import net.melterex.tongtongtongv5.R;

/**
 * WebView with a thin progress bar along its top edge, driven by its own WebChromeClient and
 * hidden when the page has loaded.
 */
public class ProgressWebView extends WebView {

	ProgressBar progressbar;

	public ProgressWebView(Context context) {
		super(context);
		init();
	}

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		progressbar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		// The width matches the WebView, and the height is 3 dp in pixels, e.g. 6 px at density 2,
		// placed at 0,0.
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int)(3 * getResources().getDisplayMetrics().density), 0, 0));
		progressbar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
		progressbar.setMax(100);
		addView(progressbar);
		// A later setWebChromeClient call would replace this client, and the bar would then stop
		// updating.
		setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100. At 100 the bar is GONE; any lower value shows it
				// again, so each new load brings it back.
				if(newProgress >= 100){
					progressbar.setVisibility(View.GONE);
				}else{
					progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// keep the bar at the top of the visible area
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)progressbar.getLayoutParams();
		// AbsoluteLayout positions are in content coordinates, so the current scroll offsets are
		// exactly the top left of the visible area.
		lp.x = l;
		lp.y = t;
		progressbar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
