// Stand-in for the Tencent IM SDK (com.tencent.TIMCustomElem): an element carrying the app's own bytes (JSON text).
package com.tencent;

public class TIMCustomElem extends TIMElem {
	private byte[] data = new byte[0];

	@Override
	public TIMElemType getType() {
		return TIMElemType.Custom;
	}

	public void setData(byte[] data) {
		this.data = data == null ? new byte[0] : data;
	}

	public byte[] getData() {
		return data;
	}
}
