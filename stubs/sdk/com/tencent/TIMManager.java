// Stand-in for the Tencent IM SDK (com.tencent.TIMManager): keeps conversations locally and relays through the backend stand-in.
package com.tencent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TIMManager {
	static final int POLL_INTERVAL = 500;
	private static TIMManager instance = new TIMManager();
	private static Handler mainHandler;

	private Context context;
	private volatile String user = "";
	private volatile int pollGen = 0;
	private CopyOnWriteArrayList<TIMMessageListener> listeners = new CopyOnWriteArrayList<TIMMessageListener>();
	// identifier -> (peer -> conversation)
	private HashMap<String, LinkedHashMap<String, TIMConversation>> stores = new HashMap<String, LinkedHashMap<String, TIMConversation>>();

	public static TIMManager getInstance() {
		return instance;
	}

	/** Called once per app process: starts from a clean state (no login, listeners or local messages). */
	public synchronized void init(Context context) {
		this.context = context;
		pollGen++;
		user = "";
		listeners.clear();
		stores.clear();
	}

	/**
	 * The sdkAppId and userSig arguments are ignored and login always succeeds, unlike the Tencent
	 * SDK, which checks the signature with its servers and can report an error.
	 */
	public void login(int sdkAppId, TIMUser user, String userSig, final TIMCallBack cb) {
		final String id = user.getIdentifier() == null ? "" : user.getIdentifier();
		this.user = id;
		startPoll(id);
		post(new Runnable() {
			public void run() {
				if (cb != null) cb.onSuccess();
			}
		});
	}

	/**
	 * Logout always succeeds here; it only stops the current poll loop by bumping pollGen and
	 * clears the user.
	 */
	public void logout(final TIMCallBack cb) {
		pollGen++;
		user = "";
		post(new Runnable() {
			public void run() {
				if (cb != null) cb.onSuccess();
			}
		});
	}

	public String getLoginUser() {
		return user;
	}

	public void addMessageListener(TIMMessageListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void removeMessageListener(TIMMessageListener listener) {
		listeners.remove(listener);
	}

	public TIMConversation getConversation(TIMConversationType type, String peer) {
		return conversation(user, type, peer);
	}

	public synchronized long getConversationCount() {
		return store(user).size();
	}

	public synchronized TIMConversation getConversationByIndex(long index) {
		ArrayList<TIMConversation> list = new ArrayList<TIMConversation>(store(user).values());
		if (index < 0 || index >= list.size()) return null;
		return list.get((int) index);
	}

	public synchronized boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
		return store(user).remove(peer) != null;
	}

	private synchronized TIMConversation conversation(String owner, TIMConversationType type, String peer) {
		if (peer == null) peer = "";
		LinkedHashMap<String, TIMConversation> store = store(owner);
		TIMConversation conv = store.get(peer);
		if (conv == null) {
			conv = new TIMConversation(type, peer, owner);
			store.put(peer, conv);
		}
		return conv;
	}

	private LinkedHashMap<String, TIMConversation> store(String owner) {
		LinkedHashMap<String, TIMConversation> store = stores.get(owner);
		if (store == null) {
			store = new LinkedHashMap<String, TIMConversation>();
			stores.put(owner, store);
		}
		return store;
	}

	/**
	 * Incoming messages come from asking the backend every POLL_INTERVAL ms on a daemon thread,
	 * rather than being pushed over the Tencent SDK's own connection.
	 */
	private void startPoll(final String id) {
		final int gen = ++pollGen;
		Thread t = new Thread("TIMManager-poll") {
			public void run() {
				while (pollGen == gen) {
					String result = null;
					try {
						result = httpGet("http://localhost/im/poll?user=" + URLEncoder.encode(id, "UTF-8"));
					} catch (java.io.UnsupportedEncodingException e) {
					}
					if (result != null && pollGen == gen) deliver(gen, id, result);
					try {
						Thread.sleep(POLL_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void deliver(final int gen, final String id, String result) {
		final ArrayList<TIMMessage> msgs = new ArrayList<TIMMessage>();
		try {
			JSONArray arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject row = arr.getJSONObject(i);
				TIMMessage msg = new TIMMessage();
				msg.sender = row.optString("from", "");
				msg.self = false;
				msg.time = row.optLong("time", System.currentTimeMillis() / 1000);
				TIMCustomElem elem = new TIMCustomElem();
				elem.setData(row.optString("data", "").getBytes("UTF-8"));
				msg.addElement(elem);
				msgs.add(msg);
			}
		} catch (Exception e) {
			return;
		}
		if (msgs.size() == 0) return;
		post(new Runnable() {
			public void run() {
				if (pollGen != gen) return; // logged out (or re-initialised) meanwhile
				for (TIMMessage msg : msgs) {
					conversation(id, TIMConversationType.C2C, msg.sender).receive(msg);
				}
				for (TIMMessageListener l : listeners) {
					l.onNewMessages(new ArrayList<TIMMessage>(msgs));
				}
			}
		});
	}

	static void post(Runnable r) {
		synchronized (TIMManager.class) {
			if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(r);
	}

	/** GET the url; the body, or null on any failure. */
	static String httpGet(String url) {
		if (url == null) return null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != 200) return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
