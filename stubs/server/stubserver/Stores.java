// Stand-in for the backend's store actions: cities, categories, banner ads, store lists, search, store pages, menus, coupons and the saved stores/coupons of each user.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


public class Stores {

	static final int PAGE = 15;

	static JSONObject seed;
	/** Stores by id (seed objects; "hits" is counted up by store_view). */
	static final Map<Integer, JSONObject> stores = new LinkedHashMap<Integer, JSONObject>();
	static final Map<Integer, JSONObject> categories = new LinkedHashMap<Integer, JSONObject>();
	/** Clicks per ad id. */
	static final Map<Integer, Integer> adClicks = new HashMap<Integer, Integer>();
	/** Saved store ids per user id, newest first. */
	static final Map<Integer, List<Integer>> savedStores = new HashMap<Integer, List<Integer>>();
	/** Saved coupons per user id, newest first: {id (row), cuphone_id, store_id, time}. */
	static final Map<Integer, List<JSONObject>> savedCoupons = new HashMap<Integer, List<JSONObject>>();
	static int nextRow = 1;

	static void register() {
		try {
			seed = new JSONObject(new String(Backend.read(new FileInputStream(new File(Backend.DIR, "stores.json"))), "UTF-8"));
			JSONArray cs = seed.getJSONArray("categories");
			for (int i = 0; i < cs.length(); i++) categories.put(cs.getJSONObject(i).getInt("id"), cs.getJSONObject(i));
			JSONArray ss = seed.getJSONArray("stores");
			for (int i = 0; i < ss.length(); i++) stores.put(ss.getJSONObject(i).getInt("id"), ss.getJSONObject(i));
			makeFiles(seed);
		} catch (Exception e) {
			throw new RuntimeException("stores.json", e);
		}
		Backend.Action a = new Backend.Action() {
			public Object handle(Backend.Req r) throws Exception { return action(r); }
		};
		for (String name : new String[]{"store_city", "store_category", "ad_img_click", "store_list", "store_view", "store_menu",
				"store_search_main", "store_search_hint", "store_search_list", "store_rev", "store_rev_list", "store_rev_delete",
				"cuphone_list", "save_cuphone", "cuphone_rev_list", "cuphone_rev_delete"}) {
			Backend.on(name, a);
		}
	}

	// ---------------------------------------------------------------- test hooks

	/** Clicks counted for the ad with this id. */
	public static int adClicks(int id) {
		synchronized (Backend.LOCK) { Integer n = adClicks.get(id); return n == null ? 0 : n; }
	}

	/** Hits of the store (store_view counts one per request). */
	public static int hits(int storeId) {
		synchronized (Backend.LOCK) { return stores.get(storeId).optInt("hits"); }
	}

	/** Store ids the user with this phone saved, newest first. */
	public static List<Integer> savedStores(String phone) {
		synchronized (Backend.LOCK) {
			Backend.User u = Backend.userByPhone(phone);
			List<Integer> l = u == null ? null : savedStores.get(u.id);
			return l == null ? new ArrayList<Integer>() : new ArrayList<Integer>(l);
		}
	}

	/** Coupon ids the user with this phone saved, newest first. */
	public static List<Integer> savedCoupons(String phone) {
		synchronized (Backend.LOCK) {
			List<Integer> out = new ArrayList<Integer>();
			Backend.User u = Backend.userByPhone(phone);
			if (u != null) for (JSONObject c : coupons(u)) out.add(c.optInt("cuphone_id"));
			return out;
		}
	}

	/** Test hook: the user with this phone saves the store, as store_rev does. */
	public static void saveStore(String phone, int storeId) throws Exception {
		call(phone, "store_rev", "store_id", storeId);
	}

	/** Test hook: the user with this phone claims the coupon, as save_cuphone does. */
	public static void saveCoupon(String phone, int cuphoneId) throws Exception {
		call(phone, "save_cuphone", "cuphone_id", cuphoneId);
	}

	private static void call(String phone, String action, String key, int value) throws Exception {
		Backend.Req r = new Backend.Req();
		r.action = action;
		r.params.put("token", Backend.userByPhone(phone).token);
		r.params.put(key, value + "");
		synchronized (Backend.LOCK) {
			JSONObject re = (JSONObject) action(r);
			if (re.getInt("code") != 0) throw new IllegalStateException(re.getString("message"));
		}
	}

	/** The seed store (name etc. as in stores.json). */
	public static JSONObject store(int id) {
		return stores.get(id);
	}

