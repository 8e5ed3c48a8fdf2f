// Stand-in for the Tencent IM SDK (com.tencent.TIMElem): base of message elements.
package com.tencent;

public abstract class TIMElem {
	public abstract TIMElemType getType();
}
