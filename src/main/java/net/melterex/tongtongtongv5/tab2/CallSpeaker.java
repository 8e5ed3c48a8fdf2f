/*
 * Runs a voice call screen in which the user joins an audio room numbered by their cached login id
 * and asks the server to bring a translator into it. onCreate starts the AVContext, enters the
 * room and starts a one-second timer. The room listener reports entry and exit to the server and
 * triggers roomCheck, which polls the server's member list to decide whether the translator is
 * present. mState moves between Disconnect, Calling and Connect through setState, which also
 * redraws the controls; tUser, isInTrans and mIntime are shared by the click handler, the timer,
 * the HTTP result handlers and the application-level call-end listener. Network calls run on plain
 * threads and post their results to Handlers, so the results are handled on the thread that
 * created each Handler.
 */
package net.melterex.tongtongtongv5.tab2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.TIMManager;
import com.tencent.av.sdk.AVCallback;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVRoomMulti;

import java.util.Timer;
import java.util.TimerTask;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.LocationApplication;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.Dot;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallSpeaker extends BaseActivity {
	/**
	 * Seconds that Calling may last. It is compared with whole seconds since mIntime, so the first
	 * tick whose elapsed time is 31 s or more ends the attempt.
	 */
	public final static int CALL_EXPRE_TIME = 30;
	/**
	 * Number of one-second timer ticks between member-list polls; roomPin counts them, so
	 * roomCheck runs about every 5 seconds.
	 */
	public final static int ROOM_CHECK_TIME = 5;
	AVContext mAVContext = null;
	/**
	 * The user's cached login_id. It is used both as the AV room number and as room_id in every
	 * server request, and callEnd matches against it.
	 */
	int appRoomId;
	/**
	 * Start time in milliseconds. sendTrans sets it when a request goes out, and roomCheck sets it
	 * again when the translator first appears, so the timer measures ringing time and then talk
	 * time. It stays 0 until the first request, and the timeout check skips that case.
	 */
	long mIntime;
	AVRoomMulti.EnterParam.Builder mParam = null;
	/**
	 * Chosen or detected translator as JSON with phone, name and img. When it is null, the server
	 * picks one and roomCheck accepts any member whose phone starts with "trans".
	 */
	JSONObject tUser = null;
	/**
	 * True means audio output mode 0 and false means mode 1. It starts true to match the mode 0
	 * that is set after entering the room.
	 */
	boolean mIsInCall = true;

	AVRoomMulti.EventListener delegate = new AVRoomMulti.EventListener() {
		@Override
		public void onCameraSettingNotify(int arg0, int arg1, int arg2) {
		}

		@Override
		public void onEndpointsUpdateInfo(int event, String[] identifierList) {
			// Any endpoint change polls the member list at once instead of waiting for the next
			// fifth tick.
			roomCheck();
		}

		@Override
		public void onEnterRoomComplete(int result) {
			System.out.println("ENTER ROOM");
			// Registers this user with the server before the audio setup.
			enterRoom();
			// Mic, speaker and output mode are applied 100 ms later through a Handler, not inside
			// the callback.
			Handler hand = new Handler() {
				public void handleMessage(Message msg) {
					mAVContext.getAudioCtrl().enableMic(true);
					mAVContext.getAudioCtrl().enableSpeaker(true);
					mAVContext.getAudioCtrl().setAudioOutputMode(0);
				}
			};
			hand.sendEmptyMessageDelayed(0, 100);
			roomCheck();
		}

		@Override
		public void onExitRoomComplete() {
			System.out.println("EXIT ROOM");
			// Tells the server this user left, resets the UI, then calls onBackPressed, which
			// finishes the screen only once getRoom() no longer returns a room.
			exitRoom();
			setState(Call.State.Disconnect);
			onBackPressed();
		}

		@Override
		public void onPrivilegeDiffNotify(int arg0) {
			System.out.println("onPrivilegeDiffNotify" + arg0);
		}

		@Override
		public void onRoomDisconnect(int arg0) {
			System.out.println("EXIT ROOM");
			setState(Call.State.Disconnect);
			onBackPressed();
		}

		@Override
		public void onRoomEvent(int arg0, int arg1, Object arg2) {
			System.out.println("onRoomEvent:" + arg0 + ":" + arg1 + ":" + arg2.toString());
		}

		public void onSemiAutoRecvCameraVideo(String[] identifiers) {
		}
	};

	public interface CallEndListner {
		public void callEnd(int room_id, String translator);
	}

	/**
	 * Tick counter for ROOM_CHECK_TIME, reset to 0 at each poll.
	 */
	int roomPin = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for the whole call.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.tab2_call_trans);
		vDot = (Dot) findViewById(R.id.dot);
		View.OnClickListener onClick = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_close:
					onBackPressed();
					break;
				case R.id.btn_sound:
					// Switches output mode and the two icons together so that mIsInCall, the audio
					// mode and the UI stay in step.
					if (mIsInCall) {
						mAVContext.getAudioCtrl().setAudioOutputMode(1);
						findViewById(R.id.btn_sound).setBackgroundResource(R.drawable.style_btn_send_code);
						findViewById(R.id.ic_sound).setBackgroundResource(R.drawable.ic_sr);
						mIsInCall = false;
					} else {
						mAVContext.getAudioCtrl().setAudioOutputMode(0);
						findViewById(R.id.btn_sound).setBackgroundResource(R.drawable.r_m);
						findViewById(R.id.ic_sound).setBackgroundResource(R.drawable.ic_sw);
						mIsInCall = true;
					}
					break;
				// In Calling, hangs up by telling the server and leaves the AV room only when no
				// specific translator was requested. In Connect, with a chosen translator, it only
				// notifies the server while that translator's endpoint is still in the room and
				// otherwise leaves. With no translator it does both. In Disconnect, it starts a
				// new request.
				case R.id.btn_call:
					AVRoomMulti room = mAVContext.getRoom();
					if ((mState == Call.State.Calling) || (mState == Call.State.Connect)) {
						if (mState == Call.State.Calling) {
							transEnd();
							setState(Call.State.Disconnect);
							if (tUser == null) {
								mAVContext.exitRoom();
							}
						} else if (mState == Call.State.Connect) {
							if (tUser != null) {
								try {
									if (room.getEndpointById(tUser.getString("phone")) != null) {
										transEnd();
									} else {
										mAVContext.exitRoom();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								transEnd();
								mAVContext.exitRoom();
							}
						}
					} else if (mState == Call.State.Disconnect) {
						// Calling is shown before the request returns; sendTrans moves back to
						// Disconnect on failure.
						setState(Call.State.Calling);
						sendTrans();
					}
					break;
				case R.id.btn_trans_select:
					// The translator can be changed only while disconnected. The current choice is
					// handed to TranslatorList through MainActivity.params under the "translator"
					// key.
					if (mState == Call.State.Disconnect) {
						Intent intent = new Intent(CallSpeaker.this, TranslatorList.class);
						intent.putExtra("type", "call");
						if (tUser != null) {
							MainActivity.params(CallSpeaker.this).put("translator", tUser);
							intent.putExtra("data_key", "translator");
						}
						startActivity(intent);
					}
					break;
				}
			}
		};
		findViewById(R.id.btn_close).setOnClickListener(onClick);
		findViewById(R.id.btn_sound).setOnClickListener(onClick);
		findViewById(R.id.btn_call).setOnClickListener(onClick);
		findViewById(R.id.btn_trans_select).setOnClickListener(onClick);
		// The logged-in user string is the AV identifier, and enterRoom and exitRoom send the same
		// string to the server as phone.
		AVContext.StartParam param = new AVContext.StartParam();
		param.sdkAppId = Integer.parseInt("0000000000");
		param.accountType = "0000";
		param.appIdAt3rd = "0000000000";
		param.identifier = TIMManager.getInstance().getLoginUser();
		appRoomId = Cache.getInt(this, "login_id");
		mParam = new AVRoomMulti.EnterParam.Builder(appRoomId);

		mAVContext = AVContext.createInstance(this, false);
		// The room is entered only after start reports 0. Any other result closes the screen,
		// because onBackPressed finds no room.
		mAVContext.start(param, new AVCallback() {
			public void onComplete(int result, String message) {
				if (result == 0) {
					System.out.println("start context success");
					mAVContext.getAudioCtrl().startTRAEService();
					mAVContext.enterRoom(delegate, mParam.build());
				} else {
					System.out.println("start context error");
					onBackPressed();
				}
			}
		});
		((LocationApplication) getApplication()).setCallendListner(new Call.CallEndListner() {
			@Override
			public void callEnd(int room_id, String translator) {
				System.out.println("callEndListner:" + room_id + ";translator:" + translator);
				if (room_id == appRoomId) {
					if ((mAVContext != null) && (mAVContext.getRoom() != null)) {
						setState(Call.State.Disconnect);
						if (!isInTrans) {
							isInTrans = true;
							((TextView) findViewById(R.id.tv_state)).setText(R.string.call_state_buy);
						}
					} else {
						Toast.makeText(CallSpeaker.this, R.string.call_state_disconnect, 2000).show();
						onBackPressed();
					}
				}

			}
		});
		// Starts in Disconnect. tv_state is then cleared, so the first screen shows no status
		// text.
		setState(Call.State.Disconnect);
		((TextView) findViewById(R.id.tv_state)).setText("");
		// Lets TranslatorList find the selection listener; onDestroy removes it.
		MainActivity.params(this).put("translator_list_listner", transSelectListner);
		start();
	}

	private boolean isInTrans;

	/**
	 * Requests a translator through call_trans, adding r_phone when one was chosen. On code 0, it
	 * stores and shows the returned translator and stays in Calling; any other code returns to
	 * Disconnect. A non-empty message is shown as a toast in both cases.
	 */
	private void sendTrans() {
		mIntime = System.currentTimeMillis();
		// Clearing the flag makes the next roomCheck that finds the translator count as a new
		// connection and restart mIntime.
		isInTrans = false;
		final Handler hand = new Handler() {
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				// The literal ERROR_NETWORK result marks a failed request, and it is checked
				// before JSON parsing.
				if (result.equals("ERROR_NETWORK")) {
					setState(Call.State.Disconnect);
					Toast.makeText(CallSpeaker.this, R.string.more_net, 2000).show();
				} else {
					try {
						JSONObject re = new JSONObject(result);
						if (re.getInt("code") == 0) {
							tUser = re.getJSONObject("translator");
							setUser(tUser);
							setState(Call.State.Calling);
						} else {
							setState(Call.State.Disconnect);
						}
						if (!re.getString("message").equals("")) {
							Toast.makeText(CallSpeaker.this, re.getString("message"), 2000).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread() {
			public void run() {
				String url = "http://api.example/client.php" + "?action=call_trans" + "&token=" + Cache.getString(CallSpeaker.this, "login_token");
				url += "&room_id=" + appRoomId;
				try {
					if (tUser != null) {
						url += "&r_phone=" + tUser.getString("phone");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String result = Http.requestGet(url, false);
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Sends call_end without reading the reply. Any state change is left to the caller.
	 */
	private void transEnd() {
		new Thread() {
			public void run() {
				String url = "http://api.example/client.php" + "?action=call_end" + "&token=" + Cache.getString(CallSpeaker.this, "login_token");
				url += "&room_id=" + appRoomId;
				try {
					if (tUser != null) {
						url += "&r_phone=" + tUser.getString("phone");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Http.requestGet(url, false);
			}
		}.start();
	}

	/**
	 * Selecting in the list only records and displays the translator; no call starts until
	 * btn_call is pressed.
	 */
	TranslatorList.TranslatorListListner transSelectListner = new TranslatorList.TranslatorListListner() {

		@Override
		public void onSelect(JSONObject t) {
			tUser = t;
			setUser(tUser);
		}
	};

	/**
	 * A null user shows the default image, the default name and the memo. Otherwise it loads img
	 * through Api.GET_IMG_ROOT and the name. If a key is missing, the exception is printed and the
	 * views after it keep their old content.
	 */
	private void setUser(JSONObject user) {
		tUser = user;
		if (tUser == null) {
			((NetImageView) findViewById(R.id.image)).setImageResource(R.drawable.img_trans);
			((TextView) findViewById(R.id.tv_name)).setText(R.string.t2_trans_rebo);
			findViewById(R.id.tv_memo).setVisibility(View.VISIBLE);
		} else {
			try {
				((NetImageView) findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(tUser.getString("img")));
				((TextView) findViewById(R.id.tv_name)).setText(tUser.getString("name"));
				findViewById(R.id.tv_memo).setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Polls only while inside an AV room. A network error shows a toast and leaves the room.
	 */
	private void roomCheck() {
		if (mAVContext != null) {
			AVRoomMulti room = mAVContext.getRoom();
			if (room != null) {
				final Handler hand = new Handler() {
					public void handleMessage(Message msg) {
						String result = (String) msg.obj;
						if (result.equals("ERROR_NETWORK")) {
							Toast.makeText(CallSpeaker.this, R.string.more_net, 2000).show();
							if ((mAVContext != null) && (mAVContext.getRoom() != null)) {
								mAVContext.exitRoom();
							}
						} else {
							try {
								JSONArray arr = new JSONArray(result);
								boolean userIn = false;
								// With a chosen translator, the entry whose phone matches
								// refreshes name and img. Without one, the last member whose phone
								// starts with "trans" becomes tUser.
								for (int i = 0; i < arr.length(); i++) {
									if (tUser != null) {
										if (arr.getJSONObject(i).getString("phone").equals(tUser.getString("phone"))) {
											userIn = true;
											if (tUser == null) {
												tUser = new JSONObject();
											}
											tUser.put("phone", arr.getJSONObject(i).getString("phone"));
											tUser.put("name", arr.getJSONObject(i).getString("name"));
											tUser.put("img", arr.getJSONObject(i).getString("img"));
										}
									} else {
										// with no chosen translator, any member whose id starts with "trans" counts
										if (arr.getJSONObject(i).getString("phone").startsWith("trans")) {
											userIn = true;
											if (tUser == null) {
												tUser = new JSONObject();
											}
											tUser.put("phone", arr.getJSONObject(i).getString("phone"));
											tUser.put("name", arr.getJSONObject(i).getString("name"));
											tUser.put("img", arr.getJSONObject(i).getString("img"));
										}
									}
								}
								// When not disconnected, the first sighting sets isInTrans,
								// restarts mIntime from zero and shows the translator, and every
								// sighting keeps the state at Connect. For example, if the
								// translator disappears while in Connect with isInTrans true, the
								// state becomes Disconnect. While Calling with isInTrans false,
								// nothing changes and the timer timeout applies.
								if (mState != Call.State.Disconnect) {
									if (userIn) {
										if (!isInTrans) {
											isInTrans = true;
											mIntime = System.currentTimeMillis();
											setUser(tUser);
										}
										setState(Call.State.Connect);
									} else {
										if (isInTrans) {
											if (mState != Call.State.Calling) {
												setState(Call.State.Disconnect);
											}
											isInTrans = false;
										}
									}
								} else {
									// Once disconnected, the flag is cleared, so a later sighting
									// after a new request starts a fresh talk timer.
									if (isInTrans) {
										isInTrans = false;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				};
				new Thread() {
					public void run() {
						String url = "http://api.example/client.php" + "?action=room_list" + "&token=" + Cache.getString(CallSpeaker.this, "login_token");
						url += "&room_id=" + appRoomId;
						String result = Http.requestGet(url, false);
						Message msg = new Message();
						msg.obj = result;
						hand.sendMessage(msg);
					}
				}.start();
			}
		}
	}

	TimerTask task;
	Timer timer;

	/**
	 * Cancels any previous timer first, so repeated calls never stack ticks. The daemon Timer
	 * fires every second after a one-second delay, and its task only posts to the Handler.
	 */
	public void start() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if (this.task != null) {
			this.task.cancel();
			this.task = null;
		}
		final Handler hand = new Handler() {
			public void handleMessage(Message msg) {
				if (mAVContext != null) {
					// In Connect, tv_sec shows the elapsed seconds formatted by
					// StringUtil.timeFormat. In Calling, the elapsed time is checked against
					// CALL_EXPRE_TIME.
					long time = System.currentTimeMillis() - mIntime;
					if (mState == Call.State.Connect) {
						String timeText = StringUtil.timeFormat(CallSpeaker.this, time / 1000);
						((TextView) findViewById(R.id.tv_sec)).setText(timeText);
					} else if ((mState == Call.State.Calling) && (mIntime > 0)) {
						time = time / 1000;
						// Example: with mIntime at t0, a tick at t0 + 31.2 s gives 31, which is
						// more than 30, so the attempt ends.
						if (time > CALL_EXPRE_TIME) {
							System.out.println("call end:" + time);
							// setState writes the disconnect text, so the timeout text must be set
							// after it to stay visible.
							setState(Call.State.Disconnect);
							((TextView) findViewById(R.id.tv_state)).setText(R.string.call_state_timeout);
							transEnd();
						}
					}
					// Counts on every tick in every state, as long as the context exists.
					roomPin++;
					if (roomPin >= ROOM_CHECK_TIME) {
						roomPin = 0;
						roomCheck();
					}
				}
			}
		};
		this.task = new TimerTask() {
			public void run() {
				hand.sendEmptyMessage(0);
			}
		};
		this.timer = new Timer(true);
		this.timer.schedule(this.task, 1000L, 1000L);
	}

	public void stop() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if (this.task != null) {
			this.task.cancel();
			this.task = null;
		}
	}

	/**
	 * Stores the state and redraws. vDot is stopped first, so only Calling restarts the animation.
	 */
	private void setState(Call.State s) {
		mState = s;
		vDot.stop();
		if (s == Call.State.Connect) {
			((TextView) findViewById(R.id.tv_state)).setText(R.string.call_state_connect);
			vDot.setVisibility(View.GONE);
			findViewById(R.id.tv_sec).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_call).setBackgroundResource(R.drawable.r_red);
			findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_ch);
			((TextView) findViewById(R.id.tv_call)).setText(R.string.hang_up);
			findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
		} else if (s == Call.State.Calling) {
			((TextView) findViewById(R.id.tv_state)).setText(R.string.call_state_calling);
			vDot.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_sec).setVisibility(View.GONE);
			findViewById(R.id.btn_call).setBackgroundResource(R.drawable.r_red);
			findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_ch);
			((TextView) findViewById(R.id.tv_call)).setText(R.string.hang_up);
			vDot.start();
			findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
		} else if (s == Call.State.Disconnect) {
			((TextView) findViewById(R.id.tv_state)).setText(R.string.call_state_disconnect);
			vDot.setVisibility(View.GONE);
			// tv_sec stays visible after disconnecting and still shows the last talk time.
			findViewById(R.id.tv_sec).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_call).setBackgroundResource(R.drawable.style_btn_login);
			findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_cv);
			((TextView) findViewById(R.id.tv_call)).setText(R.string.call);
			findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
		}
	}

	Dot vDot;

	/**
	 * Reports entry through room_enter. A network error or a non-zero code leaves the AV room,
	 * which leads to onExitRoomComplete. A non-empty message is shown as a toast.
	 */
	private void enterRoom() {
		final Handler hand = new Handler() {
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				if (result.equals("ERROR_NETWORK")) {
					Toast.makeText(CallSpeaker.this, R.string.more_net, 2000).show();
					if ((mAVContext != null) && (mAVContext.getRoom() != null)) {
						mAVContext.exitRoom();
					}
				} else {
					try {
						JSONObject re = new JSONObject(result);
						if (re.getInt("code") != 0) {
							if ((mAVContext != null) && (mAVContext.getRoom() != null)) {
								mAVContext.exitRoom();
							}
						}
						if (!re.getString("message").equals("")) {
							Toast.makeText(CallSpeaker.this, re.getString("message"), 2000).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread() {
			public void run() {
				String url = "http://api.example/client.php" + "?action=room_enter" + "&token=" + Cache.getString(CallSpeaker.this, "login_token");
				url += "&room_id=" + appRoomId;
				url += "&phone=" + TIMManager.getInstance().getLoginUser();
				String result = Http.requestGet(url, false);
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Sends room_exit without reading the reply.
	 */
	private void exitRoom() {
		new Thread() {
			public void run() {
				String url = "http://api.example/client.php" + "?action=room_exit" + "&token=" + Cache.getString(CallSpeaker.this, "login_token");
				url += "&room_id=" + appRoomId;
				url += "&phone=" + TIMManager.getInstance().getLoginUser();
				Http.requestGet(url, false);
			}
		}.start();
	}

	private Call.State mState = Call.State.Disconnect;

	/**
	 * While in a room, this only leaves it; the exit callback calls this again, and the screen
	 * finishes once there is no room.
	 */
	@Override
	public void onBackPressed() {
		if ((mAVContext != null) && (mAVContext.getRoom() != null)) {
			mAVContext.exitRoom();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Stops the audio service, then the context, then destroys it. Setting the field to null makes
	 * pending handlers skip their work. The timer, the call-end listener and the selection
	 * listener are then released.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (this.mAVContext != null) {
			this.mAVContext.getAudioCtrl().stopTRAEService();
			this.mAVContext.stop();
			this.mAVContext.destroy();
			this.mAVContext = null;
		}
		vDot.stop();
		stop();
		((LocationApplication) getApplication()).setCallendListner(null);
		MainActivity.params(this).remove("translator_list_listner");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
