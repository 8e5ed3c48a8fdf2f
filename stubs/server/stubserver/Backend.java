// Stand-in for the app's backend (client.php on every host, /imgs/ files, IM relay, AV room members), kept in memory on localhost:80 (stubs/hosts maps every host the app calls there).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs one JDK HttpServer on localhost:80: /imgs/ paths are answered from the upload folder, then
 * the seed folder; /im/send and /im/poll use per-user queues that a poll empties; /av/members
 * lists the rooms entry; any other path runs the action parameter through the table filled by on.
 * Query and body fields merge into one parameter map, and multipart file parts become temporary
 * files that dispatch deletes after running an action. dispatch holds LOCK for the whole action,
 * so actions run one at a time, and an exception becomes a code-1 "server error" JSON with status
 * 200.
 */
public class Backend {

	/** Folder of the data files (stubs/server/stubserver), relative to the working dir. */
	public static final File DIR = new File(System.getProperty("stubs.dir", "stubs"), "server/stubserver");
	/** Seed images served under /imgs/ (read only). */
	public static final File IMG_DIR = new File(DIR, "imgs");
	/** Uploads and generated files, also served under /imgs/ (checked first). */
	public static final File UP_DIR = tempDir();

	public interface Action { Object handle(Req r) throws Exception; }

	public static class User {
		public int id;
		public String phone, token, sign, name, img = "", sex = "M";
		public int birth = 1990;
		public int points;
		public String nation = "CN";
		public String device = "";

		/** Top-ups (amount > 0) and charges (amount < 0), oldest first: {type, amount, yue (balance after), time (unix s)}. */
		public final List<JSONObject> ledger = new ArrayList<JSONObject>();

		/** Adds amount (negative: a charge) and records it; a charge the balance can't cover is refused (false). */
		public boolean book(String type, int amount) throws Exception {
			synchronized (LOCK) {
				if (points + amount < 0) return false;
				points += amount;
				ledger.add(new JSONObject().put("type", type).put("amount", amount).put("yue", points).put("time", System.currentTimeMillis() / 1000));
				return true;
			}
		}

		public String age() { return (Calendar.getInstance().get(Calendar.YEAR) - birth) + ""; }

		/** {phone,name,img,sex,age} as member_profile and the friend/comment lists show a user. */
		public JSONObject profile() throws Exception {
			return new JSONObject().put("phone", phone).put("name", name).put("img", img).put("sex", sex).put("age", age());
		}
	}

	public static class Req {
		public String action = "";
		public final Map<String, String> params = new HashMap<String, String>();
		public final List<File> files = new ArrayList<File>();

		public String p(String name) { String v = params.get(name); return v == null ? "" : v; }

		public int i(String name, int def) {
			try { return Integer.parseInt(p(name).trim()); } catch (NumberFormatException e) { return def; }
		}

		/** The user of the token param, or null when the token is a bare device id. */
		public User user() { return userByToken(p("token")); }

		/** Language of this caller: the user's nation, else the device's, else CN. */
		public String nation() {
			User u = user();
			if (u != null) return u.nation;
			String n = devices.get(p("token"));
			return n == null ? "CN" : n;
		}
	}

	public static final Object LOCK = new Object();
	public static final Map<String, User> users = new LinkedHashMap<String, User>();
	public static final Map<String, String> devices = new HashMap<String, String>();
	public static final Map<Integer, Set<String>> rooms = new HashMap<Integer, Set<String>>();
	private static final Map<String, Action> actions = new HashMap<String, Action>();
	private static final Map<String, JSONArray> imQueues = new HashMap<String, JSONArray>();
	private static final SecureRandom random = new SecureRandom();
	private static int nextUserId = 1001;
	private static int nextFile = 1;
	private static HttpServer server;
	/** A test sets this to take the server down: every connection then closes without an answer. */
	public static volatile boolean offline;

