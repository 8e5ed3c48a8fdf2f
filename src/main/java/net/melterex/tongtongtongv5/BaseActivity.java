/*
 * Base for screens that may run standalone or inside a BaseNavigationActivity, giving them a
 * shared loading overlay and a link launcher. NaviActivity is captured in onCreate from
 * getParent() and decides where the back key goes: the navigation container removes this page from
 * its stack, otherwise normal Activity back applies. The overlay is looked up lazily on the first
 * setState call, so that call must come after setContentView; its retry button hides the overlay
 * and then calls the listener set through setRefListner.
 */
package net.melterex.tongtongtongv5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

import net.melterex.tongtongtongv5.views.LoadingLayout;

import org.json.JSONObject;

public class BaseActivity extends Activity {
	//所在的导航（嵌在BaseNavigationActivity里时），单独打开时为null
	public BaseNavigationActivity NaviActivity = null;
	LoadingLayout loadingLayout = null;
	/**
	 * Called by the retry button after the overlay is hidden; when null, retry only hides the
	 * overlay.
	 */
	LoadingLayout.LoadingLayoutListner refListner = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NaviActivity = getParent() instanceof BaseNavigationActivity ? (BaseNavigationActivity) getParent() : null;
		super.onCreate(savedInstanceState);
	}

	public void setRefListner(LoadingLayout.LoadingLayoutListner l) {
		refListner = l;
	}

	/**
	 * 设置加载区域（R.id.loadingArea）的状态：0 隐藏，1 加载中，2 网络错误（可重试），3 无数据
	 */
	public void setState(int state) {
		if (loadingLayout == null) {
			View v = findViewById(R.id.loadingArea);
			// On screens without a LoadingLayout under that id every setState call does nothing,
			// and the lookup is repeated on each call until one is found.
			if (!(v instanceof LoadingLayout)) return;
			loadingLayout = (LoadingLayout) v;
			loadingLayout.loadingButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setState(LoadingLayout.STATE_NORMAL);
					if (refListner != null) {
						refListner.onRef();
					}
				}
			});
			// 禁止点击反应
			loadingLayout.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		// Values other than the four known states leave the overlay unchanged.
		switch (state) {
		case LoadingLayout.STATE_NORMAL:
			loadingLayout.loadingBar.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			break;
		case LoadingLayout.STATE_LOADING:
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.loadingBar.setVisibility(View.VISIBLE);
			loadingLayout.loadingText.setText(R.string.loading);
			loadingLayout.loadingButton.setVisibility(View.GONE);
			break;
		case LoadingLayout.STATE_NETWORK:
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.loadingBar.setVisibility(View.GONE);
			loadingLayout.loadingText.setText(R.string.more_net);
			loadingLayout.loadingButton.setVisibility(View.VISIBLE);
			break;
		case LoadingLayout.STATE_NODATA:
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.loadingBar.setVisibility(View.GONE);
			loadingLayout.loadingText.setText(R.string.no_data);
			loadingLayout.loadingButton.setVisibility(View.GONE);
			break;
		}
	}

	public void setState(int state, int resId) {
		setState(state);
		// Replaces the text setState just applied, e.g. STATE_LOADING with a custom message
		// instead of the default one.
		if (loadingLayout != null) loadingLayout.loadingText.setText(resId);
	}

	public void setState(int state, String text) {
		setState(state);
		if (loadingLayout != null) loadingLayout.loadingText.setText(text);
	}

	/**
	 * 打开链接对象：type为"web"时用WebViewActivity打开url，其他类型忽略
	 */
	public static void startLink(Context c, JSONObject link) {
		if (c == null || link == null) return;
		String type = link.optString("type", "");
		if (type.equals("web")) {
			Intent intent = new Intent(c, WebViewActivity.class);
			intent.putExtra("url", link.optString("url", ""));
			intent.putExtra("title", link.optString("title", ""));
			// Starting an activity from a non-Activity context, such as the application, requires
			// the new-task flag.
			if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		if (NaviActivity != null) {
			NaviActivity.removeActivity(this);
		} else {
			super.onBackPressed();
		}
	}
}
