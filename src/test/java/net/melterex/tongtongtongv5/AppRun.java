package net.melterex.tongtongtongv5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.concurrent.Callable;

import net.melterex.tongtongtongv5.tab1.StoreList;
import net.melterex.tongtongtongv5.tab1.StoreView;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Backend;

/** Test helper: runs the app from its launcher under Robolectric against the backend stand-in. */
public class AppRun {
	/** Host quirk of Robolectric 4.18.1 on SDK 35: LocalActivityManager.startActivity needs this flag off. */
	public static void prepare() {
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl();
		flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
		// the last location fix is process-wide: each test starts without one
		ReflectionHelpers.setStaticField(MainActivity.class, "mLocation", null);
		Backend.start();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background threads post their results to it). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Starts the launcher activity; on a first start picks the language button given (R.id.btn_1 CN, R.id.btn_2 KR). */
	public static Activity launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(Intro.class, launcher).setup().get();
	}

	/** The next activity the app started by Intent, created and resumed as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> cls) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(app()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		if (!cls.getName().equals(started[0].getComponent().getClassName()))
			throw new AssertionError("started " + started[0].getComponent().getClassName());
		return (T) Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** From a first start to MainActivity, choosing Korean. */
	public static MainActivity start() throws Exception {
		Activity intro = launch();
		intro.findViewById(R.id.btn_2).performClick();
		return next(MainActivity.class);
	}

	/** The screen on top of the current tab. */
	public static Activity top(MainActivity main) {
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		return ((ActivityGroup) tab).getLocalActivityManager().getCurrentActivity();
	}

	public static View find(Activity a, int id) {
		return a.findViewById(id);
	}

	/** Logs in from tab 3 with phone and the SMS code the backend stand-in sent; leaves tab 3 showing. */
	public static void login(final MainActivity main, String phone) throws Exception {
		main.findViewById(R.id.tab2).performClick();
		top(main).findViewById(R.id.btn_login).performClick();
		final Activity login = top(main);
		if (!(login instanceof LoginActivity)) throw new AssertionError("no login screen: " + login);
		((android.widget.EditText) login.findViewById(R.id.input_phone)).setText(phone);
		login.findViewById(R.id.btn_send_code).performClick();
		final String p = phone;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() { return stubserver.Accounts.smsCode(p) != null; }
		});
		((android.widget.EditText) login.findViewById(R.id.input_pw)).setText(stubserver.Accounts.smsCode(phone));
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() { return net.melterex.tongtongtongv5.utils.Cache.getLoginToken(main) != null && top(main) != login; }
		});
	}

	/** A finger tap (LayButton takes clicks from touches only, other views as clicks). */
	public static void tap(View v) {
		if (!(v instanceof net.melterex.tongtongtongv5.views.LayButton)) { v.performClick(); return; }
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** From tab 1's home: the category tile, then the store's row in its list; the store page loaded. */
	public static StoreView openStore(final MainActivity main, int categoryId, int storeId) throws Exception {
		final ViewGroup tiles = (ViewGroup) AppRun.top(main).findViewById(R.id.category_area);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return tiles.getChildCount() > 0; }
		});
		for (int i = 0; i < tiles.getChildCount(); i++) {
			Object tag = tiles.getChildAt(i).getTag();
			if (tag instanceof JSONObject && ((JSONObject) tag).getInt("id") == categoryId) tap(tiles.getChildAt(i));
		}
		final ExpandableListView lv = (ExpandableListView) ((StoreList) AppRun.top(main)).findViewById(R.id.listview);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return lv.getExpandableListAdapter().getGroupCount() > 0; }
		});
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View cell = a.getChildView(g, c, false, null, lv);
				if (cell instanceof AdapterView) { // the ad strip
					AdapterView<?> strip = (AdapterView<?>) cell;
					for (int i = 0; i < strip.getAdapter().getCount(); i++)
						if (((JSONObject) strip.getAdapter().getItem(i)).getInt("id") == storeId) strip.performItemClick(null, i, 0);
				} else if (((JSONObject) a.getChild(g, c)).getInt("id") == storeId) {
					lv.performItemClick(cell, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				}
			}
		}
		final Activity top = AppRun.top(main);
		if (!(top instanceof StoreView)) throw new AssertionError("store " + storeId + " not listed");
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return top.findViewById(R.id.addr_layout) != null; }
		});
		return (StoreView) top;
	}

	/** Clicks the button with this text in the dialog on top. */
	public static void clickDialogButton(String label) {
		View b = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		if (b == null) throw new AssertionError("no button " + label);
		b.performClick();
		AppRun.idle(100);
	}

	static View findText(View v, String label) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), label);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** A finger held on a row of the list, then lifted. */
	public static void longPress(View list, View row) {
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(2000);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}
}
