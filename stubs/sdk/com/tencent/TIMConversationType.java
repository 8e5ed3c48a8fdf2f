// Stand-in for the Tencent IM SDK (com.tencent.TIMConversationType): only one-to-one chats are used.
package com.tencent;

public enum TIMConversationType {
	C2C
}
