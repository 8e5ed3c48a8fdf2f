// Stand-in for the Tencent AV SDK (com.tencent.av.sdk.AVRoomMulti): a room whose members are read from the backend stand-in's record.
package com.tencent.av.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Checks membership with an HTTP GET of the backend's /av/members JSON array for this room id; a
 * non-200 answer, any exception or no matching entry gives null.
 */
public class AVRoomMulti {
	public interface EventListener {
		void onEnterRoomComplete(int result);
		void onExitRoomComplete();
		void onRoomDisconnect(int reason);
		void onEndpointsUpdateInfo(int eventid, String[] updateList);
		void onPrivilegeDiffNotify(int privilege);
		void onSemiAutoRecvCameraVideo(String[] identifierList);
		void onCameraSettingNotify(int width, int height, int fps);
		void onRoomEvent(int type, int subtype, Object data);
	}

	public static class EnterParam {
		int roomId;

		public static class Builder {
			private int roomId;

			public Builder(int roomId) {
				this.roomId = roomId;
			}

			public EnterParam build() {
				EnterParam p = new EnterParam();
				p.roomId = roomId;
				return p;
			}
		}
	}

	private int roomId;

	AVRoomMulti(int roomId) {
		this.roomId = roomId;
	}

	/** Non-null (the identifier) when the backend lists that identifier in this room; runs on the calling thread. */
	public Object getEndpointById(String identifier) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL("http://localhost/av/members?room=" + roomId).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != 200) return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			JSONArray arr = new JSONArray(new String(out.toByteArray(), "UTF-8"));
			for (int i = 0; i < arr.length(); i++) {
				if (arr.optString(i).equals(identifier)) return identifier;
			}
		} catch (Exception e) {
		} finally {
			if (conn != null) conn.disconnect();
		}
		return null;
	}
}