	public static synchronized void start() {
		if (server != null) return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 80), 50);
			s.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException { serve(ex); }
			});
			s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }
			}));
			Accounts.register();
			Calls.register();
			Social.register();
			Comments.register();
			Stores.register();
			s.start();
			server = s;
		} catch (IOException e) {
			throw new RuntimeException("stub backend cannot bind localhost:80", e);
		}
	}

	public static void on(String action, Action a) { synchronized (LOCK) { actions.put(action, a); } }

	// ---------------------------------------------------------------- users

	public static User userByPhone(String phone) { synchronized (LOCK) { return users.get(phone); } }

	public static User userByToken(String token) {
		synchronized (LOCK) {
			if (token == null || token.equals("")) return null;
			for (User u : users.values()) if (token.equals(u.token)) return u;
			return null;
		}
	}

	/** Creates (or returns the existing) user with this phone; id from 1001 on, random token and sign. */
	public static User addUser(String phone, String name) {
		synchronized (LOCK) {
			User u = users.get(phone);
			if (u != null) return u;
			u = new User();
			u.id = nextUserId++;
			u.phone = phone;
			u.token = hex(16);
			u.sign = hex(32);
			u.name = name;
			users.put(phone, u);
			return u;
		}
	}

	public static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	public static int random(int n) { return random.nextInt(n); }

	public static JSONObject ok(String msg) { return result(0, msg); }

	public static JSONObject fail(String msg) { return result(1, msg); }

	private static JSONObject result(int code, String msg) {
		try { return new JSONObject().put("code", code).put("message", msg); } catch (Exception e) { throw new RuntimeException(e); }
	}

	// ---------------------------------------------------------------- files

	/** Copies f into the served upload folder; returns its path under /imgs/ (e.g. "up/17.png"). ext may be null/"" to sniff. */
	public static String saveFile(File f, String ext) throws IOException {
		byte[] data = read(new FileInputStream(f));
		if (ext == null || ext.equals("")) ext = extOf(data);
		if (ext.startsWith(".")) ext = ext.substring(1);
		String path;
		synchronized (LOCK) { path = "up/" + (nextFile++) + "." + ext; }
		File to = new File(UP_DIR, path);
		to.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(to);
		try { out.write(data); } finally { out.close(); }
		return path;
	}

	/** Writes a plain w x h PNG of one colour (taken from key) to f. */
	public static void png(File f, String key, int w, int h) throws IOException {
		f.getParentFile().mkdirs();
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, key.hashCode() & 0xffffff);
		javax.imageio.ImageIO.write(img, "png", f);
	}

	/** A placeholder PNG served at /imgs/path, unless something is served there already. */
	public static void placeholder(String path, int w, int h) throws IOException {
		if (path.equals("") || imgFile(path) != null) return;
		png(new File(UP_DIR, path), path, w, h);
	}

	/** The file served at /imgs/path (uploads first, then seed images), or null. */
	public static File imgFile(String path) {
		if (path.contains("..")) return null;
		File f = new File(UP_DIR, path);
		if (f.isFile()) return f;
		f = new File(IMG_DIR, path);
		return f.isFile() ? f : null;
	}

	private static String extOf(byte[] d) {
		String t = typeOf(d, "");
		if (t.equals("image/png")) return "png";
		if (t.equals("image/jpeg")) return "jpg";
		if (t.equals("audio/mp4")) return "m4a";
		if (t.equals("application/zip")) return "zip";
		if (t.startsWith("text/html")) return "html";
		return "bin";
	}

	private static String typeOf(byte[] d, String name) {
		if (d.length >= 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
		if (d.length >= 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8 && (d[2] & 0xff) == 0xFF) return "image/jpeg";
		if (d.length >= 8 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p') return name.endsWith(".mp4") ? "video/mp4" : "audio/mp4";
		if (d.length >= 4 && d[0] == 'P' && d[1] == 'K' && d[2] == 3 && d[3] == 4) return "application/zip";
		String head = new String(d, 0, Math.min(d.length, 64)).trim().toLowerCase();
		if (head.startsWith("<")) return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	private static File tempDir() {
		try {
			File d = File.createTempFile("stubserver", "");
			d.delete();
			d.mkdirs();
			final File dir = d;
			Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { delete(dir); } });
			return d;
		} catch (IOException e) { throw new RuntimeException(e); }
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File x : in) delete(x);
		f.delete();
	}

	// ---------------------------------------------------------------- IM relay

	public static void imPush(String from, String to, String data) {
		try {
			JSONObject m = new JSONObject().put("from", from).put("data", data).put("time", System.currentTimeMillis() / 1000);
			synchronized (LOCK) {
				JSONArray q = imQueues.get(to);
				if (q == null) imQueues.put(to, q = new JSONArray());
				q.put(m);
			}
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	/** Drains the messages queued for user, oldest first. */
	public static JSONArray imPoll(String user) {
		synchronized (LOCK) {
			JSONArray q = imQueues.remove(user);
			return q == null ? new JSONArray() : q;
		}
	}

	// ---------------------------------------------------------------- HTTP

	private static void serve(HttpExchange ex) throws IOException {
		try {
			if (offline) return;
			String path = ex.getRequestURI().getRawPath();
			Req r = new Req();
			parseUrlencoded(ex.getRequestURI().getRawQuery(), r.params);
			byte[] body = read(ex.getRequestBody());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/")) parseMultipart(body, ct, r);
			else if (body.length > 0) parseUrlencoded(new String(body, "UTF-8"), r.params);

			if (path.startsWith("/imgs/")) {
				File f = imgFile(URLDecoder.decode(path.substring(6), "UTF-8"));
				if (f == null) { send(ex, 404, "text/plain", new byte[0]); return; }
				byte[] d = read(new FileInputStream(f));
				send(ex, 200, typeOf(d, f.getName()), d);
				return;
			}
			Object out;
			if (path.equals("/im/send")) {
				imPush(r.p("from"), r.p("to"), r.p("data"));
				out = new JSONObject().put("code", 0).put("time", System.currentTimeMillis() / 1000);
			} else if (path.equals("/im/poll")) {
				out = imPoll(r.p("user"));
			} else if (path.equals("/av/members")) {
				synchronized (LOCK) {
					Set<String> s = rooms.get(r.i("room", -1));
					out = new JSONArray(s == null ? new LinkedHashSet<String>() : s);
				}
			} else {
				r.action = r.p("action");
				out = dispatch(r);
			}
			String text = out.toString();
			String type = out instanceof String ? (text.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8")
					: "application/json; charset=utf-8";
			send(ex, 200, type, text.getBytes("UTF-8"));
		} catch (Exception e) {
			System.err.println("stubserver: " + ex.getRequestURI() + ": " + e);
			send(ex, 200, "application/json; charset=utf-8", fail("server error").toString().getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private static Object dispatch(Req r) throws Exception {
		synchronized (LOCK) {
			Action a = actions.get(r.action);
			if (a == null) return fail("unknown action");
			try {
				Object o = a.handle(r);
				return o == null ? ok("") : o;
			} finally {
				for (File f : r.files) f.delete();
			}
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) { OutputStream os = ex.getResponseBody(); os.write(data); os.close(); }
	}

	private static void parseUrlencoded(String s, Map<String, String> into) throws IOException {
		if (s == null || s.equals("")) return;
		for (String kv : s.split("&")) {
			if (kv.equals("")) continue;
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
			into.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
	}

	/** multipart/form-data: text fields go to params, file parts (any field name) to temp files in order. */
	private static void parseMultipart(byte[] body, String ct, Req r) throws IOException {
		int bi = ct.indexOf("boundary=");
		if (bi < 0) return;
		String b = ct.substring(bi + 9).split(";")[0].trim();
		if (b.startsWith("\"")) b = b.substring(1, b.length() - 1);
		byte[] delim = ("--" + b).getBytes("ISO-8859-1");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int end = next - 2; // CRLF before the next delimiter
			int hEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (hEnd < 0 || hEnd > end) { pos = next; continue; }
			String headers = new String(body, start, hEnd - start, "UTF-8");
			int dataStart = hEnd + 4;
			String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
			if (filename != null) {
				File f = File.createTempFile("part", "", UP_DIR);
				FileOutputStream out = new FileOutputStream(f);
				try { out.write(body, dataStart, Math.max(0, end - dataStart)); } finally { out.close(); }
				r.files.add(f);
			} else if (name != null) {
				r.params.put(name, new String(body, dataStart, Math.max(0, end - dataStart), "UTF-8"));
			}
			pos = next;
		}
	}

	private static String headerParam(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) continue;
			for (String part : line.split(";")) {
				part = part.trim();
				if (part.startsWith(key + "=")) {
					String v = part.substring(key.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	public static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
