/*
 * Hosts three tab containers as child activities of one group and switches between them by showing
 * one decor view and hiding the rest in a FrameLayout. Each tab's window is started under the id
 * "tab" plus its index and reused afterwards; the tab activity gets this activity as mHost, so
 * back at its root moves the task to the background. It also keeps process-wide state: the latest
 * location fix from a location service listener, registered in onCreate and removed in onDestroy,
 * and a parameter map through which pages pass objects to each other by key.
 */
package net.melterex.tongtongtongv5;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 主页面：底部三个tab，各自是一个BaseNavigationActivity（Tab1Main/Tab2Main/Tab3Main）
 */
public class MainActivity extends ActivityGroup {
	static Location mLocation = null;
	/**
	 * Fallback map, used only when the application is not a LocationApplication.
	 */
	static Map<String, Object> mParams = null;

	/**
	 * These five arrays are parallel by tab index: tab class, clickable area, icon view, normal
	 * icon and selected icon.
	 */
	static final Class<?>[] TABS = {Tab1Main.class, Tab2Main.class, Tab3Main.class};
	static final int[] TAB_IDS = {R.id.tab0, R.id.tab1, R.id.tab2};
	static final int[] IMG_IDS = {R.id.img0, R.id.img1, R.id.img2};
	static final int[] ICONS = {R.drawable.tabbar_ic1, R.drawable.tabbar_ic2, R.drawable.tabbar_ic3};
	static final int[] ICONS_SE = {R.drawable.tabbar_ic1_se, R.drawable.tabbar_ic2_se, R.drawable.tabbar_ic3_se};

	FrameLayout vContent;
	Intent[] mIntents = new Intent[TABS.length];
	/**
	 * -1 means no tab is shown yet, so the first setTab(0) in onCreate is not treated as tapping
	 * the current tab.
	 */
	int mIndex = -1;

	//页面间传递参数，和LocationApplication.mParams是同一个Map
	public static Map<String, Object> params(Context c) {
		Context app = c.getApplicationContext();
		if (app instanceof LocationApplication) {
			LocationApplication la = (LocationApplication) app;
			// Created on first use and kept on the application object, so every activity shares
			// one map.
			if (la.mParams == null) {
				la.mParams = new HashMap<String, Object>();
			}
			return la.mParams;
		}
		if (mParams == null) {
			mParams = new HashMap<String, Object>();
		}
		return mParams;
	}

	//最后一次定位结果，没有时为null
	public static Location location() {
		return mLocation;
	}

	BDLocationListener mLocationListner = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation bd) {
			if (bd == null) return;
			Location loc = new Location("baidu");
			loc.setLatitude(bd.getLatitude());
			loc.setLongitude(bd.getLongitude());
			loc.setAccuracy(bd.getRadius());
			// Stamped with the local time of receipt, not a time taken from the fix.
			loc.setTime(System.currentTimeMillis());
			mLocation = loc;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		vContent = (FrameLayout) findViewById(R.id.main_layout);
		for (int i = 0; i < TABS.length; i++) {
			mIntents[i] = new Intent(this, TABS[i]);
			final int index = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTab(index);
				}
			});
		}
		setTab(0);

		if (getApplication() instanceof LocationApplication) {
			LocationApplication app = (LocationApplication) getApplication();
			if (app.locationService != null) {
				app.locationService.registerListener(mLocationListner);
				app.locationService.start();
			}
		}
	}

	public void setTab(int index) {
		if (index == mIndex) {
			// 点击当前tab回到该tab的首页
			if (index == 0) Tab1Main.goHome();
			else if (index == 1) Tab2Main.goHome();
			else Tab3Main.goHome();
			return;
		}
		mIndex = index;
		// When the tab was started before, its decor view already has a parent, so the check below
		// skips adding it again.
		View v = getLocalActivityManager().startActivity("tab" + index, mIntents[index]).getDecorView();
		Activity tab = getLocalActivityManager().getActivity("tab" + index);
		// Set on each switch; backAtRoot in the tab uses it to move the whole task back instead of
		// finishing the tab.
		if (tab instanceof BaseNavigationActivity) ((BaseNavigationActivity) tab).mHost = this;
		if (v.getParent() == null) {
			vContent.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		for (int i = 0; i < vContent.getChildCount(); i++) {
			// Only the chosen tab's view is visible; the other tab activities stay alive with
			// their page stacks intact.
			vContent.getChildAt(i).setVisibility(vContent.getChildAt(i) == v ? View.VISIBLE : View.GONE);
		}
		for (int i = 0; i < IMG_IDS.length; i++) {
			((ImageView) findViewById(IMG_IDS[i])).setImageResource(i == index ? ICONS_SE[i] : ICONS[i]);
		}
	}

	//返回键交给当前tab最上面的页面处理；在tab首页时移到后台
	@Override
	public void onBackPressed() {
		Activity tab = getLocalActivityManager().getCurrentActivity();
		if (tab instanceof BaseNavigationActivity) {
			// Sending back to the tab's current child lets a BaseActivity pop itself through
			// removeActivity; with no child the tab handles it.
			Activity top = ((BaseNavigationActivity) tab).getCurrentActivity();
			if (top != null) {
				top.onBackPressed();
			} else {
				tab.onBackPressed();
			}
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onDestroy() {
		if (getApplication() instanceof LocationApplication) {
			LocationApplication app = (LocationApplication) getApplication();
			if (app.locationService != null) {
				app.locationService.unregisterListener(mLocationListner);
				app.locationService.stop();
			}
		}
		super.onDestroy();
	}
}
