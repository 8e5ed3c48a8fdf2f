// Stand-in for the Tencent IM SDK (com.tencent.TIMValueCallBack): result callback with a value.
package com.tencent;

public interface TIMValueCallBack<T> {
	void onSuccess(T data);
	void onError(int code, String desc);
}
