// Stand-in for the backend's translation-service actions: interpreters and saved interpreters, calls and AV rooms (with per-minute billing), WeChat orders (never paid) and the points history.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


public class Calls {

	static final int PAGE = 15;

	/** An interpreter asked into a room: invited, then (start > 0) answered and billed by the started minute. */
	static class Session { int room; String user, translator; long invited, start; int minutes; }

	private static JSONObject seed;
	private static final List<JSONObject> translators = new ArrayList<JSONObject>();
	/** phone -> saved t_ids, in the order saved. */
	private static final Map<String, LinkedHashSet<Integer>> saved = new HashMap<String, LinkedHashSet<Integer>>();
	/** translator phone -> its session. */
	private static final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	/** room -> the phone rung by call_alert that has not entered yet. */
	private static final Map<Integer, String> alerts = new HashMap<Integer, String>();
	/** prepayid -> WeChat order {phone, price, time, paid}. */
	private static final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	/**
	 * A random key made at each start stands in for the merchant API key that WeChat Pay signs
	 * with, so a sign made here matches only within this run and WeChat itself would not accept
	 * it.
	 */
	private static final String PAY_KEY = Backend.hex(16);

	static void register() {
		try {
			seed = new JSONObject(new String(Backend.read(new FileInputStream(new File(Backend.DIR, "calls.json"))), "UTF-8"));
			JSONArray arr = seed.getJSONArray("translators");
			for (int i = 0; i < arr.length(); i++) {
				translators.add(arr.getJSONObject(i));
				Backend.placeholder(arr.getJSONObject(i).getString("img"), 96, 96);
			}
			JSONObject ledger = seed.getJSONObject("ledger");
			for (Iterator<String> it = ledger.keys(); it.hasNext(); ) Backend.placeholder(ledger.getJSONObject(it.next()).getString("img"), 96, 96);
		} catch (Exception e) {
			throw new RuntimeException("calls.json", e);
		}
		Backend.Action a = new Backend.Action() {
			public Object handle(Backend.Req r) throws Exception { return action(r); }
		};
		for (String name : new String[]{"translator_list_free", "translator_list_save", "trans_rev", "trans_rev_delete",
				"call_trans", "call_alert", "call_end", "room_enter", "room_exit", "room_list", "trans_pay", "trans_use", "weixin_pay"}) {
			Backend.on(name, a);
		}
	}

	// ---------------------------------------------------------------- test hooks (the people on the other end)

	/** The interpreter answers the call it was asked into: enters the room; false when there is none or the caller can't pay. */
	public static boolean answer(String translator) {
		synchronized (Backend.LOCK) {
			try {
				Session s = sessions.get(translator);
				if (s == null || s.start > 0) return false;
				Backend.User u = Backend.userByPhone(s.user);
				if (!u.book("call", -rate())) {
					finish(s, true, false);
					return false;
				}
				s.start = System.currentTimeMillis();
				s.minutes = 1;
				room(s.room).add(translator);
				return true;
			} catch (Exception e) { throw new RuntimeException(e); }
		}
	}

	/** The interpreter declines or leaves: its minutes are billed, it leaves the room and the user gets CALL_END. */
	public static void hangUp(String translator) {
		synchronized (Backend.LOCK) {
			Session s = sessions.get(translator);
			if (s != null) try { finish(s, true, false); } catch (Exception e) { throw new RuntimeException(e); }
		}
	}

	/** Room of the interpreter's session (0 when it has none). */
	public static int roomOf(String translator) {
		synchronized (Backend.LOCK) {
			Session s = sessions.get(translator);
			return s == null ? 0 : s.room;
		}
	}

	/** Another user (from) calls to: as call_alert from from's own room; the result object. */
	public static JSONObject ring(String from, String to) {
		synchronized (Backend.LOCK) {
			Backend.User u = Backend.userByPhone(from);
			try { return alert(u, u.id, to); } catch (Exception e) { throw new RuntimeException(e); }
		}
	}

	/** A user (not the app's) enters or leaves a room, as room_enter / room_exit. */
	public static void enter(String phone, int room) {
		synchronized (Backend.LOCK) {
			if (phone.equals(alerts.get(room))) alerts.remove(room);
			room(room).add(phone);
		}
	}

