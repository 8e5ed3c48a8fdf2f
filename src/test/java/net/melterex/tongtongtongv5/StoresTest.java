/*
 * Drives the store tab end to end under Robolectric: the home screen's city, banner and category
 * tiles, store lists with distance and hit ordering and paging, the store page, menus, coupons,
 * search, and the saved store and coupon lists. Tests reach the screens through AppRun and check
 * outcomes in the views, in Backend's records read through Stores, in Cache and in files under the
 * image cache. Most waits go through until(), which advances the main looper 16 ms on each poll so
 * asynchronous loads and list layouts can finish. Static Backend state, such as offline, a handler
 * override or a moved file, is put back in finally blocks.
 */
package net.melterex.tongtongtongv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.melterex.tongtongtongv5.tab1.StoreCityList;
import net.melterex.tongtongtongv5.tab1.StoreList;
import net.melterex.tongtongtongv5.tab1.StoreMain;
import net.melterex.tongtongtongv5.tab1.StoreView;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.ADView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;
import stubserver.Stores;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	@Before
	public void setUp() {
		// Each test that logs in uses a phone number no other test here uses, so the per-user
		// saved lists it checks start from that user alone.
		AppRun.prepare();
	}

	@Test
	public void homeShowsCityBannerCategoriesAndPop() throws Exception {
		MainActivity main = home();
		final Activity home = AppRun.top(main);
		assertEquals("서울", text(home, R.id.text_city));
		List<String> tiles = texts(home.findViewById(R.id.category_area));
		assertEquals("[맛집, 뷰티, 쇼핑, " + home.getString(R.string.store_category_more) + "]", tiles.toString());
		assertEquals("pop/seoul.zip", new org.json.JSONObject(Cache.getString(home, "pop")).getString("zip"));
		// a tap on the banner opens the ad's page and reports the click
		final int clicks = Stores.adClicks(1);
		ADView ad = (ADView) home.findViewById(R.id.ad_view);
		// tap rather than performClick, because ADView reacts only to touch events.
		tap(ad);
		Intent web = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").contains("store_id=1"));
		// The click report travels on a background request, so the count is polled instead of read
		// at once.
		until(new Callable<Boolean>() {
			public Boolean call() { return Stores.adClicks(1) == clicks + 1; }
		});
		// the pop zip is fetched and unpacked into image_cache/<md5 of its url>/ (the first unpacking loads commons-compress: slow)
		File pop = new File(Device.getPath("image_cache") + Http.getMD5Str(Api.GET_IMG_ROOT("pop/seoul.zip")));
		// Polls every 100 ms; the loop ends only when no 1.zip remains and 1.png is a file, and
		// the assertion in the body fails the test once 90 s have passed.
		for (long end = System.currentTimeMillis() + 90000; new File(pop, "1.zip").exists() || !new File(pop, "1.png").isFile(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end);
		// index.html and a file under img/ show that the archive's directory tree was kept, not
		// just its top-level files.
		assertTrue(new File(pop, "index.html").isFile());
		assertTrue(new File(pop, "img/2.png").isFile());
	}

	@Test
	public void changingTheCityLoadsItsCategories() throws Exception {
		final MainActivity main = home();
		final Activity home = AppRun.top(main);
		// Seoul's banner turns to its second ad by itself
		final ViewGroup dots = (ViewGroup) home.findViewById(R.id.page_area);
		// The second dot drawn from R.drawable.dot100 is the sign that the banner has moved to its
		// second page.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return dots.getChildCount() == 2 && shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId() == R.drawable.dot100;
			}
		});
		home.findViewById(R.id.text_city).performClick();
		Activity cities = AppRun.top(main);
		assertTrue(cities instanceof StoreCityList);
		ExpandableListView lv = (ExpandableListView) cities.findViewById(R.id.listview);
		// Group 1, child 0 of the city list is the city the test then expects as 베이징 with city_id
		// 11.
		clickRow(lv, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)));
		until(new Callable<Boolean>() {
			// Waits until the city list has closed back to the same home activity and the new
			// city's 2 tiles have replaced Seoul's 4.
			public Boolean call() { return AppRun.top(main) == home && texts(home.findViewById(R.id.category_area)).size() == 2; }
		});
		assertEquals("베이징", text(home, R.id.text_city));
		assertEquals(11, Cache.getInt(home, "city_id"));
		assertEquals("[맛집, 쇼핑]", texts(home.findViewById(R.id.category_area)).toString());
		// Beijing's one ad: a tap opens it and reports its click
		AppRun.idle(100);
		tap(home.findViewById(R.id.ad_view));
		Intent web = shadowOf(AppRun.app()).getNextStartedActivity();
		assertTrue(web.getStringExtra("url").contains("store_id=19"));
		// Beijing's ad reports under ad id 3, and exactly one click is expected there.
		until(new Callable<Boolean>() {
			public Boolean call() { return Stores.adClicks(3) == 1; }
		});
	}

	@Test
	public void categoryListsStoresByDistanceAndHitsWithPages() throws Exception {
		final MainActivity main = home();
		// The location is set before the list opens so distance order has a point to measure from;
		// setLocation also checks MainActivity picked it up.
		setLocation(37.5665, 126.9780);
		final StoreList list = openCategory(main, 0);
		final ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.listview);
		assertEquals("맛집", text(list, R.id.category_text));
		// ads, best and the rest under the category's headers; 15 rows on page 1
		assertEquals(3, lv.getExpandableListAdapter().getGroupCount());
		assertEquals("베스트", text(lv.getExpandableListAdapter().getGroupView(1, true, null, lv), R.id.text_title));
		List<Integer> normal = ids(lv, 2);
		assertEquals(12, normal.size());
		float last = -1;
		for (int id : normal) {
			String area = text(lv.getExpandableListAdapter().getChildView(2, normal.indexOf(id), false, null, lv), R.id.store_area);
			// Areas come either in metres or in km; km values are scaled by 1000, so 1.2km
			// compares as 1200 against a metre value such as 850m, and each row must be no nearer
			// than the one before.
			float m = area.endsWith("km") ? Float.parseFloat(area.replace("km", "")) * 1000 : Float.parseFloat(area.replace("m", ""));
			assertTrue(area, m >= last);
			last = m;
		}
		// the next page brings the 16th store
		lv.setSelection(lv.getCount() - 1);
		until(new Callable<Boolean>() {
			public Boolean call() { return ids(lv, 2).size() == 13; }
		});
		// by hits
		list.findViewById(R.id.btn_order_hit).performClick();
		// A change of order reloads from page 1, so group 2 drops back to 12 rows.
		until(new Callable<Boolean>() {
			public Boolean call() { return ids(lv, 2).size() == 12; }
		});
		List<Integer> byHits = ids(lv, 2);
		// Each row must have no fewer hits than the next, as counted by Backend.
		for (int i = 1; i < byHits.size(); i++) assertTrue(Stores.hits(byHits.get(i - 1)) >= Stores.hits(byHits.get(i)));
		// pull to refresh reloads page 1
		ShadowToast.reset();
		pullToRefresh(lv);
		until(new Callable<Boolean>() {
			public Boolean call() { return list.getString(R.string.reload).equals(ShadowToast.getTextOfLatestToast()); }
		});
		// The refreshed page 1 must hold the same ids in the same order as before the pull.
		assertEquals(byHits, ids(lv, 2));
	}

	@Test
	public void aPageAskedForBeforeAReorderStaysOutOfTheList() throws Exception {
		final MainActivity main = home();
		setLocation(37.5665, 126.9780);
		final StoreList list = openCategory(main, 0);
		final ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.listview);
		// the server is slow with page 2 by distance
		java.util.Map<String, Backend.Action> actions = org.robolectric.util.ReflectionHelpers.getStaticField(Backend.class, "actions");
		final Backend.Action real = actions.get("store_list");
		final boolean[] hold = {true, false, false}; // holding, asked, answered
		Backend.on("store_list", new Backend.Action() {
			public Object handle(Backend.Req r) throws Exception {
				// Only page 2 in area order is held back; every other store_list request,
				// including the hit-ordered reload, goes straight to the real handler.
				if (!r.p("page").equals("2") || !r.p("order").equals("area")) return real.handle(r);
				hold[1] = true;
				while (hold[0]) Backend.LOCK.wait(); // lets other requests through meanwhile
				hold[2] = true;
				return real.handle(r);
			}
		});
		try {
			// Scrolling to the end asks for page 2 by distance, which the handler above now holds.
			lv.setSelection(lv.getCount() - 1);
			until(new Callable<Boolean>() {
				public Boolean call() { return hold[1]; }
			});
			// by hits while that page is on its way
			list.findViewById(R.id.btn_order_hit).performClick();
			until(new Callable<Boolean>() {
				// The hit-ordered page 1 counts as arrived once there are 12 rows and the first
				// has at least the last one's hits.
				public Boolean call() { return ids(lv, 2).size() == 12 && Stores.hits(ids(lv, 2).get(0)) >= Stores.hits(ids(lv, 2).get(11)); }
			});
		} finally {
			// notifyAll under the lock wakes the held handler so it answers late; putting the real
			// handler back keeps later tests unaffected.
			synchronized (Backend.LOCK) { hold[0] = false; Backend.LOCK.notifyAll(); }
			Backend.on("store_list", real);
		}
		// The hit-ordered rows as they stand before the late distance-ordered page 2 arrives.
		List<Integer> byHits = ids(lv, 2);
		until(new Callable<Boolean>() {
			public Boolean call() { return hold[2]; }
		});
		// The sleep and idle give the late answer time to reach the list on the main thread; the
		// list must stay as it was, so that page was not appended.
		Thread.sleep(500);
		AppRun.idle(100);
		assertEquals(byHits, ids(lv, 2));
	}

	@Test
	public void popDataIsFetchedAgainAfterAFailedDownload() throws Exception {
		// Moving the archive aside makes the first download fail; it is renamed back in finally
		// even if home() throws.
		File zip = Backend.imgFile("pop/seoul.zip"), away = new File(zip.getPath() + ".away");
		assertTrue(zip.renameTo(away));
		try {
			home();
			Thread.sleep(1000); // the download fails
		} finally {
			assertTrue(away.renameTo(zip));
		}
		// the next start fetches and unpacks it
		AppRun.launch();
		AppRun.idle(1000);
		final MainActivity main = AppRun.next(MainActivity.class);
		until(new Callable<Boolean>() {
			public Boolean call() { return ((ViewGroup) AppRun.top(main).findViewById(R.id.category_area)).getChildCount() > 0; }
		});
		File pop = new File(Device.getPath("image_cache") + Http.getMD5Str(Api.GET_IMG_ROOT("pop/seoul.zip")));
		// Only 1.png is awaited here, since what is checked is that a fetch and unpacking happen
		// after the failed one.
		for (long end = System.currentTimeMillis() + 90000; !new File(pop, "1.png").isFile(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end);
	}

	@Test
	public void storePageShowsContactPagesPhonesAddressAndLink() throws Exception {
		final MainActivity main = home();
		// Opening the store page must add exactly one hit to store 1 in Backend.
		int hits = Stores.hits(1);
		final StoreView view = openStore1(main);
		assertEquals(hits + 1, Stores.hits(1));
		assertEquals("3", text(view, R.id.cnt_image));
		assertEquals("5", text(view, R.id.cnt_menu));
		assertEquals("2", text(view, R.id.cnt_cuphone));
		View page = view.getWindow().getDecorView();
		List<String> all = texts(page);
		// All visible texts of the page are searched, so the check does not depend on which view
		// holds the phone, address or link.
		assertTrue(all.toString(), all.contains("02-123-4567") && all.contains("서울 중구 명동길 12") && all.contains("홈페이지"));
		// content pages with their count
		view.findViewById(R.id.btn_image).performClick();
		// Content pages load asynchronously; 1/3 is the first of the 3 images the image counter
		// showed.
		AppRun.idle(1000);
		assertEquals("1/3", text(view, R.id.cnt_content));
		assertTrue(texts(view.findViewById(R.id.view_pager)).contains("숯불 위의 불고기\n최고의 맛"));
		// Returns to the info tab before the phone, address and link rows are used.
		view.findViewById(R.id.btn_info).performClick();
		AppRun.idle(1000);
		// phone row: copy, then call
		View phone = withText(page, "02-123-4567");
		// The tap goes to the phone text's parent, the row.
		phone = (View) phone.getParent();
		tap(phone);
		// Sheet item 0 copies, and the clipboard gets the number with its dashes removed:
		// 02-123-4567 becomes 021234567.
		sheet(0);
		android.content.ClipboardManager cb = (android.content.ClipboardManager) AppRun.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("021234567", cb.getText().toString());
		assertEquals(view.getString(R.string.copyd), ShadowToast.getTextOfLatestToast());
		tap(phone);
		// Item 1 dials, with the same digits-only number in a tel: URI.
		sheet(1);
		Intent dial = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021234567", dial.getDataString());
		// address: copy and the two map items
		page.findViewById(R.id.addr_layout).performClick();
		// The address sheet has copy plus two map items; copying puts both address lines, joined
		// by a newline, in the clipboard.
		assertEquals(3, sheetItems().size());
		sheet(0);
		assertEquals("서울 중구 명동길 12\nMyeongdong-gil 12, Jung-gu, Seoul", cb.getText().toString());
		// link
		page.findViewById(R.id.link_layout).performClick();
		// The link opens in WebViewActivity, with the link's label as its title extra.
		Intent web = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("홈페이지", web.getStringExtra("title"));
	}

	@Test
	public void networkErrorOnStoreListRetries() throws Exception {
		final MainActivity main = home();
		Backend.offline = true;
		final Activity list;
		try {
			// Tile 2 is tapped while offline, so the list's first load fails.
			tap(tile(AppRun.top(main), 2));
			list = AppRun.top(main);
			until(new Callable<Boolean>() {
				public Boolean call() { return list.findViewById(R.id.loading_btn).getVisibility() == View.VISIBLE; }
			});
		} finally {
			Backend.offline = false;
		}
		assertEquals(list.getString(R.string.more_net), text(list, R.id.loading_text));
		// offline is already back to false, so this retry reaches Backend and the rows load.
		list.findViewById(R.id.loading_btn).performClick();
		final ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.listview);
		until(new Callable<Boolean>() {
			public Boolean call() { return lv.getExpandableListAdapter().getGroupCount() > 0; }
		});
		assertEquals(View.GONE, list.findViewById(R.id.loadingArea).getVisibility());
		// The first row of group 0 shows store 17's name in KR, as Stores.name gives it.
		assertEquals(Stores.name(17, "KR"), text(lv.getExpandableListAdapter().getChildView(0, 0, false, null, lv), R.id.store_name));
	}

	@Test
	public void moreCategoriesOpenAnEmptyList() throws Exception {
		final MainActivity main = home();
		// Tile 3 is the trailing more tile, which opens the full category list of 5.
		tap(tile(AppRun.top(main), 3));
		final Activity cats = AppRun.top(main);
		AdapterView<?> lv = (AdapterView<?>) cats.findViewById(R.id.listview);
		assertEquals(5, lv.getAdapter().getCount());
		clickRow(lv, 4); // 병원: no stores
		final Activity list = AppRun.top(main);
		assertTrue(list instanceof StoreList);
		// An empty category shows the loading area with the no-data text instead of rows.
		until(new Callable<Boolean>() {
			public Boolean call() { return list.findViewById(R.id.loadingArea).getVisibility() == View.VISIBLE
					&& list.getString(R.string.no_data).equals(text(list, R.id.loading_text)); }
		});
		assertEquals("병원", text(list, R.id.category_text));
		// the category list closed itself: back goes home
		list.onBackPressed();
		assertTrue(AppRun.top(main) instanceof StoreMain);
	}

	@Test
	public void searchShowsHotKeywordsHintsHistoryAndResults() throws Exception {
		final MainActivity main = home();
		AppRun.top(main).findViewById(R.id.btn_search).performClick();
		final Activity search = AppRun.top(main);
		final ExpandableListView lv = (ExpandableListView) search.findViewById(R.id.listview);
		// Waits for the hot keywords and suggested stores to load; bbq among the rows marks that
		// load as done.
		until(new Callable<Boolean>() {
			public Boolean call() { return rows(lv).contains("bbq"); }
		});
		assertTrue(rows(lv).toString(), rows(lv).containsAll(java.util.Arrays.asList("인기 검색어", "kimchi", "추천 가게", "명동 불고기")));
		// an empty search is refused
		search.findViewById(R.id.btn_search).performClick();
		// Empty input is refused, with the search hint shown as a toast.
		assertEquals(search.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
		// live hints: keywords with their store count
		final android.widget.EditText input = (android.widget.EditText) search.findViewById(R.id.input);
		// Typing bb replaces the rows with hints; each hint row shows a keyword and its store
		// count, here bbq with 3.
		input.setText("bb");
		until(new Callable<Boolean>() {
			public Boolean call() { return rows(lv).equals(java.util.Arrays.asList("bbq", "3")); }
		});
		// Picking the hint runs its search; the 3 results match the count the hint showed.
		clickRow(lv, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)));
		Activity results = AppRun.top(main);
		final AdapterView<?> rl = (AdapterView<?>) results.findViewById(R.id.listview);
		until(new Callable<Boolean>() {
			public Boolean call() { return rl.getAdapter().getCount() == 3; }
		});
		// Lets the results list lay out its rows before their texts are read.
		AppRun.idle(100);
		assertTrue(texts(rl).containsAll(java.util.Arrays.asList("명동 불고기", "강남 삼겹살", "마포 갈비")));
		results.onBackPressed();
		// a hot keyword searches too; history is newest first, at most 5
		input.setText("");
		withText(lv.getExpandableListAdapter().getChildView(0, 0, false, null, lv), "kimchi").performClick();
		AppRun.top(main).onBackPressed();
		// bbq, searched first from the hint and again in this loop, keeps one entry moved to the
		// newest place, so after kimchi and these four the history holds exactly the five distinct
		// keywords, newest first.
		for (String k : new String[]{"cafe", "noodles", "bbq", "sushi"}) {
			input.setText(k);
			search.findViewById(R.id.btn_search).performClick();
			AppRun.top(main).onBackPressed();
		}
		input.setText("");
		assertEquals("[\"sushi\",\"bbq\",\"noodles\",\"cafe\",\"kimchi\"]", Cache.getString(search, "search_history"));
		List<String> shown = rows(lv);
		// subList(size-6, size-1) takes the five rows that end one before the last row, where the
		// history entries are drawn.
		assertEquals(java.util.Arrays.asList("sushi", "bbq", "noodles", "cafe", "kimchi"), shown.subList(shown.size() - 6, shown.size() - 1));
	}

	@Test
	public void menuPagesOpenADishInTheImageViewer() throws Exception {
		MainActivity main = home();
		StoreView view = openStore1(main);
		view.findViewById(R.id.btn_menu).performClick();
		final Activity menu = AppRun.top(main);
		// Waits until the two menu categories are drawn as tabs.
		until(new Callable<Boolean>() {
			public Boolean call() { return texts(menu.findViewById(R.id.category_layout)).size() == 2; }
		});
		assertEquals("[고기, 식사]", texts(menu.findViewById(R.id.category_layout)).toString());
		assertTrue(texts(menu.findViewById(R.id.navigation)).contains("명동 불고기 메뉴"));
		// Lets the pager create its pages before their texts are read.
		AppRun.idle(500);
		View pager = menu.findViewById(R.id.view_pager);
		assertTrue(texts(pager).toString(), texts(pager).containsAll(java.util.Arrays.asList("불고기", "갈비", "삼겹살", "25,000원")));
		((View) withText(pager, "갈비").getParent().getParent()).performClick();
		ImageViewActivity viewer = AppRun.next(ImageViewActivity.class);
		assertEquals("갈비", text(viewer, R.id.text_menu_title));
		assertEquals("25,000원", text(viewer, R.id.text_subtitle));
		// The viewer's navigation shows the dish's category.
		assertTrue(texts(viewer.findViewById(R.id.navigation)).contains("고기"));
		// the second category page
		withText(menu.findViewById(R.id.category_layout), "식사").performClick();
		AppRun.idle(1000);
		// Picking the second category moves the pager to page index 1.
		assertEquals(1, ((android.support.v4.view.ViewPager) pager).getCurrentItem());
		assertTrue(texts(pager).toString(), texts(pager).contains("냉면"));
	}

	@Test
	public void claimingACouponMarksItAndShowsHelpOnce() throws Exception {
		MainActivity main = home();
		AppRun.login(main, "01040000007");
		// Brings the store tab back on top after the login.
		main.findViewById(R.id.tab0).performClick();
		StoreView view = openStore1(main);
		view.findViewById(R.id.btn_cuphone).performClick();
		final Activity list = AppRun.top(main);
		final AdapterView<?> lv = (AdapterView<?>) list.findViewById(R.id.listview);
		// Store 1 has two coupons, so the list waits for 2 rows.
		until(new Callable<Boolean>() {
			public Boolean call() { return lv.getAdapter().getCount() == 2; }
		});
		AppRun.idle(100);
		assertTrue(texts(lv).containsAll(java.util.Arrays.asList("10% 할인", "음료 무료")));
		final View row = lv.getChildAt(0);
		// Claiming the first coupon turns its label to the downloaded text and records coupon 101
		// for this user in Backend.
		row.findViewById(R.id.btn_save).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() { return list.getString(R.string.cuphone_downd).equals(text(lv.getChildAt(0), R.id.text_save)); }
		});
		assertEquals(java.util.Arrays.asList(101), Stores.savedCoupons("01040000007"));
		assertEquals("쿠폰을 받았습니다", ShadowToast.getTextOfLatestToast());
		// The first claim also opens the HelpDialog.
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof net.melterex.tongtongtongv5.views.HelpDialog);
		// The second coupon is untouched and still offers the claim.
		assertEquals(list.getString(R.string.cuphone_down), text(lv.getChildAt(1), R.id.text_save));
		// the help shows only the first time
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		lv.getChildAt(1).findViewById(R.id.btn_save).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() { return Stores.savedCoupons("01040000007").size() == 2; }
		});
		AppRun.idle(100);
		// After the second claim the latest dialog is still the dismissed help, so no new dialog
		// was opened.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void savingAStoreNeedsALoginAndShowsHelp() throws Exception {
		MainActivity main = home();
		StoreView view = openStore1(main);
		// Without a login the save button opens LoginActivity instead, and Backend records nothing
		// for this user.
		view.findViewById(R.id.btn_save).performClick();
		assertTrue(AppRun.top(main) instanceof LoginActivity);
		AppRun.top(main).onBackPressed();
		assertTrue(Stores.savedStores("01040000008").isEmpty());
		AppRun.login(main, "01040000008");
		main.findViewById(R.id.tab0).performClick();
		// After the login, tab0 brings back the same StoreView instance, not a new one.
		assertTrue(AppRun.top(main) == view);
		view.findViewById(R.id.btn_save).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() { return "저장했습니다".equals(ShadowToast.getTextOfLatestToast()); }
		});
		assertEquals(java.util.Arrays.asList(1), Stores.savedStores("01040000008"));
		android.app.Dialog help = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(help instanceof net.melterex.tongtongtongv5.views.HelpDialog);
		assertEquals(view.getString(R.string.store_rev_help), ((TextView) help.findViewById(R.id.text_memo)).getText().toString());
		// Cache records under store_rev_help that the help has been shown.
		assertEquals(1, Cache.getInt(view, "store_rev_help"));
	}

	@Test
	public void savedStoresOpenAndDelete() throws Exception {
		MainActivity main = AppRun.start();
		AppRun.login(main, "01040000009");
		// Saved items are put straight into Backend after login, without going through the app's
		// save path.
		Stores.saveStore("01040000009", 1);
		Stores.saveStore("01040000009", 17);
		AppRun.top(main).findViewById(R.id.btn_rev_store).performClick();
		Activity rev = AppRun.next(net.melterex.tongtongtongv5.tab3.StoreRev.class);
		final AdapterView<?> lv = (AdapterView<?>) rev.findViewById(R.id.listview);
		until(new Callable<Boolean>() {
			public Boolean call() { return texts(lv).contains("명동 불고기"); }
		});
		List<String> names = texts(lv);
		// 명동 화장품 must come before 명동 불고기, which is store 1 as openStore1 shows.
		assertTrue(names.toString(), names.indexOf("명동 화장품") >= 0 && names.indexOf("명동 화장품") < names.indexOf("명동 불고기"));
		// open the second row (after the pull-to-refresh header)
		clickRow(lv, 2);
		final StoreView view = AppRun.next(StoreView.class);
		until(new Callable<Boolean>() {
			public Boolean call() { return texts(view.getWindow().getDecorView()).contains("명동 불고기"); }
		});
		// a long press (a finger held on the row) deletes, and opens nothing
		AppRun.longPress(lv, lv.getChildAt(1));
		assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
		// Sheet item 0 deletes; afterwards only store 1 remains saved in Backend.
		sheet(0);
		until(new Callable<Boolean>() {
			public Boolean call() { return !texts(lv).contains("명동 화장품"); }
		});
		assertEquals(java.util.Arrays.asList(1), Stores.savedStores("01040000009"));
	}

	@Test
	public void savedCouponsDeleteAndOpenTheirStore() throws Exception {
		MainActivity main = AppRun.start();
		AppRun.login(main, "01040000010");
		// Coupon 1701 is saved after 201, so it is the newest and is listed first.
		Stores.saveCoupon("01040000010", 201);
		Stores.saveCoupon("01040000010", 1701);
		AppRun.top(main).findViewById(R.id.btn_rev_cuphone).performClick();
		Activity rev = AppRun.next(net.melterex.tongtongtongv5.tab3.CuphoneRev.class);
		final AdapterView<?> lv = (AdapterView<?>) rev.findViewById(R.id.listview);
		until(new Callable<Boolean>() {
			public Boolean call() { return texts(lv).contains("공기밥 무료"); }
		});
		List<String> shown = texts(lv);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("마스크팩 증정", "명동 화장품", "D-5", "종로 김치찌개")));
		// Newest first: the later-saved coupon's title precedes the earlier one's.
		assertTrue(shown.indexOf("마스크팩 증정") < shown.indexOf("공기밥 무료"));
		// delete the newest
		row(lv, "마스크팩 증정").findViewById(R.id.btn_remove).performClick();
		sheet(0);
		until(new Callable<Boolean>() {
			public Boolean call() { return !texts(lv).contains("마스크팩 증정"); }
		});
		assertEquals(java.util.Arrays.asList(201), Stores.savedCoupons("01040000010"));
		// open the store of the one left
		row(lv, "공기밥 무료").findViewById(R.id.btn_store).performClick();
		final StoreView view = AppRun.next(StoreView.class);
		until(new Callable<Boolean>() {
			public Boolean call() { return texts(view.getWindow().getDecorView()).contains("종로 김치찌개"); }
		});
	}

	@Test
	public void savedListsDropWhatWasDeletedElsewhereOnRefresh() throws Exception {
		MainActivity main = AppRun.start();
		AppRun.login(main, "01040001819");
		Stores.saveStore("01040001819", 1);
		Stores.saveCoupon("01040001819", 201);
		// The same check runs on both saved lists: index 0 for stores, 1 for coupons.
		String[] deletes = {"store_rev_delete", "cuphone_rev_delete"};
		int[] buttons = {R.id.btn_rev_store, R.id.btn_rev_cuphone};
		Class<?>[] screens = {net.melterex.tongtongtongv5.tab3.StoreRev.class, net.melterex.tongtongtongv5.tab3.CuphoneRev.class};
		for (int i = 0; i < 2; i++) {
			AppRun.top(main).findViewById(buttons[i]).performClick();
			Activity rev = AppRun.next(screens[i].asSubclass(Activity.class));
			final AdapterView<?> lv = (AdapterView<?>) rev.findViewById(R.id.listview);
			// Two adapter items: the pull-to-refresh header at position 0 and the one saved row at
			// 1.
			until(new Callable<Boolean>() {
				public Boolean call() { return lv.getAdapter().getCount() == 2; }
			});
			// the only row is deleted on another phone; a pull to refresh empties the list
			int id = ((org.json.JSONObject) lv.getAdapter().getItem(1)).getInt("id");
			// Deletes the row directly through Http with this user's login token, so the app's
			// list still shows it until refreshed.
			Http.requestGet("http://backend.example/client.php?action=" + deletes[i] + "&token=" + Cache.getString(rev, "login_token") + "&id=" + id, false);
			pullToRefresh(lv);
			// After the refresh only the header item remains.
			until(new Callable<Boolean>() {
				public Boolean call() { return lv.getAdapter().getCount() == 1; }
			});
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Waits with the clock running, so that lists lay out their changed rows. */
	private static void until(final Callable<Boolean> c) throws Exception {
		// Each poll first advances the clock 16 ms, then evaluates the condition.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception { AppRun.idle(16); return c.call(); }
		});
	}

	private static MainActivity home() throws Exception {
		// Starts the app and waits until the home screen's category tiles exist, the sign that its
		// first load is done.
		final MainActivity main = AppRun.start();
		until(new Callable<Boolean>() {
			public Boolean call() { return ((ViewGroup) AppRun.top(main).findViewById(R.id.category_area)).getChildCount() > 0; }
		});
		return main;
	}

	/** The first ad of the food list: 명동 불고기, loaded. */
	private static StoreView openStore1(MainActivity main) throws Exception {
		StoreList list = openCategory(main, 0);
		ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.listview);
		// Child 0 of group 0 is an AdapterView strip of ads, so the first ad is clicked through
		// the strip itself.
		AdapterView<?> strip = (AdapterView<?>) lv.getExpandableListAdapter().getChildView(0, 0, false, null, lv);
		strip.performItemClick(null, 0, 0);
		final StoreView view = (StoreView) AppRun.top(main);
		until(new Callable<Boolean>() {
			public Boolean call() { return texts(view.getWindow().getDecorView()).contains("명동 불고기"); }
		});
		return view;
	}

	/** Texts of all rows of an expandable list, group by group, as its adapter draws them. */
	private static List<String> rows(ExpandableListView lv) {
		List<String> out = new ArrayList<String>();
		android.widget.ExpandableListAdapter a = lv.getExpandableListAdapter();
		// Rows are drawn through the adapter with no recycled view, so rows off screen are
		// included too.
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) out.addAll(texts(a.getChildView(g, c, false, null, lv)));
		return out;
	}

	private static View tile(Activity home, int i) {
		// On Seoul's home, tile 0 is the first category and tile 3 the trailing more tile.
		return ((ViewGroup) home.findViewById(R.id.category_area)).getChildAt(i);
	}

	private static StoreList openCategory(MainActivity main, int tile) throws Exception {
		// Opens the tile's store list and waits until its adapter has at least one group.
		tap(tile(AppRun.top(main), tile));
		final StoreList list = (StoreList) AppRun.top(main);
		until(new Callable<Boolean>() {
			public Boolean call() { return ((ExpandableListView) list.findViewById(R.id.listview)).getExpandableListAdapter().getGroupCount() > 0; }
		});
		return list;
	}

	/** Store ids of the rows in group g of a store list. */
	private static List<Integer> ids(ExpandableListView lv, int g) {
		List<Integer> out = new ArrayList<Integer>();
		// A group that is not there yet gives an empty list, so callers can poll before a page has
		// arrived.
		if (lv.getExpandableListAdapter().getGroupCount() <= g) return out;
		for (int i = 0; i < lv.getExpandableListAdapter().getChildrenCount(g); i++)
			out.add(((org.json.JSONObject) lv.getExpandableListAdapter().getChild(g, i)).optInt("id"));
		return out;
	}

	private static void setLocation(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// Feeds a GPS fix through the shadow LocationManager; the check after it allows 1e-6
		// degrees of difference.
		shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppRun.idle(100);
		assertEquals(lat, MainActivity.location().getLatitude(), 1e-6);
	}

	/** A finger tap (LayButton and ADView take clicks only from touches). */
	private static void tap(View v) {
		// DOWN at time 0 and UP at 50 ms on the same point, so the pair reads as a short tap
		// rather than a long press or a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void clickRow(AdapterView<?> lv, int pos) {
		AppRun.idle(100);
		// pos is an adapter position, mapped to a visible child by subtracting the first visible
		// position: pos 4 with first visible 2 is child 2.
		View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		lv.performItemClick(v, pos, 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Texts of the visible TextViews under v, in layout order. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Subtrees that are not VISIBLE are skipped whole, so hidden views add no texts.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	private static View withText(View v, String s) {
		// Depth first; returns the first TextView whose text equals s exactly, or null if none
		// does.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = withText(((ViewGroup) v).getChildAt(i), s);
				if (f != null) return f;
			}
		return null;
	}

	/** Drags the list down past its refresh header and lets go. */
	private static void pullToRefresh(View lv) {
		// DOWN at y 10, then moves to 700, far past the header, so the release below starts the
		// refresh.
		for (int y : new int[]{10, 40, 80, 400, 700}) lv.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, 50, 700, 0));
	}

	/** The row of the list that shows this text. */
	private static View row(AdapterView<?> lv, String s) {
		// Only rows currently laid out as children are searched.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (withText(lv.getChildAt(i), s) != null) return lv.getChildAt(i);
		throw new AssertionError("no row " + s + " in " + texts(lv));
	}

	/** The item buttons of the ActionSheet on screen. */
	private static List<View> sheetItems() {
		// The latest dialog must be a showing ActionSheet; its items are the children of
		// btn_layout, in order.
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ActionSheet && d.isShowing());
		ViewGroup layout = (ViewGroup) d.findViewById(R.id.btn_layout);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < layout.getChildCount(); i++) out.add(layout.getChildAt(i));
		return out;
	}

	private static void sheet(int index) {
		// index counts from the top item, 0 being the first.
		sheetItems().get(index).performClick();
	}
}
