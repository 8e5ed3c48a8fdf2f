/*
 * Runs a one-to-one voice call screen. The caller enters an audio room once the AV context starts
 * and alerts the other user through the server. The callee rings and vibrates until it answers,
 * then enters the same room. Who is really in the room is read from the server's room list, polled
 * every fifth tick of a one-second timer and on room events, and that poll drives the
 * Connect/Disconnect state, the call clock and the translator panel. Network requests run on
 * background threads and post their replies to Handlers, which update shared flags such as isIn
 * and isInTrans on the UI thread.
 */
package net.melterex.tongtongtongv5.tab2;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;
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

public class Call extends BaseActivity{

	/**
	 * Seconds an outgoing call may stay in Calling, counted from mIntime, before the timer handler
	 * marks it timed out and sends call_end.
	 */
	public final static int CALL_EXPRE_TIME = 30;
	/**
	 * Number of one-second timer ticks between room-list polls; roomPin counts up to it.
	 */
	public final static int ROOM_CHECK_TIME = 5;
	AVContext mAVContext = null;
	Dot vDot;
	CallTrans vCallTrans;
	AVRoomMulti.EnterParam.Builder mParam = null;
	JSONObject mUser = null;
	JSONObject tUser = null;
	TIMConversation mConversation = null;
	private SoundPool soundPool;
	private Vibrator vibrator;
	/**
	 * isSendUser is true on the calling side and comes from the is_send_user extra. isIn becomes
	 * true once the other user has been seen in the room list. isInTrans becomes true once a
	 * translator has been seen there.
	 */
	private boolean isSendUser,isIn,isInTrans;
	int soundId;
	/**
	 * mIntime is the start of the main call and is reset by sendAlert and when the other user
	 * first appears. mtTime plays the same role for the translator leg. The timer shows elapsed
	 * time from each.
	 */
	long mIntime,mtTime;
	/**
	 * True while audio output mode 0 is in use, which is the mode set on room entry; btn_sound
	 * toggles it, and setState reads it to pick the speaker button images.
	 */
	boolean mIsInCall = true;
	/**
	 * Room id used both for the AV room and for every server request.
	 */
	int appRoomId;
	TimerTask task;
	Timer timer;
	/**
	 * Passed to every enterRoom call; its callbacks feed the server bookkeeping and the state
	 * machine below.
	 */
	AVRoomMulti.EventListener delegate = new AVRoomMulti.EventListener(){

		@Override
		public void onSemiAutoRecvCameraVideo(String[] identifiers) {}

		@Override
		public void onRoomEvent(int event, int subevent, Object ibuf) {
			System.out.println("onRoomEvent:"+event+":"+subevent+":"+ibuf.toString());
		}

		@Override
		public void onRoomDisconnect(int reason) {
			System.out.println("EXIT ROOM");
			setState(State.Disconnect);
			onBackPressed();
		}

		@Override
		public void onPrivilegeDiffNotify(int privilege) {
			System.out.println("onPrivilegeDiffNotify"+privilege);
		}

		@Override
		public void onExitRoomComplete() {
			System.out.println("EXIT ROOM");
			// Reports room_exit to the server, then leaves through onBackPressed. That call only
			// hides the translator panel if the panel is open.
			exitRoom();
			setState(State.Disconnect);
			onBackPressed();

		}

		@Override
		public void onEnterRoomComplete(int r) {
			System.out.println("ENTER ROOM");
			// room_enter goes to the server first. On the caller side sendAlert then resets
			// mIntime, so the 30-second timeout counts from room entry.
			enterRoom();
				if(isSendUser){

					sendAlert();

				}
				// Mic, speaker and output mode 0 are applied 100 ms later on the main thread
				// rather than inside the callback; mode 0 matches mIsInCall being true.
				new Handler() {
					public void handleMessage(Message msg) { 
						mAVContext.getAudioCtrl().enableMic(true);
						mAVContext.getAudioCtrl().enableSpeaker(true);
						mAVContext.getAudioCtrl().setAudioOutputMode(0);
					};
				}.sendEmptyMessageDelayed(0, 100);

			// Polls at once so the state does not wait up to five seconds for the timer.
			roomCheck();
		}

		@Override
		public void onEndpointsUpdateInfo(int arg0, String[] arg1) {
			// Any endpoint change triggers a server poll; the endpoint list passed in is not used
			// directly.
			roomCheck();
		}

		@Override
		public void onCameraSettingNotify(int arg0, int arg1, int arg2) {}};



		
		/**
		 * Registered under translator_list_listner in onCreate and removed in onDestroy. Picking
		 * from the translator list stores the choice in tUser and shows it on the panel.
		 */
		TranslatorList.TranslatorListListner transSelectListner = new TranslatorList.TranslatorListListner(){
			@Override
			public void onSelect(JSONObject user) {
				tUser = user;
				vCallTrans.setUser(tUser);
			}
		};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps the display on for as long as the call screen is shown.
			this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
			
