/*
 * Robolectric tests cover store comments (paging, likes, posting with photos, the minimum length),
 * the two map screens and sharing a store, checked against the stubserver Comments, Stores and
 * Backend data. Each test starts the app with AppRun.start and opens a store through
 * AppRun.openStore before reaching the screen under test. The comments helper waits for the first
 * page or the empty notice. openMap taps the address row and picks the ActionSheet entry. locate
 * simulates a GPS fix before a map opens, so that the distance shown and the "my location" centre
 * can be computed the same way in the test.
 */
package net.melterex.tongtongtongv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import net.melterex.tongtongtongv5.tab1.BMap;
import net.melterex.tongtongtongv5.tab1.CommentList;
import net.melterex.tongtongtongv5.tab1.CommentWrite;
import net.melterex.tongtongtongv5.tab1.DMap;
import net.melterex.tongtongtongv5.tab1.StoreList;
import net.melterex.tongtongtongv5.tab1.StoreView;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Backend;
import stubserver.Comments;
import stubserver.Stores;

@RunWith(RobolectricTestRunner.class)
public class CommentsMapsTest {
	/**
	 * FOOD is the category passed to openStore. STORE has more than 15 comments with photos.
	 * QUIET_STORE starts with none, as the empty notice in the posting test shows.
	 */
	static final int FOOD = 101, STORE = 1, QUIET_STORE = 2;

	@Before
	public void setUp() {
		AppRun.prepare();
	}