	public static void leave(String phone, int room) {
		synchronized (Backend.LOCK) { try { exit(phone, room); } catch (Exception e) { throw new RuntimeException(e); } }
	}

	/** A user (not the app's) ends a call with another user, as call_end. */
	public static void end(String from, int room, String to) {
		synchronized (Backend.LOCK) { try { endUser(from, room, to); } catch (Exception e) { throw new RuntimeException(e); } }
	}

	/** The t_ids phone saved, in the order saved. */
	public static List<Integer> saved(String phone) {
		synchronized (Backend.LOCK) { return new ArrayList<Integer>(savedOf(phone)); }
	}

	/** The WeChat order with this prepayid (null if none): {phone, price, time, paid}. */
	public static JSONObject order(String prepayId) {
		synchronized (Backend.LOCK) { return orders.get(prepayId); }
	}

	// ---------------------------------------------------------------- actions

	private static Object action(Backend.Req r) throws Exception {
		String act = r.action;
		Backend.User u = r.user();
		int page = Math.max(1, r.i("page", 1));

		if (act.equals("translator_list_free")) {
			JSONArray all = new JSONArray();
			for (String status : new String[]{"ON", "BUSY", "OFF"}) {
				for (JSONObject t : translators) {
					JSONObject row = row(t);
					if (works(t, r.p("type")) && row.getString("status").equals(status)) all.put(row);
				}
			}
			return page(all, page);
		}
		if (u == null) {
			if (act.startsWith("translator_") || act.startsWith("room_list") || act.equals("trans_pay") || act.equals("trans_use")) return new JSONArray();
			return Backend.fail("Please log in");
		}
		if (act.equals("translator_list_save")) {
			List<Integer> ids = new ArrayList<Integer>(savedOf(u.phone));
			JSONArray all = new JSONArray();
			for (int i = ids.size() - 1; i >= 0; i--) {
				JSONObject t = byId(ids.get(i));
				if (t != null && works(t, r.p("type"))) all.put(row(t));
			}
			return page(all, page);
		}
		if (act.equals("trans_rev")) {
			JSONObject t = byId(r.i("id", 0));
			if (t == null) return Backend.fail("No such interpreter");
			if (!savedOf(u.phone).add(t.getInt("t_id"))) return Backend.ok(t.getString("name") + " is already saved");
			return Backend.ok(t.getString("name") + " saved");
		}
		if (act.equals("trans_rev_delete")) {
			if (!savedOf(u.phone).remove(r.i("id", 0))) return Backend.fail("Not in your saved interpreters");
			return Backend.ok("");
		}
		int room = r.i("room_id", 0);
		if (act.equals("room_enter")) {
			if (!r.p("phone").equals(u.phone)) return Backend.fail("Wrong user");
			if (room != u.id && !u.phone.equals(alerts.get(room)) && !room(room).contains(u.phone)) return Backend.fail("The call has ended");
			if (u.phone.equals(alerts.get(room))) alerts.remove(room);
			room(room).add(u.phone);
			return Backend.ok("");
		}
		if (act.equals("room_exit")) {
			exit(u.phone, room);
			return Backend.ok("");
		}
		if (act.equals("room_list")) {
			for (Session s : new ArrayList<Session>(sessions.values())) if (s.room == room) bill(s);
			JSONArray arr = new JSONArray();
			Set<String> in = Backend.rooms.get(room);
			if (in != null) for (String phone : in) {
				JSONObject t = byPhone(phone);
				Backend.User x = Backend.userByPhone(phone);
				if (t != null) arr.put(new JSONObject().put("phone", phone).put("name", t.getString("name")).put("img", t.getString("img")));
				else if (x != null) arr.put(x.profile());
			}
			return arr;
		}
		if (act.equals("call_alert")) {
			if (room != u.id) return Backend.fail("Wrong room");
			return alert(u, room, r.p("r_phone"));
		}
		if (act.equals("call_trans")) {
			if (!room(room).contains(u.phone)) return Backend.fail("You are not in this call");
			for (Session s : sessions.values()) if (s.room == room) return Backend.fail("An interpreter is already in this call");
			JSONObject t = null;
			if (!r.p("r_phone").equals("")) {
				t = byPhone(r.p("r_phone"));
				if (t == null || !works(t, "call")) return Backend.fail("No such interpreter");
				if (!row(t).getString("status").equals("ON")) return Backend.fail(t.getString("name") + " can't take a call now");
			} else {
				for (JSONObject x : translators) if (t == null && works(x, "call") && row(x).getString("status").equals("ON")) t = x;
				if (t == null) return Backend.fail("No interpreter is free now, please try again later");
			}
			Session s = new Session();
			s.room = room;
			s.user = u.phone;
			s.translator = t.getString("phone");
			s.invited = System.currentTimeMillis();
			sessions.put(s.translator, s);
			return Backend.ok("").put("translator", row(t));
		}
		if (act.equals("call_end")) {
			String to = r.p("r_phone");
			if (room != u.id && !room(room).contains(u.phone) && !u.phone.equals(alerts.get(room))) return Backend.fail("Wrong room");
			Session s = null;
			for (Session x : sessions.values()) if (x.room == room && (to.equals("") || to.equals(x.translator))) s = x;
			if (s != null) finish(s, false, true);
			else if (byPhone(to) == null && !to.equals("")) endUser(u.phone, room, to);
			return Backend.ok("");
		}
		if (act.equals("trans_pay") || act.equals("trans_use")) {
			boolean pay = act.equals("trans_pay");
			SimpleDateFormat day = new SimpleDateFormat("yyyy MM dd"), shown = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			JSONArray all = new JSONArray();
			for (int i = u.ledger.size() - 1; i >= 0; i--) {
				JSONObject e = u.ledger.get(i);
				int amount = e.getInt("amount");
				Date time = new Date(e.getLong("time") * 1000);
				if (pay != amount > 0 || (!pay && !r.p("date").trim().equals("") && !day.format(time).equals(r.p("date").trim()))) continue;
				JSONObject label = seed.getJSONObject("ledger").optJSONObject(e.getString("type"));
				String text = label == null ? e.getString("type") : label.optString(u.nation, label.getString("CN"));
				all.put(new JSONObject().put("date", shown.format(time)).put(pay ? "pay" : "item", text)
						.put("price", Math.abs(amount) + "").put("yue", e.getInt("yue") + "").put("img", label == null ? "" : label.getString("img")));
			}
			return page(all, page);
		}
		if (act.equals("weixin_pay")) {
			JSONObject wx = seed.getJSONObject("weixin");
			int price = r.i("price", 0);
			boolean known = false;
			for (int i = 0; i < wx.getJSONArray("prices").length(); i++) if (wx.getJSONArray("prices").getInt(i) == price) known = true;
			if (!known) return Backend.fail("Please choose an amount");
			// The prepayid is made up here from "wx", the time and random hex instead of coming
			// from WeChat's unified order call, so WeChat has no order behind it and no payment
			// can complete.
			JSONObject req = new JSONObject().put("appid", wx.getString("appid")).put("partnerid", wx.getString("partnerid"))
					.put("prepayid", "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + Backend.hex(8))
					.put("package", "Sign=WXPay").put("noncestr", Backend.hex(16)).put("timestamp", (System.currentTimeMillis() / 1000) + "");
			StringBuilder sb = new StringBuilder();
			for (String k : new String[]{"appid", "noncestr", "package", "partnerid", "prepayid", "timestamp"}) sb.append(k).append('=').append(req.getString(k)).append('&');
			sb.append("key=").append(PAY_KEY);
			StringBuilder sign = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) sign.append(String.format("%02X", b & 0xff));
			orders.put(req.getString("prepayid"), new JSONObject().put("phone", u.phone).put("price", price)
					.put("time", System.currentTimeMillis() / 1000).put("paid", false));
			JSONObject out = Backend.ok("");
			for (Iterator<String> it = req.keys(); it.hasNext(); ) { String k = it.next(); out.put(k, req.getString(k)); }
			return out.put("sign", sign.toString());
		}
		return Backend.fail("unknown action");
	}

