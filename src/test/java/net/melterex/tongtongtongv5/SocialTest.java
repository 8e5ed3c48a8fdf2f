/*
 * Drives the app's chat, friend and translation screens end to end under Robolectric, against the
 * stubserver services. Other users are created through the client API over HTTP, their messages
 * are injected through the IM relay at localhost, and what the app sent is read back from that
 * relay or from Backend and Social. Because loading runs asynchronously, most checks poll with
 * AppRun.waitUntil instead of asserting at once. List rows and chat cells are read by asking the
 * adapter for a freshly bound view, not the one on screen. Each test logs in with its own phone
 * numbers.
 */
package net.melterex.tongtongtongv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.TIMConversationType;
import com.tencent.TIMManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import net.melterex.tongtongtongv5.tab1.StoreView;
import net.melterex.tongtongtongv5.tab2.ChatSendImage;
import net.melterex.tongtongtongv5.tab2.ChatWindow;
import net.melterex.tongtongtongv5.tab2.ChatWindowTrans;
import net.melterex.tongtongtongv5.tab2.FriendAdd;
import net.melterex.tongtongtongv5.tab2.FriendConfirm;
import net.melterex.tongtongtongv5.tab2.FriendList;
import net.melterex.tongtongtongv5.tab2.MessageList;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.NetMediaPlayer;
import net.melterex.tongtongtongv5.views.OrderCell;
import net.melterex.tongtongtongv5.views.ZoomImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Accounts;
import stubserver.Backend;
import stubserver.Social;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * Base of every client API call: the action name and its query parameters are appended, e.g.
	 * API + "friend_list&token=" + token.
	 */
	static final String API = "http://api.example/client.php?action=";

	@Before
	public void setUp() {
		// Runs before each test; login then starts MainActivity anew on top of this prepared
		// state.
		AppRun.prepare();
	}

	@Test
	public void conversationsListPeersOpenTheChatAndDelete() throws Exception {
		MainActivity main = login("01060010001");
		peer("01060010002", "Mina");
		// The message reaches the relay before the tab opens, so the conversation list must show
		// it as one unread message from the peer.
		im("01060010002", "01060010001", text("hello there"));
		Activity tab = tab2(main);
		tab.findViewById(R.id.hbtn_2).performClick();
		ListView list = (ListView) find(tab, MessageList.class).findViewById(R.id.listview);
		// The row's title only becomes the name once the app has fetched the peer's profile, which
		// peer set through user_info_set.
		waitRow(list, 0, R.id.title_text, "Mina");
		View row = row(list, 0);
		assertEquals("hello there", text(row, R.id.content_text));
		assertEquals("1", text(row, R.id.count));
		// Four-digit year, two-digit month and day joined by dots, then hour and minute after a
		// space.
		assertTrue(text(row, R.id.date).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.count).getVisibility());

		// The shadow's performItemClick taps position 0 as a user would, which opens the chat with
		// that peer.
		shadowOf(list).performItemClick(0);
		ChatWindow chat = AppRun.next(ChatWindow.class);
		assertEquals("Mina", text(chat, R.id.text_title));
		close(chat);

		// The long-click listener is called directly. After the delete button in the dialog is
		// clicked, both the row and the conversation's stored last message must be gone.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		AppRun.clickDialogButton(tab.getString(R.string.delete));
		assertEquals(0, list.getCount());
		assertEquals(0, TIMManager.getInstance().getConversation(TIMConversationType.C2C, "01060010002").getLastMsgs(1).size());
	}

	@Test
	public void friendListShowsFriendsAndTheWaitingRequest() throws Exception {
		MainActivity main = login("01060020001");
		// The second user asks and the logged-in user accepts, so the friend list has exactly one
		// friend.
		befriend("01060020001", peer("01060020002", "Bora"));
		get(API + "friend_add&token=" + peer("01060020003", "Chen") + "&phone=01060020001&msg=hi");
		// The third user's request stays unanswered, and the list head shows it with the
		// requester's name.
		Activity tab = tab2(main);
		tab.findViewById(R.id.hbtn_3).performClick();
		ExpandableListView list = (ExpandableListView) find(tab, FriendList.class).findViewById(R.id.listview);
		// Position 2 is the first friend: position 0 is the head row and position 1 the group row.
		waitRow(list, 2, R.id.tv_name, "Bora");
		assertEquals(3, list.getCount()); // head, group, one friend
		View head = row(list, 0);
		assertEquals(View.VISIBLE, head.findViewById(R.id.btn_check).getVisibility());
		assertEquals("Chen " + tab.getString(R.string.fr_add_one), text(head, R.id.tv_check));

		// Tapping the friend row opens a chat titled with the friend's name.
		list.performItemClick(row(list, 2), 2, 0);
		assertEquals("Bora", text(AppRun.next(ChatWindow.class), R.id.text_title));
	}

	@Test
	public void addAFriendBySearchingTheirPhone() throws Exception {
		MainActivity main = login("01060030001");
		String other = peer("01060030002", "Dami");
		Activity tab = tab2(main);
		tab.findViewById(R.id.hbtn_3).performClick();
		find(tab, FriendList.class).findViewById(R.id.btn_add).performClick();
		final FriendAdd add = AppRun.next(FriendAdd.class);

		EditText input = (EditText) add.findViewById(R.id.input);
		// No user in this test has this number, so the search shows layout1. The copy button then
		// puts hint2's text on the clipboard.
		input.setText("01069999999");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the soft keyboard's search key
		waitVisible(add.findViewById(R.id.layout1));
		add.findViewById(R.id.btn_copy).performClick();
		assertEquals(text(add, R.id.hint2), ((ClipboardManager) add.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// search presses Enter instead of the IME search action; the test expects both to start
		// the lookup.
		search(add, "01060030002");
		waitVisible(add.findViewById(R.id.layout2));
		// A found user replaces the not-found layout, so only layout2 stays visible.
		assertEquals(View.GONE, add.findViewById(R.id.layout1).getVisibility());
		assertEquals("Dami", text(add, R.id.tv_name));
		((EditText) add.findViewById(R.id.input2)).setText("We met in Seoul");
		add.findViewById(R.id.btn_reg).performClick();
		// The screen finishes once the request has gone through. Only after that are the toast,
		// the stored request and the relay alert checked.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return add.isFinishing(); }
		});
		assertEquals("Friend request sent", ShadowToast.getTextOfLatestToast());
		JSONObject req = new JSONArray(get(API + "friend_confirm&token=" + other)).getJSONObject(0);
		assertEquals("We met in Seoul", req.getString("confirm"));
		// W is the status of a request nobody has answered yet; befriend answers with mode S.
		assertEquals("W", req.getString("status"));
		// The first message queued on the relay for the peer must be the friend alert, sent from
		// the server side and not by the app.
		JSONObject alert = new JSONObject(new JSONArray(get("http://localhost/im/poll?user=01060030002")).getJSONObject(0).getString("data"));
		assertEquals("FRIEND_ALERT", alert.getString("type"));
	}

	@Test
	public void answerFriendRequests() throws Exception {
		MainActivity main = login("01060040001");
		String bo = peer("01060040002", "Bo"), cy = peer("01060040003", "Cy");
		get(API + "friend_add&token=" + bo + "&phone=01060040001&msg=from+Bo");
		get(API + "friend_add&token=" + cy + "&phone=01060040001&msg=from+Cy");
		// both alerts arrive before the confirm list opens, so no reload overtakes an answer
		waitNotification((NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE), "Cy: from Cy");
		Activity tab = tab2(main);
		tab.findViewById(R.id.hbtn_3).performClick();
		// btn_check is the list head's button, which appears only while requests are waiting.
		final View check = find(tab, FriendList.class).findViewById(R.id.btn_check);
		waitVisible(check);
		check.performClick();
		FriendConfirm confirm = AppRun.next(FriendConfirm.class);
		final ListView list = (ListView) confirm.findViewById(R.id.listview);
		assertEquals(2, list.getCount());
		// Cy asked last and appears in row 0, so the newest request is listed first and Bo is in
		// row 1.
		assertEquals("Cy", text(row(list, 0), R.id.tv_name));
		assertEquals("from Bo", text(row(list, 1), R.id.tv_confirm));

		// Accept Bo's row, then refuse Cy's. Each click waits for its status text before the next
		// one, so the list has reloaded in between.
		row(list, 1).findViewById(R.id.btn_yes).performClick();
		waitRow(list, 1, R.id.tv_status, confirm.getString(R.string.fr_add_s));
		row(list, 0).findViewById(R.id.btn_no).performClick();
		waitRow(list, 0, R.id.tv_status, confirm.getString(R.string.fr_add_f));
		// Once refused, a row hides its accept button.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_yes).getVisibility());
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		AppRun.clickDialogButton(confirm.getString(R.string.delete));
		// Deleting the refused row must leave only Bo's row.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return list.getCount() == 1; }
		});
		assertEquals("Bo", text(row(list, 0), R.id.tv_name));

		// The server agrees with the screen: the user and Bo list each other, and Cy lists nobody.
		assertEquals("Bo", new JSONArray(get(API + "friend_list&token=" + token("01060040001"))).getJSONObject(0).getString("name"));
		assertEquals("01060040001", new JSONArray(get(API + "friend_list&token=" + bo)).getJSONObject(0).getString("phone"));
		assertEquals(0, new JSONArray(get(API + "friend_list&token=" + cy)).length());
	}

	@Test
	public void chatWithAFriend() throws Exception {
		// Every data source reports a 3000 ms duration and no preparation delay, so NetMediaPlayer
		// can reach playing without a real media file.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource ds) { return new ShadowMediaPlayer.MediaInfo(3000, 0); }
		});
		MainActivity main = login("01060050001");
		befriend("01060050001", peer("01060050002", "Eun"));
		// Twelve messages wait on the relay before the chat opens, so the chat must load all
		// twelve as history.
		for (int i = 1; i <= 12; i++) im("01060050002", "01060050001", text("old " + i));
		ChatWindow chat = openChat(main, "Eun");
		// A text cell renders as text|translation|status (see chatText). "old 1|" therefore
		// matches "old 1||…" but not "old 10|".
		waitChat(chat, "old 1|");
		waitCells(chat, 12);

		((EditText) chat.findViewById(R.id.input)).setText("hi Eun");
		chat.findViewById(R.id.btn_send).performClick();
		waitChat(chat, "hi Eun|");
		// What the peer's relay queue received last is the text just typed and sent.
		assertEquals("hi Eun", received("01060050002").getString("text"));

		im("01060050002", "01060050001", text("hello back"));
		waitChat(chat, "hello back|");

		Button left = (Button) chat.findViewById(R.id.btn_bleft);
		// The left button switches between keyboard and voice input; its label names the mode it
		// would switch to.
		assertEquals(chat.getString(R.string.voice), left.getText().toString());
		left.performClick();
		assertEquals(chat.getString(R.string.keyboard), left.getText().toString());
		View talk = chat.findViewById(R.id.input_sound);
		// Pressing the talk area starts recording and shows the level view.
		touch(talk, MotionEvent.ACTION_DOWN);
		// the lowest level bar lies inside the level view
		final View level = chat.findViewById(R.id.soundView);
		AppRun.waitUntil(new Callable<Boolean>() {
			// height is the level view's private field, read by reflection. Once it is above zero,
			// the view has a level to draw.
			public Boolean call() { return (Float) ReflectionHelpers.getField(level, "height") > 0; }
		});
		final List<RectF> bars = new ArrayList<RectF>();
		// This Canvas subclass records every RectF the level view draws instead of painting it.
		// The first bar must end within the view's height.
		level.draw(new Canvas(Bitmap.createBitmap(level.getWidth(), level.getHeight(), Bitmap.Config.ARGB_8888)) {
			public void drawRect(RectF r, Paint p) { bars.add(r); }
		});
		assertTrue(bars.toString(), bars.size() > 0 && bars.get(0).bottom <= level.getHeight());
		// record puts a 3-second file at the recorder's output path before the touch ends, so the
		// sent voice cell reads 3".
		record(3);
		touch(talk, MotionEvent.ACTION_UP);
		waitChat(chat, "3\"|");
		JSONObject sound = received("01060050002");
		assertEquals("sound", sound.getString("type"));
		// Cell 14 is the voice note: the twelve old messages are 0–11, the sent text is 12 and the
		// reply is 13.
		OrderCell cell = cells(chat).get(14);
		cell.btnLeft.performClick();
		// mMediaPlayer is read by reflection. Its Url must be the address Api.GET_IMG_ROOT builds
		// from the sound name the peer received.
		final NetMediaPlayer player = ReflectionHelpers.getField(chat, "mMediaPlayer");
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return player.isPlaying(); }
		});
		assertEquals(Api.GET_IMG_ROOT(sound.getString("sound")), player.Url);

		chat.findViewById(R.id.btn_picture).performClick();
		final ChatSendImage pick = AppRun.next(ChatSendImage.class);
		File png = new File(AppRun.app().getCacheDir(), "photo.png");
		// The picked picture is 800×600 and arrives as 640×480, scaled by 0.8 with its aspect
		// ratio kept.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);
		// The picker's pending request for a result is answered with RESULT_OK and the file's Uri,
		// as a gallery would answer.
		shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)));
		final View write = pick.findViewById(R.id.btn_write);
		AppRun.waitUntil(new Callable<Boolean>() {
			// The write button is clicked on every poll until the picker is finishing, so the wait
			// ends as soon as a click is accepted.
			public Boolean call() { write.performClick(); return pick.isFinishing(); }
		});
		// Cell 15 holds the image message, making sixteen cells.
		waitCells(chat, 16);
		JSONObject image = received("01060050002");
		assertEquals(640, image.getInt("w"));
		assertEquals(480, image.getInt("h"));
		// The original image upload is stored by the backend and is not empty.
		assertTrue(Backend.imgFile(image.getString("original")).length() > 0);
		cell = cells(chat).get(15);
		assertEquals(View.VISIBLE, cell.imageLayout.getVisibility());
		while (shadowOf(AppRun.app()).getNextStartedActivity() != null) ;
		// The loop above drained earlier started intents, so the next started activity is the one
		// this tap launches.
		cell.imageLayout.performClick();
		assertEquals(ImageViewActivity.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());

		// A long press on the sent text's cell (index 12) opens the message dialog, and its copy
		// button fills the clipboard.
		cells(chat).get(12).popLayout.performLongClick();
		clickDialogButtonById(R.id.btn_copy);
		assertEquals("hi Eun", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		close(chat);

		main.findViewById(R.id.tab0).performClick();
		// Store 101 is opened from tab 0. Its message button passes the store owner's data in the
		// params for the next screen and opens a chat.
		final StoreView view = AppRun.openStore(main, 101, 1);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return view.findViewById(R.id.message).getVisibility() == View.VISIBLE; }
		});
		view.findViewById(R.id.message).performClick();
		assertEquals("store_owner_1", ((JSONObject) MainActivity.params(view).get("user_data")).getString("phone"));
		AppRun.next(ChatWindow.class);
	}

	@Test
	public void aCancelledTouchOrLeavingAChatEndsTheRecordingAndTheCallAudio() throws Exception {
		// A proximity sensor with range 5 is registered so the chat has one to listen to. A
		// reading of 0 below means near.
		Sensor near = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(near).setMaximumRange(5);
		SensorManager sensors = (SensorManager) AppRun.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(near);
		AudioManager audio = (AudioManager) AppRun.app().getSystemService(Context.AUDIO_SERVICE);
		MainActivity main = login("01060051001");
		befriend("01060051001", peer("01060051002", "Ivy"));
		ChatWindow chat = openChat(main, "Ivy");
		chat.findViewById(R.id.btn_bleft).performClick();
		View talk = chat.findViewById(R.id.input_sound);
		touch(talk, MotionEvent.ACTION_DOWN);
		touch(talk, MotionEvent.ACTION_CANCEL); // e.g. a call comes in
		// A cancelled touch, like a release, hides the microphone overlay.
		assertEquals(View.GONE, chat.findViewById(R.id.mic_layout).getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(near, new float[] {0}).build()); // the phone at the ear
		// A near reading switches audio to MODE_IN_CALL.
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		// A second press leaves a recorder running. Closing the chat must release it and put audio
		// back to MODE_NORMAL.
		touch(talk, MotionEvent.ACTION_DOWN);
		MediaRecorder recorder = ReflectionHelpers.getField(chat, "recorder");
		close(chat);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

		// The same checks run on the translation chat reached through btn_tr2.
		tab2(main).findViewById(R.id.btn_tr2).performClick();
		ChatWindowTrans trans = AppRun.next(ChatWindowTrans.class);
		talk = trans.findViewById(R.id.input_sound);
		touch(talk, MotionEvent.ACTION_DOWN);
		touch(talk, MotionEvent.ACTION_CANCEL);
		assertEquals(View.GONE, trans.findViewById(R.id.mic_layout).getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(near, new float[] {0}).build());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		close(trans);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		// Neither the cancelled nor the abandoned recording created a translation job.
		assertEquals(0, Social.jobs("01060051001").length());
	}

	@Test
	public void aCallRowDrawnInAVoiceRowsCellPlaysNoVoice() throws Exception {
		MainActivity main = login("01060052001");
		befriend("01060052001", peer("01060052002", "Jun"));
		// A voice message, then a call record; they become cells 0 and 1.
		im("01060052002", "01060052001", new JSONObject().put("type", "sound").put("sound", "voice52.m4a").put("time", "3\"").put("msg_id", "52001"));
		im("01060052002", "01060052001", new JSONObject().put("type", "call").put("time", "01:05").put("msg_id", "52002"));
		ChatWindow chat = openChat(main, "Jun");
		waitCells(chat, 2);
		ExpandableListView list = (ExpandableListView) chat.findViewById(R.id.listview);
		OrderCell cell = cells(chat).get(0);
		list.getExpandableListAdapter().getChildView(0, 1, true, cell, list); // the list reuses the voice row's cell as it scrolls
		// Bound to the call row, the reused cell's left button must leave the player's Url empty
		// and not keep the voice message's address.
		cell.btnLeft.performClick();
		assertEquals("", ((NetMediaPlayer) ReflectionHelpers.getField(chat, "mMediaPlayer")).Url);
	}

	@Test
	public void aCancelledCameraClosesThePicker() throws Exception {
		// Mounted external storage and a provider under MediaStore's authority must both exist for
		// the camera to start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScannerProvider.class, MediaStore.AUTHORITY);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a file that is no image decodes to null, as on a device
		MainActivity main = login("01060053001");
		befriend("01060053001", peer("01060053002", "Kai"));
		openChat(main, "Kai").findViewById(R.id.btn_camera).performClick();
		ChatSendImage shot = AppRun.next(ChatSendImage.class); // starting the camera, Android makes its empty output file
		// The camera is cancelled with no data. The empty output file must not be sent, and the
		// picker finishes.
		shadowOf(shot).receiveResult(shadowOf(shot).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(shot.isFinishing());
	}

	@Test
	public void aChatNotificationOpenedAfterTheAppRestartedClosesTheChat() throws Exception {
		login("01060054001");
		peer("01060054002", "Lin");
		im("01060054002", "01060054001", text("call me"));
		Notification n = waitNotification((NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE), "call me");
		((LocationApplication) AppRun.app()).mParams = null; // a new process: what screens handed over in memory is gone
		// Sending the notification's pending intent starts ChatWindow. It is then built by hand
		// from that intent.
		n.contentIntent.send();
		Intent open = shadowOf(AppRun.app()).getNextStartedActivity();
		ChatWindow chat = Robolectric.buildActivity(ChatWindow.class, open).create().destroy().get(); // as Android runs a screen that finishes in onCreate
		assertTrue(chat.isFinishing());
	}

	@Test
	public void anImageThatFailedToLoadLoadsWhenTheServerIsBack() throws Exception {
		MainActivity main = login("01060055001");
		befriend("01060055001", peer("01060055002", "Bora"));
		// A 30×20 thumbnail and a 90×60 original are saved on the backend, and the message points
		// to both.
		String img = Backend.saveFile(png(30, 20), "png"), original = Backend.saveFile(png(90, 60), "png");
		im("01060055002", "01060055001", new JSONObject().put("type", "image").put("img", img).put("original", original)
				.put("w", 30).put("h", 20).put("msg_id", System.nanoTime() + ""));
		// Waits until the conversation store holds the message, so the chat finds it when it
		// opens.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return TIMManager.getInstance().getConversation(TIMConversationType.C2C, "01060055002").getLastMsgs(1).size() == 1; }
		});
		Activity tab = tab2(main);
		tab.findViewById(R.id.hbtn_3).performClick();
		ExpandableListView friends = (ExpandableListView) find(tab, FriendList.class).findViewById(R.id.listview);
		waitRow(friends, 2, R.id.tv_name, "Bora");
		// the server is down while the chat and the viewer load the image
		Backend.offline = true;
		try {
			friends.performItemClick(row(friends, 2), 2, 0);
			ChatWindow chat = AppRun.next(ChatWindow.class);
			waitCells(chat, 1);
			final View cellImage = cells(chat).get(0).image;
			AppRun.waitUntil(new Callable<Boolean>() {
				// isloaded is read by reflection while the server is offline. The wait ends once
				// the failed load left it false, and the viewer is checked the same way below.
				public Boolean call() { return !(Boolean) ReflectionHelpers.getField(cellImage, "isloaded"); }
			});
			final ZoomImageView zoom = openImage(chat);
			AppRun.waitUntil(new Callable<Boolean>() {
				public Boolean call() { return !(Boolean) ReflectionHelpers.getField(zoom, "isloaded"); }
			});
			close(chat);
		} finally {
			// Restores the server even when a wait above fails, so later steps and tests reach it.
			Backend.offline = false;
		}
		// back online, both load the image into their cache and show it
		final File thumb = new File(Device.getPath("image_cache") + Http.getMD5Str(Api.GET_IMG_ROOT(img)));
		// Cached images are stored in image_cache under the MD5 of their full URL. Non-empty files
		// show that the reopened screens downloaded again.
		final File full = new File(Device.getPath("image_cache") + Http.getMD5Str(Api.GET_IMG_ROOT(original)));
		final ChatWindow again = openChat(main, "Bora");
		waitCells(again, 1);
		AppRun.waitUntil(new Callable<Boolean>() {
			// The image view only holds a BitmapDrawable once the thumbnail has been decoded and
			// set.
			public Boolean call() { return thumb.length() > 0 && cells(again).get(0).image.getDrawable() instanceof BitmapDrawable; }
		});
		final ZoomImageView zoom = openImage(again);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return full.length() > 0 && ReflectionHelpers.getField(zoom, "bitmap") != null; }
		});
	}

	@Test
	public void translatedMessagesInAChat() throws Exception {
		MainActivity main = login("01060060001");
		// 1000 points to spend. Each translation here costs 100, leaving 900 after the first and
		// 800 after the second.
		Accounts.addPoints("01060060001", 1000);
		befriend("01060060001", peer("01060060002", "Fei"));
		Backend.addUser("trans60001", "Translator Han");
		ChatWindow chat = openChat(main, "Fei");
		chat.findViewById(R.id.btn_bright).performClick();
		// The send-translated switch is stored per friend as four flags, the first now on.
		chat.findViewById(R.id.sw_op1_send).performClick();
		assertEquals("[1,0,0,0]", Cache.getString(chat, "chat_setting_01060060002"));
		((EditText) chat.findViewById(R.id.input)).setText("Where is the station?");
		chat.findViewById(R.id.btn_send).performClick();
		// A cell still being translated reads text, empty translation, then status Translating....
		waitChat(chat, "Where is the station?||Translating...");
		assertEquals(900, Backend.userByPhone("01060060001").points);
		JSONObject job = Social.jobs("01060060001").getJSONObject(0);
		assertEquals("01060060002", job.getString("to"));
		// Social.finish completes the job as translator trans60001, with text and no sound.
		Social.finish("01060060001", job.getString("msg_id"), "trans60001", "车站在哪里？", null);
		waitChat(chat, "Where is the station?|车站在哪里？|Translated");

		im("01060060002", "01060060001", text("谢谢"));
		waitChat(chat, "谢谢||");
		// Cell 1 is the received message. Translating it from its dialog creates job 1 and charges
		// 100 more.
		cells(chat).get(1).popLayout.performLongClick();
		clickDialogButtonById(R.id.btn_trans);
		waitChat(chat, "谢谢||Translating...");
		// Job 1 is finished while the chat is closed, so reopening must load the stored
		// translation.
		close(chat);
		job = Social.jobs("01060060001").getJSONObject(1);
		assertEquals("谢谢", job.getString("text"));
		Social.finish("01060060001", job.getString("msg_id"), "trans60001", "감사합니다", null);

		chat = openChat(main, "Fei");
		assertEquals(View.GONE, chat.findViewById(R.id.layout_setting).getVisibility());
		// The reopened chat keeps the switch on and the settings panel hidden.
		assertTrue(((net.melterex.tongtongtongv5.views.Switch) chat.findViewById(R.id.sw_op1_send)).isOn());
		waitChat(chat, "谢谢|감사합니다|Translated");
		assertEquals(800, Backend.userByPhone("01060060001").points);
	}

	@Test
	public void translationServiceChat() throws Exception {
		MainActivity main = login("01060070001");
		Accounts.addPoints("01060070001", 1000);
		Backend.addUser("trans70001", "Translator Yoon");
		Activity tab = tab2(main);
		tab.findViewById(R.id.btn_tr1).performClick();
		ChatWindowTrans chat = AppRun.next(ChatWindowTrans.class);
		((EditText) chat.findViewById(R.id.input)).setText("我想订一张去釜山的票");
		chat.findViewById(R.id.btn_send).performClick();
		waitChat(chat, "我想订一张去釜山的票||Translating...");
		JSONObject job = Social.jobs("01060070001").getJSONObject(0);
		// Text sent from the service button goes to the translator account t5_translator, not to a
		// friend.
		assertEquals("t5_translator", job.getString("to"));
		assertEquals(900, Backend.userByPhone("01060070001").points);
		Social.finish("01060070001", job.getString("msg_id"), "trans70001", "부산행 표를 한 장 예매하고 싶어요", null);
		waitChat(chat, "我想订一张去釜山的票|부산행 표를 한 장 예매하고 싶어요|Translated");
		close(chat);

		tab.findViewById(R.id.btn_tr2).performClick();
		chat = AppRun.next(ChatWindowTrans.class);
		View talk = chat.findViewById(R.id.input_sound);
		assertEquals(View.VISIBLE, talk.getVisibility());
		touch(talk, MotionEvent.ACTION_DOWN);
		// A 2-second voice job costs 200 here: the points fall from 900 to 700.
		record(2);
		touch(talk, MotionEvent.ACTION_UP);
		waitChat(chat, "2\"||Translating...");
		job = Social.jobs("01060070001").getJSONObject(1);
		assertEquals("sound", job.getString("type"));
		assertEquals(700, Backend.userByPhone("01060070001").points);
		// The translator answers with a 4-second recording and no text. The line is built as
		// "2\"|" + "|4\"" + "|Translated", and the right play button shows.
		Social.finish("01060070001", job.getString("msg_id"), "trans70001", "", mp4(4));
		waitChat(chat, "2\"||4\"|Translated");
		assertEquals(View.VISIBLE, cells(chat).get(1).btnRight.getVisibility());
	}

	@Test
	public void translationIsRefusedWithoutEnoughPoints() throws Exception {
		MainActivity main = login("01060080001");
		Activity tab = tab2(main);
		tab.findViewById(R.id.btn_tr1).performClick();
		ChatWindowTrans chat = AppRun.next(ChatWindowTrans.class);
		((EditText) chat.findViewById(R.id.input)).setText("Hello");
		chat.findViewById(R.id.btn_send).performClick();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return ShadowToast.getLatestToast() != null; }
		});
		// With 0 points and a cost of 100, the app refuses before sending anything.
		assertEquals("Not enough points: this translation costs 100 points, you have 0", ShadowToast.getTextOfLatestToast());
		// Half a second more lets any late cell or job appear before checking that none did.
		AppRun.idle(500);
		assertEquals(0, cells(chat).size());
		assertEquals(0, Social.jobs("01060080001").length());
		assertEquals(0, Backend.userByPhone("01060080001").points);
	}

	@Test
	public void notificationsForMessagesFriendRequestsAndTranslations() throws Exception {
		login("01060090001");
		peer("01060090002", "Gong");
		NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
		im("01060090002", "01060090001", text("are you there?"));
		Notification n = waitNotification(nm, "are you there?");
		assertEquals("Gong", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// soundPool is the application's field. After r1 is reported loaded, the shadow must
		// record that r1 was played.
		SoundPool sound = ReflectionHelpers.getField(AppRun.app(), "soundPool");
		shadowOf(sound).notifyResourceLoaded(R.raw.r1, true);
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.r1));
		// Opening the message notification leads to the chat with its sender.
		n.contentIntent.send();
		ChatWindow chat = AppRun.next(ChatWindow.class);
		assertEquals("Gong", text(chat, R.id.text_title));
		close(chat);

		get(API + "friend_add&token=" + peer("01060090003", "Hana") + "&phone=01060090001&msg=hello");
		// A friend request notifies with "name: message" as ticker and the friend title, and opens
		// FriendConfirm.
		n = waitNotification(nm, "Hana: hello");
		assertEquals(AppRun.app().getString(R.string.friend_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		n.contentIntent.send();
		FriendConfirm confirm = AppRun.next(FriendConfirm.class);
		final ListView list = (ListView) confirm.findViewById(R.id.listview);
		waitRow(list, 0, R.id.tv_name, "Hana");
		close(confirm);

		Accounts.addPoints("01060090001", 100);
		Backend.addUser("trans90001", "Translator Jo");
		get(API + "trans_text&token=" + token("01060090001") + "&msg_id=42&to=t5_translator&text=bonjour");
		// The job is created straight through the API under msg_id 42 and finished at once. The
		// resulting notification opens the translation chat.
		Social.finish("01060090001", "42", "trans90001", "안녕하세요", null);
		n = waitNotification(nm, AppRun.app().getString(R.string.trans_over_info));
		assertEquals(AppRun.app().getString(R.string.trans_over_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		n.contentIntent.send();
		AppRun.next(ChatWindowTrans.class);
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the app and logs in with phone (tab 3 shows). */
	private MainActivity login(String phone) throws Exception {
		// start runs MainActivity; AppRun.login then signs in with the phone number.
		MainActivity main = AppRun.start();
		AppRun.login(main, phone);
		return main;
	}

	/** Opens tab 2; its screen. */
	private Activity tab2(MainActivity main) throws Exception {
		// tab1 is the second tab button, whose screen is the social tab holding btn_tr1.
		main.findViewById(R.id.tab1).performClick();
		final Activity tab = AppRun.top(main);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return tab.findViewById(R.id.btn_tr1) != null; } // the pager has laid out its pages
		});
		return tab;
	}

	/** Opens the chat with the friend named name from the friend list. */
	private ChatWindow openChat(MainActivity main, String name) throws Exception {
		Activity tab = tab2(main);
		tab.findViewById(R.id.hbtn_3).performClick();
		ExpandableListView list = (ExpandableListView) find(tab, FriendList.class).findViewById(R.id.listview);
		// Position 2 is the first friend, after the head and group rows.
		waitRow(list, 2, R.id.tv_name, name);
		list.performItemClick(row(list, 2), 2, 0);
		return AppRun.next(ChatWindow.class);
	}

	/** Taps the chat's first image; the image view the viewer shows it in. */
	private static ZoomImageView openImage(ChatWindow chat) throws Exception {
		while (shadowOf(AppRun.app()).getNextStartedActivity() != null) ;
		// The loop above drained earlier started intents, so AppRun.next finds the viewer this tap
		// starts.
		cells(chat).get(0).imageLayout.performClick();
		return (ZoomImageView) AppRun.next(ImageViewActivity.class).findViewById(R.id.zoomImage2);
	}

	private static File png(int w, int h) throws Exception {
		// A temporary file with a real PNG, which Backend.saveFile can store.
		File f = File.createTempFile("img", ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** Leaves the screen as the back key does (paused, stopped, destroyed). */
	private static void close(Activity a) {
		// finish only marks the activity as finishing. The instrumentation calls then run pause,
		// stop and destroy, so the screen's release code runs.
		a.finish();
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
		i.callActivityOnDestroy(a);
	}

	private static String token(String phone) {
		return Backend.userByPhone(phone).token;
	}

	/** The other user (token) asks the user phone to be friends, and phone's device accepts. */
	private void befriend(String phone, String token) throws Exception {
		get(API + "friend_add&token=" + token + "&phone=" + phone + "&msg=hi");
		// The first entry of phone's confirm list is taken as the request just sent, then answered
		// with mode S.
		JSONObject req = new JSONArray(get(API + "friend_confirm&token=" + token(phone))).getJSONObject(0);
		get(API + "friend_confirm_set&token=" + token(phone) + "&id=" + req.getInt("id") + "&mode=S");
	}

	/** Another user, logged in from their own device through the backend; returns their token. */
	private String peer(String phone, String name) throws Exception {
		get(API + "login_send_code&token=dev" + phone + "&phone=" + phone);
		// Logging in needs the code that login_send_code issued, read back from Accounts. The
		// token dev+phone names that user's device.
		JSONObject re = new JSONObject(get(API + "login&token=dev" + phone + "&phone=" + phone + "&code=" + Accounts.smsCode(phone)));
		String token = re.getString("login_token");
		get(API + "user_info_set&token=" + token + "&name=" + enc(name) + "&sex=F&birth=1995");
		return token;
	}

	private static JSONObject text(String text) throws Exception {
		// System.nanoTime gives each message its own msg_id.
		return new JSONObject().put("type", "text").put("text", text).put("msg_id", System.nanoTime() + "");
	}

	/** A message sent by another user's device through the IM relay. */
	private static void im(String from, String to, JSONObject data) throws Exception {
		get("http://localhost/im/send?from=" + from + "&to=" + to + "&data=" + enc(data.toString()));
	}

	/** The last chat message the other user's device receives from the relay (notices from rest_admin left out). */
	private static JSONObject received(String phone) throws Exception {
		JSONArray arr = new JSONArray(get("http://localhost/im/poll?user=" + phone));
		JSONObject last = null;
		for (int i = 0; i < arr.length(); i++) {
			// Messages from rest_admin are skipped and later ones overwrite earlier ones, so the
			// last chat message wins.
			if (!arr.getJSONObject(i).getString("from").equals("rest_admin")) last = new JSONObject(arr.getJSONObject(i).getString("data"));
		}
		// An empty queue or only notices fail the test here, instead of with a null pointer later.
		if (last == null) throw new AssertionError("nothing received by " + phone);
		return last;
	}

	private static String get(String url) throws Exception {
		// The status is not checked. For an error status, getInputStream throws an IOException,
		// which fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads until read returns -1, copying each chunk of up to 4096 bytes.
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		in.close();
		// Decoded as UTF-8, so Chinese and Korean replies compare correctly.
		return new String(out.toByteArray(), "UTF-8");
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** An MPEG-4 recording header (ftyp + moov/mvhd) of the given length. */
	private static File mp4(int seconds) throws Exception {
		// 140 bytes = 24 (ftyp box) + 116 (moov box, whose 8-byte header wraps the 108-byte mvhd).
		// mvhd has version and flags, creation and modification times, timescale 1000 and duration
		// seconds×1000; the remaining bytes stay zero. For 3 seconds the duration is 3000 units of
		// 1 ms.
		ByteBuffer b = ByteBuffer.allocate(140).putInt(24).put("ftypM4A ".getBytes()).putInt(0).put("M4A mp42".getBytes())
				.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
				.putInt(1000).putInt(seconds * 1000);
		File f = File.createTempFile("voice", ".m4a");
		FileOutputStream out = new FileOutputStream(f);
		out.write(b.array());
		out.close();
		return f;
	}

	/** What the device's microphone recorded, where the app's MediaRecorder writes it. */
	private static void record(int seconds) throws Exception {
		// The recorder's output path is Device's tmp folder plus recorder.aac. Any earlier file
		// there is replaced.
		Files.copy(mp4(seconds).toPath(), new File(Device.getPath("tmp") + "recorder.aac").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void touch(View v, int action) {
		// Touches at (1,1) with down and event time 0. The 10 ms idle lets the handlers the touch
		// posted run before the next step.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		AppRun.idle(10);
	}

	private static void search(Activity add, String phone) {
		EditText input = (EditText) add.findViewById(R.id.input);
		input.setText(phone);
		// Only the key-down is sent; the test expects it to start the search.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** The chat's message cells as its list draws them. */
	private static List<OrderCell> cells(Activity chat) {
		ExpandableListView list = (ExpandableListView) chat.findViewById(R.id.listview);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		List<OrderCell> cells = new ArrayList<OrderCell>();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			// A fresh view is bound for every child of every group with no view to reuse. This
			// reads each message's own data, not whatever the screen happens to show.
			for (int c = 0; c < ad.getChildrenCount(g); c++) cells.add((OrderCell) ad.getChildView(g, c, false, null, list));
		}
		return cells;
	}

	/** Each cell's original|translation|sound time|translated sound time|status, one line each. */
	private static String chatText(Activity chat) {
		StringBuilder sb = new StringBuilder();
		for (OrderCell c : cells(chat)) {
			String s = c.soundLayout.getVisibility() == View.VISIBLE ? c.soundTextLeft.getText() + "|" : "";
			if (c.btnRight.getVisibility() == View.VISIBLE && c.soundLayout.getVisibility() == View.VISIBLE) s += "|" + c.soundTextRight.getText();
			// A text cell adds text|translation, with the translation empty while hidden. A voice
			// cell adds its time and, with the right button shown, the reply's time.
			if (c.msgText.getVisibility() == View.VISIBLE) s += c.msgText.getText() + "|" + (c.transText.getVisibility() == View.VISIBLE ? c.transText.getText() : "");
			// Lines end with |status, e.g. "hi Eun||" followed by the status text, so searches can
			// match across fields.
			sb.append(s).append("|").append(c.statusText.getText()).append("\n");
		}
		return sb.toString();
	}

	private static void waitChat(final Activity chat, final String part) throws Exception {
		try {
			AppRun.waitUntil(new Callable<Boolean>() {
				public Boolean call() { return chatText(chat).contains(part); }
			});
		} catch (AssertionError e) {
			// Replaces the bare timeout with the chat's full text as it was when the wait failed.
			throw new AssertionError("no \"" + part + "\" in:\n" + chatText(chat));
		}
	}

	private static void waitCells(final Activity chat, final int n) throws Exception {
		AppRun.waitUntil(new Callable<Boolean>() {
			// Waits for an exact count, so both missing and extra cells keep it waiting.
			public Boolean call() { return cells(chat).size() == n; }
		});
	}

	private static void waitRow(final ListView list, final int position, final int id, final String text) throws Exception {
		AppRun.waitUntil(new Callable<Boolean>() {
			// The count is checked first, so row is never asked for a position the list does not
			// have yet.
			public Boolean call() { return list.getCount() > position && text(row(list, position), id).equals(text); }
		});
	}

	private static void waitVisible(final View v) throws Exception {
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return v.getVisibility() == View.VISIBLE; }
		});
	}

	private static Notification waitNotification(final NotificationManager nm, final String ticker) throws Exception {
		// A one-element array lets the polling callback hand back the notification it found.
		final Notification[] n = new Notification[1];
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only the notification with id 110 is read, so a ticker posted under another id
				// never matches.
				n[0] = shadowOf(nm).getNotification(110);
				return n[0] != null && ticker.equals(String.valueOf(n[0].tickerText));
			}
		});
		return n[0];
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(Activity a, Class<T> cls) {
		return (T) find(a.getWindow().getDecorView(), cls);
	}

	private static View find(View v, Class<?> cls) {
		// Depth-first, starting with v itself: the first match in child order is returned, or null
		// when none exists.
		if (cls.isInstance(v)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Row position of a list as the list's adapter draws it. */
	private static View row(ListView list, int position) {
		// The view is bound anew with no view to reuse, so any position can be read whether or not
		// it is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view with this id in the dialog on top. */
	private static void clickDialogButtonById(int id) {
		// Clicks inside the most recently shown dialog, then idles 100 ms so the click's work
		// runs.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		AppRun.idle(100);
	}

}
