// Stand-in for the backend's account actions: device, SMS login, profile, avatar, member_profile, points and the HTML pages.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes every registered action name to one handler that branches on the action: device, SMS
 * code, login, member_profile, get_point, share and the url_* pages answer without a login, and
 * only user_info_set and set_head need a token that names a user. Codes live in a per-phone map
 * guarded by Backend.LOCK and are spent by a successful login.
 */
public class Accounts {

	/** Codes sent by the stand-in SMS gateway, per phone. */
	private static final Map<String, String> codes = new HashMap<String, String>();

	/** Page titles of the url_* actions (and share). */
	private static final String[][] PAGES = {
		{"url_my_info", "About"},
		{"url_my_tiaokuan", "Terms of use"},
		{"url_my_fuwu", "Customer service"},
		{"url_telephone", "Telephone interpreting"},
		{"url_trans_price", "Translation prices"},
		{"url_trans_help", "Translation help"},
		{"url_trans_file", "Document translation"},
		{"url_trans_pay", "Bank transfer"},
	};

	static void register() {
		Backend.Action a = new Backend.Action() {
			public Object handle(Backend.Req r) throws Exception { return action(r); }
		};
		for (String name : new String[]{"device", "login_send_code", "login", "user_info_set", "set_head",
				"member_profile", "get_point", "share"}) {
			Backend.on(name, a);
		}
		for (String[] page : PAGES) Backend.on(page[0], a);
	}

	/** The code the SMS gateway last sent to phone (null if none). */
	public static String smsCode(String phone) {
		synchronized (Backend.LOCK) { return codes.get(phone); }
	}

	/** Test hook: raises the points of the user with this phone. */
	public static void addPoints(String phone, int n) {
		Backend.User u = Backend.userByPhone(phone);
		if (u == null) throw new IllegalArgumentException("no user " + phone);
		try { u.book("pay", n); } catch (Exception e) { throw new RuntimeException(e); }
	}

	private static Object action(Backend.Req r) throws Exception {
		String act = r.action;
		Backend.User u = r.user();

		if (act.equals("device")) {
			String nation = r.p("nation").equals("") ? "CN" : r.p("nation");
			Backend.devices.put(r.p("token"), nation);
			for (Backend.User x : Backend.users.values()) if (x.device.equals(r.p("token"))) x.nation = nation;
			return Backend.ok("");
		}
		if (act.equals("login_send_code")) {
			String phone = r.p("phone").trim();
			if (phone.equals("")) return Backend.fail("Please enter your phone number");
			String code = (1000 + Backend.random(9000)) + "";
			codes.put(phone, code);
			System.out.println("SMS to " + phone + ": " + code);
			return Backend.ok("");
		}
		if (act.equals("login")) {
			String phone = r.p("phone").trim();
			if (phone.equals("") || !r.p("code").equals(codes.get(phone))) return Backend.fail("Wrong verification code");
			codes.remove(phone);
			u = Backend.userByPhone(phone);
			if (u == null) {
				u = Backend.addUser(phone, "user" + phone.substring(Math.max(0, phone.length() - 4)));
				if (Backend.devices.containsKey(r.p("token"))) u.nation = Backend.devices.get(r.p("token"));
			}
			if (Backend.devices.containsKey(r.p("token"))) u.device = r.p("token");
			return Backend.ok("").put("login_token", u.token).put("phone", u.phone).put("sign", u.sign)
					.put("login_id", u.id).put("store_id", 0).put("name", u.name).put("img", u.img)
					.put("sex", u.sex).put("age", u.age()).put("birth", u.birth);
		}
		if (act.equals("member_profile")) {
			JSONArray arr = new JSONArray();
			for (String phone : r.p("ids").split(",")) {
				Backend.User x = Backend.userByPhone(phone.trim());
				if (x != null) arr.put(x.profile());
			}
			return arr;
		}
		if (act.equals("get_point")) {
			return Backend.ok("").put("point", u == null ? 0 : u.points);
		}
		if (act.equals("share")) {
			int sid = r.i("store_id", 0);
			if (r.p("type").equals("store") && Stores.store(sid) != null) return page(Stores.name(sid, r.nation()), Stores.name(sid, r.nation()) + " on TongTongTong.");
			return r.p("type").equals("store") ? page("Store", "No such store.")
					: page("TongTongTong", "Find stores, chat with friends and call an interpreter.");
		}
		for (String[] p : PAGES) if (act.equals(p[0])) return page(p[1], p[1] + " of TongTongTong.");

		// the rest needs a login
		if (u == null) return Backend.fail("Please log in");
		if (act.equals("user_info_set")) {
			if (r.p("name").trim().equals("")) return Backend.fail("Please enter your name");
			u.name = r.p("name").trim();
			if (r.p("sex").equals("M") || r.p("sex").equals("F")) u.sex = r.p("sex");
			u.birth = r.i("birth", u.birth);
			return Backend.ok("").put("name", u.name).put("birth", u.birth).put("sex", u.sex).put("age", u.age());
		}
		if (act.equals("set_head")) {
			if (r.files.isEmpty()) return Backend.fail("No image");
			u.img = Backend.saveFile(r.files.get(0), null);
			return Backend.ok("").put("img", u.img);
		}
		return Backend.fail("unknown action");
	}

	private static String page(String title, String text) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + text + "</p></body></html>";
	}
}