	// ---------------------------------------------------------------- calls

	private static int rate() throws Exception { return seed.getInt("call_rate"); }

	private static JSONObject alert(Backend.User u, int room, String to) throws Exception {
		Backend.User callee = Backend.userByPhone(to);
		if (callee == null || callee == u) return Backend.fail("No such member");
		for (Set<String> in : Backend.rooms.values()) if (in.contains(to)) return Backend.fail(callee.name + " is on another call");
		room(room).add(u.phone);
		alerts.put(room, to);
		push(to, new JSONObject().put("type", "CALL_ALERT").put("room_id", room).put("user", u.profile()));
		return Backend.ok("");
	}

	/** from ends a call with the user to: CALL_END to to; a rung call is no longer open. */
	private static void endUser(String from, int room, String to) throws Exception {
		if (to.equals(alerts.get(room)) || from.equals(alerts.get(room))) alerts.remove(room);
		if (!to.equals("")) push(to, new JSONObject().put("type", "CALL_END").put("room_id", room).put("translator", ""));
	}

	private static void exit(String phone, int room) throws Exception {
		Set<String> in = room(room);
		in.remove(phone);
		if (Backend.userByPhone(phone) != null && Backend.userByPhone(phone).id == room) alerts.remove(room);
		boolean users = false;
		for (String x : in) if (byPhone(x) == null) users = true;
		if (!users) for (Session s : new ArrayList<Session>(sessions.values())) if (s.room == room) finish(s, false, true);
		if (in.isEmpty()) Backend.rooms.remove(room);
	}

