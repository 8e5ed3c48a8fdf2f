// Stand-in for the Tencent AV SDK (com.tencent.av.sdk.AVAudioCtrl): audio switches that only remember their state (no audio).
package com.tencent.av.sdk;

public class AVAudioCtrl {
	private boolean trae = false;
	private boolean mic = false;
	private boolean speaker = false;
	private int outputMode = 0;

	public void startTRAEService() {
		trae = true;
	}

	public void stopTRAEService() {
		trae = false;
	}

	public void enableMic(boolean enable) {
		mic = enable;
	}

	public void enableSpeaker(boolean enable) {
		speaker = enable;
	}

	public void setAudioOutputMode(int mode) {
		outputMode = mode;
	}
}
