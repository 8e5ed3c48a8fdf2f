/*
 * Logs a user in with a phone number and a verification code requested from the server. Both
 * requests run on a background thread through request and come back to a main-thread Handler,
 * where result shows any server message and yields the parsed JSON or null. mBusy blocks a second
 * request while one is pending, and mWait drives a once-per-second countdown on the send button
 * after a code is sent. On success the returned profile fields go into Cache, the IM SDK login
 * starts, a pending action stored under the intent's data_key is re-run, and the screen closes
 * through back handling; logout clears the same keys.
 */
package net.melterex.tongtongtongv5;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;

import java.net.URLEncoder;

import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.Tim;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	/**
	 * Base URL; each call appends an action name and its query parameters.
	 */
	static final String API = "http://v5.app-backend.example/client.php?action=";
	EditText vPhone, vCode;
	Button vSendCode;
	/**
	 * Seconds left before another code may be requested; 0 means the send button is usable.
	 */
	int mWait = 0;
	/**
	 * Set while a request is pending and cleared in each Handler; it is shared, so a pending code
	 * request also blocks login and a double tap sends only one request.
	 */
	boolean mBusy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Navigation vNav = (Navigation) findViewById(R.id.navigation);
		vNav.title.setText(R.string.login);
		vPhone = (EditText) findViewById(R.id.input_phone);
		vCode = (EditText) findViewById(R.id.input_pw);
		vSendCode = (Button) findViewById(R.id.btn_send_code);

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_send_code:
					sendCode();
					break;
				case R.id.btn_login:
					login();
					break;
				case R.id.btn_lisens:
					JSONObject obj = new JSONObject();
					try {
						obj.put("type", "web");
						obj.put("url", "http://backend.example/client.php?action=url_my_tiaokuan");
						obj.put("title", getString(R.string.login_lisens));
						startLink(LoginActivity.this, obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		vSendCode.setOnClickListener(onClick);
		findViewById(R.id.btn_login).setOnClickListener(onClick);
		findViewById(R.id.btn_lisens).setOnClickListener(onClick);
	}

	private String enc(String s) {
		try {
			// Encodes user input so characters such as '+' or '&' in the phone or code can't break
			// the query string.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	//发送验证码，成功后60秒内不能重发
	private void sendCode() {
		final String phone = vPhone.getText().toString().trim();
		if (phone.equals("")) {
			Toast.makeText(this, R.string.login_phone, 2000).show();
			return;
		}
		// Taps are ignored while the countdown runs or another request is pending.
		if (mWait > 0 || mBusy) return;
		mBusy = true;
		// Created on the main thread, so handleMessage runs there and may update views and show
		// Toasts.
		final Handler hand = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mBusy = false;
				JSONObject re = result(msg);
				if (re != null && re.optInt("code", 1) == 0) {
					// Only a response with code 0 starts the wait; a missing code defaults to 1
					// and counts as failure.
					mWait = 60;
					countDown();
				}
			}
		};
		request(API + "login_send_code&token=" + Device.deviceId(this) + "&phone=" + enc(phone), hand);
	}

	//在子线程里GET，结果交给hand
	private void request(final String url, final Handler hand) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Http returns either the response body or ERROR_NETWORK here, which result checks
				// first.
				msg.obj = Http.requestGet(url, false);
				hand.sendMessage(msg);
			}
		}.start();
	}

	private void countDown() {
		if (mWait <= 0) {
			vSendCode.setEnabled(true);
			vSendCode.setText(R.string.login_send_code);
			return;
		}
		vSendCode.setEnabled(false);
		// Shows the remaining seconds and then decrements: starting from 60 the button reads 60s
		// down to 1s and is enabled again on the next tick, when mWait reaches 0.
		vSendCode.setText(mWait + "s");
		mWait--;
		vSendCode.postDelayed(new Runnable() {
			public void run() {
				countDown();
			}
		}, 1000);
	}

	private void login() {
		final String phone = vPhone.getText().toString().trim();
		final String code = vCode.getText().toString().trim();
		if (phone.equals("")) {
			Toast.makeText(this, R.string.login_phone, 2000).show();
			return;
		}
		if (code.equals("")) {
			Toast.makeText(this, R.string.login_pw, 2000).show();
			return;
		}
		if (mBusy) return;
		mBusy = true;
		final Handler hand = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mBusy = false;
				JSONObject re = result(msg);
				if (re != null && re.optInt("code", 1) == 0) {
					loginSuccess(re);
				}
			}
		};
		request(API + "login&token=" + Device.deviceId(this) + "&phone=" + enc(phone) + "&code=" + enc(code), hand);
	}

	//解析{code,message}，message不为空时提示；网络错误返回null
	private JSONObject result(Message msg) {
		String result = (String) msg.obj;
		// Compared against the marker Http returns on failure before any JSON parsing is tried.
		if (result.equals("ERROR_NETWORK")) {
			Toast.makeText(this, R.string.more_net, 2000).show();
			return null;
		}
		try {
			JSONObject re = new JSONObject(result);
			// A non-empty message is shown for successful and failed responses alike.
			if (!re.optString("message", "").equals("")) {
				Toast.makeText(this, re.getString("message"), 2000).show();
			}
			return re;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void loginSuccess(JSONObject re) {
		Cache.set(this, "login_token", re.optString("login_token", ""));
		Cache.set(this, "phone", re.optString("phone", ""));
		Cache.set(this, "sign", re.optString("sign", ""));
		// Ids are stored as ints with 0 when absent, while birth is turned into a string before
		// storing.
		Cache.set(this, "login_id", re.optInt("login_id", 0));
		Cache.set(this, "store_id", re.optInt("store_id", 0));
		Cache.set(this, "name", re.optString("name", ""));
		Cache.set(this, "img", re.optString("img", ""));
		Cache.set(this, "sex", re.optString("sex", ""));
		Cache.set(this, "age", re.optString("age", ""));
		Cache.set(this, "birth", re.optInt("birth", 0) + "");
		// point is only overwritten when the response contains it; otherwise the previously cached
		// value is kept.
		if (re.has("point")) Cache.set(this, "point", re.optString("point", ""));

		// 登录IM（和LocationApplication启动时一样）
		String phoneString = Cache.getString(this, "phone");
		String tim_sign = Cache.getString(this, "sign");
		if (!phoneString.equals("") && !tim_sign.equals("")) {
			TIMUser user = new TIMUser();
			user.setAccountType("0000");
			user.setAppIdAt3rd("0000000000");
			user.setIdentifier(phoneString);
			TIMManager.getInstance().login(
					Integer.parseInt("0000000000"),
					user,
					tim_sign,
					new TIMCallBack() {
						@Override
						public void onSuccess() {
							// Runs only after the IM login succeeds; login errors are ignored.
							Tim.sysnc(getApplicationContext());
						}
						@Override
						public void onError(int code, String desc) {
						}
					});
		}

		// 登录后继续之前的操作
		String key = getIntent().getStringExtra("data_key");
		if (key != null) {
			// remove takes the pending listener out of the shared map, so it runs at most once.
			Object l = MainActivity.params(this).remove(key);
			if (l instanceof LoadingLayout.LoadingLayoutListner) {
				((LoadingLayout.LoadingLayoutListner) l).onRef();
			}
		}
		// Closes the login page the same way as the back key, popping it from the navigation stack
		// when hosted there.
		onBackPressed();
	}

	public static void logout(Context c) {
		String[] keys = {"login_token", "phone", "sign", "name", "img", "sex", "age", "birth", "point", "local_profile", "friend_list"};
		for (String k : keys) {
			// Strings are cleared to empty rather than removed, matching the empty-string checks
			// that readers such as loginSuccess use.
			Cache.set(c, k, "");
		}
		Cache.set(c, "login_id", 0);
		Cache.set(c, "store_id", 0);
		TIMManager.getInstance().logout(new TIMCallBack() {
			@Override
			public void onSuccess() {
			}
			@Override
			public void onError(int code, String desc) {
			}
		});
	}
}
