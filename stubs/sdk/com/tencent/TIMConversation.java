// Stand-in for the Tencent IM SDK (com.tencent.TIMConversation): a local one-to-one chat; sends go through the backend's IM relay.
package com.tencent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TIMConversation {
	private String peer;
	private String owner;
	private ArrayList<TIMMessage> msgs = new ArrayList<TIMMessage>(); // oldest first
	private long unread = 0;

	TIMConversation(TIMConversationType type, String peer, String owner) {
		this.peer = peer;
		this.owner = owner;
	}

	public String getPeer() {
		return peer;
	}

	public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
		msg.self = true;
		msg.sender = owner;
		msg.time = System.currentTimeMillis() / 1000;
		synchronized (this) {
			if (msg.conversation == this) msgs.remove(msg);
			msg.conversation = this;
			msgs.add(msg);
		}
		final String data = msg.data();
		new Thread() {
			public void run() {
				String url = null;
				try {
					url = "http://localhost/im/send?from=" + URLEncoder.encode(owner, "UTF-8")
							+ "&to=" + URLEncoder.encode(peer, "UTF-8")
							+ "&data=" + URLEncoder.encode(data, "UTF-8");
				} catch (java.io.UnsupportedEncodingException e) {
				}
				String result = TIMManager.httpGet(url);
				int code = -1;
				try {
					if (result != null) code = new JSONObject(result).optInt("code", -1);
				} catch (Exception e) {
				}
				final boolean ok = code == 0;
				TIMManager.post(new Runnable() {
					public void run() {
						if (cb == null) return;
						if (ok) cb.onSuccess(msg);
						else cb.onError(6200, "send failed: network error");
					}
				});
			}
		}.start();
	}

	/** Up to count messages older than lastMsg (null = newest), newest first. */
	public void getMessage(int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> cb) {
		final ArrayList<TIMMessage> list = new ArrayList<TIMMessage>();
		synchronized (this) {
			int end = msgs.size();
			if (lastMsg != null) {
				end = msgs.indexOf(lastMsg);
				if (end < 0) {
					end = 0;
					while (end < msgs.size() && msgs.get(end).time < lastMsg.time) end++;
				}
			}
			for (int i = end - 1; i >= 0 && list.size() < count; i--) list.add(msgs.get(i));
		}
		TIMManager.post(new Runnable() {
			public void run() {
				cb.onSuccess(list);
			}
		});
	}

	public synchronized List<TIMMessage> getLastMsgs(long n) {
		ArrayList<TIMMessage> list = new ArrayList<TIMMessage>();
		for (int i = msgs.size() - 1; i >= 0 && list.size() < n; i--) list.add(msgs.get(i));
		return list;
	}

	public synchronized long getUnreadMessageNum() {
		return unread;
	}

	/**
	 * The message argument is ignored and the whole conversation counts as read, unlike the
	 * Tencent SDK, which marks messages read up to the one given.
	 */
	public synchronized void setReadMessage(TIMMessage msg) {
		unread = 0;
	}

	synchronized void receive(TIMMessage msg) {
		msg.conversation = this;
		msgs.add(msg);
		unread++;
	}

	synchronized boolean remove(TIMMessage msg) {
		if (!msgs.remove(msg)) return false;
		msg.conversation = null;
		return true;
	}
}