	/** A store's name in the language of nation ("KR" or "CN"). */
	public static String name(int storeId, String nation) {
		return tr(stores.get(storeId).opt("name"), nation);
	}

	// ---------------------------------------------------------------- actions

	private static Object action(Backend.Req r) throws Exception {
		String act = r.action;
		String n = r.nation();
		Backend.User u = r.user();

		if (act.equals("store_city")) {
			int sel = selectedCity(r.i("city_id", 0), r);
			JSONArray out = new JSONArray();
			JSONArray cs = seed.getJSONArray("countries");
			for (int i = 0; i < cs.length(); i++) {
				JSONArray cities = new JSONArray();
				JSONArray in = cs.getJSONObject(i).getJSONArray("cities");
				for (int j = 0; j < in.length(); j++) {
					JSONObject c = in.getJSONObject(j);
					cities.put(new JSONObject().put("id", c.getInt("id")).put("name", tr(c.get("name"), n)).put("selected", c.getInt("id") == sel ? 1 : 0));
				}
				out.put(new JSONObject().put("name", tr(cs.getJSONObject(i).get("name"), n)).put("city", cities));
			}
			return out;
		}
		if (act.equals("store_category")) {
			int city = r.i("city_id", 0);
			if (city(city) == null) city = seed.getInt("default_city");
			JSONArray ads = new JSONArray();
			JSONArray as = seed.getJSONArray("ads");
			for (int i = 0; i < as.length(); i++) {
				JSONObject ad = as.getJSONObject(i);
				if (ad.getInt("city") != city) continue;
				ads.put(new JSONObject().put("id", ad.getInt("id")).put("img", ad.getString("img")).put("type", "web")
						.put("url", ad.getString("url")).put("title", tr(ad.get("title"), n)));
			}
			JSONArray cats = new JSONArray();
			for (JSONObject c : categories.values()) {
				if (c.getInt("city") != city) continue;
				cats.put(new JSONObject().put("id", c.getInt("id")).put("name", tr(c.get("name"), n)).put("img", c.getString("img"))
						.put("main_show", c.getInt("main_show")).put("ad", head(c, "ad", n)).put("best", head(c, "best", n))
						.put("normal", head(c, "normal", n)));
			}
			JSONObject out = new JSONObject().put("ad", ads).put("category", cats);
			JSONObject pop = seed.getJSONObject("pop").optJSONObject(city + "");
			if (pop != null) out.put("pop", new JSONObject().put("zip", pop.getString("zip")).put("title", tr(pop.get("title"), n)));
			return out;
		}
		if (act.equals("ad_img_click")) {
			int id = r.i("id", 0);
			adClicks.put(id, adClicks(id) + 1);
			return Backend.ok("");
		}
		if (act.equals("store_list")) {
			List<JSONObject> ads = new ArrayList<JSONObject>(), best = new ArrayList<JSONObject>(), normal = new ArrayList<JSONObject>();
			for (JSONObject s : stores.values()) {
				if (s.getInt("category") != r.i("category_id", 0)) continue;
				(s.optInt("ad") == 1 ? ads : s.optInt("best") == 1 ? best : normal).add(s);
			}
			Comparator<JSONObject> order = r.p("order").equals("hit") ? byHits() : byDistance(r);
			Collections.sort(ads, order);
			Collections.sort(best, order);
			Collections.sort(normal, order);
			// one ranking (ads, best, the rest), cut into pages of 15
			List<JSONObject> all = new ArrayList<JSONObject>(ads);
			all.addAll(best);
			all.addAll(normal);
			int page = Math.max(1, r.i("page", 1));
			Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
			for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) {
				JSONObject s = all.get(i);
				String type = ads.contains(s) ? "ad" : best.contains(s) ? "best" : "normal";
				if (!groups.containsKey(type)) groups.put(type, new JSONArray());
				groups.get(type).put(row(s, n));
			}
			JSONArray out = new JSONArray();
			for (String type : groups.keySet()) out.put(new JSONObject().put("type", type).put("item", groups.get(type)));
			return out;
		}
		if (act.equals("store_view")) {
			JSONObject s = stores.get(r.i("store_id", 0));
			if (s == null) return new JSONObject();
			s.put("hits", s.optInt("hits") + 1);
			return view(s, n);
		}
		if (act.equals("store_menu")) {
			JSONObject s = stores.get(r.i("store_id", 0));
			if (s == null || s.optJSONObject("menu") == null) return new JSONArray();
			JSONObject m = s.getJSONObject("menu");
			JSONArray menu = new JSONArray();
			for (int i = 0; i < m.getJSONArray("menu").length(); i++) {
				JSONObject c = m.getJSONArray("menu").getJSONObject(i);
				JSONArray items = new JSONArray();
				for (int j = 0; j < c.getJSONArray("item").length(); j++) {
					JSONObject it = c.getJSONArray("item").getJSONObject(j);
					items.put(new JSONObject().put("thum", it.getString("thum")).put("img", it.getString("img"))
							.put("title", tr(it.get("title"), n)).put("subtitle", tr(it.get("subtitle"), n)));
				}
				menu.put(new JSONObject().put("name", tr(c.get("name"), n)).put("item", items));
			}
			return new JSONObject().put("title", tr(m.get("title"), n)).put("menu", menu);
		}
		if (act.equals("store_search_main")) {
			int city = cityOf(r);
			JSONArray out = new JSONArray();
			JSONArray words = new JSONArray();
			JSONArray hot = seed.getJSONObject("hot_keywords").optJSONArray(city + "");
			for (int i = 0; hot != null && i < hot.length(); i++)
				words.put(new JSONObject().put("id", 0).put("title", hot.getString(i)).put("keyword", hot.getString(i)));
			if (words.length() > 0) out.put(new JSONObject().put("title", n.equals("KR") ? "인기 검색어" : "热门搜索").put("item", words));
			List<JSONObject> top = inCity(city);
			Collections.sort(top, byHits());
			JSONArray picks = new JSONArray();
			for (int i = 0; i < Math.min(5, top.size()); i++)
				picks.put(new JSONObject().put("id", top.get(i).getInt("id")).put("title", tr(top.get(i).get("name"), n)).put("keyword", ""));
			if (picks.length() > 0) out.put(new JSONObject().put("title", n.equals("KR") ? "추천 가게" : "推荐商家").put("item", picks));
			return out;
		}
		if (act.equals("store_search_hint")) {
			String kw = r.p("keyword").trim().toLowerCase();
			JSONArray out = new JSONArray();
			if (kw.equals("")) return out;
			List<JSONObject> in = inCity(cityOf(r));
			Collections.sort(in, byDistance(r));
			Map<String, Integer> words = new LinkedHashMap<String, Integer>();
			for (JSONObject s : in) {
				if (tr(s.get("name"), n).toLowerCase().contains(kw))
					out.put(new JSONObject().put("id", s.getInt("id")).put("title", tr(s.get("name"), n)).put("count", "").put("keyword", ""));
				JSONArray ks = s.getJSONArray("keywords");
				for (int i = 0; i < ks.length(); i++) {
					String k = ks.getString(i);
					if (k.toLowerCase().startsWith(kw)) words.put(k, (words.containsKey(k) ? words.get(k) : 0) + 1);
				}
			}
			for (String k : words.keySet())
				out.put(new JSONObject().put("id", 0).put("title", k).put("count", words.get(k) + "").put("keyword", k));
			return out;
		}
		if (act.equals("store_search_list")) {
			String kw = r.p("keyword").trim().toLowerCase();
			JSONArray out = new JSONArray();
			if (kw.equals("")) return out;
			List<JSONObject> in = inCity(cityOf(r));
			Collections.sort(in, byDistance(r));
			for (JSONObject s : in) if (matches(s, kw)) out.put(row(s, n));
			return out;
		}
		if (act.equals("cuphone_list")) {
			JSONObject s = stores.get(r.i("store_id", 0));
			JSONArray out = new JSONArray();
			JSONArray cs = s == null ? null : s.optJSONArray("coupons");
			for (int i = 0; cs != null && i < cs.length(); i++) {
				JSONObject c = cs.getJSONObject(i);
				out.put(new JSONObject().put("id", c.getInt("id")).put("img", c.getString("img")).put("title", tr(c.get("title"), n))
						.put("subtitle", tr(c.get("subtitle"), n)).put("memo", tr(c.get("memo"), n))
						.put("saved", u != null && savedCoupon(u, c.getInt("id")) != null ? 1 : 0));
			}
			return out;
		}