	/** Charges the started minutes of an answered session; a session the user can't pay is ended with CALL_END to the user. */
	private static void bill(Session s) throws Exception {
		Backend.User u = Backend.userByPhone(s.user);
		if (s.start == 0) {
			// not answered yet: an interpreter is only asked while the balance covers a first minute
			if (u.points < rate() && System.currentTimeMillis() - s.invited > 1000) finish(s, true, false);
			return;
		}
		long due = Math.max(1, (System.currentTimeMillis() - s.start + 59999) / 60000);
		while (s.minutes < due) {
			if (!u.book("call", -rate())) { finish(s, true, false); return; }
			s.minutes++;
		}
	}

	/** Ends a session: bills what is due (as far as the points go), the interpreter leaves, CALL_END to whom is told. */
	private static void finish(Session s, boolean toUser, boolean toTranslator) throws Exception {
		sessions.remove(s.translator);
		Backend.User u = Backend.userByPhone(s.user);
		if (s.start > 0) {
			long due = Math.max(1, (System.currentTimeMillis() - s.start + 59999) / 60000);
			while (s.minutes < due && u.book("call", -rate())) s.minutes++;
		}
		Set<String> in = room(s.room);
		in.remove(s.translator);
		if (in.isEmpty()) Backend.rooms.remove(s.room);
		JSONObject end = new JSONObject().put("type", "CALL_END").put("room_id", s.room).put("translator", s.translator);
		if (toUser) push(s.user, end);
		if (toTranslator) push(s.translator, end);
	}

	private static void push(String to, JSONObject data) {
		Backend.imPush("rest_admin", to, data.toString());
	}

	private static Set<String> room(int room) {
		Set<String> in = Backend.rooms.get(room);
		if (in == null) Backend.rooms.put(room, in = new LinkedHashSet<String>());
		return in;
	}

	// ---------------------------------------------------------------- interpreters

	private static LinkedHashSet<Integer> savedOf(String phone) {
		LinkedHashSet<Integer> s = saved.get(phone);
		if (s == null) saved.put(phone, s = new LinkedHashSet<Integer>());
		return s;
	}

	private static JSONObject byId(int id) {
		for (JSONObject t : translators) if (t.optInt("t_id") == id) return t;
		return null;
	}

	private static JSONObject byPhone(String phone) {
		for (JSONObject t : translators) if (t.optString("phone").equals(phone)) return t;
		return null;
	}

	private static boolean works(JSONObject t, String type) {
		return type.equals("") || t.optString("work_" + type, "Y").equals("Y");
	}

	/** The interpreter as the lists show it: BUSY while in a session. */
	private static JSONObject row(JSONObject t) throws Exception {
		JSONObject row = new JSONObject(t.toString());
		if (sessions.containsKey(t.getString("phone")) && !t.getString("status").equals("OFF")) row.put("status", "BUSY");
		return row;
	}

	private static JSONArray page(JSONArray all, int page) {
		JSONArray arr = new JSONArray();
		for (int i = (page - 1) * PAGE; i < all.length() && i < page * PAGE; i++) arr.put(all.opt(i));
		return arr;
	}

}