	@Test
	public void commentsArePagedWithAuthorsLikesAndPhotos() throws Exception {
		MainActivity main = AppRun.start();
		final CommentList list = comments(main, AppRun.openStore(main, FOOD, STORE));
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		final List<JSONObject> all = Comments.of(STORE);
		// A full first page holds 15 comments below the pull header.
		assertEquals(15 + 1, lv.getAdapter().getCount()); // the pull header and the first page
		View cell = cell(lv, 0);
		JSONObject newest = all.get(0);
		assertEquals(newest.getString("name"), text(cell, R.id.text_name));
		assertEquals(StringUtil.r2nl(newest.getString("content")), text(cell, R.id.text_content));
		assertEquals(newest.getInt("like") + "", text(cell, R.id.text_like));
		// The author image view keeps the URL it loads in its serverUrl field, which must be the
		// image root URL of the newest comment's img.
		assertEquals(Api.GET_IMG_ROOT(newest.getString("img")), ReflectionHelpers.getField(cell.findViewById(R.id.image), "serverUrl"));
		ViewGroup photos = (ViewGroup) cell.findViewById(R.id.image_layout);
		JSONArray images = newest.getJSONArray("images");
		assertTrue(images.length() > 1);
		for (int i = 0; i < photos.getChildCount(); i++)
			assertEquals(i < images.length() ? View.VISIBLE : View.GONE, photos.getChildAt(i).getVisibility());

		// scrolling to the end loads page 2
		lv.setSelection(lv.getAdapter().getCount() - 1);
		// The count must reach every comment plus the header, which shows that page 2 was
		// appended.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return lv.getAdapter().getCount() == all.size() + 1; }
		});

		// a thumbnail opens the viewer at that photo
		lv.setSelection(0);
		// After scrolling back, idling lets the list lay out the first cell again before its
		// thumbnail is clicked.
		AppRun.idle(100);
		((ViewGroup) cell(lv, 0).findViewById(R.id.image_layout)).getChildAt(1).performClick();
		// The viewer must load the second image, the one whose thumbnail was tapped.
		ImageViewActivity viewer = AppRun.next(ImageViewActivity.class);
		assertEquals(Api.GET_IMG_ROOT(images.getJSONObject(1).getString("img")),
				ReflectionHelpers.getField(viewer.findViewById(R.id.zoomImage2), "serverUrl"));
	}

	@Test
	public void aLikeCountsOncePerDevice() throws Exception {
		MainActivity main = AppRun.start();
		CommentList list = comments(main, AppRun.openStore(main, FOOD, STORE));
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// The comment at index 1 is the one in the second cell, cell(lv, 1).
		final int id = Comments.of(STORE).get(1).getInt("id");
		final int before = Comments.of(STORE).get(1).getInt("like");
		View like = cell(lv, 1).findViewById(R.id.btn_like);
		like.performClick();
		// The count rises in the cell at once, before the backend confirms it.
		assertEquals((before + 1) + "", text(like, R.id.text_like));
		// The like banner is shown with an animation. It must be gone again after one second of
		// idle time.
		assertEquals(View.VISIBLE, list.findViewById(R.id.area_like).getVisibility());
		assertNotNull(list.findViewById(R.id.area_like).getAnimation());
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception { return likes(id) == before + 1; }
		});
		AppRun.idle(1000);
		assertEquals(View.GONE, list.findViewById(R.id.area_like).getVisibility());

		like.performClick(); // once only
		AppRun.idle(500);
		assertEquals((before + 1) + "", text(like, R.id.text_like));
		// Neither the displayed count nor the backend changes after the second tap.
		assertEquals(before + 1, likes(id));
	}

	@Test
	public void aCommentWithPhotosIsPostedAndListed() throws Exception {
		MainActivity main = AppRun.start();
		// Writing a comment requires a logged-in user.
		AppRun.login(main, "01055550501");
		main.findViewById(R.id.tab0).performClick();
		final CommentList list = comments(main, AppRun.openStore(main, FOOD, QUIET_STORE));
		assertEquals(list.getString(R.string.comment_nodata), text(list.findViewById(R.id.loadingArea), R.id.loading_text));

		list.findViewById(R.id.btn_write).performClick();
		final CommentWrite write = AppRun.next(CommentWrite.class);
		final ViewGroup picked = (ViewGroup) write.findViewById(R.id.image_layout);
		for (int i = 0; i < 2; i++) {
			// Each pick must add one image view whose drawable is loaded before the next pick, so
			// the two images arrive in order.
			pickPhoto(write, 1280, 960);
			final int n = i + 1;
			AppRun.waitUntil(new Callable<Boolean>() {
				public Boolean call() { return picked.getChildCount() == n && ((ImageView) picked.getChildAt(n - 1)).getDrawable() != null; }
			});
		}
		String content = "숯불 향이 좋아요. 사진 두 장 올립니다!";
		((TextView) write.findViewById(R.id.input_content)).setText(content);
		write.findViewById(R.id.btn_write).performClick();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return write.isFinishing(); }
		});

		JSONObject posted = Comments.of(QUIET_STORE).get(0);
		assertEquals(content, posted.getString("content"));
		assertEquals(Backend.userByPhone("01055550501").name, posted.getString("name"));
		JSONArray images = posted.getJSONArray("images");
		assertEquals(2, images.length());
		Bitmap stored = BitmapFactory.decodeFile(Backend.imgFile(images.getJSONObject(0).getString("img")).getPath());
		// The 1280 × 960 photo is stored at 640 × 480: width capped at 640 and height scaled by
		// the same half.
		assertEquals(640, stored.getWidth()); // scaled to at most 640 px wide
		assertEquals(480, stored.getHeight());

		final ListView lv = (ListView) list.findViewById(R.id.listview);
		AppRun.waitUntil(new Callable<Boolean>() {
			// Two adapter rows are the header plus the new comment. More than one child means the
			// cell has been laid out.
			public Boolean call() { return lv.getAdapter().getCount() == 2 && lv.getChildCount() > 1; }
		});
		View cell = cell(lv, 0);
		assertEquals(content, text(cell, R.id.text_content));
		ViewGroup photos = (ViewGroup) cell.findViewById(R.id.image_layout);
		assertEquals(View.VISIBLE, photos.getChildAt(1).getVisibility());
		assertEquals(View.GONE, photos.getChildAt(2).getVisibility());
		// The thumbnail URL of the second stored image must serve a non-empty body.
		byte[] served = read(new URL(Api.GET_IMG_ROOT(images.getJSONObject(1).getString("thum"))).openStream());
		assertTrue(served.length > 0);
	}

	@Test
	public void aShortCommentIsRefused() throws Exception {
		MainActivity main = AppRun.start();
		AppRun.login(main, "01055550502");
		main.findViewById(R.id.tab0).performClick();
		CommentList list = comments(main, AppRun.openStore(main, FOOD, QUIET_STORE));
		int before = Comments.count(QUIET_STORE);
		list.findViewById(R.id.btn_write).performClick();
		CommentWrite write = AppRun.next(CommentWrite.class);
		((TextView) write.findViewById(R.id.input_content)).setText("맛있어요");
		write.findViewById(R.id.btn_write).performClick();
		AppRun.idle(500);
		// The content is under ten characters. The toast is the comment_length text with %t
		// replaced by 10, the screen stays open and nothing is stored.
		assertEquals(write.getString(R.string.comment_length).replace("%t", "10"), ShadowToast.getTextOfLatestToast());
		assertTrue(!write.isFinishing());
		assertEquals(before, Comments.count(QUIET_STORE));
	}

	@Test
	public void baiduMapShowsTheStoreAndPlansRoutes() throws Exception {
		MainActivity main = AppRun.start();
		// The fix is set before the map opens, so the map's distance and "my location" come from
		// it.
		Location me = locate(37.5609, 126.9863);
		StoreView store = AppRun.openStore(main, FOOD, STORE);
		BMap map = (BMap) openMap(store, R.string.map_bmap, BMap.class);
		com.baidu.mapapi.map.MapView mv = (com.baidu.mapapi.map.MapView) map.findViewById(R.id.bmapView);
		JSONObject s = Stores.store(STORE);
		// The first overlay is the store's pin, with the map_pin icon at the store's latitude.
		Marker pin = (Marker) mv.getMap().getOverlays().get(0);
		assertEquals(R.drawable.map_pin, pin.getIcon().resId);
		assertEquals(s.getDouble("lat"), pin.getPosition().latitude, 1e-9);
		View info = mv.getMap().getInfoWindow().getView();
		assertEquals(Stores.name(STORE, "KR"), text(info, R.id.tv_title));
		assertEquals(s.getJSONObject("address").getJSONObject("original").getString("KR"), text(info, R.id.tv_subtitle));
		float[] d = new float[1];
		// The expected distance is computed with Location.distanceBetween and truncated to whole
		// metres before areaFormat, just as the info window must show it.
		Location.distanceBetween(s.getDouble("lat"), s.getDouble("lng"), me.getLatitude(), me.getLongitude(), d);
		assertEquals(StringUtil.areaFormat((int) d[0]), text(info, R.id.tv_area));

		mv.performClick(); // a tap on the map closes the window, a tap on the pin opens it again
		assertEquals(null, mv.getMap().getInfoWindow());
		mv.getMap().performMarkerClick(pin);
		assertNotNull(mv.getMap().getInfoWindow());

		// btn_0 centres the map on the simulated fix.
		map.findViewById(R.id.btn_0).performClick();
		assertEquals(me.getLatitude(), mv.getMap().getMapStatus().target.latitude, 1e-9);

		// Each of the three route buttons must draw start and end markers at the user and the
		// store. The map is then centred on the midpoint latitude, and the info window is closed.
		for (int btn : new int[]{R.id.btn_1, R.id.btn_2, R.id.btn_3}) {
			map.findViewById(btn).performClick();
			AppRun.idle(100);
			List<Overlay> route = mv.getMap().getOverlays();
			assertEquals(2, route.size()); // the route's start and end
			assertEquals(me.getLatitude(), ((Marker) route.get(0)).getPosition().latitude, 1e-9);
			assertEquals(s.getDouble("lat"), ((Marker) route.get(1)).getPosition().latitude, 1e-9);
			assertEquals((me.getLatitude() + s.getDouble("lat")) / 2, mv.getMap().getMapStatus().target.latitude, 1e-9);
			assertEquals(null, mv.getMap().getInfoWindow());
		}
		// the same button again shows the pin alone, and a tap on it opens the window
		map.findViewById(R.id.btn_3).performClick();
		// Pressing the active button again clears the route, leaving only the pin.
		assertEquals(1, mv.getMap().getOverlays().size());
		mv.getMap().performMarkerClick((Marker) mv.getMap().getOverlays().get(0));
		assertNotNull(mv.getMap().getInfoWindow());
	}

	@Test
	public void noRouteShowsMapNoresult() throws Exception {
		MainActivity main = AppRun.start();
		locate(39.9042, 116.4074); // in Beijing, the store is in Seoul
		BMap map = (BMap) openMap(AppRun.openStore(main, FOOD, STORE), R.string.map_bmap, BMap.class);
		// With no route found, the screen toasts map_noresult and restores the store's pin alone.
		map.findViewById(R.id.btn_1).performClick();
		AppRun.idle(100);
		assertEquals(map.getString(R.string.map_noresult), ShadowToast.getTextOfLatestToast());
		com.baidu.mapapi.map.MapView mv = (com.baidu.mapapi.map.MapView) map.findViewById(R.id.bmapView);
		assertEquals(1, mv.getMap().getOverlays().size()); // the store's pin again
	}

	@Test
	public void daumMapShowsThePinItsBalloonAndTracksMe() throws Exception {
		MainActivity main = AppRun.start();
		Location me = locate(37.5609, 126.9863);
		DMap map = (DMap) openMap(AppRun.openStore(main, FOOD, STORE), R.string.map_dmap, DMap.class);
		net.daum.mf.map.api.MapView mv = (net.daum.mf.map.api.MapView) map.findViewById(R.id.dmapView);
		JSONObject s = Stores.store(STORE);
		// The first POI is the store pin, with the map_pin image at the store's longitude. The map
		// is centred on the store.
		net.daum.mf.map.api.MapPOIItem poi = mv.getPOIItems()[0];
		assertEquals(R.drawable.map_pin, poi.getCustomImageResourceId());
		assertEquals(s.getDouble("lng"), poi.getMapPoint().longitude, 1e-9);
		assertEquals(s.getDouble("lat"), mv.getMapCenterPoint().latitude, 1e-9);
		// Location tracking is on without moving the map, and the location marker is shown.
		assertEquals(net.daum.mf.map.api.MapView.CurrentLocationTrackingMode.TrackingModeOnWithoutHeadingWithoutMapMoving,
				mv.getCurrentLocationTrackingMode());
		assertTrue(mv.isShowingCurrentLocationMarker());

		assertEquals(null, mv.getCalloutBalloon());
		// No balloon exists until the pin, the map view's first child, is tapped. The balloon then
		// shows the store name and the distance.
		mv.getChildAt(0).performClick(); // the pin
		View balloon = mv.getCalloutBalloon();
		assertEquals(Stores.name(STORE, "KR"), text(balloon, R.id.tv_title));
		float[] d = new float[1];
		Location.distanceBetween(s.getDouble("lat"), s.getDouble("lng"), me.getLatitude(), me.getLongitude(), d);
		assertEquals(StringUtil.areaFormat((int) d[0]), text(balloon, R.id.tv_area));

		map.findViewById(R.id.btn_0).performClick();
		// btn_0 centres on the simulated fix's longitude.
		assertEquals(me.getLongitude(), mv.getMapCenterPoint().longitude, 1e-9);
	}

	@Test
	public void sharingHandsTheStoreToTheShareChooser() throws Exception {
		MainActivity main = AppRun.start();
		StoreView store = AppRun.openStore(main, FOOD, STORE);
		store.findViewById(R.id.btn_share).performClick();
		// The share button starts a chooser wrapping an ACTION_SEND intent. Its subject is the
		// store's KR name.
		Intent chooser = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String name = Stores.name(STORE, "KR");
		assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		JSONObject s = Stores.store(STORE);
		// The text must start with the KR subtitle and contain the list image URL and the store's
		// share link.
		assertTrue(text, text.startsWith(s.getJSONObject("subtitle").getString("KR")));
		assertTrue(text, text.contains(Api.GET_IMG_ROOT(s.getString("img_list"))));
		String link = "http://v5.shop-app.example/client.php?action=share&type=store&store_id=" + STORE;
		assertTrue(text, text.contains(link));
		// The share link must serve a page that contains the store's CN name.
		String page = new String(read(new URL(link).openStream()), "UTF-8");
		assertTrue(page, page.contains(Stores.name(STORE, "CN")));
	}

	// ---------------------------------------------------------------- helpers


	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	private static byte[] read(InputStream in) throws Exception {
		// Reads the stream through Backend.read.
		return Backend.read(in);
	}

	private static int likes(int id) throws Exception {
		// Returns -1 when no comment in STORE has that id.
		for (JSONObject c : Comments.of(STORE)) if (c.getInt("id") == id) return c.getInt("like");
		return -1;
	}

	/** The cell of the row at index (below the pull header), laid out. */
	private static View cell(ListView lv, int row) {
		AppRun.idle(50);
		// Idles 50 ms so the list is laid out. The adapter position is row + 1 because of the
		// header; subtracting the first visible position gives the child index.
		return lv.getChildAt(row + 1 - lv.getFirstVisiblePosition());
	}

	/** A location fix as the device's GPS gives it. */
	private static Location locate(double lat, double lng) {
		// Location permissions are granted before the fix is simulated.
		shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppRun.idle(100);
		// The fix must already be the one MainActivity reports, or the tests relying on it would
		// compare against another position.
		assertEquals(lat, MainActivity.location().getLatitude(), 1e-9);
		return l;
	}

	/** The gallery pick the screen starts, answered with a PNG of w x h as the picker hands it back. */
	private static void pickPhoto(CommentWrite write, int w, int h) {
		write.findViewById(R.id.btn_add_image).performClick();
		Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		shadowOf(write.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// Returns RESULT_OK with that URI to the pick request, as the gallery would.
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** StoreView's address row, then the map's ActionSheet entry; the map screen created. */
	private static Activity openMap(StoreView store, int entry, Class<? extends Activity> cls) throws Exception {
		// The address row is tapped, then the ActionSheet entry with the given string. The map
		// activity started by that choice is returned.
		AppRun.tap(store.findViewById(R.id.addr_layout));
		pick(store.getString(entry));
		return AppRun.next(cls);
	}

	/** Taps the ActionSheet button with this text. */
	private static void pick(String item) {
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.btn_layout);
		// Clicks the first child whose text equals item and throws an AssertionError when none
		// does.
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(item)) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	/** StoreView's comment button; the list's first page shown. */
	private static CommentList comments(MainActivity main, StoreView store) throws Exception {
		// The comment button replaces the top activity of main with the CommentList.
		store.findViewById(R.id.btn_comment).performClick();
		final CommentList list = (CommentList) AppRun.top(main);
		// Done when the loading area is gone (a page arrived) or shows the comment_nodata text
		// (the store has no comments).
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return list.findViewById(R.id.loadingArea).getVisibility() == View.GONE
					|| text(list.findViewById(R.id.loadingArea), R.id.loading_text).equals(list.getString(R.string.comment_nodata)); }
		});
		return list;
	}

}
