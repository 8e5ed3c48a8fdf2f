// Stand-in for the Tencent IM SDK (com.tencent.TIMMessage): one message kept in the local (in-memory) store.
package com.tencent;

import java.util.ArrayList;

/**
 * Keeps elements and custom fields in memory; DeleteFromStorage defers to the owning conversation,
 * and data() decodes the first custom element as UTF-8.
 */
public class TIMMessage {
	private ArrayList<TIMElem> elems = new ArrayList<TIMElem>();
	String sender = "";
	boolean self = false;
	long time = 0;
	TIMConversation conversation = null;
	private int customInt = 0;
	private String customStr = "";

	public int addElement(TIMElem elem) {
		if (elem == null) return 1;
		elems.add(elem);
		return 0;
	}

	public TIMElem getElement(int i) {
		if (i < 0 || i >= elems.size()) return null;
		return elems.get(i);
	}

	public long getElementCount() {
		return elems.size();
	}

	public String getSender() {
		return sender;
	}

	public boolean isSelf() {
		return self;
	}

	/** seconds */
	public long timestamp() {
		return time;
	}

	public int getCustomInt() {
		return customInt;
	}

	public void setCustomInt(int value) {
		customInt = value;
	}

	public String getCustomStr() {
		return customStr;
	}

	public void setCustomStr(String value) {
		customStr = value == null ? "" : value;
	}

	public boolean DeleteFromStorage() {
		if (conversation == null) return false;
		return conversation.remove(this);
	}

	String data() {
		for (TIMElem e : elems) {
			if (e instanceof TIMCustomElem) {
				try {
					return new String(((TIMCustomElem) e).getData(), "UTF-8");
				} catch (java.io.UnsupportedEncodingException ex) {
					return "";
				}
			}
		}
		return "";
	}
}
