// Stand-in for the Tencent IM SDK (com.tencent.TIMElemType): the app only sends and reads custom elements.
package com.tencent;

public enum TIMElemType {
	Custom
}
