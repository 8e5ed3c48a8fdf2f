/*
 * Runs the app under Robolectric and checks its start-up path from the intro screen into
 * MainActivity. Each test starts from AppRun.prepare(), drives the screens through AppRun helpers,
 * and reads results back from Cache, Backend's records and the shown views. The first test
 * registers the device, walks the tabs, then relaunches to see the saved state skip the intro. The
 * second sets the static Backend.offline flag and checks that the intro stays put with an error
 * toast.
 */
package net.melterex.tongtongtongv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import net.melterex.tongtongtongv5.tab1.StoreMain;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		// Runs before each test, so both begin from a first launch on which the intro's button is
		// shown.
		AppRun.prepare();
	}

	@Test
	public void firstStartRegistersTheDeviceAndOpensTheThreeTabs() throws Exception {
		Activity intro = AppRun.launch();
		assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_1).getVisibility());
		intro.findViewById(R.id.btn_1).performClick();
		MainActivity main = AppRun.next(MainActivity.class);
		assertEquals(1, Cache.getInt(main, "init"));
		assertEquals("CN", Cache.getString(main, "use_lang"));
		// Backend.devices is keyed by this device's id and holds the language Backend recorded for
		// it, which checks the server side of registration.
		assertEquals("CN", Backend.devices.get(Device.deviceId(main)));
		// Tab view ids and package numbers are offset by one: tab1 leads to the tab2 package's
		// Main, and tab2 to the tab3 package's Main.
		assertTrue(AppRun.top(main) instanceof StoreMain);
		main.findViewById(R.id.tab1).performClick();
		assertTrue(AppRun.top(main) instanceof net.melterex.tongtongtongv5.tab2.Main);
		main.findViewById(R.id.tab2).performClick();
		assertTrue(AppRun.top(main) instanceof net.melterex.tongtongtongv5.tab3.Main);
		// The button label in that language shows the CN choice is applied to the UI text, not
		// only stored.
		assertEquals("语言设置", ((TextView) AppRun.top(main).findViewById(R.id.btn_language)).getText().toString());

		// the next start goes on by itself, in the language chosen
		Activity again = AppRun.launch();
		assertEquals(View.GONE, again.findViewById(R.id.btn_1).getVisibility());
		// Advances the scheduler 1000 ms so the intro's delayed hand-off to MainActivity can run
		// before next() looks for it.
		AppRun.idle(1000);
		MainActivity next = AppRun.next(MainActivity.class);
		next.findViewById(R.id.tab2).performClick();
		assertEquals("语言设置", ((TextView) AppRun.top(next).findViewById(R.id.btn_language)).getText().toString());
	}

	@Test
	public void networkErrorShowsMoreNetAndStaysOnIntro() throws Exception {
		final Activity intro = AppRun.launch();
		// Set only after launch, so the intro itself loads normally and only the registration
		// request meets the offline state.
		Backend.offline = true;
		try {
			intro.findViewById(R.id.btn_1).performClick();
			// The error toast is posted asynchronously, so the test polls for it rather than
			// asserting right after the click.
			AppRun.waitUntil(new Callable<Boolean>() {
				public Boolean call() { return ShadowToast.getLatestToast() != null; }
			});
		} finally {
			// Reset in finally because offline is static and would carry into later tests if
			// anything above threw.
			Backend.offline = false;
		}
		assertEquals(intro.getString(R.string.more_net), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
		// init stays 0 and no activity was started, so the next launch still shows the intro.
		assertEquals(0, Cache.getInt(intro, "init"));
	}
}
