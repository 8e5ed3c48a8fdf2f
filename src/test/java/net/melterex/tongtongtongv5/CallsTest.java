/*
 * Robolectric tests drive the app's call, interpreter, payment and transaction-history screens
 * against the in-process backend in the stubserver package, and they check both what the screens
 * show and what the backend records. Each test logs in its own phone number through loggedIn, so
 * backend records do not collide between tests. Screens are reached with open, which takes the
 * next started intent, builds that activity with Robolectric and keeps its controller in opened,
 * which tearDown walks after the test. Waits are conditions polled through AppRun.waitUntil.
 * Helpers such as invited, members and push read backend state (room membership under
 * Backend.LOCK, queued IM messages) instead of the UI.
 */
package net.melterex.tongtongtongv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import net.melterex.tongtongtongv5.tab2.Call;
import net.melterex.tongtongtongv5.tab2.CallSpeaker;
import net.melterex.tongtongtongv5.tab2.ChatWindow;
import net.melterex.tongtongtongv5.tab2.Pay;
import net.melterex.tongtongtongv5.tab2.TranslatorList;
import net.melterex.tongtongtongv5.tab2.TranslatorView;
import net.melterex.tongtongtongv5.tab3.TransList;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.ProgressWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Accounts;
import stubserver.Backend;
import stubserver.Calls;

