package net.melterex.tongtongtongv5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
}