		// the rest keeps per-user lists
		if (u == null) return Backend.fail(n.equals("KR") ? "로그인해 주세요" : "请先登录");
		if (act.equals("store_rev")) {
			int id = r.i("store_id", 0);
			if (!stores.containsKey(id)) return Backend.fail(n.equals("KR") ? "없는 가게입니다" : "没有这个商家");
			List<Integer> l = saved(u);
			if (l.contains(id)) return Backend.fail(n.equals("KR") ? "이미 저장한 가게입니다" : "已经收藏过了");
			l.add(0, id);
			return Backend.ok(n.equals("KR") ? "저장했습니다" : "已收藏");
		}
		if (act.equals("store_rev_list")) {
			List<Integer> l = saved(u);
			JSONArray out = new JSONArray();
			int page = Math.max(1, r.i("page", 1));
			for (int i = (page - 1) * PAGE; i < Math.min(l.size(), page * PAGE); i++) {
				JSONObject s = stores.get(l.get(i));
				out.put(row(s, n).put("type", s.optInt("ad") == 1 ? "ad" : s.optInt("best") == 1 ? "best" : "normal").put("area", ""));
			}
			return out;
		}
		if (act.equals("store_rev_delete")) {
			if (!saved(u).remove((Integer) r.i("id", 0))) return Backend.fail(n.equals("KR") ? "저장한 가게가 아닙니다" : "没有收藏这个商家");
			return Backend.ok("");
		}
		if (act.equals("save_cuphone")) {
			int id = r.i("cuphone_id", 0);
			JSONObject c = coupon(id);
			if (c == null) return Backend.fail(n.equals("KR") ? "없는 쿠폰입니다" : "没有这个优惠券");
			if (savedCoupon(u, id) != null) return Backend.fail(n.equals("KR") ? "이미 받은 쿠폰입니다" : "已经领取过了");
			JSONObject row = new JSONObject().put("id", nextRow++).put("cuphone_id", id).put("store_id", c.getInt("store_id"))
					.put("time", System.currentTimeMillis() / 1000);
			Backend.png(new File(Backend.UP_DIR, "qr/" + row.getInt("id") + ".png"), "qr" + row.getInt("id"), 8, 8);
			coupons(u).add(0, row);
			return Backend.ok(n.equals("KR") ? "쿠폰을 받았습니다" : "已领取优惠券");
		}
		if (act.equals("cuphone_rev_list")) {
			List<JSONObject> l = coupons(u);
			JSONArray out = new JSONArray();
			int page = Math.max(1, r.i("page", 1));
			for (int i = (page - 1) * PAGE; i < Math.min(l.size(), page * PAGE); i++) {
				JSONObject row = l.get(i), c = coupon(row.getInt("cuphone_id"));
				int left = c.getInt("days") == 0 ? -1 : c.getInt("days") - (int) ((System.currentTimeMillis() / 1000 - row.getLong("time")) / 86400);
				out.put(new JSONObject().put("id", row.getInt("id")).put("store_id", row.getInt("store_id"))
						.put("store_name", name(row.getInt("store_id"), n)).put("img", c.getString("img")).put("title", tr(c.get("title"), n))
						.put("subtitle", tr(c.get("subtitle"), n)).put("memo", tr(c.get("memo"), n)).put("img_qr", "qr/" + row.getInt("id") + ".png")
						.put("status", left < 0 ? "" : "D-" + left).put("status_color", left >= 0 && left <= 7 ? "#CC6666" : "#4B4B4B")
						.put("state", n.equals("KR") ? "사용 가능" : "可使用").put("state_color", "#3399CC"));
			}
			return out;
		}
		if (act.equals("cuphone_rev_delete")) {
			List<JSONObject> l = coupons(u);
			for (JSONObject row : l) {
				if (row.getInt("id") == r.i("id", 0)) { l.remove(row); return Backend.ok(""); }
			}
			return Backend.fail(n.equals("KR") ? "없는 쿠폰입니다" : "没有这个优惠券");
		}
		return Backend.fail("unknown action");
	}

	// ---------------------------------------------------------------- helpers

	/** A localised seed value: {"KR":..,"CN":..} or a plain string. */
	static String tr(Object o, String nation) {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			return j.has(nation) ? j.optString(nation) : j.optString("CN");
		}
		return o == null || o == JSONObject.NULL ? "" : o.toString();
	}

	static JSONObject head(JSONObject c, String key, String n) throws Exception {
		JSONObject h = c.getJSONObject(key);
		return new JSONObject().put("title", tr(h.get("title"), n)).put("subtitle", tr(h.get("subtitle"), n));
	}

	static JSONObject city(int id) throws Exception {
		JSONArray cs = seed.getJSONArray("countries");
		for (int i = 0; i < cs.length(); i++) {
			JSONArray in = cs.getJSONObject(i).getJSONArray("cities");
			for (int j = 0; j < in.length(); j++) if (in.getJSONObject(j).getInt("id") == id) return in.getJSONObject(j);
		}
		return null;
	}

	/** The city asked for, else the one nearest to lat/lng, else the default. */
	static int selectedCity(int id, Backend.Req r) throws Exception {
		if (city(id) != null) return id;
		if (r.p("lat").equals("") || r.p("lng").equals("")) return seed.getInt("default_city");
		double lat = Double.parseDouble(r.p("lat")), lng = Double.parseDouble(r.p("lng"));
		int best = seed.getInt("default_city");
		double min = Double.MAX_VALUE;
		JSONArray cs = seed.getJSONArray("countries");
		for (int i = 0; i < cs.length(); i++) {
			JSONArray in = cs.getJSONObject(i).getJSONArray("cities");
			for (int j = 0; j < in.length(); j++) {
				JSONObject c = in.getJSONObject(j);
				double d = meters(lat, lng, c.getDouble("lat"), c.getDouble("lng"));
				if (d < min) { min = d; best = c.getInt("id"); }
			}
		}
		return best;
	}

	static int cityOf(Backend.Req r) throws Exception {
		return selectedCity(r.i("city_id", 0), r);
	}

	static List<JSONObject> inCity(int city) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : stores.values()) if (categories.get(s.getInt("category")).getInt("city") == city) out.add(s);
		return out;
	}

	static boolean matches(JSONObject s, String kw) throws Exception {
		for (String key : new String[]{"name", "subtitle"}) {
			Object v = s.get(key);
			if (v instanceof JSONObject) {
				for (java.util.Iterator<String> it = ((JSONObject) v).keys(); it.hasNext();)
					if (((JSONObject) v).getString(it.next()).toLowerCase().contains(kw)) return true;
			} else if (v.toString().toLowerCase().contains(kw)) return true;
		}
		JSONArray ks = s.getJSONArray("keywords");
		for (int i = 0; i < ks.length(); i++) if (ks.getString(i).toLowerCase().contains(kw)) return true;
		return false;
	}

	/** A store as the lists show it. */
	static JSONObject row(JSONObject s, String n) throws Exception {
		return new JSONObject().put("id", s.getInt("id")).put("name", tr(s.get("name"), n)).put("subtitle", tr(s.get("subtitle"), n))
				.put("memo", tr(s.get("memo"), n)).put("img", s.getString("img")).put("icon", s.getJSONArray("icon"))
				.put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng"));
	}

	/** The store page. */
	static JSONObject view(JSONObject s, String n) throws Exception {
		int id = s.getInt("id");
		JSONObject m = s.optJSONObject("manage");
		JSONObject manage = new JSONObject().put("id", "").put("name", "").put("memo", "").put("info", new JSONObject());
		if (m != null) {
			JSONObject info = new JSONObject().put("phone", m.getString("phone")).put("name", tr(s.get("name"), n)).put("img", s.getString("img"))
					.put("sex", "M").put("age", "");
			Backend.User owner = Backend.userByPhone(m.getString("phone"));
			if (owner != null) info = owner.profile();
			manage.put("id", m.getString("id")).put("name", tr(m.get("name"), n)).put("memo", tr(m.get("memo"), n)).put("info", info);
		}
		JSONArray contact = new JSONArray();
		JSONArray cs = s.optJSONArray("contact");
		for (int i = 0; cs != null && i < cs.length(); i++)
			contact.put(new JSONObject().put("name", tr(cs.getJSONObject(i).get("name"), n)).put("number", cs.getJSONObject(i).getString("number")));
		JSONObject a = s.optJSONObject("address");
		JSONObject address = new JSONObject().put("original", a == null ? "" : tr(a.get("original"), n)).put("trans", a == null ? "" : tr(a.get("trans"), n));
		JSONObject l = s.optJSONObject("link");
		JSONObject link = new JSONObject().put("title", l == null ? "" : tr(l.get("title"), n));
		if (l != null) link.put("type", "web").put("url", l.getString("url"));
		JSONArray content = new JSONArray();
		JSONArray ps = s.optJSONArray("content");
		for (int i = 0; ps != null && i < ps.length(); i++) {
			JSONObject p = ps.getJSONObject(i);
			content.put(new JSONObject().put("img", p.getString("img")).put("video", p.getString("video")).put("text", tr(p.get("text"), n))
					.put("width", p.getInt("width")).put("height", p.getInt("height")));
		}
		int menu = 0;
		JSONObject mo = s.optJSONObject("menu");
		for (int i = 0; mo != null && i < mo.getJSONArray("menu").length(); i++) menu += mo.getJSONArray("menu").getJSONObject(i).getJSONArray("item").length();
		JSONArray cps = s.optJSONArray("coupons");
		return new JSONObject().put("id", id).put("cnt_cuphone", cps == null ? 0 : cps.length()).put("cnt_menu", menu)
				.put("cnt_comment", Comments.count(id)).put("name", tr(s.get("name"), n)).put("subtitle", tr(s.get("subtitle"), n))
				.put("img", s.getString("img")).put("img_list", s.getString("img_list")).put("icon", s.getJSONArray("icon"))
				.put("plus_content", s.has("plus_content") ? tr(s.get("plus_content"), n) : "").put("manage", manage).put("contact", contact)
				.put("address", address).put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng"))
				.put("lat_bmap", s.optDouble("lat_bmap", 0)).put("lat_nmap", s.optDouble("lat_nmap", 0)).put("link", link).put("content", content);
	}

	static List<Integer> saved(Backend.User u) {
		List<Integer> l = savedStores.get(u.id);
		if (l == null) savedStores.put(u.id, l = new ArrayList<Integer>());
		return l;
	}

	static List<JSONObject> coupons(Backend.User u) {
		List<JSONObject> l = savedCoupons.get(u.id);
		if (l == null) savedCoupons.put(u.id, l = new ArrayList<JSONObject>());
		return l;
	}

	static JSONObject savedCoupon(Backend.User u, int cuphoneId) {
		for (JSONObject row : coupons(u)) if (row.optInt("cuphone_id") == cuphoneId) return row;
		return null;
	}

	/** The seed coupon with this id, with its store_id added. */
	static JSONObject coupon(int id) throws Exception {
		for (JSONObject s : stores.values()) {
			JSONArray cs = s.optJSONArray("coupons");
			for (int i = 0; cs != null && i < cs.length(); i++)
				if (cs.getJSONObject(i).getInt("id") == id) return cs.getJSONObject(i).put("store_id", s.getInt("id"));
		}
		return null;
	}

	static Comparator<JSONObject> byHits() {
		return new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) { return b.optInt("hits") - a.optInt("hits"); }
		};
	}

	/** Nearest first from the request's lat/lng; seed order without them. */
	static Comparator<JSONObject> byDistance(Backend.Req r) {
		if (r.p("lat").equals("") || r.p("lng").equals("")) {
			return new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) { return a.optInt("id") - b.optInt("id"); }
			};
		}
		final double lat = Double.parseDouble(r.p("lat")), lng = Double.parseDouble(r.p("lng"));
		return new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(meters(lat, lng, a.optDouble("lat"), a.optDouble("lng")), meters(lat, lng, b.optDouble("lat"), b.optDouble("lng")));
			}
		};
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * r * Math.asin(Math.sqrt(h));
	}

	// ---------------------------------------------------------------- served files

	/** Writes a placeholder PNG for every image path the seed names, and each pop zip (a page and its images, one in a subfolder), into the served folder. */
	static void makeFiles(Object o) throws Exception {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			for (java.util.Iterator<String> it = j.keys(); it.hasNext();) {
				String k = it.next();
				Object v = j.get(k);
				if (k.equals("zip")) zip(new File(Backend.UP_DIR, v.toString()));
				else makeFiles(v);
			}
		} else if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++) makeFiles(((JSONArray) o).get(i));
		} else if (o instanceof String && ((String) o).endsWith(".png")) {
			Backend.placeholder((String) o, 8, 8);
		}
	}

	static void zip(File f) throws Exception {
		f.getParentFile().mkdirs();
		File p = new File(f.getParentFile(), "pop.png");
		Backend.png(p, f.getName(), 8, 8);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		try {
			z.putNextEntry(new ZipEntry("index.html"));
			z.write("<html><body><img src=\"1.png\"></body></html>".getBytes("UTF-8"));
			z.closeEntry();
			z.putNextEntry(new ZipEntry("1.png"));
			z.write(Backend.read(new FileInputStream(p)));
			z.closeEntry();
			z.putNextEntry(new ZipEntry("img/2.png")); // no entry of its own for the folder
			z.write(Backend.read(new FileInputStream(p)));
			z.closeEntry();
		} finally {
			z.close();
			p.delete();
		}
	}
}
