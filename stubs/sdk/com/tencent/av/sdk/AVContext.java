// Stand-in for the Tencent AV SDK (com.tencent.av.sdk.AVContext): no media; start and room enter/exit just succeed on the main thread.
package com.tencent.av.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps one audio control and at most one room; start, enterRoom and exitRoom post their success
 * callbacks to the main-thread Handler.
 */
public class AVContext {
	public static class StartParam {
		public int sdkAppId;
		public String accountType;
		public String appIdAt3rd;
		public String identifier;
	}

	private Handler handler = new Handler(Looper.getMainLooper());
	private AVAudioCtrl audioCtrl = new AVAudioCtrl();
	private AVRoomMulti room = null;
	private AVRoomMulti.EventListener listener = null;

	public static AVContext createInstance(Context context, boolean isTest) {
		return new AVContext();
	}

	public void start(StartParam param, final AVCallback cb) {
		handler.post(new Runnable() {
			public void run() {
				cb.onComplete(0, "");
			}
		});
	}

	public AVAudioCtrl getAudioCtrl() {
		return audioCtrl;
	}

	public int enterRoom(final AVRoomMulti.EventListener l, AVRoomMulti.EnterParam param) {
		listener = l;
		room = new AVRoomMulti(param.roomId);
		handler.post(new Runnable() {
			public void run() {
				l.onEnterRoomComplete(0);
			}
		});
		return 0;
	}

	public AVRoomMulti getRoom() {
		return room;
	}

	public int exitRoom() {
		if (room == null) return 1;
		room = null;
		final AVRoomMulti.EventListener l = listener;
		handler.post(new Runnable() {
			public void run() {
				if (l != null) l.onExitRoomComplete();
			}
		});
		return 0;
	}

	public void stop() {
	}

	public void destroy() {
	}
}
