/*
 * Sets up the location, map, sharing and TIM messaging SDKs when the app process starts, logs into
 * TIM with a cached phone number and signature, and, in the main process only, installs a listener
 * that turns incoming custom-element messages into notifications, sounds, activity launches or
 * callbacks. Messages from "rest_admin" carry a JSON "type" that selects friend, translation, call
 * or call-end handling. Messages from other senders, except "t5_translator" and the user's own
 * cached phone, are chat messages passed to alert. Activities steer this through public fields:
 * mPeer, mList, friendConfirm and the call-end listener. Sender profiles come from a cached JSON
 * array or from a background HTTP request whose result is passed back through a Handler.
 */
package net.melterex.tongtongtongv5;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.service.LocationService;
import com.baidu.mapapi.SDKInitializer;
import com.tencent.TIMCallBack;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melterex.tongtongtongv5.tab2.Call;
import net.melterex.tongtongtongv5.tab2.ChatWindow;
import net.melterex.tongtongtongv5.tab2.ChatWindowTrans;
import net.melterex.tongtongtongv5.tab2.FriendConfirm;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.Tim;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationApplication extends Application{

	public LocationService			locationService;
	public Vibrator					mVibrator;
	/**
	 * Created lazily by alert2, which stores the sender's profile under "chat_window_notivi". The
	 * same key goes into the intent's "data_key" extra, so the chat window can find the profile
	 * here; each new chat notification overwrites it.
	 */
	public Map<String, Object>		mParams	=null;
	/**
	 * Set through setCallendListner; while it is null, CALL_END messages are dropped.
	 */
	private Call.CallEndListner callEndListner=null;
	public 	boolean					isPaySuccess=false;
	/**
	 * Phone of the peer whose conversation is on screen. Chat and translation alerts from this
	 * peer are not notified: chat alerts from it are ignored, and translation alerts from it only
	 * play a sound.
	 */
	public String mPeer="";
	/**
	 * When true, chat messages from anyone other than mPeer only play a sound instead of posting a
	 * notification.
	 */
	public boolean mList=false;
	/**
	 * When non-null, a FRIEND_ALERT reloads this listener and plays a sound instead of posting a
	 * notification.
	 */
	public FriendConfirm.FriendConfirmListner friendConfirm = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		locationService = new LocationService(getApplicationContext());
		mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		SDKInitializer.initialize(getApplicationContext());
		ShareSDK.initSDK(getApplicationContext());
		TIMManager.getInstance().init(getApplicationContext());
		String phoneString = Cache.getString(getApplicationContext(),"phone");
		String tim_sign = Cache.getString(getApplicationContext(),"sign");
		// Login is attempted only when both the phone and the signature are cached. Errors are
		// ignored, so the app carries on without a session. Tim.sysnc runs only after a successful
		// login.
		if(phoneString.equals("")==false && tim_sign.equals("")==false){
			TIMUser user = new TIMUser();
			user.setAccountType("0000");
			user.setAppIdAt3rd("0000000000");
			user.setIdentifier(phoneString);
			
			// The numeric app id is parsed from the same string given to setAppIdAt3rd.
			TIMManager.getInstance().login(
					Integer.parseInt("0000000000"),
					user, 
					tim_sign,
					new TIMCallBack() {
						@Override
						public void onSuccess() {
							Tim.sysnc(getApplicationContext());
						}
						@Override
						public void onError(int code, String desc) {
							
						}
					});
		}
        
		// onCreate also runs in any secondary process of the app, so the listener is added only
		// where the process name equals the package name.
		if(inMainProcess()) {
			TIMManager.getInstance().addMessageListener(new TIMMessageListener() {
				public boolean onNewMessages(List<TIMMessage> msgs) {
					System.out.println("receive message:"+msgs.size());
					for(TIMMessage msg : msgs){
						System.out.println("from:"+msg.getSender()+":"+msg.getElementCount());
						// System notices arrive from rest_admin as custom JSON elements
						if(msg.getSender().equals("rest_admin")==true && msg.getElementCount()>0){
							// Only the first element of a system message is inspected.
							TIMElem elem = msg.getElement(0);
							System.out.println("in method");
							if(elem.getType()==TIMElemType.Custom){
								System.out.println("in method 2");
								TIMCustomElem customElem = (TIMCustomElem)elem;
								String str = new String(customElem.getData());
								System.out.println("str:"+str);
								try {
									System.out.println("in try");
									final JSONObject obj = new JSONObject(str);
									System.out.println("obj:"+obj.toString());
									System.out.println("TYPE:"+obj.getString("type"));
									// For FRIEND_ALERT, the "message" field becomes the
									// notification text.
									if(obj.getString("type").equals("FRIEND_ALERT")){
										String from = obj.getString("message");
										if(friendConfirm == null){
											alert_friend(from);
										}
										else{
											friendConfirm.reload();
											sound();
										}
									}
									else if(obj.getString("type").equals("TRANS_ALERT")){
										String trans_phone = obj.getString("peer");
										// The value is discarded, but the key is still required:
										// if "msg_id" is missing, getString throws and the catch
										// below skips the whole alert.
										obj.getString("msg_id");
										JSONObject dataObj = obj.getJSONObject("body");
										String trans_status = dataObj.getString("trans_status");
										// Status "W" is ignored. For any other status: if the
										// sender's chat is open, only a sound plays;
										// "t5_translator" gets the generic translation notice; any
										// other sender gets a notice titled with its profile name.
										if(trans_status.equals("W")!=true){
											if(mPeer.equals(trans_phone)){
												sound();
											}
											else{
												if(trans_phone.equals("t5_translator")){
													alert_trans();
												}
												else{
													alert_trans_user(trans_phone);
												}
											}
										}
									}
									else if(obj.getString("type").equals("CALL_ALERT")){
										// The room list is fetched on a worker thread. The call
										// screen opens only if the response parses as a non-empty
										// JSON array, and it receives the alert's "user" object
										// and room_id as extras.
										final int room_id = obj.getInt("room_id");
										Handler hand = new Handler(){
											public void handleMessage(Message msg) {
												String result = (String) msg.obj;
												try {
													JSONArray p = new JSONArray(result);
													if(p.length()>0){
														JSONObject user = obj.getJSONObject("user");
														Intent intent = new Intent(getApplicationContext(),Call.class);
														// An activity started from the application context
														// needs a new task.
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														intent.putExtra("user", user.toString());
														intent.putExtra("room_id",room_id);
														startActivity(intent);
													}
												} catch (JSONException e) {e.printStackTrace();}
											}
										};
										
										new Thread(){
											public void run() {
												String url = "http://v5.app-server.example/client.php?action=room_list&token="+Cache.getString(getApplicationContext(),"login_token");
												url +="&room_id="+room_id;
												String result = Http.requestGet(url,false);
												Message msg = new Message();
												msg.obj=result;
												hand.sendMessage(msg);
											}
										}.start();
									}
									else if(obj.getString("type").equals("CALL_END")){
										// Forwards the room id and translator from the message to
										// the listener registered through setCallendListner.
										if(callEndListner != null){
											callEndListner.callEnd(obj.getInt("room_id"),obj.getString("translator"));
										}
									}
								} catch (JSONException e) {e.printStackTrace();}
							}
							
						}
						else if(msg.getSender().equals("rest_admin")==false && 
								msg.getSender().equals("t5_translator")==false && 
								msg.getSender().equals(Cache.getString(getApplicationContext(),"phone"))==false){
							// Chat message from another user. The user's own phone is excluded so
							// that their own messages raise no alert. Only a custom first element
							// is parsed and passed on.
							TIMElem elem = msg.getElement(0);
							if(elem.getType()==TIMElemType.Custom){
								TIMCustomElem customElem = (TIMCustomElem)elem;
								String str = new String(customElem.getData());
								try {
									JSONObject obj= new JSONObject(str);
									alert(msg.getSender(),obj);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
						}
						
					}
					return false;
				}
			});
		}
		
	}
	
	/**
	 * A single pool shared by all alerts; sound replaces it on every call.
	 */
	private SoundPool soundPool;
	int soundId;
	/**
	 * Releases any previous pool before building a new one. Loading is asynchronous, so playback
	 * starts in the load-complete callback.
	 */
	private void sound(){
		if(soundPool != null) soundPool.release();
		soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);
		soundId = soundPool.load(this, R.raw.r1, 1);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool sounds,int sampleId, int status) {
				soundPool.play(soundId, 1,1, 0, 0, 1);
			}
		});
	}
    
	/**
	 * Three cases: sender not on screen and no list shown posts a notification; sender not on
	 * screen but mList true plays only a sound; sender equal to mPeer does nothing.
	 */
	private void alert(final String sender,JSONObject row){
		if(sender.equals(mPeer)==false && mList==false){
			
			// The default text stays when "type" is missing or unknown. "text" shows the body
			// itself, while "sound" and "image" show localized labels.
			String info = getString(R.string.msg_type_no);
			try {
				if(row.getString("type").equals("text")){
					info = row.getString("text");
				}
				else if(row.getString("type").equals("sound")){
					info = getString(R.string.msg_type_sound);
				}
				else if(row.getString("type").equals("image")){
					info = getString(R.string.msg_type_image);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The cached profile is tried first. Otherwise the member_profile request is matched
			// by phone; on a network error or no match, no notification is posted.
			final JSONObject user = getUser(sender);
			if(user != null){
				alert2(info,user);
			}
			else{
				final String info2 = info;
				Handler hand = new Handler(){
					public void handleMessage(Message msg) {
						String result = (String) msg.obj;
						// Http.requestGet reports failure by returning this string instead of a
						// JSON body.
						if(result.equals("ERROR_NETWORK")==false){
							try {
								JSONArray p = new JSONArray(result);
								for(int i=0;i<p.length();i++){
									JSONObject r = p.getJSONObject(i);
									if(r.getString("phone").equals(sender)){
										alert2(info2,r);
										return;
									}
								}
							} catch (JSONException e) {e.printStackTrace();}
						}
					}
				};
				
				new Thread(){
					public void run() {
						String url = "http://v5.app-server.example/client.php?action=member_profile&token="+Cache.getString(getApplicationContext(),"login_token");
						url += "&ids="+sender;
						String result = Http.requestGet(url,false);
						Message msg = new Message();
						msg.obj=result;
						hand.sendMessage(msg);
					}
				}.start();
			}
		}
		else if(sender.equals(mPeer) == false){
			sound();
		}
	}
	
	
	/**
	 * Title comes from the profile's "name", and tapping opens ChatWindow. Every notification here
	 * uses id 110, so each replaces the one before.
	 */
	private void alert2(String info,JSONObject user ){
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification baseNF = new Notification();
		baseNF.icon = R.drawable.logo90;
		baseNF.tickerText =info;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(getApplicationContext(),ChatWindow.class);
		intent.putExtra("data_key","chat_window_notivi");
		if(mParams == null){
			mParams = new HashMap<String, Object>();
		}	
		mParams.put("chat_window_notivi", user);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),0,intent,0);
		try {
			// A missing "name" is logged and the notification is still posted, without its event
			// info.
			baseNF.setLatestEventInfo(getApplicationContext(),
					user.getString("name"),
					info, 
					pi);
		} catch (JSONException e) {e.printStackTrace();}
		
		
		nm.notify(110, baseNF);
		sound();
	}

	/**
	 * Tapping opens FriendConfirm. The text is the "message" field of the alert.
	 */
	private void alert_friend(String from) {
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification baseNF = new Notification();
		baseNF.icon = R.drawable.logo90;
		baseNF.tickerText =from;
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(getApplicationContext(),FriendConfirm.class);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),0,intent,0);
		baseNF.setLatestEventInfo(getApplicationContext(), getString(R.string.friend_title), from, pi);
		nm.notify(110, baseNF);
		sound();
	}

	/**
	 * Used when the translation sender is "t5_translator"; opens ChatWindowTrans.
	 */
	private void alert_trans(){
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification baseNF = new Notification();
		baseNF.icon = R.drawable.logo90;
		baseNF.tickerText =getString(R.string.trans_over_info);
		baseNF.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent intent = new Intent(getApplicationContext(),ChatWindowTrans.class);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),0,intent,0);
		
		baseNF.setLatestEventInfo(getApplicationContext(), getString(R.string.trans_over_title), getString(R.string.trans_over_info), pi);
		nm.notify(110, baseNF);
		sound();
	}
	
	
	/**
	 * Same profile lookup as alert, but always with the fixed translation-finished text.
	 */
	private void alert_trans_user(final String sender){
		final JSONObject user = getUser(sender);
		
		final String info = getString(R.string.trans_over_info);
		if(user != null){
			alert2(info,user);
		}
		else{
			Handler hand = new Handler(){
				public void handleMessage(Message msg) {
					String result = (String) msg.obj;
					if(result.equals("ERROR_NETWORK")==false){
						try {
							JSONArray p = new JSONArray(result);
							for(int i=0;i<p.length();i++){
								JSONObject r = p.getJSONObject(i);
								if(r.getString("phone").equals(sender)){
									alert2(info,r);
									return;
								}
							}
						} catch (JSONException e) {e.printStackTrace();}
					}
				}
			};
			
			new Thread(){
				public void run() {
					String url = "http://v5.app-server.example/client.php?action=member_profile&token="+Cache.getString(getApplicationContext(),"login_token");
					url += "&ids="+sender;
					String result = Http.requestGet(url,false);
					Message msg = new Message();
					msg.obj=result;
					hand.sendMessage(msg);
				}
			}.start();
		}
		
	}
	

	/**
	 * Linear search of the cached "local_profile" array by "phone". Returns null when there is no
	 * match or the cache does not parse as a JSON array.
	 */
	private JSONObject getUser(String phone){
		String result = Cache.getString(getApplicationContext(),"local_profile");
		try {
			JSONArray p = new JSONArray(result);
			for(int i=0;i<p.length();i++){
				JSONObject r = p.getJSONObject(i);
				if(r.getString("phone").equals(phone)){
					return r;
				}
			}
		} catch (JSONException e) {e.printStackTrace();}
		return null;
	}
	
	/**
	 * The default process of an app is named after its package, so a match means the main process.
	 */
	public boolean inMainProcess() {
	String packageName = getPackageName();
	String processName = getProcessName(this);
	return packageName.equals(processName);
	}

	// Polls the running process list until the current pid shows up
	public static final String getProcessName(Context context) {
		String processName = null;
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		// Retries every 100 ms until the current pid appears with a name, blocking the calling
		// thread (here onCreate) until then.
		while (true) {
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
				if (info.pid == android.os.Process.myPid()) {
					processName = info.processName;break;
				}
			}
			if (!TextUtils.isEmpty(processName)) {
				return processName;
			}
			try {Thread.sleep(100);
			} catch (InterruptedException e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Pass null to stop forwarding CALL_END messages.
	 */
	public void setCallendListner(Call.CallEndListner l){
		callEndListner = l;
	}
	
}
