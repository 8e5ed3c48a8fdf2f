// Stand-in for the Tencent AV SDK (com.tencent.av.sdk.AVCallback): completion callback of AVContext.start.
package com.tencent.av.sdk;

public interface AVCallback {
	void onComplete(int result, String message);
}