/**
 * Runs under RobolectricTestRunner so that framework classes and their shadows work in the JVM;
 * the opened list belongs to one test instance.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	/** Screens this test opened: destroyed after it, so their call timers stop. */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		AppRun.prepare();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			// Each remaining controller is taken through pause, stop and destroy; a
			// RuntimeException from one is swallowed so the loop still reaches the others. Screens
			// a test closed itself were already removed from the list.
			try { c.pause().stop().destroy(); } catch (RuntimeException e) { }
		}
	}

	// job 1
	@Test
	public void balanceAndServicePages() throws Exception {
		// A balance of 350 is credited; tab2 does not return until tv_point reads "350", so the
		// assertion below checks the value after loading.
		MainActivity main = loggedIn("13900070001", 350);
		final Activity tab = AppRun.top(main);
		assertEquals("350", text(tab, R.id.tv_point));
		// The three arrays are parallel: index i pairs a button with the title its web page must
		// show and the h1 heading the served page must contain.
		int[] buttons = {R.id.btn_s1, R.id.btn_s2, R.id.btn_s3, R.id.btn_tr4};
		int[] titles = {R.string.tr_s1, R.string.tr_s2, R.string.tr_s3, R.string.tr_b4};
		String[] pages = {"Translation prices", "Translation help", "Document translation", "Telephone interpreting"};
		for (int i = 0; i < buttons.length; i++) {
			tab.findViewById(buttons[i]).performClick();
			WebViewActivity web = AppRun.next(WebViewActivity.class);
			assertEquals(web.getString(titles[i]), text(web, R.id.text_title));
			// Takes the URL the web view last loaded and fetches it again over Http.requestGet, so
			// the check covers the served page and not just the address.
			String url = shadowOf((ProgressWebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
			assertTrue(Http.requestGet(url, false).contains("<h1>" + pages[i] + "</h1>"));
		}
	}

	// job 2
	@Test
	public void picksATranslatorFromAllAndSavedLists() throws Exception {
		String me = "13900070002";
		CallSpeaker speaker = speaker(loggedIn(me, 0));
		speaker.findViewById(R.id.btn_trans_select).performClick();
		TranslatorList picker = open(TranslatorList.class);
		final ListView all = list(picker, "vFree");
		// The list is full at five adapter rows. The assertions read positions 1 to 4: first the
		// rebo entry, then three interpreters with the online ones first and the offline one last.
		AppRun.waitUntil(() -> all.getAdapter().getCount() == 5);
		assertEquals(picker.getString(R.string.t2_trans_rebo), text(row(all, 1), R.id.tv_name));
		// call interpreters only, online first
		assertEquals("Li Na", text(row(all, 2), R.id.tv_name));
		assertEquals("Kim Minjun", text(row(all, 3), R.id.tv_name));
		assertEquals("Zhao Lei", text(row(all, 4), R.id.tv_name));
		assertEquals(picker.getString(R.string.trans_status_offline), text(row(all, 4), R.id.tv_state));
		// Picks position 3. The picker must finish at once, and the speaker screen must show that
		// interpreter's name.
		all.performItemClick(row(all, 3), 3, 0);
		assertTrue(picker.isFinishing());
		assertEquals("Kim Minjun", text(speaker, R.id.tv_name));

		get("trans_rev", me, "&id=3");
		// The request just before this one saves translator id 3 through the API, as another
		// device of the same user would, so the saved page now loads two rows.
		speaker.findViewById(R.id.btn_trans_select).performClick();
		picker = open(TranslatorList.class);
		// btn_right switches the picker to the vSave page, which is read through reflection below.
		picker.findViewById(R.id.btn_right).performClick();
		final ListView saved = list(picker, "vSave");
		AppRun.waitUntil(() -> saved.getAdapter().getCount() == 2);
		assertEquals("Zhao Lei", text(row(saved, 1), R.id.tv_name));
		saved.performItemClick(row(saved, 1), 1, 0);
		assertEquals("Zhao Lei", text(speaker, R.id.tv_name));
		// Choosing a named interpreter hides tv_memo. Choosing the rebo entry further down shows
		// it again.
		assertEquals(View.GONE, speaker.findViewById(R.id.tv_memo).getVisibility());

		speaker.findViewById(R.id.btn_trans_select).performClick();
		picker = open(TranslatorList.class);
		final ListView again = list(picker, "vFree");
		AppRun.waitUntil(() -> again.getAdapter().getCount() == 5);
		again.performItemClick(row(again, 1), 1, 0);
		assertEquals(speaker.getString(R.string.t2_trans_rebo), text(speaker, R.id.tv_name));
		assertEquals(View.VISIBLE, speaker.findViewById(R.id.tv_memo).getVisibility());
	}

	// job 3
	@Test
	public void savesAndRemovesAFavouriteTranslator() throws Exception {
		String me = "13900070003";
		CallSpeaker speaker = speaker(loggedIn(me, 0));
		speaker.findViewById(R.id.btn_trans_select).performClick();
		TranslatorList picker = open(TranslatorList.class);
		final ListView all = list(picker, "vFree");
		AppRun.waitUntil(() -> all.getAdapter().getCount() == 5);
		// A tap on the row's image opens the TranslatorView profile instead of selecting the row.
		row(all, 2).findViewById(R.id.image).performClick();
		TranslatorView view = open(TranslatorView.class);
		assertEquals("Li Na", text(view, R.id.tv_name));
		assertEquals("29", text(view, R.id.tv_age));
		assertEquals("Chinese - Korean interpreter\nEight years in trade fairs and hospitals.", text(view, R.id.tv_content));
		// btn_edit saves the interpreter. The toast confirms it, and the backend now holds exactly
		// one saved entry for this user.
		view.findViewById(R.id.btn_edit).performClick();
		AppRun.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Li Na saved", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Calls.saved(me).size());
		// Both screens are closed so that the next tap on btn_trans_select starts a fresh picker.
		view.findViewById(R.id.btn_close).performClick();
		picker.findViewById(R.id.btn_close).performClick();

		speaker.findViewById(R.id.btn_trans_select).performClick();
		picker = open(TranslatorList.class);
		final ListView saved = list(picker, "vSave");
		AppRun.waitUntil(() -> saved.getAdapter().getCount() == 2);
		assertEquals("Li Na", text(row(saved, 1), R.id.tv_name));
		// A long press must not select the row, so the picker stays open while a dialog offers the
		// delete button.
		AppRun.longPress(saved, saved.getChildAt(1));
		assertFalse(picker.isFinishing());
		AppRun.clickDialogButton(picker.getString(R.string.delete));
		// Deleting the row drops the list to one row and empties the backend's saved set.
		AppRun.waitUntil(() -> saved.getAdapter().getCount() == 1);
		assertTrue(Calls.saved(me).isEmpty());

		// saved, then removed on another device: back on the list, the row is gone
		get("trans_rev", me, "&id=3");
		// The last opened controller is the second picker. A pause followed by resume makes it
		// reload the saved page, which picks up the change made by the request just before.
		ActivityController<?> back = opened.get(opened.size() - 1);
		back.pause().resume();
		AppRun.waitUntil(() -> saved.getAdapter().getCount() == 2);
		get("trans_rev_delete", me, "&id=3");
		// The request just before deletes the entry again on the server; the next resume must drop
		// the row.
		back.pause().resume();
		AppRun.waitUntil(() -> saved.getAdapter().getCount() == 1);
	}

	// job 4
	@Test
	public void phoneInterpretation() throws Exception {
		String me = "13900070004";
		// 1000 points are enough for two interpreter calls at 100 points each, as the balances
		// checked below show.
		final CallSpeaker speaker = speaker(loggedIn(me, 1000));
		final Backend.User u = Backend.userByPhone(me);
		speaker.findViewById(R.id.btn_call).performClick();
		// The state reads calling at once, before the backend has invited anyone.
		assertEquals(speaker.getString(R.string.call_state_calling), text(speaker, R.id.tv_state));
		// Waits until the backend has put an interpreter into this user's room and the screen has
		// replaced the rebo label with that interpreter's name.
		AppRun.waitUntil(() -> invited(u.id) != null && !text(speaker, R.id.tv_name).equals(speaker.getString(R.string.t2_trans_rebo)));
		final String t = invited(u.id);
		assertEquals(name(t), text(speaker, R.id.tv_name));
		assertTrue(Calls.answer(t));
		waitState(speaker, R.string.call_state_connect);
		// The charge is taken once the call connects: 1000 drops to 900.
		assertEquals(900, u.points);
		assertEquals(View.VISIBLE, speaker.findViewById(R.id.tv_sec).getVisibility());
		// The seconds counter must match a positive integer plus the time_sec suffix, so a reading
		// of 0 fails and the timer must have advanced.
		AppRun.waitUntil(() -> text(speaker, R.id.tv_sec).matches("[1-9][0-9]*" + speaker.getString(R.string.time_sec)));

		// hanging up asks the interpreter out (call_end); the user stays in the room
		speaker.findViewById(R.id.btn_call).performClick();
		// The user's own hang-up moves the interpreter back to room 0, and only the user stays a
		// member of the room.
		waitState(speaker, R.string.call_state_disconnect);
		assertEquals(0, Calls.roomOf(t));
		assertFalse(members(u.id).contains(t));
		assertTrue(members(u.id).contains(me));

		// the same interpreter again; this time the interpreter leaves
		speaker.findViewById(R.id.btn_call).performClick();
		// The second call must invite the same interpreter, t, into this user's room.
		AppRun.waitUntil(() -> Calls.roomOf(t) == u.id);
		assertTrue(Calls.answer(t));
		waitState(speaker, R.string.call_state_connect);
		Calls.hangUp(t);
		waitState(speaker, R.string.call_state_disconnect);
		// The second connected call costs another 100 points (900 drops to 800) and leaves a
		// ledger entry of type call as the newest one.
		assertEquals(800, u.points);
		assertEquals("call", u.ledger.get(u.ledger.size() - 1).getString("type"));

		speaker.findViewById(R.id.btn_close).performClick();
		// Closing the screen finishes it, and the user leaves the room.
		AppRun.waitUntil(() -> speaker.isFinishing() && !members(u.id).contains(me));
	}

	@Test
	public void interpreterCallRefusedForWantOfPoints() throws Exception {
		String me = "13900070009";
		// With 50 points the call is refused before any interpreter is asked.
		final CallSpeaker speaker = speaker(loggedIn(me, 50));
		Backend.User u = Backend.userByPhone(me);
		speaker.findViewById(R.id.btn_call).performClick();
		waitState(speaker, R.string.call_state_buy);
		assertNull(invited(u.id));
		assertEquals(50, u.points);
		// The single ledger entry from the initial credit is all that exists, so nothing was
		// charged or booked.
		assertEquals(1, u.ledger.size());
	}

	@Test
	public void unansweredInterpreterCallTimesOut() throws Exception {
		String me = "13900070010";
		final CallSpeaker speaker = speaker(loggedIn(me, 500));
		final Backend.User u = Backend.userByPhone(me);
		speaker.findViewById(R.id.btn_call).performClick();
		AppRun.waitUntil(() -> invited(u.id) != null);
		String t = invited(u.id);
		// the screen times the call with System.currentTimeMillis, which the looper clock does not move: a real 30 s wait
		long end = System.currentTimeMillis() + 45000;
		while (!text(speaker, R.id.tv_state).equals(speaker.getString(R.string.call_state_timeout))) {
			assertTrue("no time-out", System.currentTimeMillis() < end);
			// Each round runs the tasks posted to the main looper so the screen can update its
			// state, then sleeps 200 ms of real time. The 45 s limit leaves room over the 30 s the
			// screen waits.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		// After the time-out the invitation is withdrawn, and the interpreter receives a CALL_END
		// push naming itself. The 500 points stay untouched because the call never connected.
		AppRun.waitUntil(() -> invited(u.id) == null);
		assertEquals(t, push(t, "CALL_END").getString("translator"));
		assertEquals(500, u.points);
	}

	// job 5
	@Test
	public void callsAFriendAddsAndDropsAnInterpreter() throws Exception {
		String me = "13900070005", friend = "13900070105";
		MainActivity main = AppRun.start();
		AppRun.login(main, me);
		// The credit is made after login; tab2 then waits for the balance to read 1000.
		Accounts.addPoints(me, 1000);
		final Backend.User u = Backend.userByPhone(me);
		Backend.addUser(friend, "Mina");
		get("friend_add", friend, "&phone=" + me + "&msg=hi");
		get("friend_confirm_set", me, "&mode=S&id=" + new JSONArray(get("friend_confirm", me, "")).getJSONObject(0).getInt("id"));
		// The two requests just before this line make the friend send a request and the user
		// accept it (mode S, with the id of the first pending confirmation), so the friend appears
		// in the user's friend list.
		Activity tab = AppRun.top(tab2(main, 1000));
		tab.findViewById(R.id.hbtn_3).performClick();
		// The friend list page is the view held in the tab's frList field. Its listview is an
		// ExpandableListView.
		final ExpandableListView friends = (ExpandableListView) ((View) ReflectionHelpers.getField(tab, "frList")).findViewById(R.id.listview);
		// Waits until position 2 shows the new friend, which is the row clicked next.
		AppRun.waitUntil(() -> friends.getCount() > 2 && text(row(friends, 2), R.id.tv_name).equals("Mina"));
		friends.performItemClick(row(friends, 2), 2, 0);
		open(ChatWindow.class).findViewById(R.id.btn_telephone).performClick();
		final Call call = open(Call.class);
		// The friend receives a CALL_ALERT carrying the caller's phone. The caller is already a
		// member of its own room, whose number is the user's id.
		assertEquals(me, push(friend, "CALL_ALERT").getJSONObject("user").getString("phone"));
		assertTrue(members(u.id).contains(me));
		assertEquals(call.getString(R.string.call_state_calling), text(call, R.id.tv_state));

		// Once the friend enters the caller's room, the screen switches to connect.
		Calls.enter(friend, u.id);
		waitState(call, R.string.call_state_connect);
		AppRun.waitUntil(() -> text(call, R.id.tv_sec).matches("[1-9][0-9]*" + call.getString(R.string.time_sec)));

		// btn_trans opens the interpreter panel inside the running call.
		call.findViewById(R.id.btn_trans).performClick();
		final View panel = call.findViewById(R.id.call_trans);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.findViewById(R.id.btn_call).performClick();
		// The panel's title must show the name of the interpreter the backend invited.
		AppRun.waitUntil(() -> invited(u.id) != null && text(panel, R.id.tv_title).equals(name(invited(u.id))));
		final String t = invited(u.id);
		assertTrue(Calls.answer(t));
		AppRun.waitUntil(() -> text(panel, R.id.tv_state).equals(call.getString(R.string.call_state_connect)));
		// While an interpreter is connected, btn_trans has no text. It reads call_tr again once
		// the interpreter has left.
		assertEquals("", text(call, R.id.btn_trans));
		assertEquals(900, u.points);
		panel.findViewById(R.id.btn_call).performClick();
		// The panel shows disconnect synchronously on the tap; the backend removal is awaited
		// separately.
		assertEquals(call.getString(R.string.call_state_disconnect), text(panel, R.id.tv_state));
		AppRun.waitUntil(() -> Calls.roomOf(t) == 0 && text(call, R.id.btn_trans).equals(call.getString(R.string.call_tr)));
		// Dropping the interpreter leaves the call with the friend connected.
		assertEquals(call.getString(R.string.call_state_connect), text(call, R.id.tv_state));
		panel.findViewById(R.id.btn_trans).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		// the friend hangs up: the call record goes to the friend's chat
		Calls.end(friend, u.id, me);
		// The friend ends the call and leaves the room. The call record is then pushed to the
		// friend's chat with a duration ending in the seconds suffix and a numeric message id.
		Calls.leave(friend, u.id);
		JSONObject record = push(friend, "call");
		assertTrue(record.getString("time").endsWith(call.getString(R.string.time_sec)));
		assertTrue(record.getString("msg_id").matches("[0-9]+"));
		assertEquals(call.getString(R.string.call_state_disconnect), text(call, R.id.tv_state));
		call.findViewById(R.id.btn_close).performClick();
		AppRun.waitUntil(() -> call.isFinishing() && !members(u.id).contains(me));
	}

	// job 6
	@Test
	public void incomingCallDeclinedThenAnsweredAndEndedByTheCaller() throws Exception {
		String me = "13900070006", caller = "13900070106";
		final Backend.User c = Backend.addUser(caller, "Jun");
		loggedIn(me, 0);
		// Code 0 from ring means the backend accepted the call to this user.
		assertEquals(0, Calls.ring(caller, me).getInt("code"));
		final Call ringing = open(Call.class);
		assertEquals("Jun", text(ringing, R.id.tv_name));
		// The SoundPool loads asynchronously. The shadow reports the ringtone as loaded, and the
		// assertion requires the screen to play it in response.
		SoundPool pool = ReflectionHelpers.getField(ringing, "soundPool");
		shadowOf(pool).notifyResourceLoaded(R.raw.alert2, true);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.alert2));
		assertTrue(shadowOf((Vibrator) ReflectionHelpers.getField(ringing, "vibrator")).isVibrating());
		// A fresh keyguard lock from the shadowed service reports disabled while the call screen
		// rings.
		KeyguardManager.KeyguardLock lock = ((KeyguardManager) ringing.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
		assertFalse(shadowOf(lock).isEnabled());
		// the two buttons say what they do while it rings
		assertEquals(ringing.getString(R.string.fr_add_yes), text(ringing, R.id.tv_sound));
		assertEquals(ringing.getString(R.string.fr_add_no), text(ringing, R.id.tv_call));
		ringing.findViewById(R.id.btn_call).performClick();
		assertTrue(ringing.isFinishing());
		// The ringing screen is the first entry in opened. It is removed and destroyed here so the
		// lock check below runs after its destruction.
		opened.remove(0).pause().stop().destroy();
		assertTrue(shadowOf(lock).isEnabled()); // the screen lock is back once the call screen is gone
		// Declining sends the caller a CALL_END for room c.id, since the room number is the
		// caller's user id.
		assertEquals(c.id, push(caller, "CALL_END").getInt("room_id"));
		// The caller leaves its room so that the second ring starts from an empty room.
		Calls.leave(caller, c.id);

		Calls.ring(caller, me);
		final Call call = open(Call.class);
		// btn_sound answers the call and puts this user into the caller's room.
		call.findViewById(R.id.btn_sound).performClick();
		AppRun.waitUntil(() -> members(c.id).contains(me));
		waitState(call, R.string.call_state_connect);
		// Once connected, the two labels switch to speaker and hang up.
		assertEquals(call.getString(R.string.speaker), text(call, R.id.tv_sound));
		assertEquals(call.getString(R.string.hang_up), text(call, R.id.tv_call));
		Calls.end(caller, c.id, me);
		Calls.leave(caller, c.id);
		// The caller's end and leave close the screen on its own, with a disconnect toast, and
		// take the user out of the room.
		AppRun.waitUntil(() -> call.isFinishing());
		assertEquals(call.getString(R.string.call_state_disconnect), ShadowToast.getTextOfLatestToast());
		AppRun.waitUntil(() -> !members(c.id).contains(me));
	}

	@Test
	public void answeredCallClosedBeforeItsRoomCheckReturns() throws Exception {
		String me = "13900070011", caller = "13900070111";
		Backend.User c = Backend.addUser(caller, "Hana");
		loggedIn(me, 0);
		Calls.ring(caller, me);
		Call call = open(Call.class);
		Calls.leave(caller, c.id); // the caller gives up as the call is answered
		// While the test holds Backend.LOCK, the backend cannot serve the room check started by
		// the answer. The answer and close therefore both run on the main looper before any reply
		// arrives.
		synchronized (Backend.LOCK) { // the backend answers only once the screen is gone
			call.findViewById(R.id.btn_sound).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			call.findViewById(R.id.btn_close).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(call.isFinishing());
			opened.remove(0).pause().stop().destroy();
		}
		// After the lock is released, one second of real time lets the request complete. Idling
		// then delivers the reply to a screen already destroyed; the test passes if that throws
		// nothing.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle(); // the room check's answer
	}

	// job 7
	@Test
	public void buyingTimeSendsAWeChatOrderThatStaysUnpaid() throws Exception {
		String me = "13900070007";
		MainActivity main = loggedIn(me, 200);
		AppRun.top(main).findViewById(R.id.btn_pay).performClick();
		final Pay pay = AppRun.next(Pay.class);
		// lastReq is static, so it is reset to ensure that only a request from this test can
		// satisfy the checks below.
		WXAPIFactory.lastReq = null;
		pay.findViewById(R.id.btn_pay_weixin).performClick();
		AppRun.waitUntil(() -> ShadowToast.getLatestToast() != null);
		// Without a chosen amount the screen only toasts, and no WeChat request is made.
		assertEquals("Please choose an amount", ShadowToast.getTextOfLatestToast());
		assertNull(WXAPIFactory.lastReq);

		// btn3 selects an amount; the order created for it has a price of 100.
		pay.findViewById(R.id.btn3).performClick();
		pay.findViewById(R.id.btn_pay_weixin).performClick();
		AppRun.waitUntil(() -> WXAPIFactory.lastReq != null);
		PayReq req = WXAPIFactory.lastReq;
		// The order is looked up by the prepayId carried in the request the app handed to the
		// WeChat API.
		JSONObject order = Calls.order(req.prepayId);
		assertEquals(me, order.getString("phone"));
		assertEquals(100, order.getInt("price"));
		assertFalse(order.getBoolean("paid"));
		assertEquals("YOUR_WECHAT_APP_ID", req.appId);
		assertEquals("Sign=WXPay", req.packageValue);
		// The signature must be 32 upper-case hex characters.
		assertTrue(req.sign.matches("[0-9A-F]{32}"));
		// The balance stays at 200 because the order is never paid.
		assertEquals(200, Backend.userByPhone(me).points);

		// Bank payment opens a web page titled tr_pay whose served content contains the bank
		// transfer heading.
		pay.findViewById(R.id.btn_pay_bank).performClick();
		WebViewActivity web = AppRun.next(WebViewActivity.class);
		assertEquals(pay.getString(R.string.tr_pay), text(web, R.id.text_title));
		String url = shadowOf((ProgressWebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(Http.requestGet(url, false).contains("<h1>Bank transfer</h1>"));
	}

	// job 8
	@Test
	public void transactionHistoryPagedAndByDate() throws Exception {
		String me = "13900070008";
		MainActivity main = loggedIn(me, 0);
		Backend.User u = Backend.userByPhone(me);
		// Sixteen credits of 1 to 16 points sum to 136. A call booking of -100 then leaves 36.
		for (int i = 1; i <= 16; i++) Accounts.addPoints(me, i);
		u.book("call", -100);
		main.findViewById(R.id.tab2).performClick();
		AppRun.top(main).findViewById(R.id.btn_trans_history).performClick();
		TransList history = AppRun.next(TransList.class);
		final ListView pays = list(history, "vPay");
		// The first page holds 16 rows. Position 1 is the newest credit, 16, with its balance
		// after the credit, 136.
		AppRun.waitUntil(() -> pays.getAdapter().getCount() == 16);
		View first = row(pays, 1);
		assertEquals("16", text(first, R.id.tv_price));
		assertEquals("136", text(first, R.id.tv_yue));
		assertEquals("충전", text(first, R.id.tv_pay));
		// Selecting position 15 scrolls to the end and loads the next page. The count rises to 17,
		// and position 16 holds the oldest credit, 1.
		pays.setSelection(15);
		AppRun.idle(100);
		AppRun.waitUntil(() -> pays.getAdapter().getCount() == 17);
		assertEquals("1", text(row(pays, 16), R.id.tv_price));

		history.findViewById(R.id.btn_right).performClick();
		final ListView uses = list(history, "vUse");
		// The usage page lists the call: 100 points, with a balance after it of 136 - 100 = 36.
		AppRun.waitUntil(() -> uses.getAdapter().getCount() == 2);
		assertEquals("전화 통역", text(row(uses, 1), R.id.tv_item));
		assertEquals("100", text(row(uses, 1), R.id.tv_price));
		assertEquals("36", text(row(uses, 1), R.id.tv_yue));
		View useView = ReflectionHelpers.getField(history, "vUse");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Filtering by yesterday leaves one row, and filtering by today leaves two. mLoadingPage
		// reading 0 shows the reload has finished and is not still on an older result.
		for (Calendar day : new Calendar[]{yesterday, Calendar.getInstance()}) {
			useView.findViewById(R.id.btn_date).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final int rows = day == yesterday ? 1 : 2;
			AppRun.waitUntil(() -> uses.getAdapter().getCount() == rows && ReflectionHelpers.<Integer>getField(useView, "mLoadingPage") == 0);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the app, logs in with phone, credits points and opens tab 2. */
	private static MainActivity loggedIn(String phone, int points) throws Exception {
		// Credits points only when positive. With 0, tab2 still waits for the balance to read "0".
		MainActivity main = AppRun.start();
		AppRun.login(main, phone);
		if (points > 0) Accounts.addPoints(phone, points);
		return tab2(main, points);
	}

	/** Opens tab 2 once it shows the balance. */
	private static MainActivity tab2(final MainActivity main, final int points) throws Exception {
		// Clicks the tab1 view, then waits until the top activity has a tv_point whose text equals
		// the given points as a decimal string.
		main.findViewById(R.id.tab1).performClick();
		AppRun.waitUntil(() -> AppRun.top(main).findViewById(R.id.tv_point) != null && text(AppRun.top(main), R.id.tv_point).equals(points + ""));
		return main;
	}

	/** Tab 2's phone interpretation screen, once it has entered the user's own room. */
	private CallSpeaker speaker(MainActivity main) throws Exception {
		// btn_tr3 starts CallSpeaker. The logged-in user is taken from TIMManager, and the method
		// waits until that user is a member of the room numbered by the user's own id.
		AppRun.top(main).findViewById(R.id.btn_tr3).performClick();
		CallSpeaker speaker = open(CallSpeaker.class);
		final Backend.User u = Backend.userByPhone(com.tencent.TIMManager.getInstance().getLoginUser());
		AppRun.waitUntil(() -> members(u.id).contains(u.phone));
		return speaker;
	}

	/** The next screen the app started, created and resumed (and destroyed after the test). */
	private <T extends Activity> T open(Class<T> cls) throws Exception {
		// The one-element array lets the lambda hand back the intent it polled. The assertion
		// fails if the app started a different screen first.
		final Intent[] started = new Intent[1];
		AppRun.waitUntil(() -> (started[0] = shadowOf(AppRun.app()).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		// setup() runs create, start, resume and visible. The controller is kept so tearDown can
		// destroy the screen.
		ActivityController<T> c = Robolectric.buildActivity(cls, started[0]).setup();
		opened.add(c);
		return c.get();
	}

	private static void waitState(final Activity a, final int res) throws Exception {
		AppRun.waitUntil(() -> text(a, R.id.tv_state).equals(a.getString(res)));
	}

	/** The interpreter asked into room (null if none). */
	private static String invited(int room) {
		// Checks the four interpreter ids in order and returns the first whose room equals the
		// given one. Room 0 means an interpreter is in no room.
		for (int i = 1; i <= 4; i++) if (Calls.roomOf("trans0" + i) == room) return "trans0" + i;
		return null;
	}

	private static String name(String translator) {
		// The digit at index 6 of the id picks the name. Index 0 is unused, so an id ending in 2
		// gives the second name.
		return new String[]{"", "Li Na", "Kim Minjun", "Zhao Lei", "Park Jiyoung"}[translator.charAt(6) - '0'];
	}

	private static Set<String> members(int room) {
		// The set is copied under Backend.LOCK so callers can test membership without holding the
		// lock. An unknown room gives an empty set.
		synchronized (Backend.LOCK) {
			Set<String> s = Backend.rooms.get(room);
			return s == null ? new java.util.HashSet<String>() : new java.util.HashSet<String>(s);
		}
	}

	/** Waits for an IM message of this type to phone (drains the queue); its data. */
	private static JSONObject push(final String phone, final String type) throws Exception {
		// Every poll drains the whole queue, so messages of other types read in the same poll are
		// lost. When several messages of the type arrive together, the last one is kept.
		final JSONObject[] found = {null};
		AppRun.waitUntil(() -> {
			JSONArray q = Backend.imPoll(phone);
			for (int i = 0; i < q.length(); i++) {
				JSONObject d = new JSONObject(q.getJSONObject(i).getString("data"));
				if (d.optString("type").equals(type)) found[0] = d;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** A request of the user's own (another device) to the backend stand-in. */
	private static String get(String action, String phone, String params) throws Exception {
		// Sends the request with the user's token, as that user's own client would, and returns
		// the body decoded as UTF-8.
		URL url = new URL("http://api.example/client.php?action=" + action + "&token=" + Backend.userByPhone(phone).token + params);
		InputStream in = ((HttpURLConnection) url.openConnection()).getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	private static ListView list(Activity a, String field) {
		// The page view is read through reflection from the named field; its listview is returned.
		View page = ReflectionHelpers.getField(a, field);
		return (ListView) page.findViewById(R.id.listview);
	}

	private static View row(android.widget.AbsListView list, int position) {
		// Builds a new row view from the adapter with no view to reuse, so the result is detached
		// from the list and only used for reading text or as the view argument of
		// performItemClick.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

}
