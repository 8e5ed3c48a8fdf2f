// Stand-in for the backend's comment actions: comment_list (15 a page, newest first), comment_like (counted per comment, once per login token), comment_write (multipart; photos stored under /imgs/ with a thumbnail each).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class Comments {

	static final int PAGE = 15;
	static final int MIN_TEXT = 10;
	static final int MAX_IMAGE = 5;
	static final int THUMB = 160;

	static class Comment {
		int id, storeId, like;
		/** The writer when a user of the stand-in wrote it (profile read at list time), else the seed's author. */
		String phone;
		String name = "", img = "", sex = "M";
		String content, memo;
		final List<String> icon = new ArrayList<String>();
		/** {thum, img} paths under /imgs/. */
		final List<String[]> images = new ArrayList<String[]>();
		final Set<String> likers = new HashSet<String>();
	}

	/** All comments, newest first. */
	private static final List<Comment> comments = new ArrayList<Comment>();
	private static int nextId = 1;

	static void register() {
		try {
			JSONArray seed = new JSONObject(new String(Backend.read(new java.io.FileInputStream(new File(Backend.DIR, "comments.json"))), "UTF-8"))
					.getJSONArray("comments");
			// the file lists them oldest first
			for (int i = 0; i < seed.length(); i++) {
				JSONObject o = seed.getJSONObject(i);
				Comment c = new Comment();
				c.id = nextId++;
				c.storeId = o.getInt("store_id");
				c.name = o.getString("name");
				c.img = o.optString("img", "");
				Backend.placeholder(c.img, 80, 80);
				c.sex = o.optString("sex", "M");
				c.content = o.getString("content");
				c.memo = o.getString("date");
				c.like = o.optInt("like", 0);
				JSONArray icon = o.optJSONArray("icon");
				for (int j = 0; icon != null && j < icon.length(); j++) c.icon.add(icon.getString(j));
				JSONArray imgs = o.optJSONArray("images");
				for (int j = 0; imgs != null && j < imgs.length(); j++) {
					Backend.placeholder(imgs.getString(j), 320, 240);
					c.images.add(new String[]{imgs.getString(j), imgs.getString(j)});
				}
				comments.add(0, c);
			}
		} catch (Exception e) {
			throw new RuntimeException("comments.json", e);
		}
		Backend.Action a = new Backend.Action() {
			public Object handle(Backend.Req r) throws Exception { return action(r); }
		};
		Backend.on("comment_list", a);
		Backend.on("comment_like", a);
		Backend.on("comment_write", a);
	}

	/** Number of comments on a store (store_view's cnt_comment). */
	public static int count(int storeId) {
		synchronized (Backend.LOCK) {
			int n = 0;
			for (Comment c : comments) if (c.storeId == storeId) n++;
			return n;
		}
	}

	/** Test hook: a store's comments, newest first, as comment_list rows (all pages). */
	public static List<JSONObject> of(int storeId) {
		synchronized (Backend.LOCK) {
			List<JSONObject> out = new ArrayList<JSONObject>();
			try {
				for (Comment c : comments) if (c.storeId == storeId) out.add(row(c));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return out;
		}
	}

	private static Object action(Backend.Req r) throws Exception {
		String act = r.action;
		int storeId = r.i("store_id", 0);

		if (act.equals("comment_list")) {
			int page = Math.max(1, r.i("page", 1));
			JSONArray arr = new JSONArray();
			int n = 0;
			for (Comment c : comments) {
				if (c.storeId != storeId) continue;
				if (n >= (page - 1) * PAGE && n < page * PAGE) arr.put(row(c));
				n++;
			}
			return arr;
		}
		if (act.equals("comment_like")) {
			Comment c = byId(r.i("comment_id", 0));
			if (c == null || c.storeId != storeId) return Backend.fail("No such comment");
			// logged out the app sends an empty token: those likes are kept once per device by the app only
			if (r.p("token").equals("") || c.likers.add(r.p("token"))) c.like++;
			return Backend.ok("").put("like", c.like);
		}
		if (act.equals("comment_write")) {
			Backend.User u = r.user();
			if (u == null) return Backend.fail("Please log in");
			if (storeId <= 0) return Backend.fail("No such store");
			String content = r.p("content").trim();
			if (content.length() < MIN_TEXT) return Backend.fail("Please write at least " + MIN_TEXT + " characters");
			if (r.files.size() > MAX_IMAGE) return Backend.fail("At most " + MAX_IMAGE + " photos");
			Comment c = new Comment();
			for (File f : r.files) {
				String img = Backend.saveFile(f, null);
				c.images.add(new String[]{thumb(Backend.imgFile(img), img), img});
			}
			c.id = nextId++;
			c.storeId = storeId;
			c.phone = u.phone;
			c.content = content;
			c.memo = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			comments.add(0, c);
			return Backend.ok("Your comment has been posted.");
		}
		return Backend.fail("unknown action");
	}

	private static Comment byId(int id) {
		for (Comment c : comments) if (c.id == id) return c;
		return null;
	}

	private static JSONObject row(Comment c) throws Exception {
		String name = c.name, img = c.img, sex = c.sex;
		Backend.User u = c.phone == null ? null : Backend.userByPhone(c.phone);
		if (u != null) {
			name = u.name;
			img = u.img;
			sex = u.sex;
		}
		JSONArray images = new JSONArray();
		for (String[] i : c.images) {
			images.put(new JSONObject().put("thum", i[0]).put("img", i[1]).put("title", "").put("subtitle", ""));
		}
		return new JSONObject().put("id", c.id).put("name", name).put("memo", c.memo).put("img", img)
				.put("sex", sex).put("content", c.content).put("like", c.like).put("icon", new JSONArray(c.icon))
				.put("images", images);
	}

	/** A copy at most THUMB px wide beside the uploads; the photo itself when it can't be decoded. */
	private static String thumb(File f, String img) {
		try {
			BufferedImage src = ImageIO.read(f);
			if (src == null) return img;
			int w = Math.min(THUMB, src.getWidth());
			int h = Math.max(1, src.getHeight() * w / src.getWidth());
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = t.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			File tmp = File.createTempFile("thum", ".png", Backend.UP_DIR);
			try {
				ImageIO.write(t, "png", tmp);
				return Backend.saveFile(tmp, "png");
			} finally {
				tmp.delete();
			}
		} catch (Exception e) {
			return img;
		}
	}
}
