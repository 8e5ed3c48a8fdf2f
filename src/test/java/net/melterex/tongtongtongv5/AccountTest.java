/*
 * Drives the account screens through the real activities under Robolectric. AppRun starts the app
 * and logs in, and Backend keeps users, SMS codes, files and per-device languages. Each test
 * clicks and types, runs the main looper until background replies arrive, then checks what Backend
 * stored, the local Cache, the messaging login and the views of the screen on top. The helpers at
 * the end open the login screen, request a code, fill fields, pick ActionSheet items and write
 * blank PNG files for uploads.
 */
package net.melterex.tongtongtongv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.TIMManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import net.melterex.tongtongtongv5.tab3.HeadSet;
import net.melterex.tongtongtongv5.tab3.InfoEdit;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.ProgressWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Accounts;
import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Before
	public void setUp() {
		// Before each test this sets the sandbox flag, clears MainActivity's stored location and
		// starts Backend.
		AppRun.prepare();
	}

	@Test
	public void logsInWithPhoneAndSmsCode() throws Exception {
		MainActivity main = AppRun.start();
		AppRun.login(main, "13900030001");
		Backend.User u = Backend.userByPhone("13900030001");
		assertNotNull(u);
		assertEquals(u.token, Cache.getLoginToken(main));
		assertEquals(u.sign, Cache.getString(main, "sign"));
		assertEquals(u.id, Cache.getInt(main, "login_id"));
		assertEquals(u.birth, Integer.parseInt(Cache.getString(main, "birth")));
		assertEquals("13900030001", TIMManager.getInstance().getLoginUser());
		Activity tab3 = AppRun.top(main);
		assertTrue(tab3 instanceof net.melterex.tongtongtongv5.tab3.Main);
		assertEquals(View.GONE, tab3.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.VISIBLE, tab3.findViewById(R.id.layout_user).getVisibility());
		assertEquals(u.name, ((TextView) tab3.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void emptyPhoneOrCodeIsRefused() throws Exception {
		Activity login = loginScreen(AppRun.start());
		login.findViewById(R.id.btn_send_code).performClick();
		assertEquals(login.getString(R.string.login_phone), ShadowToast.getTextOfLatestToast());
		type(login, R.id.input_phone, "13900030002");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.login_pw), ShadowToast.getTextOfLatestToast());
		AppRun.idle(500);
		assertNull(Backend.userByPhone("13900030002"));
		assertNull(Cache.getLoginToken(login));
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		MainActivity main = AppRun.start();
		final Activity login = loginScreen(main);
		sendCode(login, "13900030003");
		type(login, R.id.input_pw, "0000");
		login.findViewById(R.id.btn_login).performClick();
		// The toast is the only sign that the server has answered, so the test waits for it before
		// checking.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return ShadowToast.getLatestToast() != null; }
		});
		assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
		assertNull(Backend.userByPhone("13900030003"));
		assertNull(Cache.getLoginToken(main));
		// A refused code leaves the login screen on top.
		assertSame(login, AppRun.top(main));
	}

	@Test
	public void logsOut() throws Exception {
		// The user gets a head image here so that the second login below can show the view losing
		// it.
		Backend.addUser("13900030004", "Mina").img = Backend.saveFile(png(60, 40), "png");
		MainActivity main = AppRun.start();
		AppRun.login(main, "13900030004");
		Activity tab3 = AppRun.top(main);
		final NetImageView image = (NetImageView) tab3.findViewById(R.id.image);
		// The test waits for the picture to load as a bitmap, so the logout is checked against a
		// real image.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return image.getDrawable() instanceof BitmapDrawable; }
		});
		tab3.findViewById(R.id.btn_logout).performClick();
		clickSheetItem(0);
		AppRun.idle(100);
		assertNull(Cache.getLoginToken(main));
		// After logout, Cache reads back an empty sign and id 0, and the messaging login user is
		// empty.
		assertEquals("", Cache.getString(main, "sign"));
		assertEquals(0, Cache.getInt(main, "login_id"));
		assertEquals("", TIMManager.getInstance().getLoginUser());
		assertEquals(View.VISIBLE, tab3.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.GONE, tab3.findViewById(R.id.layout_user).getVisibility());
		assertEquals(View.GONE, tab3.findViewById(R.id.btn_logout).getVisibility());
		// the next user, who has no head image, gets no picture from the last one
		AppRun.login(main, "13900030009");
		assertNull(image.getDrawable());
	}

	@Test
	public void profileCardShowsHeadImageNameAgeAndSex() throws Exception {
		// The age label must show the current year minus the birth year, and the sex icon must
		// come from the ic_sex_f drawable.
		Backend.User u = Backend.addUser("13900030005", "Mina");
		u.sex = "F";
		u.birth = 1995;
		u.img = Backend.saveFile(png(60, 40), "png");
		MainActivity main = AppRun.start();
		AppRun.login(main, "13900030005");
		Activity tab3 = AppRun.top(main);
		assertEquals("Mina", ((TextView) tab3.findViewById(R.id.tv_name)).getText().toString());
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1995) + "", ((TextView) tab3.findViewById(R.id.tv_age)).getText().toString());
		assertEquals(R.drawable.ic_sex_f, shadowOf(tab3.findViewById(R.id.ic_sex).getBackground()).getCreatedFromResId());
		final NetImageView image = (NetImageView) tab3.findViewById(R.id.image);
		// serverUrl is private, so it is read by reflection and must equal the address Api builds
		// from the stored file name.
		assertEquals(Api.GET_IMG_ROOT(u.img), ReflectionHelpers.getField(image, "serverUrl"));
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return image.getDrawable() instanceof BitmapDrawable; }
		});
		// A width of 60 shows that the bitmap is the 60 by 40 file saved for this user.
		assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void setsTheHeadImageFromTheGallery() throws Exception {
		MainActivity main = AppRun.start();
		AppRun.login(main, "13900030006");
		AppRun.top(main).findViewById(R.id.image).performClick();
		final HeadSet head = AppRun.next(HeadSet.class);
		// The head screen asks for a picture with ACTION_GET_CONTENT, and the test answers with a
		// 300 by 200 file as if it had been picked.
		Intent pick = shadowOf(head).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(head).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(300, 200))));
		AppRun.idle(100);
		head.findViewById(R.id.btn_write).performClick();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return head.isFinishing(); }
		});
		Backend.User u = Backend.userByPhone("13900030006");
		assertEquals(u.img, Cache.getString(main, "img"));
		BufferedImage up = ImageIO.read(Backend.imgFile(u.img));
		// The stored upload is 200 by 200 from a 300 by 200 source, so the screen sends a square
		// image.
		assertEquals(200, up.getWidth());
		assertEquals(200, up.getHeight());
	}

	@Test
	public void editsNameSexAndBirthYear() throws Exception {
		MainActivity main = AppRun.start();
		AppRun.login(main, "13900030007");
		AppRun.top(main).findViewById(R.id.btn_edit).performClick();
		final InfoEdit edit = AppRun.next(InfoEdit.class);
		type(edit, R.id.input_name, "Jun");
		edit.findViewById(R.id.btn_sex_f).performClick();
		edit.findViewById(R.id.btn_birth).performClick();
		Dialog years = ShadowDialog.getLatestDialog();
		ListView list = (ListView) years.findViewById(R.id.listview);
		// The test takes the year list to start at 1940 with one row per year, so row 48 is 1988;
		// picking it must close the dialog and label the button.
		shadowOf(list).performItemClick(1988 - 1940);
		assertFalse(years.isShowing());
		assertEquals("1988", ((TextView) edit.findViewById(R.id.btn_birth)).getText().toString());
		edit.findViewById(R.id.btn_write).performClick();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return edit.isFinishing(); }
		});
		Backend.User u = Backend.userByPhone("13900030007");
		assertEquals("Jun", u.name);
		assertEquals("F", u.sex);
		assertEquals(1988, u.birth);
		assertEquals("Jun", Cache.getString(main, "name"));
		// Cache keeps both the new name and the age derived from the chosen year, as strings.
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1988) + "", Cache.getString(main, "age"));
	}

	@Test
	public void changingTheLanguageRestartsThroughIntroInChinese() throws Exception {
		MainActivity main = AppRun.start();
		main.findViewById(R.id.tab2).performClick();
		AppRun.top(main).findViewById(R.id.btn_language).performClick();
		clickSheetItem(0);
		AppRun.next(Intro.class);
		assertEquals("CN", Backend.devices.get(Device.deviceId(main)));
		assertEquals("CN", Cache.getString(main, "use_lang"));
		AppRun.idle(1000);
		MainActivity again = AppRun.next(MainActivity.class);
		again.findViewById(R.id.tab2).performClick();
		assertEquals("cn", again.getString(R.string.nation));
		assertEquals("语言设置", ((TextView) AppRun.top(again).findViewById(R.id.btn_language)).getText().toString());

		// and back to 한국어
		AppRun.top(again).findViewById(R.id.btn_language).performClick();
		clickSheetItem(1);
		AppRun.next(Intro.class);
		assertEquals("KR", Backend.devices.get(Device.deviceId(main)));
		AppRun.idle(1000);
		MainActivity korean = AppRun.next(MainActivity.class);
		korean.findViewById(R.id.tab2).performClick();
		assertEquals("언어 설정", ((TextView) AppRun.top(korean).findViewById(R.id.btn_language)).getText().toString());
	}

	@Test
	public void opensAboutTermsAndServicePages() throws Exception {
		MainActivity main = AppRun.start();
		AppRun.login(main, "13900030008");
		// The three arrays are parallel: the button, the expected title string and the heading the
		// served page must contain.
		int[] buttons = {R.id.btn_guanyu, R.id.btn_xieyi, R.id.btn_kefu};
		int[] titles = {R.string.t3_7, R.string.t3_9, R.string.t3_10};
		String[] pages = {"About", "Terms of use", "Customer service"};
		for (int i = 0; i < buttons.length; i++) {
			AppRun.top(main).findViewById(buttons[i]).performClick();
			WebViewActivity web = AppRun.next(WebViewActivity.class);
			assertEquals(web.getString(titles[i]), ((TextView) web.findViewById(R.id.text_title)).getText().toString());
			ProgressWebView view = (ProgressWebView) web.findViewById(R.id.webView);
			String url = shadowOf(view).getLastLoadedUrl();
			// The loaded address is fetched directly and its heading checked, since the WebView
			// itself renders nothing here.
			assertTrue(Http.requestGet(url, false).contains("<h1>" + pages[i] + "</h1>"));
			// Child 0 is the progress bar ProgressWebView adds in init.
			ProgressBar bar = (ProgressBar) view.getChildAt(0);
			// Progress is fed to the WebChromeClient by hand: 40 must show the bar at 40, and 100
			// must hide it.
			shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals(40, bar.getProgress());
			shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
			assertEquals(View.GONE, bar.getVisibility());
			// a file the page serves over https opens in a viewer
			String file = "https://backend.example/files/guide.pdf";
			// A download started in the page must be handed to another app as ACTION_VIEW with the
			// same address.
			shadowOf(view).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
			Intent viewer = shadowOf(AppRun.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals(file, viewer.getDataString());
		}
	}

	@Test
	public void recommendsTheAppThroughTheShareChooser() throws Exception {
		MainActivity main = AppRun.start();
		main.findViewById(R.id.tab2).performClick();
		AppRun.top(main).findViewById(R.id.btn_tuijian).performClick();
		// The recommendation goes out as a chooser wrapping an ACTION_SEND, whose subject is the
		// app name and whose text starts with the invite hint.
		Intent chooser = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith(main.getString(R.string.fr_add_hint2)));
		String url = text.substring(text.indexOf("http://"));
		assertTrue(Http.requestGet(url, false).contains("<h1>TongTongTong</h1>"));
	}

	private static Activity loginScreen(MainActivity main) {
		// The login button is on the tab opened by the tab2 button, and clicking it must put
		// LoginActivity on top of that tab.
		main.findViewById(R.id.tab2).performClick();
		AppRun.top(main).findViewById(R.id.btn_login).performClick();
		Activity login = AppRun.top(main);
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	private static void sendCode(Activity login, final String phone) throws Exception {
		type(login, R.id.input_phone, phone);
		login.findViewById(R.id.btn_send_code).performClick();
		// The code exists in Backend only after the request has reached it, so waiting for it also
		// waits for the network call.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return Accounts.smsCode(phone) != null; }
		});
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks item index of the ActionSheet on screen. */
	private static void clickSheetItem(int index) {
		// The latest dialog must be an ActionSheet whose items are the children of btn_layout in
		// order, and choosing one must dismiss it.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet instanceof ActionSheet);
		((ViewGroup) sheet.findViewById(R.id.btn_layout)).getChildAt(index).performClick();
		assertFalse(sheet.isShowing());
	}

	private static File png(int w, int h) throws Exception {
		// The temp file is deleted when the JVM exits and holds an all-black RGB image of the
		// given size.
		File f = File.createTempFile("pick", ".png");
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