	        setContentView(R.layout.tab2_call);
	        
	        
	        
	        vDot = (Dot) findViewById(R.id.dot);
	        vCallTrans = (CallTrans) findViewById(R.id.call_trans);

	        
	        isSendUser = getIntent().getBooleanExtra("is_send_user", false);
	        // The caller starts in Calling; the callee starts in Receive, which sets up the ring
	        // below.
	        setState(isSendUser?State.Calling:State.Receive);
	        
	        if(mState == State.Receive){
	        	
	        	// Callee only: the ringtone is loaded on the system stream and starts playing from
	        	// the load-complete callback.
	        	soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);
	        	 soundId = soundPool.load(this, R.raw.alert2, 1);
	        	 soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() { 
		                 public void onLoadComplete(SoundPool soundPool,int sampleId, int status) {
		                     // loop the ring tone until it is stopped
		                     soundPool.play(soundId, 1, 1, 0, -1, 1);
		                 }
		             });
	        	
	             vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	             // Pattern: wait 3000 ms, vibrate 100, pause 100, vibrate 1000, then repeat from
	             // index 0 until cancel() is called.
	             vibrator.vibrate(new long[]{3000,100,100,1000}, 0);
	             
	             // Turns the screen on and drops the keyguard so an incoming call is visible;
	             // onDestroy re-enables the keyguard through kl.
	             wakeUpAndUnlock(this);
	        }
	        
	        
	        // One listener for the four main buttons. btn_sound answers in Receive and toggles the
	        // speaker otherwise. btn_call hangs up, redials or declines, depending on mState.
	        View.OnClickListener onClick = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					switch(v.getId()){
					
						case R.id.btn_trans:
							vCallTrans.setVisibility(View.VISIBLE);
							break;
						case R.id.btn_close:
							onBackPressed();
							break;
						case R.id.btn_sound:{
							// Answering stops the ring and vibration and enters the room; the
							// state only becomes Connect after roomCheck finds the caller in the
							// list.
							if(mState == State.Receive){
								if(soundPool!=null && vibrator!=null){
									 soundPool.stop(soundId);
									 soundPool.release();
									 vibrator.cancel();
								}
								mAVContext.enterRoom(delegate, mParam.build());
								
							}else{
								if(mIsInCall){
									// Output mode 1 with the alternate images; the else branch
									// goes back to mode 0. setState reapplies the same images from
									// mIsInCall.
									mAVContext.getAudioCtrl().setAudioOutputMode(1);
				        			
				        			findViewById(R.id.btn_sound).setBackgroundResource(R.drawable.style_btn_send_code);
				        			findViewById(R.id.ic_sound).setBackgroundResource(R.drawable.ic_sr);

				        			mIsInCall = false;
								}else{
									mAVContext.getAudioCtrl().setAudioOutputMode(0);
				        			
									findViewById(R.id.btn_sound).setBackgroundResource(R.drawable.r_m);
				        			findViewById(R.id.ic_sound).setBackgroundResource(R.drawable.ic_sw);
				        			
				        			
				        			mIsInCall = true;
								}
							}
						}
						
						break;
						case R.id.btn_call:{
							AVRoomMulti room = mAVContext.getRoom();
							
							if(mState == State.Calling || mState == State.Connect){
								// Hanging up while still ringing the other side: the room is left
								// here only when no translator was chosen. With a translator the
								// user stays in the room.
								if(mState == State.Calling){
									sendCallEnd();
									setState(State.Disconnect);
									if(tUser == null)mAVContext.exitRoom();
								}else if(mState == State.Connect){
									// With a translator, call_end is sent, and the room is left
									// only if the translator's endpoint is already gone.
									if(tUser != null){
										try {
											sendCallEnd();
											if(room.getEndpointById(tUser.getString("phone")) == null)mAVContext.exitRoom();
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}else{
										try{
										// Without a translator, the caller writes a call record
										// only if the other user was seen and is still an
										// endpoint; then call_end is sent and the room is left.
										if(isSendUser && isIn && room.getEndpointById(mUser.getString("phone")) !=null){
											sendMessage();
	        							}
										}catch(JSONException e){
											e.printStackTrace();
										};

										sendCallEnd();
										
	        							
	        							mAVContext.exitRoom();
									}
										
								}

								
								
							}
							else if(mState == State.Disconnect){
								// Redials in the same room; sendAlert resets mIntime and isIn, so
								// the timeout starts again.
								setState(State.Calling);
								sendAlert();
							}else if(mState == State.Receive){
								// Declining: stops the ring, tells the server and closes. The
								// callee never entered the room in this path.
								if(soundPool!=null && vibrator!=null){
									 soundPool.stop(soundId);
									 soundPool.release();
									 vibrator.cancel();
								}
								setState(State.Disconnect);
								sendCallEnd();
								onBackPressed();
							}
							break;
						} 
					}
					
				}};
				
				
				
				
				findViewById(R.id.btn_close).setOnClickListener(onClick);
				findViewById(R.id.btn_sound).setOnClickListener(onClick);
				findViewById(R.id.btn_call).setOnClickListener(onClick);
				findViewById(R.id.btn_trans).setOnClickListener(onClick);

				// The translator panel's own button ends the translator leg while it is Connect or
				// Calling; otherwise it requests one. Calling is shown at once, and the sendTrans
				// reply later confirms it or sets Disconnect.
				vCallTrans.findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						if(vCallTrans.mState == State.Connect || vCallTrans.mState == State.Calling){
							
							transEnd();
							vCallTrans.setState(State.Disconnect);
						}
						else{
							sendTrans();
							vCallTrans.setState(State.Calling);
						}
					}
				});
				
				try {
					// The other party arrives as a JSON string extra; its phone, img and name
					// fields are read below.
					mUser = new JSONObject(getIntent().getStringExtra("user"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				
				
				
				AVContext.StartParam config = new AVContext.StartParam();
				// Start parameters for the AV context. The identifier is the logged-in IM user,
				// and elsewhere room endpoints and room-list entries are matched by phone.
				config.sdkAppId = Integer.parseInt("0000000000");
				config.accountType = "0000";
				config.appIdAt3rd = "0000000000";
				config.identifier = TIMManager.getInstance().getLoginUser();
				try {
					// C2C conversation with the other user; sendMessage posts the call record into
					// it.
					mConversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, mUser.getString("phone"));
					((NetImageView)findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(mUser.getString("img")));
					((TextView)findViewById(R.id.tv_name)).setText(mUser.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				// A positive room_id extra names the room to join; without one, the user's own
				// cached login_id becomes the room id.
				if(getIntent().getIntExtra("room_id", 0)>0){
					
					appRoomId = getIntent().getIntExtra("room_id", 0);
					
				}else{
					appRoomId = Cache.getInt(this,"login_id");
				
				}
				mParam = new AVRoomMulti.EnterParam.Builder(appRoomId);

				// Start is asynchronous. On success only the caller enters the room right away;
				// the callee waits for the answer button. On failure the screen closes.
				mAVContext = AVContext.createInstance(this, false);  
				mAVContext.start(config, new AVCallback() {

					@Override
					public void onComplete(int result, String message) {
						if(result == 0){
							System.out.println("start context success");

				            // Stopped again in onDestroy before the context itself is stopped.
				            mAVContext.getAudioCtrl().startTRAEService();
				            
							
							if(isSendUser)
								mAVContext.enterRoom(delegate,mParam.build());
									
							
						}else{
							System.out.println("start context error");
							onBackPressed();
						}
					}
				});
				
				

				((LocationApplication)getApplication()).setCallendListner(new CallEndListner(){
					@Override
					public void callEnd(int roomId, String translator) {
						System.out.println("callEndListner:"+roomId+";translator:"+translator);
						
						
						// A notice with a translator, while one is chosen, ends only the
						// translator leg. The label reads call_state_buy if the translator never
						// connected and call_state_disconnect if it had.
						if(!translator.equals("") && tUser != null)
						{
							int stateRes = R.string.call_state_buy;
							if(vCallTrans.mState == State.Connect )stateRes = R.string.call_state_disconnect;
							vCallTrans.setState(State.Disconnect);
							((TextView)vCallTrans.findViewById(R.id.tv_state)).setText(stateRes);
						}
						else if(roomId == appRoomId && mAVContext != null && mAVContext.getRoom() != null)
						{
							if(isSendUser){
								setState(State.Disconnect);
								if(!isIn){
									isIn = true;
									((TextView)findViewById(R.id.tv_state)).setText(R.string.call_state_buy);
								}
							}else{
								Toast.makeText(Call.this, R.string.call_state_disconnect, 2000).show();
								mAVContext.exitRoom();
							}
						}else if(roomId == appRoomId){
							Toast.makeText(Call.this, R.string.call_state_disconnect, 2000).show();
							onBackPressed();
						}
					}});
				
				 
				MainActivity.params(this).put("translator_list_listner", transSelectListner);
				
				// First tick fires after one second.
				start();
		}
		
		
		
		
		
		
		/**
		 * Requests a translator through call_trans, adding r_phone only when one is chosen. A code
		 * 0 reply carries the translator object, which replaces tUser and puts the panel in
		 * Calling; any other code sets Disconnect. A non-empty server message is toasted. mtTime
		 * and isInTrans are reset first, so translator timing starts fresh.
		 */
		private void sendTrans(){
    		
			mtTime = System.currentTimeMillis();
    		isInTrans = false;
			
    		final Handler hand = new Handler() {
    			
    			public void handleMessage(Message msg) { 
    				String result = (String)msg.obj;
    				// The request thread passes the raw reply through; the literal ERROR_NETWORK
    				// is treated as a network failure.
    				if(result.equals("ERROR_NETWORK")){
    					
    					vCallTrans.setState(State.Disconnect);
    					Toast.makeText(Call.this, R.string.more_net, 2000).show();
    					
    					
    				}else{
    					try {
    						JSONObject re = new JSONObject(result);
    						if(re.getInt("code") == 0){
    							
    							
    							tUser = re.getJSONObject("translator");
    							vCallTrans.setUser(tUser);
    							
    							vCallTrans.setState(State.Calling);
    							
    						}else{
    							vCallTrans.setState(State.Disconnect);
    						}
    						if(!re.getString("message").equals(""))Toast.makeText(Call.this, re.getString("message"), 2000).show();
    						
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    					
    					
    				}
    			}; 
    		}; 
    		
    		// The request runs off the main thread; hand was created on the UI thread, so the
    		// reply is handled there.
    		new Thread() {

 			@Override
 			public void run() {
				String url = "http://api.calls.example/client.php?action=call_trans&token="+Cache.getString(Call.this,"login_token");

					url += "&room_id="+appRoomId;

				
				try {
					if(tUser != null){

						url += "&r_phone="+tUser.getString("phone");
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String result = Http.requestGet(url,false);
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);  
             }  
         }.start();  
		
	}

		/**
		 * Fire-and-forget call_end for the translator leg, with r_phone set to the translator's
		 * phone when known. The reply is ignored; the caller of this method sets the panel state.
		 */
		private void transEnd(){
			new Thread() {

	 			@Override
	 			public void run() {
	 				
	 				String url = "http://api.calls.example/client.php?action=call_end&token="+Cache.getString(Call.this,"login_token");

	 				url += "&room_id="+appRoomId;

					
					try {
						if(tUser != null){

							url += "&r_phone="+tUser.getString("phone");
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
	 				Http.requestGet(url,false);
	             }  
	         }.start();  
		}
		
		
		
		/**
		 * Does nothing until both the context and the room exist. The room_list reply is a JSON
		 * array of members, each with phone, name and img.
		 */
		private void roomCheck(){

			if(mAVContext == null)return;
			final AVRoomMulti room = mAVContext.getRoom();
			if (room == null)return;
			
			
    		
    		final Handler hand = new Handler() {
    			public void handleMessage(Message msg) { 
    				String result = (String)msg.obj;
    				if(result.equals("ERROR_NETWORK")){
    					Toast.makeText(Call.this, R.string.more_net, 2000).show();
    					// A failed poll leaves the room, and the exit callback closes the screen.
    					if(mAVContext != null && mAVContext.getRoom() != null)mAVContext.exitRoom();

    				}else{
    					try {
    						
    						JSONArray arr = new JSONArray(result);
    						boolean userIn = false;
    						boolean transIn = false;
    						for(int i=0;i<arr.length();i++){
    							// The other user is matched by phone. Any member whose phone
    							// starts with "trans" counts as a translator and is copied into
    							// tUser; with several, the last one wins.
    							if(arr.getJSONObject(i).getString("phone").equals(mUser.getString("phone")))userIn=true;
    							if(arr.getJSONObject(i).getString("phone").startsWith("trans"))
    							{
    								
    								if(tUser == null)tUser = new JSONObject();
    								tUser.put("phone", arr.getJSONObject(i).getString("phone"));
    								tUser.put("name", arr.getJSONObject(i).getString("name"));
    								tUser.put("img", arr.getJSONObject(i).getString("img"));
    								transIn = true;

    							}
    						}
    						
    						
    						// With the panel in Disconnect, only the translator UI is cleared, and
    						// only once the translator has left.
    						if(vCallTrans.mState == State.Disconnect){
    							if(!transIn && isInTrans)
    							{
    	    						
        							((NetImageView) findViewById(R.id.img_trans)).setImageResource(R.drawable.cir);

        				    		((Button)findViewById(R.id.btn_trans)).setText(R.string.call_tr);
        				    		isInTrans = false;
    							}
    							
    						}else{
    							
    							
    							
    							// First sighting of a translator sets isInTrans, restarts mtTime
    							// and shows the photo. The panel is set to Connect on every poll
    							// that sees one.
    							if(transIn){
    								if(!isInTrans)
    								{
        								
   	    								isInTrans = true;
   	    								mtTime = System.currentTimeMillis();
    	    							((NetImageView) findViewById(R.id.img_trans)).setImage(Api.GET_IMG_ROOT(tUser.getString("img")));

        								((Button)findViewById(R.id.btn_trans)).setText("");
        								
        								vCallTrans.setUser(tUser);
        								
    								}	

   		    						vCallTrans.setState(State.Connect);
   		    						
    							}
    							else 
        						{
   									// The translator was present and is now gone: the panel goes
   									// to Disconnect unless a new request is still Calling, and the
   									// translator button resets.
   									if(isInTrans){
   		    								
	    		    							if(vCallTrans.mState != State.Calling)vCallTrans.setState(State.Disconnect);	
		    									
			    									((NetImageView) findViewById(R.id.img_trans)).setImageResource(R.drawable.cir);

			    		    						((Button)findViewById(R.id.btn_trans)).setText(R.string.call_tr);
			    		    						isInTrans = false;

   									}
   									
        								
        						}
        					}
    						
    						
    						
    						// First sighting of the other user restarts mIntime, so the clock
    						// counts connected time. For example, an alert at 0 s and a join seen
    						// at 12 s make the clock show 0 at 12 s.
    						if(userIn){
    							if(!isIn)
    							{
    								isIn = true;
    								mIntime = System.currentTimeMillis();
    							}
    							setState(State.Connect);
							}else 
    						{
	    						// The other user has left: the caller writes the call record and
	    						// the callee leaves the room. isIn is reset so this runs once.
	    						if(isIn){
	    							setState(State.Disconnect);
	    							if(isSendUser){
		    							Call.this.sendMessage();
		    							
									}else{
										if(mAVContext != null)mAVContext.exitRoom();
									}
	    							isIn = false;
	    						}
	    						else 
	    						{
									// Never seen: the callee leaves, since the caller is absent.
									// The caller keeps waiting in Calling until the 30-second
									// timeout.
									if(!isSendUser){
										setState(State.Disconnect);
										if(mAVContext != null)mAVContext.exitRoom();
									}
	    						}
	    					}
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    				}
    			}; 
    		}; 
			
    		new Thread() {
 			@Override
 			public void run() {
				String url = "http://api.calls.example/client.php?action=room_list&token="+Cache.getString(Call.this,"login_token");
				
				url += "&room_id="+appRoomId;

				String result = Http.requestGet(url,false);
				
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);  
             }  
         }.start(); 
		}
		
		
		


		/**
		 * Cancels any earlier timer before scheduling a new one. The TimerTask runs on the timer's
		 * thread, so it only posts an empty message, and the Handler does the UI work on the main
		 * thread.
		 */
		public void start() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (task != null) {
				task.cancel();
				task = null;
			}
			final Handler hand = new Handler() {
				public void handleMessage(Message msg) {
					if (mAVContext != null){
						
						// Elapsed time is shown in Connect. In Calling with mIntime set, integer
						// seconds must exceed 30, so an alert sent at 0 s times out on the first
						// tick at or after 31 s. Setting Disconnect stops it from repeating.
						long time = (System.currentTimeMillis()-mIntime);
						if(mState == State.Connect){
							String timeText =StringUtil.timeFormat(Call.this,(time/1000)) ;
	        				((TextView)findViewById(R.id.tv_sec)).setText(timeText);								
						}else if(mState == State.Calling && mIntime > 0){
	        				time = time/1000;
	        				if(time > CALL_EXPRE_TIME){
	        					System.out.println("call end:"+time);
	        					setState(State.Disconnect);
	        					((TextView)findViewById(R.id.tv_state)).setText(R.string.call_state_timeout);
	        					sendCallEnd();
	        				}
						}
						
						
						
	    				
	    				// Shows the translator leg's elapsed time from mtTime.
	    				if(vCallTrans.mState == State.Connect ){

	    					long ttime = (System.currentTimeMillis()-mtTime);
	    					String timeText =StringUtil.timeFormat(Call.this,(ttime/1000)) ;
	    					vCallTrans.sec(timeText);
							
    					}
						
	    				
	    				// Polls on ticks 5, 10, 15 and so on.
	    				roomPin++;
	    				if(roomPin>=ROOM_CHECK_TIME){
	    					roomPin = 0;
	    					roomCheck();
	    				}
	    				
	    				
	    				
	    				
					}

				}
				
			};

			task = new TimerTask() {
				@Override
				public void run() {
					hand.sendEmptyMessage(0);
				}
			};

			
			// A daemon timer: 1000 ms initial delay, then every 1000 ms.
			timer = new Timer(true);
			
			timer.schedule(task,  1000, 1000);
		}

		/**
		 * Cancels the ticker; onDestroy calls it.
		 */
		public void stop() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (task != null) {
				task.cancel();
				task = null;
			}
		}
		
		/**
		 * Tick counter for room polls; it wraps to 0 at ROOM_CHECK_TIME.
		 */
		int roomPin = 0;
		/**
		 * Replaced in onCreate before any UI interaction.
		 */
		private State mState = State.Disconnect;

		/**
		 * Stores the state and restyles the screen; it sends nothing to the server. The dot
		 * animation is always stopped first, and only Calling and Receive restart it.
		 */
		private void setState(State s) {
			mState = s;
			vDot.stop();
			if(s == State.Connect){
				((TextView)findViewById(R.id.tv_state)).setText(R.string.call_state_connect);
				vDot.setVisibility(View.GONE);
				findViewById(R.id.tv_sec).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_sound).setVisibility(View.VISIBLE);
				
	        	findViewById(R.id.btn_sound).setBackgroundResource(!mIsInCall?R.drawable.style_btn_send_code:R.drawable.r_m);
	        	findViewById(R.id.ic_sound).setBackgroundResource(!mIsInCall?R.drawable.ic_sr:R.drawable.ic_sw);
	        	((TextView)findViewById(R.id.tv_sound)).setText(R.string.speaker);

	        	
				findViewById(R.id.btn_call).setBackgroundResource(R.drawable.r_red);
				findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_ch);
				((TextView)findViewById(R.id.tv_call)).setText(R.string.hang_up);

			}else if(s == State.Calling){
				((TextView)findViewById(R.id.tv_state)).setText(R.string.call_state_calling);
				vDot.setVisibility(View.VISIBLE);
				findViewById(R.id.tv_sec).setVisibility(View.GONE);
				findViewById(R.id.btn_sound).setVisibility(View.GONE);
				
				findViewById(R.id.btn_call).setBackgroundResource(R.drawable.r_red);
				findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_ch);
				((TextView)findViewById(R.id.tv_call)).setText(R.string.hang_up);

				vDot.start();
			}else if(s == State.Disconnect){
				((TextView)findViewById(R.id.tv_state)).setText(R.string.call_state_disconnect);
				vDot.setVisibility(View.GONE);
				findViewById(R.id.tv_sec).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_sound).setVisibility(View.GONE);
				
				findViewById(R.id.btn_call).setBackgroundResource(R.drawable.style_btn_login);
				findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_cv);
				((TextView)findViewById(R.id.tv_call)).setText(R.string.call);
			}else if(s == State.Receive){
				((TextView)findViewById(R.id.tv_state)).setText("");
				vDot.setVisibility(View.VISIBLE);
				findViewById(R.id.tv_sec).setVisibility(View.GONE);
				findViewById(R.id.btn_sound).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_sound).setBackgroundResource(R.drawable.style_btn_login);
				findViewById(R.id.ic_sound).setBackgroundResource(R.drawable.ic_cv);
				((TextView)findViewById(R.id.tv_sound)).setText(R.string.fr_add_yes);

				findViewById(R.id.btn_call).setBackgroundResource(R.drawable.r_red);
				findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_ch);
				((TextView)findViewById(R.id.tv_call)).setText(R.string.fr_add_no);
				vDot.start();
			}
		}
		
		
		// the call record {type:"call", time, msg_id} that ChatWindow and MessageList show, sent to the friend as ChatWindow sends its messages
		private void sendMessage(){
			TIMMessage msg = new TIMMessage();
			TIMCustomElem elem = new TIMCustomElem();
			JSONObject obj = new JSONObject();
			try{
				obj.put("type", "call");
				// Duration since mIntime; for example, mIntime 95 s ago gives timeFormat(95).
				obj.put("time", StringUtil.timeFormat(Call.this, (System.currentTimeMillis()-mIntime)/1000));
				obj.put("msg_id", StringUtil.createMsgId());
				elem.setData(obj.toString().getBytes());
			}catch(JSONException e){
				e.printStackTrace();
				return;
			}
			// Sent only when the conversation exists and the element was added (addElement returns
			// 0); failures are only logged.
			if(mConversation != null && msg.addElement(elem) == 0){
				mConversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>(){
					@Override
					public void onError(int code, String desc){
						System.out.println("send call record error:"+code+":"+desc);
					}
					@Override
					public void onSuccess(TIMMessage message){
						System.out.println("send call record success");
					}
				});
			}
		}
		

		/**
		 * Fire-and-forget call_end for the main call, with r_phone set to the other user's phone;
		 * the reply is ignored.
		 */
		private void sendCallEnd(){
						new Thread() {

				 			@Override
				 			public void run() {
				 				String url = "http://api.calls.example/client.php?action=call_end&token="+Cache.getString(Call.this,"login_token");

				 				url += "&room_id="+appRoomId;

								
								try {
									url += "&r_phone="+mUser.getString("phone");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
				 				Http.requestGet(url,false);
				             }  
				         }.start();  
			
		}
		
		/**
		 * Resets mIntime and isIn so the timeout and first sighting start over, then sends
		 * call_alert. A code 0 reply sets Calling; other codes and network errors set Disconnect.
		 */
		private void sendAlert(){
			
			mIntime = System.currentTimeMillis();
    		isIn = false;
			
    		final Handler hand = new Handler() {
    			
    			public void handleMessage(Message msg) { 
    				String result = (String)msg.obj;
    				if(result.equals("ERROR_NETWORK")){
    					
    					setState(State.Disconnect);
    					Toast.makeText(Call.this, R.string.more_net, 2000).show();
    					
    					
    				}else{
    					try {
    						JSONObject re = new JSONObject(result);
    						
    						
    						if(re.getInt("code") == 0){
    							
    							setState(State.Calling);

    						}else {

    	    					setState(State.Disconnect);
    	        				
							}
    						if(!re.getString("message").equals(""))Toast.makeText(Call.this, re.getString("message"), 2000).show();
    						
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    					
    					
    				}
    			}; 
    		}; 
    		
    		new Thread() {

 			@Override
 			public void run() {
				String url = "http://api.calls.example/client.php?action=call_alert&token="+Cache.getString(Call.this,"login_token");

 				url += "&room_id="+appRoomId;

				try {
					url += "&r_phone="+mUser.getString("phone");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				String result = Http.requestGet(url,false);
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);  
             }  
         }.start();  
			
			
			
		}
		
		
		
		/**
		 * Reports this user's entry with its IM login as phone. A network error or a non-zero code
		 * leaves the AV room, and onExitRoomComplete then reports room_exit and closes.
		 */
		private void enterRoom(){
			
    		final Handler hand = new Handler() {
    			public void handleMessage(Message msg) { 
    				String result = (String)msg.obj;
    				if(result.equals("ERROR_NETWORK")){
    					Toast.makeText(Call.this, R.string.more_net, 2000).show();
    					if(mAVContext != null && mAVContext.getRoom() != null)mAVContext.exitRoom();

    				}else{
    					try {
    						
    						JSONObject re = new JSONObject(result);
    						if(re.getInt("code") != 0){
        						if(mAVContext != null && mAVContext.getRoom() != null)mAVContext.exitRoom();
    						}
    						if(!re.getString("message").equals(""))Toast.makeText(Call.this, re.getString("message"), 2000).show();
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    				}
    			}; 
    		}; 
			
    		new Thread() {
 			@Override
 			public void run() {
				String url = "http://api.calls.example/client.php?action=room_enter&token="+Cache.getString(Call.this,"login_token");
				
				url += "&room_id="+appRoomId;

				url += "&phone="+TIMManager.getInstance().getLoginUser();
				
				String result = Http.requestGet(url,false);
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);  
             }  
         }.start(); 
			
		}
		
		/**
		 * Fire-and-forget room_exit for this user; the reply is ignored.
		 */
		private void exitRoom(){
			
    		new Thread() {
 			@Override
 			public void run() {
				String url = "http://api.calls.example/client.php?action=room_exit&token="+Cache.getString(Call.this,"login_token");
				
				url += "&room_id="+appRoomId;

				url += "&phone="+TIMManager.getInstance().getLoginUser();
				
				Http.requestGet(url,false);
             }  
         }.start();
		}

		@Override
		public void onBackPressed() {
			// Back first closes an open translator panel.
			if(vCallTrans.getVisibility() == View.VISIBLE)vCallTrans.setVisibility(View.GONE);
			else{
				if(mAVContext != null){
					AVRoomMulti room = mAVContext.getRoom();
					if (room != null)
							{
	        					try{
	        						// While in a room, the caller writes the call record if the
	        						// other user was seen and is still an endpoint. The room is
	        						// then left and the method returns without finishing; the exit
	        						// callback calls onBackPressed again.
	        						if(isSendUser && isIn && room.getEndpointById(mUser.getString("phone")) !=null){
	        							sendMessage();
	        						}
								}catch(JSONException e){
									e.printStackTrace();
								};
	        					
	        					
	        					
	        					mAVContext.exitRoom();
	        					return ;
	        				}

				}
	        	
	        	super.onBackPressed();
				
			}
		};
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			
	        if(mAVContext!=null){
	        	
				mAVContext.getAudioCtrl().stopTRAEService();
				mAVContext.stop();
	            mAVContext.destroy();
	            mAVContext = null;
	        }
	        
	        vDot.stop();
			stop();
	        
			((LocationApplication)getApplication()).setCallendListner(null);
			
			
			if(soundPool!=null && vibrator!=null){
				 soundPool.stop(soundId);
				 soundPool.release();
				 vibrator.cancel();
			}
			if(kl != null)kl.reenableKeyguard();
			
			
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
	
		
		
		
		/**
		 * Static so onDestroy can re-enable the keyguard that wakeUpAndUnlock disabled; it is
		 * shared by all instances.
		 */
		static KeyguardManager.KeyguardLock kl;
		public static void wakeUpAndUnlock(Context cxt)  
		{  
		    KeyguardManager km= (KeyguardManager)cxt.getSystemService(Context.KEYGUARD_SERVICE);  
		    kl = km.newKeyguardLock("unLock");  
		    //解锁   
		    kl.disableKeyguard();  
		    //获取电源管理器对象  
		    PowerManager pm=(PowerManager) cxt.getSystemService(Context.POWER_SERVICE);  
		    // The full wake lock turns the screen on and is released automatically after 5000 ms;
		    // ON_AFTER_RELEASE keeps the screen on briefly after that.
		    @SuppressWarnings("deprecation")
			PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TONGTONGTONGTRANSALERT");  
		    //点亮屏幕  
		    wl.acquire(5000);  
		}  

		
		/**
		 * Receive is the callee ringing, Calling is waiting for the other side, Connect means both
		 * are in the room, and Disconnect is idle or ended. CallTrans.mState uses the same values.
		 */
		enum State{
			Connect,
			Calling,
			Disconnect,
			Receive,
		}
		
		
		/**
		 * Implemented in onCreate. An empty translator string marks a notice about the main call
		 * in roomId.
		 */
		public static interface CallEndListner{
			public void callEnd(int roomId,String translator);
		}
		
}
