// Stand-in for the backend's social actions: friends and friend requests, chat uploads (send_image/send_sound), translation jobs (trans_text/trans_sound, message_sysnc) and the translator's side of a job.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Social {

	/** Peer of the translation-service chat. */
	public static final String TRANS_PEER = "t5_translator";
	/** Absolute root of the served files (the host the app's Api.GET_IMG_ROOT uses). */
	static final String IMG_URL = "http://v5.chatapp.example/imgs/";

	static class Request { int id; String from, to, msg, status = "W"; }

	static class Job { String msgId, from, to, type, text, sound; int state; JSONObject info; }

	private static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	private static final List<Request> requests = new ArrayList<Request>();
	private static final List<Job> jobs = new ArrayList<Job>();
	private static int nextRequest = 1;
	private static JSONObject seed;

	static void register() {
		try {
			seed = new JSONObject(new String(Backend.read(new FileInputStream(new File(Backend.DIR, "social.json"))), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException("social.json", e);
		}
		Backend.Action a = new Backend.Action() {
			public Object handle(Backend.Req r) throws Exception { return action(r); }
		};
		for (String name : new String[]{"friend_list", "friend_search", "friend_add", "friend_confirm", "friend_confirm_set",
				"send_image", "send_sound", "trans_text", "trans_sound", "message_sysnc"}) {
			Backend.on(name, a);
		}
	}

	// ---------------------------------------------------------------- test hooks (the translator's side)

	/** The translation jobs requested by phone, oldest first: {msg_id, to, type, text, sound, state}. */
	public static JSONArray jobs(String phone) {
		synchronized (Backend.LOCK) {
			JSONArray arr = new JSONArray();
			try {
				for (Job j : jobs) {
					if (!j.from.equals(phone)) continue;
					arr.put(new JSONObject().put("msg_id", j.msgId).put("to", j.to).put("type", j.type)
							.put("text", j.text).put("sound", j.sound).put("state", j.state));
				}
			} catch (Exception e) { throw new RuntimeException(e); }
			return arr;
		}
	}

	/**
	 * A translator (the user with phone translator) finishes the job msgId of requester with a text
	 * and/or a recorded voice file (null: none): the job is done (state 2) and TRANS_ALERT goes to
	 * the requester (peer = the job's "to") and, in a chat between users, to the other user too.
	 */
	public static void finish(String requester, String msgId, String translator, String text, File sound) {
		synchronized (Backend.LOCK) {
			try {
				Job j = job(requester, msgId);
				if (j == null) throw new IllegalArgumentException("no job " + msgId + " of " + requester);
				Backend.User t = Backend.userByPhone(translator);
				if (t == null) throw new IllegalArgumentException("no translator " + translator);
				JSONObject info = info("S").put("trans_text", text == null ? "" : text)
						.put("translator_id", t.phone)
						.put("translator", new JSONObject().put("img", t.img).put("name", t.name).put("sex", t.sex));
				if (sound != null) {
					if (seconds(sound) < 0) throw new IllegalArgumentException("not a recording: " + sound);
					info.put("trans_sound", IMG_URL + Backend.saveFile(sound, null)).put("trans_time", seconds(sound) + "\"");
				}
				j.state = 2;
				j.info = info;
				alert(j.from, j.to, j);
				if (Backend.userByPhone(j.to) != null) alert(j.to, j.from, j);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void alert(String to, String peer, Job j) throws Exception {
		JSONObject m = new JSONObject().put("type", "TRANS_ALERT").put("peer", peer).put("msg_id", j.msgId).put("body", j.info);
		Backend.imPush("rest_admin", to, m.toString());
	}

	// ---------------------------------------------------------------- actions

	private static Object action(Backend.Req r) throws Exception {
		String act = r.action;
		Backend.User u = r.user();
		if (u == null) return act.equals("friend_list") || act.equals("friend_confirm") || act.equals("message_sysnc")
				? new JSONArray() : Backend.fail("Please log in");

		if (act.equals("friend_list")) {
			List<Backend.User> list = new ArrayList<Backend.User>();
			for (String p : friendsOf(u.phone)) list.add(Backend.userByPhone(p));
			Collections.sort(list, new Comparator<Backend.User>() {
				public int compare(Backend.User a, Backend.User b) { return a.name.compareTo(b.name); }
			});
			JSONArray arr = new JSONArray();
			for (Backend.User x : list) arr.put(x.profile());
			return arr;
		}
		if (act.equals("friend_search")) {
			Backend.User x = Backend.userByPhone(r.p("phone").trim());
			if (x == null) return Backend.fail(""); // not a member: the app offers an SMS invitation
			if (x == u) return Backend.fail("This is your own number");
			if (friendsOf(u.phone).contains(x.phone)) return Backend.fail("You are already friends");
			return Backend.ok("").put("info", x.profile());
		}
		if (act.equals("friend_add")) {
			Backend.User x = Backend.userByPhone(r.p("phone").trim());
			if (x == null || x == u) return Backend.fail("No such member");
			if (friendsOf(u.phone).contains(x.phone)) return Backend.fail("You are already friends");
			for (Request q : requests) {
				if (q.from.equals(u.phone) && q.to.equals(x.phone) && q.status.equals("W")) return Backend.fail("Your request is still waiting");
			}
			Request q = new Request();
			q.id = nextRequest++;
			q.from = u.phone;
			q.to = x.phone;
			q.msg = r.p("msg");
			requests.add(q);
			String text = q.msg.trim().equals("") ? u.name : u.name + ": " + q.msg.trim();
			Backend.imPush("rest_admin", x.phone, new JSONObject().put("type", "FRIEND_ALERT").put("message", text).toString());
			return Backend.ok("Friend request sent");
		}
		if (act.equals("friend_confirm")) {
			JSONArray arr = new JSONArray();
			for (int i = requests.size() - 1; i >= 0; i--) {
				Request q = requests.get(i);
				if (!q.to.equals(u.phone)) continue;
				Backend.User x = Backend.userByPhone(q.from);
				arr.put(new JSONObject().put("id", q.id).put("name", x.name).put("img", x.img).put("sex", x.sex)
						.put("confirm", q.msg).put("status", q.status));
			}
			return arr;
		}
		if (act.equals("friend_confirm_set")) {
			Request q = null;
			for (Request x : requests) if (x.id == r.i("id", -1) && x.to.equals(u.phone)) q = x;
			if (q == null) return Backend.fail("No such request");
			String mode = r.p("mode");
			if (mode.equals("R")) {
				requests.remove(q);
				return Backend.ok("");
			}
			if (!mode.equals("S") && !mode.equals("F")) return Backend.fail("Unknown mode");
			if (!q.status.equals("W")) return Backend.fail("This request has already been answered");
			q.status = mode;
			if (mode.equals("S")) {
				friendsOf(q.from).add(q.to);
				friendsOf(q.to).add(q.from);
			}
			return Backend.ok("");
		}
		if (act.equals("send_image")) {
			if (r.files.isEmpty()) return Backend.fail("No image");
			int[] wh = imageSize(Backend.read(new FileInputStream(r.files.get(0))));
			if (wh == null) return Backend.fail("Not an image");
			String path = Backend.saveFile(r.files.get(0), null);
			return Backend.ok("").put("type", "image").put("img", path).put("original", path).put("w", wh[0]).put("h", wh[1]);
		}
		if (act.equals("send_sound")) {
			if (r.files.isEmpty()) return Backend.fail("No recording");
			int sec = seconds(r.files.get(0));
			if (sec < 0) return Backend.fail("Not a recording");
			String path = Backend.saveFile(r.files.get(0), "m4a");
			return Backend.ok("").put("type", "sound").put("sound", path).put("time", sec + "\"");
		}
		if (act.equals("trans_text") || act.equals("trans_sound")) {
			String type = act.substring(6);
			String msgId = r.p("msg_id"), to = r.p("to");
			if (msgId.equals("") || to.equals("")) return Backend.fail("Nothing to translate");
			Job j = job(u.phone, msgId);
			if (j != null) return Backend.ok("").put("info", j.info);
			int price = seed.getJSONObject("price").getInt(type);
			if (!u.book(act, -price)) {
				return Backend.fail("Not enough points: this translation costs " + price + " points, you have " + u.points);
			}
			j = new Job();
			j.msgId = msgId;
			j.from = u.phone;
			j.to = to;
			j.type = type;
			j.text = r.p("text");
			j.sound = r.p("sound");
			j.state = 0;
			j.info = info("W");
			jobs.add(j);
			return Backend.ok("").put("info", j.info);
		}
		if (act.equals("message_sysnc")) {
			JSONArray ids, arr = new JSONArray();
			try { ids = new JSONArray(r.p("msg_id")); } catch (Exception e) { return arr; }
			for (int i = 0; i < ids.length(); i++) {
				String id = ids.optString(i);
				Job j = job(u.phone, id);
				if (j == null) {
					for (Job x : jobs) if (x.msgId.equals(id) && x.to.equals(u.phone)) j = x;
				}
				if (j == null) continue;
				JSONObject row = new JSONObject().put("msg_id", id).put("state_int", j.state);
				if (j.state == 2) row.put("info", j.info);
				arr.put(row);
			}
			return arr;
		}
		return Backend.fail("unknown action");
	}

	private static Set<String> friendsOf(String phone) {
		Set<String> s = friends.get(phone);
		if (s == null) friends.put(phone, s = new LinkedHashSet<String>());
		return s;
	}

	private static Job job(String requester, String msgId) {
		for (Job j : jobs) if (j.from.equals(requester) && j.msgId.equals(msgId)) return j;
		return null;
	}

	/** Translation info with every key the app reads; status "W" waiting, "S" done. */
	private static JSONObject info(String status) throws Exception {
		return new JSONObject().put("trans_status", status)
				.put("trans_status_text", seed.getJSONObject("status_text").getString(status))
				.put("trans_text", "").put("trans_sound", "").put("trans_time", "").put("translator_id", "")
				.put("translator", new JSONObject().put("img", "").put("name", "").put("sex", ""));
	}

	/** Pixel size of a PNG or JPEG, or null. */
	static int[] imageSize(byte[] d) {
		if (d.length >= 24 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[12] == 'I' && d[13] == 'H') {
			return new int[]{int32(d, 16), int32(d, 20)};
		}
		if (d.length >= 4 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) {
			int i = 2;
			while (i + 9 < d.length && (d[i] & 0xff) == 0xFF) {
				int m = d[i + 1] & 0xff, len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
				if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
					return new int[]{((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff), ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff)};
				}
				i += 2 + len;
			}
		}
		return null;
	}

	/** Length in whole seconds (at least 1) of an MPEG-4 recording, from its movie header (mvhd); -1 if there is none. */
	static int seconds(File f) throws Exception {
		byte[] d = Backend.read(new FileInputStream(f));
		for (int i = 4; i + 24 <= d.length; i++) {
			if (d[i] != 'm' || d[i + 1] != 'v' || d[i + 2] != 'h' || d[i + 3] != 'd') continue;
			long scale, duration;
			if (d[i + 4] == 1) {
				if (i + 36 > d.length) return -1;
				scale = int32(d, i + 24) & 0xffffffffL;
				duration = ((int32(d, i + 28) & 0xffffffffL) << 32) | (int32(d, i + 32) & 0xffffffffL);
			} else {
				scale = int32(d, i + 16) & 0xffffffffL;
				duration = int32(d, i + 20) & 0xffffffffL;
			}
			if (scale <= 0) return -1;
			return (int) Math.max(1, Math.round(duration / (double) scale));
		}
		return -1;
	}

	private static int int32(byte[] d, int i) {
		return ((d[i] & 0xff) << 24) | ((d[i + 1] & 0xff) << 16) | ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
	}
}
