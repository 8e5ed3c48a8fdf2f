/*
 * Runs a one-to-one chat screen with the fixed peer TRANS_PEER over a TIM C2C conversation. Text
 * and recorded voice messages are first posted to an HTTP translation action by trans(), and they
 * go out through the conversation only when the server answers with code 0. The server's info JSON
 * is kept in the message's custom string, and a status number is kept in its custom int. History
 * is paged in MESSAGE_LEN at a time when the list is scrolled to the top, bucketed into ChatModel
 * groups by GROUP_TIME, and shown by the inner Adapter with every group kept expanded. Live peer
 * messages, TRANS_ALERT notices from "rest_admin" and syncMessage() polling all update the same
 * mData list, and each update ends with refData().
 */
package net.melterex.tongtongtongv5.tab2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMValueCallBack;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.ImageViewActivity;
import net.melterex.tongtongtongv5.LocationApplication;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.tab2.ChatWindowMenu.ActionType;
import net.melterex.tongtongtongv5.tab2.ChatWindowMenu.ChatWindowMenuListner;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.NetMediaPlayer;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.OrderCell;
import net.melterex.tongtongtongv5.views.SoundIcon;
import net.melterex.tongtongtongv5.views.SoundView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWindowTrans extends BaseActivity {
	/**
	 * Page size passed to getMessage; a page that returns fewer messages than this is taken as the
	 * last one and sets mPageEnd.
	 */
	public final static int MESSAGE_LEN = 10;
	/**
	 * Divisor that turns MediaRecorder.getMaxAmplitude() into a 0..1 meter value, clamped at 1.0;
	 * for example, an amplitude of 17500 gives 0.5.
	 */
	public final static int MAX_SOUND = 35000;
	/**
	 * Ten minutes in milliseconds. A message joins the newest group only if it is strictly earlier
	 * than the group's start time plus this value. With a group started at 12:00:00, a message at
	 * 12:09:59 joins it, and one at 12:10:00 opens a new group.
	 */
	public final static int GROUP_TIME = 10*60*1000;
	/**
	 * The only conversation peer of this screen; it is also written to the application's mPeer
	 * here and reset to an empty string in onDestroy.
	 */
	public final static String TRANS_PEER = "t5_translator";
	Navigation vNavigation;
	ExpandableListView vListView;
	LinearLayout parentLayout;
	Adapter mAdapter;
	/**
	 * Groups in display order, oldest first. Each group holds at least one message, because groups
	 * are only created together with their first message and Remove drops a group once it is
	 * empty. loadMessage relies on this when it reads mData.get(0).msgList.get(0).
	 */
	ArrayList<ChatModel> mData;
	LinearLayout bLayout;
	/**
	 * Local belief about whether the soft keyboard is up; it is toggled by the plus button and the
	 * input click, and is never read from the system.
	 */
	boolean mKeyboardShow = false;
	EditText vInput;
	Button vBtnPlus;
	Button vBtnSend;
	Button vBtnLeft;
	Button vBtnSound;
	NetMediaPlayer mMediaPlayer;
	AudioManager mAudioManager;
	Sensor mProximiny;
	SensorManager mSensorManager;
	/**
	 * Tells the global layout listener what to do with bLayout when the keyboard is gone: true
	 * keeps it INVISIBLE so its height stays reserved, false sets it GONE.
	 */
	boolean mBlayoutShow = false;
	View vHead;
	/**
	 * Set once a short page or a load error is seen; after that, loadMessage returns at once and
	 * the vHead header has already been removed.
	 */
	boolean mPageEnd;
	/**
	 * Ensures the keyboard height is measured and cached only once per activity instance.
	 */
	boolean mKeyboardSHowFirst = false;
	LinearLayout vMicLayout;
	TextView vMicText;
	SoundView vSoundView;
	TIMConversation mConversation = null;
	/**
	 * Guard for trans(): while one translation request is in flight, further calls are dropped
	 * without any notice.
	 */
	boolean sendRun = false;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Binds the views and listeners. Only when getConversation returns a conversation does it
		// also install the scroll pager, create the adapter, load the first page and register the
		// message listener; otherwise it backs out through onBackPressed.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab2_chat_window);
		((LocationApplication)getApplication()).mPeer = TRANS_PEER;
		// Image bubbles are limited to 60% of the device width; getChildView scales wider images
		// down to this width.
		mImageMaxWidth = Device.width(this)*0.6f;
		 vNavigation = (Navigation)findViewById(R.id.navigation);
		 vNavigation.title.setText(R.string.trans_title);
		  OnClickListener onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Swaps between the hold-to-talk button and the text field. Entering voice mode
				// also hides the keyboard, since the field it belongs to becomes GONE.
				case R.id.btn_bleft:
					InputMethodManager imm = (InputMethodManager) getSystemService(
	            		      Context.INPUT_METHOD_SERVICE);
					if(vBtnSound.getVisibility() == View.GONE) {
						 vBtnSound.setVisibility(View.VISIBLE);
						 vInput.setVisibility(View.GONE);
						 vBtnLeft.setBackgroundResource(R.drawable.s_keyboard);
						 vBtnLeft.setText(R.string.keyboard);
						 imm.hideSoftInputFromWindow(vInput.getWindowToken(), 0);
					}
					else {
						 vBtnSound.setVisibility(View.GONE);
						 vInput.setVisibility(View.VISIBLE);
						 vInput.requestFocus();
						 vBtnLeft.setBackgroundResource(R.drawable.s_sound);
						 vBtnLeft.setText(R.string.voice);
					}
					break;
				case R.id.btn_bright:
					imm = (InputMethodManager) getSystemService(
	            		      Context.INPUT_METHOD_SERVICE);
					// In voice mode there is no keyboard, so the plus button only toggles bLayout
					// between GONE and INVISIBLE and records the choice in mBlayoutShow.
					if(vBtnSound.getVisibility() == View.VISIBLE) {
						if(bLayout.getVisibility() == View.GONE) {
							mBlayoutShow = true;
							bLayout.setVisibility(View.INVISIBLE);
						}
						else {
							 mBlayoutShow = false;
							bLayout.setVisibility(View.GONE);
						}
					}
					else {
						// Keyboard up, or panel gone: hide the keyboard and reserve the panel.
						// mBlayoutShow is set to true so that the layout listener keeps the panel
						// INVISIBLE instead of GONE once the keyboard disappears.
						if (mKeyboardShow || bLayout.getVisibility() == View.GONE) {
							imm.hideSoftInputFromWindow(vInput.getWindowToken(), 0);
							bLayout.setVisibility(View.INVISIBLE);
							mBlayoutShow = true;
							mKeyboardShow = false;
						}
						else {
							// Panel showing and keyboard down: bring the keyboard back. The layout
							// listener also clears mBlayoutShow when it sees the keyboard.
							imm.showSoftInput(vInput, InputMethodManager.SHOW_FORCED);
							bLayout.setVisibility(View.INVISIBLE);
							mBlayoutShow = false;
							mKeyboardShow = true;
						}
					}
					break;
				case R.id.btn_send:
					sendTextMessage();
					break;
				case R.id.btn_camera: {
					// The receiver is passed to ChatSendImage through MainActivity.params under
					// the key named in the "data_key" extra; its onSend uploads the chosen file
					// through sendImage.
					MainActivity.params(ChatWindowTrans.this).put("image_receive", imageReceiveListner);
					Intent intent = new Intent(ChatWindowTrans.this, ChatSendImage.class);
					intent.putExtra("data_key", "image_receive");
					intent.putExtra("is_camera", true);
					startActivity(intent);
					break;
					}
				case R.id.btn_picture: {
					MainActivity.params(ChatWindowTrans.this).put("image_receive", imageReceiveListner);
					Intent intent = new Intent(ChatWindowTrans.this, ChatSendImage.class);
					intent.putExtra("data_key", "image_receive");
					intent.putExtra("is_camera", false);
					startActivity(intent);
					break;
					}
				}
			}
		};
		findViewById(R.id.btn_camera).setOnClickListener(onClick);
		findViewById(R.id.btn_picture).setOnClickListener(onClick);
		findViewById(R.id.btn_telephone).setOnClickListener(onClick);
		parentLayout =(LinearLayout)findViewById(R.id.parent);
		vListView = (ExpandableListView)findViewById(R.id.listview);
		bLayout = (LinearLayout)findViewById(R.id.layout_setting);
		vInput = (EditText)findViewById(R.id.input);
		vBtnPlus = (Button)findViewById(R.id.btn_bright);
		vBtnPlus.setOnClickListener(onClick);
		vBtnSend = (Button)findViewById(R.id.btn_send);
		vBtnSend.setOnClickListener(onClick);
		vBtnLeft = (Button)findViewById(R.id.btn_bleft);
		vBtnLeft.setOnClickListener(onClick);
		vBtnSound = (Button)findViewById(R.id.input_sound);
		// The listener vl detects the keyboard from changes in the visible window frame, sizes
		// bLayout, and hides or reserves it.
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(vl);
	    // Applies any keyboard height cached by an earlier session, so the panel has the right
	    // size before the keyboard is first seen here.
	    setKeyboardHeight();
	    vMicLayout = (LinearLayout)findViewById(R.id.mic_layout);
	    vMicText = (TextView)findViewById(R.id.tv_mic);
	    vSoundView = (SoundView)findViewById(R.id.soundView);
	     vListView.setGroupIndicator(null); 
	     // Tapping a message closes both the keyboard and the panel. Returning false leaves the
	     // event to the list's default handling.
	     vListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				mBlayoutShow = false;
				InputMethodManager imm = (InputMethodManager) getSystemService(
      		      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(vInput.getWindowToken(), 0);
				bLayout.setVisibility(View.GONE);
				return false;
			}
		});
	     vHead = View.inflate(this, R.layout.order_head, null);
	     // The header row stands for "older messages available". The page callbacks remove it once
	     // mPageEnd is set.
	     vListView.addHeaderView(vHead);
	     vListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) {
					// A collapsed group is re-expanded at once, so every message stays visible and
					// group rows act only as time labels.
					vListView.expandGroup(groupPosition);
				}
		});
	     vInput.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reserves the panel space and forces the keyboard open. toBottom runs 200 ms
					// later, after the keyboard resize has had time to take effect.
					bLayout.setVisibility(View.INVISIBLE);
					findViewById(R.id.hint_trans_layout).setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(
        		      Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(vInput, InputMethodManager.SHOW_FORCED);
					mKeyboardShow = true;
			        mBlayoutShow = true;
			        new Handler() {
						@Override
						public void handleMessage(Message msg) {
							toBottom();	
						}
					}.sendEmptyMessageDelayed(0, 200);
				}
			});
	     // Posted so that the focus calls run after the view is attached and laid out.
	     vInput.post(new Runnable(){
			public void run() {  
				vInput.setFocusableInTouchMode(true);;
				vInput.setFocusable(true); 
				vInput.requestFocus(); 
			}
		});
	     vInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// The send button appears only for text that is non-blank after trim;
					// whitespace-only input brings back the (invisible) plus slot instead.
					if(s.toString().trim().equals(""))
						{
						vBtnSend.setVisibility(View.GONE);
						vBtnPlus.setVisibility(View.INVISIBLE);
						}
					else
						{
						vBtnSend.setVisibility(View.VISIBLE);
						vBtnPlus.setVisibility(View.GONE);
						}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});
	     mMediaPlayer = new  NetMediaPlayer();
		  mAudioManager=(AudioManager) getSystemService(Service.AUDIO_SERVICE);  
		  mSensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);      
		  mProximiny = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
          // One fixed file is reused for every recording. Each press overwrites it, and sendSound
          // uploads from this same path.
          mRevPath = Device.getPath("tmp") + "recorder.aac";
          vBtnSound.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Hold-to-talk. DOWN clears the cancel flag and starts recording. Only an UP
					// with recorderCans still false sends the clip, while CANCEL or an UP after
					// sliding out stops and discards it.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						recorderCans = false;
						startRev();
						vBtnSound.setBackgroundResource(R.drawable.round_green_2);
						vBtnSound.setTextColor(Color.WHITE);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						stopRev(!recorderCans && event.getAction() == MotionEvent.ACTION_UP);
						vBtnSound.setBackgroundResource(R.drawable.r_sound);
						vBtnSound.setTextColor(0xff999999);
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	                      // Any MOVE outside the button's bounds arms cancellation and changes the
	                      // prompt; moving back inside disarms it. The last MOVE before UP decides
	                      // the outcome.
	                      if(event.getX()<0 || event.getY()<0 ||  event.getX()>v.getWidth() || event.getY()>v.getHeight())
	                      {  //滑出取消控件区域
	                    	  vMicText.setText(R.string.msg_input_sound_up);
	                    	  recorderCans = true;
	                      }
	                      else
	                      {  //滑回控件区域
	                          vMicText.setText(R.string.msg_input_sound_cans);
	                          recorderCans = false;
	                      }

					}
					// Consumes every event so that the MOVE and UP events keep reaching this
					// listener after DOWN.
					return true;
				}
			});
         mConversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, TRANS_PEER);
         if (mConversation == null) {
			onBackPressed();
         }
         else {
        	 // When the header row (position 0) becomes visible and some messages are already
        	 // shown, an older page is requested. loadMessage's own guards absorb the repeated
        	 // onScroll calls.
        	 vListView.setOnScrollListener(new AbsListView.OnScrollListener(){  
        	     public void onScrollStateChanged(AbsListView view,  
        	             int scrollState){  
        	     }  
        	     public void onScroll(AbsListView view,  
        	             int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
        	         if(firstVisibleItem==0 && mData!=null && mData.size()>0)  { 
        	        	 loadMessage();
        	         }
        	     }
        	 });  
              vBtnPlus.setVisibility(View.INVISIBLE);
			Intent intent = getIntent(); 
		    String param = intent.getStringExtra("data_key");
			// The caller can ask for voice mode through "data_key" = "sound"; this is done by
			// replaying a click on the left button.
			if(param!=null&&param.equals("sound")) {
				onClick.onClick(vBtnLeft);
			}
		    vInput.setHint(R.string.msg_hint_trans);
		   
		    mData = new ArrayList<ChatModel>();
			mAdapter = new Adapter();
			vListView.setAdapter(mAdapter);
         // First page: mData is empty, so the anchor is null and the newest messages are fetched.
         loadMessage();
         // Removed again in onDestroy. Incoming messages are only handled while this activity
         // exists.
         TIMManager.getInstance().addMessageListener(msgReceiveListner);
         }
	}
	
	 ChatSendImage.ChatSendImageListner imageReceiveListner = new ChatSendImage.ChatSendImageListner(){
			@Override
			public void onSend(String path) {
			    sendImage(path);
			}
	 };
	/**
	 * Uploads the picked file on a worker thread, and the handler turns the reply into a message.
	 * On code 0, the server's JSON plus a fresh msg_id becomes the custom element, which is sent
	 * directly without the translation step, and textMessageCallback then appends it.
	 * "ERROR_NETWORK" only shows a toast.
	 */
	private void sendImage (final String path) {
		Handler hand = new Handler () {
			public void handleMessage(Message msg) {
				String result = (String)msg.obj;
				if (result.equals("ERROR_NETWORK")) {
					Toast.makeText(ChatWindowTrans.this, R.string.more_net, 2000).show();
				}
				else   {
					JSONObject re;
					try {
						re = new JSONObject(result);
	    				if (re.getInt("code") == 0) {
	    					TIMMessage msgr = new TIMMessage();  
	    					TIMCustomElem elem = new TIMCustomElem();
	    					// msg_id is the key that TRANS_ALERT handling and syncMessage use to
	    					// find a shown message again.
	    					re.put("msg_id", StringUtil.createMsgId());
	    					elem.setData(re.toString().getBytes());
	    					msgr.addElement(elem);
	    					mConversation.sendMessage(msgr, textMessageCallback);
	    				}
						// A non-empty server "message" is shown whatever the code. If the field is
						// missing, the JSONException is caught after any code-0 send has already
						// been made.
						if (!re.getString("message").equals("")) {
							Toast.makeText(ChatWindowTrans.this, re.getString("message"), 2000).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		};
		 new Thread(){
	    	public void run() {
	    		String url = "http://v5.chat.example/client.php?action=send_image&token=" + Cache.getString(ChatWindowTrans.this,"login_token");
	    		List<String> fList = new ArrayList<String>();
	    		fList.add(path);
	    		String result = Http.requestFile(url, fList,null);
	    		Message msg = new Message();
	    		msg.obj = result;
	    		hand.sendMessage(msg);
	    	}
	    }.start();
	}
	/**
	 * Same upload-and-wrap flow as sendImage, but for the recording at mRevPath. The wrapped
	 * message is passed to trans() instead of being sent, so voice goes through the translation
	 * request first.
	 */
	private void sendSound () {
		Handler hand = new Handler () {
			public void handleMessage(Message msg) {
				String result = (String)msg.obj;
				if (result.equals("ERROR_NETWORK")) {
					Toast.makeText(ChatWindowTrans.this, R.string.more_net, 2000).show();
				}
				else   {
					JSONObject re;
					try {
						re = new JSONObject(result);
	    				if (re.getInt("code") == 0) {
	    					TIMMessage msgr = new TIMMessage();  
	    					TIMCustomElem elem = new TIMCustomElem();
	    					re.put("msg_id", StringUtil.createMsgId());
	    					elem.setData(re.toString().getBytes());
	    					msgr.addElement(elem);
	    					trans(msgr);
	    				}
						if (!re.getString("message").equals("")) {
							Toast.makeText(ChatWindowTrans.this, re.getString("message"), 2000).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		};
		 new Thread(){
	    	public void run() {
	    		String url = "http://v5.chat.example/client.php?action=send_sound&token=" + Cache.getString(ChatWindowTrans.this,"login_token");
	    		List<String> fList = new ArrayList<String>();
	    		fList.add(mRevPath);
	    		String result = Http.requestFile(url, fList,null);
	    		Message msg = new Message();
	    		msg.obj = result;
	    		hand.sendMessage(msg);
	    	}
	    }.start();
	}

	MediaRecorder recorder;
	/**
	 * Pairs startRev with stopRev: each method acts only in the matching state, so repeated DOWN
	 * or UP events and the onDestroy call do no harm.
	 */
	boolean mRevRun = false;
	long mRevStartTime;
	String mRevPath;
	/**
	 * Length of the last recording in whole seconds, truncated; a press of 2.9 s gives 2.
	 */
	int mRevTime;
	private void startRev() {
		// Ignored while a recording is already running.
		if(mRevRun==false) {
			mRevRun = true;
			vMicLayout.setVisibility(View.VISIBLE);
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(mRevPath);
			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// Calls stopRev while mRevRun is already true, so a failed prepare still releases
				// the recorder and hides the mic overlay, and nothing is sent.
				stopRev(false);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				stopRev(false);
				return;
			}
			mRevStartTime = System.currentTimeMillis();
			recorder.start(); // Recording is now started
			// Clears any meter timer left over from an earlier recording before a new one is
			// scheduled.
			if(timer!=null)
			{
				timer.cancel();
				timer = null;
			}
			if(task!=null)
			{
				task.cancel();
				task = null;
			}
			Handler hand = new Handler () {
				public void handleMessage(Message msg) {
					// The null check matters because stopRev nulls recorder while a queued tick
					// may still arrive. For example, an amplitude of 7000 gives 0.2, and 40000 is
					// clamped to 1.0.
					if(recorder!=null) {
						float per = recorder.getMaxAmplitude() / (float)MAX_SOUND;
						if(per>1.0f)
							per = 1.0f;
						vSoundView.setPer(per);
					}					
				};
			};
			task = new TimerTask() {
				@Override
				public void run() {
					hand.sendEmptyMessage(0);
				}
			};
			// A daemon timer runs the meter tick at once and then every 100 ms. The tick only
			// posts to the handler, so vSoundView is touched on the handler's thread.
			timer = new Timer(true);	
			timer.schedule(task, 0, 100);  
		}
	}
	Timer timer;
	TimerTask task;
	boolean recorderCans;
	private void stopRev(boolean use) {
		if(mRevRun==true) {
			mRevRun = false;
			vMicLayout.setVisibility(View.GONE);
			// The duration is taken before stop so that it measures the press itself.
			mRevTime = (int) ((System.currentTimeMillis()-mRevStartTime)/1000);
			recorder.setOnErrorListener(null);
			recorder.setOnInfoListener(null);
			recorder.setPreviewDisplay(null);
			try {
				// MediaRecorder.stop throws when no valid audio was captured, as with a very short
				// press. In that case use is forced to false so the clip is not uploaded.
				recorder.stop();
	        } catch (Exception e) {
	            e.printStackTrace();
	            use = false;
	        }
			// The recorder is released before sendSound, so the file is closed before the worker
			// thread reads it.
			recorder.release();
			recorder = null;
			if(use) {
				sendSound();
			}
			if(timer!=null)
			{
				timer.cancel();
				timer = null;
			}
			if(task!=null)
			{
				task.cancel();
				task = null;
			}
		}
	}
	
	boolean getRun;
	/**
	 * Handles incoming batches. Messages from this peer are appended and marked read. A
	 * "rest_admin" message whose first element is custom JSON with type TRANS_ALERT for this peer
	 * updates the shown message with the same msg_id. All other senders are ignored.
	 */
	TIMMessageListener msgReceiveListner = new TIMMessageListener () {
					@Override
					public boolean onNewMessages(List<TIMMessage> messages) {
                      for(TIMMessage message : messages) {
                        if(message.getSender().equals(mConversation.getPeer())) {
							addMessage(message);
							mConversation.setReadMessage(message);
                        }
                        else if(message.getSender().equals("rest_admin") && message.getElementCount() > 0) {
                          	 TIMElem elem = message.getElement(0) ;
                          	 if( elem.getType() ==  TIMElemType.Custom ) {
                          		 TIMCustomElem clm = (TIMCustomElem)elem;
                          		 String str = new String(clm.getData());
                          		 try {
									JSONObject obj = new JSONObject(str);
									if(obj.getString("type").equals("TRANS_ALERT")) {
										 String peer = obj.getString("peer");
	                            		 if(peer.equals(mConversation.getPeer())) {
		                            		 String msgId = obj.getString("msg_id");
		                            		 JSONObject body = obj.getJSONObject("body");
		                            		 for(ChatModel group :mData) {
		                            			 boolean have = false;
				                            	 for(TIMMessage row :group.msgList) {
				                            		  // Only rows whose first element is custom are
				                            		  // checked. A JSONException from any row, or from the
				                            		  // alert itself, ends the handling of this alert in
				                            		  // the catch below.
				                            		  if(row.getElement(0).getType() == TIMElemType.Custom) {
				                            			 TIMCustomElem el = (TIMCustomElem)row.getElement(0);
				                            			 JSONObject data = new JSONObject(new String (el.getData()));
					                                        if(data.getString("msg_id").equals(msgId)) {
					                                        	have = true;
					                                        	// Custom int becomes 0 when trans_status is "W" and
					                                        	// 2 otherwise, and the whole body is stored as the
					                                        	// custom string that getChildView parses.
					                                        	row.setCustomInt(body.getString("trans_status").equals("W")?0:2);
					                                        	row.setCustomStr(body.toString());
														        refData();
					                                        }
				                            		  }
				                            	 }
				                            	 if(have)
				                            		 break;
		                            		 }
	                            		 }
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
                          	 }
                        }
                      }
                      return false;
					}
			 };
	/**
	 * Appends one message in time order. Timestamps are in seconds and are multiplied by 1000 to
	 * compare with the group times, which are in ms. The message joins the last group while it is
	 * within GROUP_TIME of that group's start; otherwise it opens a new group. The list is then
	 * refreshed and scrolled to the end.
	 */
	private void addMessage(TIMMessage msg) {
			if(mData.size() == 0) {
				ChatModel group = new ChatModel();
				group.setTime(msg.timestamp()*1000);
				group.msgList.add(msg);
				mData.add(group);
			}
			else{
				ChatModel grp = mData.get(mData.size()-1);
				if(grp.getTime()+GROUP_TIME>msg.timestamp()*1000){
					grp.msgList.add(msg);
				}
				else {
					ChatModel group = new ChatModel();
					group.setTime(msg.timestamp()*1000);
					group.msgList.add(msg);
					mData.add(group);
				}
			}
			refData();
			toBottom();
	}
	private void toBottom() {
		// With no messages there is no child to select, so nothing happens.
		if(mData.size()>0) {
        	 int gp = mData.size() -1;
        	 int cp = mData.get(gp).msgList.size() - 1;
        	 vListView.setSelectedChild(gp, cp, true);
		}
	}
	/**
	 * Builds a {"type":"text","text","msg_id"} element but does not send it; trans() posts it for
	 * translation first. The input is cleared only in textMessageCallback's onSuccess, so a
	 * dropped or failed request leaves the typed text in place.
	 */
	private void sendTextMessage() {
		String message = vInput.getText().toString();
		TIMMessage msg = new TIMMessage();
		TIMCustomElem elem = new TIMCustomElem();
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", "text");
			obj.put("text", message);
			obj.put("msg_id", StringUtil.createMsgId());
			System.out.println("msg_id:" + obj.getString("msg_id"));
			elem.setData(obj.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// addElement's result is compared with 0 here, and only that result leads on to trans().
		if(msg.addElement(elem) == 0) {
			trans(msg);
		}
	}
	
        /**
         * Shared by sendImage and trans for the final conversation send. On success it appends the
         * sent message and resets the input row. Errors are only printed, and the input is left as
         * it was.
         */
        TIMValueCallBack<TIMMessage> textMessageCallback=  new TIMValueCallBack<TIMMessage>() {
		    		@Override
		    		public void onSuccess(TIMMessage message) {
		    			System.out.println("send text success");
		    			addMessage(message);
		    			vInput.setText("");
		    			vBtnPlus.setVisibility(View.INVISIBLE);
		    			vBtnSend.setVisibility(View.GONE);
		    		}
		    		@Override
		    		public void onError(int code, String desc) {
		    			System.out.println("send text error:" + code + ":" + desc);
		    		}
		};
		/**
		 * Collects the msg_id of every shown message whose custom int is 1 or less, and posts them
		 * as one JSON array string, for example ["a","b"]. Each reply row of msg_id, state_int and
		 * info is then written back onto the matching message. If no message qualifies, no request
		 * is made. It runs after every page load.
		 */
		private void syncMessage(){
			JSONArray keys = new JSONArray();
			
			for(ChatModel group: mData ) {
				for(TIMMessage msg: group.msgList)  {
					if(msg.getCustomInt() <= 1) {
						 // The first element is cast to custom without a type check, because this
						 // screen only sends custom elements.
						 TIMCustomElem elem = (TIMCustomElem) msg.getElement(0);
						 try {
							JSONObject obj = new JSONObject(new String (elem.getData()));
							keys.put(obj.getString("msg_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						 }
					}
				}
			}
			if(keys.length()==0)
				return;
			final String keyStr = keys.toString();
			Handler hand = new Handler () {
				public void handleMessage(Message msg) {
					String result = (String)msg.obj;
					if (result.equals("ERROR_NETWORK")) {
						Toast.makeText(ChatWindowTrans.this, R.string.more_net, 2000).show();
					}
					else   {
						try {
							JSONArray arr = new JSONArray(result);
							 for(int i=0; i<arr.length(); i++) {
								 JSONObject reRow  = arr.getJSONObject(i);
								for(ChatModel group :mData) {
									boolean have = false;
                            	 for(TIMMessage msgr :group.msgList) {
                            			TIMCustomElem elem = (TIMCustomElem) msgr.getElement(0);
										JSONObject obj = new JSONObject(new String (elem.getData()));
										if(obj.getString("msg_id").equals(reRow.getString("msg_id"))) {
											// state_int is always stored; info replaces the custom
											// string only when state_int is 2, so earlier
											// translation text survives other states.
											msgr.setCustomInt(reRow.getInt("state_int"));
											if(reRow.getInt("state_int") == 2) {
												JSONObject info = reRow.getJSONObject("info");
												msgr.setCustomStr(info.toString());
											}
											break;
										}
                            	 }
                            	 if(have)
                            		 	break;
                          }
							 }
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs even when the reply failed to parse, so any rows applied before the
						// failure are still shown.
						refData();
					}
				};
			};
			 new Thread(){
		    	public void run() {
		    		String url = "http://v5.chat.example/client.php?action=message_sysnc&token=" + Cache.getString(ChatWindowTrans.this,"login_token");
		    		Map<String,String> params = new HashMap<String,String>();
		    		params.put("msg_id", keyStr);
		    		System.out.println("msg_id:" + keyStr);
		    		String result = Http.requestPost(url, params);
		    		Message msg = new Message();
		    		msg.obj = result;
		    		hand.sendMessage(msg);
		    	}
		    }.start();
		}
	/**
	 * Blocks a second getMessage while one is in flight, because onScroll fires many times while
	 * the header stays visible.
	 */
	boolean mLoadRun = false;
	private void loadMessage() {
		if(mLoadRun || mPageEnd)
			return;
		mLoadRun = true;
		// The anchor is the oldest shown message, so each call fetches the MESSAGE_LEN messages
		// before it; with nothing shown, it fetches the newest.
		mConversation.getMessage(MESSAGE_LEN, mData.size()>0 ? mData.get(0).msgList.get(0) : null, getMessageCallback);
	}
	
	 TIMValueCallBack<List<TIMMessage>> getMessageCallback = new TIMValueCallBack<List<TIMMessage>>() {
			@Override
			public void onError(int code, String desc) {
				// Any load error ends paging for this activity: the flag is cleared, the header is
				// dropped and mPageEnd is set.
				mLoadRun = false;
				vListView.removeHeaderView(vHead);
				mPageEnd = true;
				System.out.println("read message error:" + code + ":" + desc);
			}
			@Override
			public void onSuccess(List<TIMMessage> msgs) {
				// A page shorter than MESSAGE_LEN, including an empty one, is the last page.
				if(msgs.size()< MESSAGE_LEN) {
					 mPageEnd = true;
					 vListView.removeHeaderView(vHead);
				}
				ArrayList<ChatModel> arr = new ArrayList<ChatModel>();
				// Walks the returned list from its last element to its first, grouping by
				// GROUP_TIME exactly as addMessage does. The new groups are then placed in front
				// of the existing ones as a unit.
				for (int i = msgs.size()-1; i >=0; i--) {
					TIMMessage msg = msgs.get(i);
					if (arr.size() == 0) {
						ChatModel group = new ChatModel();
						group.setTime(msg.timestamp() * 1000);
						group.msgList.add(msg);
						arr.add(group);
					} else {
						ChatModel grp = arr.get(arr.size() - 1);
						if (grp.getTime() + GROUP_TIME > msg.timestamp() * 1000) {
							grp.msgList.add(msg);
						} else {
							ChatModel group = new ChatModel();
							group.setTime(msg.timestamp() * 1000);
							group.msgList.add(msg);
							arr.add(group);
						}
					}
			    }
				 // On the first load, the view jumps to the newest message and marks it read. On
				 // later pages, the last message of the prepended page is selected, so the rows
				 // already being read stay just below it. For example, a page in 3 groups whose
				 // last group has 4 messages selects (2, 3).
				 boolean  bottom =  (mData.size() == 0);
				 mData.addAll(0, arr);
				 refData();
				 if(bottom) {
					 if (mData.size() > 0) {
		        	    int gp = mData.size() -1;
		        	    int cp = mData.get(gp).msgList.size() - 1;
		            	vListView.setSelectedChild(gp, cp,true);
		            	mConversation.setReadMessage(mData.get(gp).msgList.get(cp));
					}
				 }
				 else if(arr.size()>0){
		        	    int grpoint = arr.size() -1;
		        	    int chpoint = arr.get(grpoint).msgList.size() - 1;
		            	vListView.setSelectedChild(grpoint, chpoint,true);
				 }
				 // Cleared only after the list and selection are updated, so a scroll event raised
				 // by the selection cannot start an overlapping load.
				 mLoadRun = false;
				 syncMessage();
			}
		};
		/**
		 * After notifyDataSetChanged, each group is collapsed and expanded again so that its child
		 * views are rebuilt from the changed messages. The empty-state hint shows only while mData
		 * is empty.
		 */
		private void refData () {
	           mAdapter.notifyDataSetChanged();
	            for(int i=0; i<mAdapter.getGroupCount();i++)
	       	     {
	       	     vListView.collapseGroup(i);
	       	    vListView.expandGroup(i);
	       	     }  
	           findViewById(R.id.hint_trans_layout).setVisibility(mData.size() > 0 ? View.GONE : View.VISIBLE);
		}
		
		/**
		 * Infers the keyboard from the gap between the root view height and the visible window
		 * frame. A gap over 100 px counts as a keyboard. For example, a 1920 px root with a 1100
		 * px visible frame gives a gap of 820, minus a 60 px status bar gives 760. Without a
		 * keyboard, bLayout is set GONE or INVISIBLE according to mBlayoutShow.
		 */
		ViewTreeObserver.OnGlobalLayoutListener vl =new ViewTreeObserver.OnGlobalLayoutListener(){  
            @Override  
            public void onGlobalLayout() {  
                  Rect r = new Rect();  
                  parentLayout.getWindowVisibleDisplayFrame(r);    
                  int screenHeight = (parentLayout.getRootView()).getHeight();   
                  int heightDiff = screenHeight - (r.bottom - r.top);  
                  if (heightDiff > 100 ) {
                	  int statusBarHeight = 0;
                      try {       
                              // The status bar height is read by reflection from the platform's
                              // internal dimen resource. On any exception it stays 0, and the
                              // whole gap is taken as the keyboard.
                              Class<?> c = Class.forName("com.android.internal.R$dimen");       
                              Object obj = c.newInstance();       
                              Field field = c.getField("status_bar_height");       
                              int x = Integer.parseInt(field.get(obj).toString());       
                              statusBarHeight = getResources().getDimensionPixelSize(x);       
                          } catch (Exception e1) {       
                              e1.printStackTrace();  
                          }         
                          int realKeyboardHeight = heightDiff - statusBarHeight;
                          if(realKeyboardHeight>100) {
                              if(!mKeyboardSHowFirst) {
                              	// The first real height is cached under "keyboard_height" and
                              	// applied to bLayout, so the panel takes the same space as the
                              	// keyboard.
                              	Cache.set(ChatWindowTrans.this, "keyboard_height", realKeyboardHeight);
                              	setKeyboardHeight();
                              	mKeyboardSHowFirst = true;
                              }
                              // While the keyboard is up, the panel no longer needs to be held, so
                              // a later hide collapses it unless a button sets the flag again.
                              mBlayoutShow = false;
                          }
                   }
                  else {
              	    if(mBlayoutShow == false)
              	    	bLayout.setVisibility(View.GONE);
              	    else
              	    	bLayout.setVisibility(View.INVISIBLE);
                  }
            } 
       }; 
       float f_proximiny;
       SensorEventListener sLitner = new SensorEventListener() {  
        @Override  
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}  
        @Override  
        public void onSensorChanged(SensorEvent event) {  
            f_proximiny = event.values[0];  
            // A reading equal to the sensor's maximum range means nothing is near, giving normal
            // mode. Any nearer reading switches to MODE_IN_CALL for playback while the phone is
            // held close.
            if (f_proximiny == mProximiny.getMaximumRange()){
            	 mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }  
            else
            	 mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }  
    };  
    OnClickListener soundClick = new OnClickListener () {
    	public void onClick(View v) {
    		// The clicked button's tag holds the sound path, set in getChildView. The icon is
    		// looked for under both ids, so the same listener serves the original and the
    		// translated button.
    		String url = (String) v.getTag();
    		SoundIcon icon = (SoundIcon) v.findViewById(R.id.sound_ic_left);
    		if(icon==null)
    			icon = (SoundIcon) v.findViewById(R.id.sound_ic_right);
    		mMediaPlayer.setIcon(icon);
    		mMediaPlayer.playSound(Api.GET_IMG_ROOT(url));
     };
    };
    float mImageMaxWidth;
    /**
     * Collects every image message in display order into an array of {title, subtitle, img:
     * original}. The clicked one is found by matching its "img" value with the view's tag. With
     * three images and the second one clicked, the array goes to ImageViewActivity under the key
     * "1". A JSONException stops the scan and keeps the images found so far.
     */
    OnClickListener imageClick = new OnClickListener () {
    	public void onClick(View v) {
    		JSONArray  imageArr = new  JSONArray();
    		String url = (String) v.getTag();
    		int selectedIndex = 0;
    		int n = 0;
    	       try {
      		       for(ChatModel group :mData)
      		        	for(TIMMessage msg :group.msgList) {
      		        		TIMElem elem = msg.getElement(0) ;
      		        		 if(elem.getType() == TIMElemType.Custom) {
      		        			 TIMCustomElem el = (TIMCustomElem)elem;
      		        			JSONObject row = new JSONObject(new String (el.getData()));
      		        			 if(row.getString("type").equals("image")) {
      		        				 JSONObject obj = new JSONObject();
      		        				 obj.put("title", "");
      		        				 obj.put("subtitle", "");
      		        				 obj.put("img", row.getString("original"));
      		        				 imageArr.put(obj);
      		        				 if(row.getString("img").equals(url))
      		        					 selectedIndex = n;
      		        				 n++;
      		        			 }
      		        		 }
      		        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}  		
 		    if(imageArr.length() > 0) {
 		    	String key = String.valueOf(selectedIndex);
 		    	MainActivity.params(ChatWindowTrans.this).put(key,imageArr);
 		    	Intent intent = new Intent(ChatWindowTrans.this,ImageViewActivity.class);
 		    	intent.putExtra("data_key", key);
 		    	intent.putExtra("title", ChatWindowTrans.this.getString(R.string.view_image));
 		        startActivity(intent); 
 		    }
     };
    };
    ChatWindowMenuListner mPopoListner = new ChatWindowMenuListner() {
		@Override
		public void onAction(ActionType type,TIMMessage msg) {
			if(type == ActionType.Copy) {
				 // Copy puts the original "text" field on the clipboard. If the JSON cannot be
				 // read, an empty string is copied and the toast still shows.
				 TIMCustomElem elem = (TIMCustomElem)msg.getElement(0);
					String str = "";
				try {
					JSONObject obj = new JSONObject(new String(elem.getData()));
					str = obj.getString("text");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				cmb.setText(str);
				Toast.makeText(ChatWindowTrans.this, R.string.copyd, 2000).show();
			} else if(type == ActionType.CopyTr) {
				String str = "";
				// CopyTr copies trans_text from the stored translation JSON, or an empty string
				// when there is none.
				if(!msg.getCustomStr().equals("")) {
					try {
						JSONObject row = new JSONObject(msg.getCustomStr());
						if(!row.getString("trans_text").equals(""))
							str = row.getString("trans_text");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
				   ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				   cmb.setText(str);
				   Toast.makeText(ChatWindowTrans.this, R.string.copyd, 2000).show();
			} else if(type == ActionType.Remove) {
				// The message is removed from the list only when DeleteFromStorage succeeds.
				// mControlGroup comes from the long-press that opened this menu.
				if(msg.DeleteFromStorage()) {
					mControlGroup.msgList.remove(msg);
					 if(mControlGroup.msgList.size()==0) {
						 mData.remove(mControlGroup);
						 mControlGroup = null;
					 }
					 refData();
				}
			} else if(type == ActionType.Trans) {
				// Trans runs the message through trans() again, which overwrites its custom status
				// and string and sends it once more on success.
				trans(msg);
			} else if(type == ActionType.Translator) {
				
			} else if(type == ActionType.TransEr) {
				
			}
		}
    };
    OnClickListener popoClick = new OnClickListener () {
    	public void onClick(View v) {
     };
    };
    /**
     * Group of the last long-pressed message, so Remove knows which group to edit; it is cleared
     * when that group is removed.
     */
    ChatModel mControlGroup =  null;
    OnLongClickListener popoLongClick = new OnLongClickListener () {
   	    public boolean onLongClick(View v) {
   	    	// Reads the message and group that getChildView stored on this bubble's tags just
   	    	// before the menu is opened.
   	    	TIMMessage msg = (TIMMessage) v.getTag(R.id.tag1);
   	    	mControlGroup =(ChatModel) v.getTag(R.id.tag2);
   	    	ChatWindowMenu menu = new ChatWindowMenu(ChatWindowTrans.this, msg);
   	    	menu.setChatWindowMenuListner(mPopoListner);
   	    	menu.show();
			return false;
       };
    };
	/**
	 * Groups are ChatModel entries and children are their TIMMessages, both read live from mData.
	 * Every id is 0 and ids are declared unstable.
	 */
	class Adapter extends BaseExpandableListAdapter{
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mData.get(groupPosition).msgList.get(childPosition);
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Listeners are attached only when a cell is first created. They read all row data
			// from view tags, which each bind refreshes, so a recycled cell needs no rewiring.
			if(convertView == null) {
				convertView = new OrderCell(ChatWindowTrans.this);
				OrderCell cell = (OrderCell)convertView;
				cell.btnLeft.setOnClickListener(soundClick);
				cell.btnRight.setOnClickListener(soundClick);
				cell.imageLayout.setOnClickListener(imageClick);
				cell.popLayout.setOnClickListener(popoClick);
				cell.popLayout.setOnLongClickListener(popoLongClick);		
			}
			 TIMMessage msg = mData.get(groupPosition).msgList.get(childPosition);
			 TIMElem elem = msg.getElement(0) ;
			 OrderCell cell = (OrderCell)convertView;
			 cell.popLayout.setTag(R.id.tag1, msg);
			 // The group tag is what popoLongClick hands to Remove through mControlGroup.
			 cell.popLayout.setTag(R.id.tag2, mData.get(groupPosition));
			 cell.parent.setVisibility(View.VISIBLE);
			 // Clears status text and icon animation left over from whatever row this recycled
			 // cell showed before.
			 cell.statusText.setText("");
			 cell.leftIc.stop();
			 cell.rightIc.stop();
			 if(msg.isSelf())
                      cell.setRight();
			 else
				  cell.setLeft();
			 cell.userIcon.setVisibility(View.GONE);
			 if( elem.getType() ==  TIMElemType.Custom ) {
				TIMCustomElem  el = (TIMCustomElem)elem;
				try {
					 JSONObject row = new JSONObject(new String (el.getData()));
					 if(row.getString("type").equals("text")) {
								cell.soundLayout.setVisibility(View.GONE);
								cell.image.setVisibility(View.GONE);
								cell.msgText.setVisibility(View.VISIBLE);
			            		 cell.msgText.setText(row.getString("text"));
			            		 // This raw string is only a placeholder. It is replaced by
			            		 // trans_text when the JSON parses, and hidden when it does not.
			            		 cell.transText.setText(msg.getCustomStr());
			            		 cell.popLayout.setVisibility(View.VISIBLE);
								cell.imageLayout.setVisibility(View.GONE);
			            		 if(msg.getCustomStr().equals("")) {
			            			 cell.line.setVisibility(View.GONE);
			            			 cell.transText.setVisibility(View.GONE);
			            		 }
			            		 else {
			            			 try {
			        					JSONObject crow = new JSONObject(msg.getCustomStr());
			        					// The divider and translation line show only for a
			        					// non-empty trans_text.
			        					cell.line.setVisibility(crow.getString("trans_text").equals("") ? View.GONE : View.VISIBLE);
			        					cell.transText.setVisibility(crow.getString("trans_text").equals("") ? View.GONE : View.VISIBLE);
			        					 cell.transText.setText(crow.getString("trans_text"));
			        					 cell.statusText.setText(crow.getString("trans_status_text"));
			        				} catch (JSONException e) {
			        					e.printStackTrace();
			        					cell.line.setVisibility(View.GONE);
			            				cell.transText.setVisibility(View.GONE);
			        				}
			            		 }
					 }
					 else if(row.getString("type").equals("sound")) {
		            		 cell.soundTextLeft.setText(row.getString("time"));
		            		 cell.btnLeft.setTag(row.getString("sound"));
								// If this clip is the one currently playing, its icon is animated
								// again and handed back to the player, so playback state survives
								// cell recycling.
								if(mMediaPlayer.Url.equals(Api.GET_IMG_ROOT(row.getString("sound")))) {
									cell.leftIc.start();
									mMediaPlayer.setIcon(cell.leftIc);
								}
								cell.soundLayout.setVisibility(View.VISIBLE);
								cell.msgText.setVisibility(View.GONE);
			            		 cell.line.setVisibility(View.GONE);
			            		 cell.transText.setVisibility(View.GONE);
							 cell.image.setVisibility(View.GONE);
			            		 cell.btnLeft.setVisibility(View.VISIBLE);
			            		 cell.popLayout.setVisibility(View.VISIBLE);
								 cell.imageLayout.setVisibility(View.GONE);
			            		 // The right button (translated audio) shows only when the stored
			            		 // translation has a non-empty trans_sound.
			            		 if(msg.getCustomStr().equals(""))
		            			    	cell.btnRight.setVisibility(View.GONE);
		            		 else {
		            			 	JSONObject  crow = new JSONObject(msg.getCustomStr());
		            			 	cell.btnRight.setVisibility(crow.getString("trans_sound").equals("") ? View.GONE : View.VISIBLE);
		            			 	cell.btnRight.setTag(crow.getString("trans_sound"));
									if(!crow.getString("trans_sound").equals("") && mMediaPlayer.Url.equals(crow.getString("trans_sound"))) {
										cell.rightIc.start();
										mMediaPlayer.setIcon(cell.rightIc);
									}
		            			 	cell.statusText.setText(crow.getString("trans_status_text"));
		            			    cell.soundTextRight.setText(crow.getString("trans_time"));
		            		 }
		            	 }
		            	 else if(row.getString("type").equals("image")) {
		            		 cell.image.setImage(Api.GET_IMG_ROOT(row.getString("img")), msg.isSelf() ? R.drawable.popo_right_noimage : R.drawable.popo_left_noimage);
		            		  cell.image.setScaleType(ImageView.ScaleType.FIT_XY);
		            		  cell.soundLayout.setVisibility(View.GONE);
		 				    cell.msgText.setVisibility(View.GONE);
		            		  cell.line.setVisibility(View.GONE);
		            		  cell.transText.setVisibility(View.GONE);
		            		  cell.image.setVisibility(View.VISIBLE);
		            		  // Scales wide images to mImageMaxWidth and keeps the aspect ratio,
		            		  // while narrower images keep their own size. For example, with a 648
		            		  // px maximum, a 1296x800 image gets per = 0.5 and becomes 648x400.
		            		  float iw = row.getInt("w");
		            		  float ih = row.getInt("h");
		            		  if(iw > mImageMaxWidth) {
		            			  float per = mImageMaxWidth / iw;
		            			  iw = iw*per;
		            			  ih = ih*per;
		            		  }
		            		  RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) cell.image.getLayoutParams();
		            		  param.width = (int) iw;
		            		  param.height = (int) ih;
		            		  cell.image.setLayoutParams(param);
		            		  cell.imageNode.setLayoutParams(param);
		            	       cell.imageLayout.setTag(row.getString("img"));
		            		  // Image rows hide popLayout, so the long-press menu is not offered
		            		  // for them.
		            		  cell.popLayout.setVisibility(View.GONE);
		            		  cell.imageLayout.setVisibility(View.VISIBLE);
		            	 }
		            	 else if(row.getString("type").equals("call")) {
								cell.soundLayout.setVisibility(View.VISIBLE);
								cell.msgText.setVisibility(View.GONE);
			            		 cell.line.setVisibility(View.GONE);
			            		 cell.transText.setVisibility(View.GONE);
							 cell.image.setVisibility(View.GONE);
			            		 cell.btnLeft.setVisibility(View.VISIBLE);
			            		 cell.popLayout.setVisibility(View.VISIBLE);
								 cell.imageLayout.setVisibility(View.GONE);
			            		 cell.btnRight.setVisibility(View.GONE);
			            		 // Call rows reuse the sound layout with a phone icon and no tag,
			            		 // so the left button has no path.
			            		 cell.btnLeft.setTag(null);
			            		 cell.soundTextLeft.setText(row.getString("time"));
			            		 cell.leftIc.setBackgroundResource(
			            				 msg.isSelf() ?  R.drawable.ic_phone_black :  R.drawable.ic_phone_white);
		            	 }
		            	 else {
		            		 // Unknown types, unreadable JSON and non-custom elements all hide the
		            		 // whole row, leaving no blank bubble.
		            		 cell.parent.setVisibility(View.GONE);
		            		 cell.userIcon.setVisibility(View.GONE);
		            	 }
				} catch (JSONException e) {
					e.printStackTrace();
					cell.parent.setVisibility(View.GONE);
            		 cell.userIcon.setVisibility(View.GONE);
				}
			 }
			 else {
				 cell.parent.setVisibility(View.GONE);
         		 cell.userIcon.setVisibility(View.GONE);
			 }
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return mData.get(groupPosition).msgList.size();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return mData.get(groupPosition);
		}
		@Override
		public int getGroupCount() {
			return mData.size();
		}
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(convertView == null)
				convertView =  View.inflate(ChatWindowTrans.this, R.layout.cell_order_head, null);  
			TextView  title = (TextView) convertView.findViewById(R.id.tv_title);
			// The header shows the group's tag text.
			title.setText(mData.get(groupPosition).tag);
			return convertView;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	private void setKeyboardHeight() {
		// Only cached heights over 200 px are applied; otherwise bLayout keeps its layout height.
		int height = Cache.getInt(this, "keyboard_height");
      	if(height>200) {
	      		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) bLayout.getLayoutParams();
	      		param.height = height;
	      		bLayout.setLayoutParams(param);
      	 }
	}
	@Override
	protected void onResume() {
		super.onResume();
		 // Registered here and unregistered in onPause, so the earpiece switching only happens
		 // while the screen is in front.
		 mSensorManager.registerListener(sLitner, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);  
	}
	@Override
	protected void onPause() {
		super.onPause();
	    mSensorManager.unregisterListener(sLitner);
		// Restores normal audio mode and stops playback. Url is cleared so that no row animates as
		// playing when the screen returns.
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mMediaPlayer.reset();
		mMediaPlayer.Url = "";
	}
	@Override
	protected void onDestroy() {
		// Any recording still running is stopped and discarded, never sent.
		stopRev(false);
		 TIMManager.getInstance().removeMessageListener(msgReceiveListner);
		((LocationApplication)getApplication()).mPeer = "";
		super.onDestroy();
	}
    @Override
     public void onBackPressed() {
    	// Hides the keyboard before leaving. onCreate also comes here when there is no
    	// conversation; vInput is already bound by then.
    	InputMethodManager imm = (InputMethodManager) getSystemService(
  		      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(vInput.getWindowToken(), 0);
    	super.onBackPressed();
   }
    /**
     * Posts one text or sound message to the matching translation action on a worker thread,
     * sending its msg_id, the peer as "to", and the text or sound path. On code 0, the custom int
     * is set to 0 and the info JSON is stored as the custom string before the message goes out
     * through the conversation. Every caller is on the UI thread, so the handler runs there.
     */
    private void trans(final TIMMessage message) {
		if(!sendRun) {
			sendRun = true;
			 Handler hand = new Handler () {
					public void handleMessage(Message msg) {
						// Cleared first, so every reply, including a network error or bad JSON,
						// allows the next send.
						sendRun = false;
						String result = (String)msg.obj;
						if (result.equals("ERROR_NETWORK")) {
							Toast.makeText(ChatWindowTrans.this, R.string.more_net, 2000).show();
						}
						else   {
							JSONObject re;
							try {
								re = new JSONObject(result);
			    				if (re.getInt("code") == 0) {
			    					JSONObject info = re.getJSONObject("info");
			    					message.setCustomInt(0);
			    					message.setCustomStr(info.toString());
			    					mConversation.sendMessage(message, textMessageCallback);
			    				}
								if (!re.getString("message").equals("")) {
									Toast.makeText(ChatWindowTrans.this, re.getString("message"), 2000).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
				};
				 new Thread(){
			    	public void run() {
						TIMElem elem = message.getElement(0) ;
				        if(elem.getType() == TIMElemType.Custom) {
				        	 TIMCustomElem el = (TIMCustomElem)elem;
				        	 try {
			    	        	 JSONObject row = new JSONObject(new String(el.getData()));
			    	        	 if(row.getString("type").equals("text")) {
							    		String url = "http://v5.chat.example/client.php?action=trans_text&token=" + Cache.getString(ChatWindowTrans.this,"login_token");
							    		Map<String,String> param = new HashMap<String,String>();
							    		param.put("msg_id", row.getString("msg_id"));
							    		param.put("to", mConversation.getPeer());
							    		param.put("text",row.getString("text"));
							    		String result = Http.requestPost(url, param);
							    		Message msg = new Message();
							    		msg.obj = result;
							    		hand.sendMessage(msg);
								    }
				        	 		else if(row.getString("type").equals("sound")) {
				        	 			String url = "http://v5.chat.example/client.php?action=trans_sound&token=" + Cache.getString(ChatWindowTrans.this,"login_token");
							    		Map<String,String> param = new HashMap<String,String>();
							    		param.put("msg_id", row.getString("msg_id"));
							    		param.put("to", mConversation.getPeer());
							    		param.put("sound",row.getString("sound"));
							    		String result = Http.requestPost(url, param);
							    		Message msg = new Message();
							    		msg.obj = result;
							    		hand.sendMessage(msg);
				        	 		}
				        	 		else {
				        	 			// Other types post nothing, but an empty result still
				        	 			// reaches the handler so that sendRun is cleared.
				        	 			hand.sendMessage(hand.obtainMessage(0, ""));
				        	 		}
							    	System.out.println("trans_message:" + row.getString("msg_id"));
							    }
						         catch (JSONException e) {
							    	e.printStackTrace();
							    	// A parse failure also passes an empty result to the handler,
							    	// so sendRun is still cleared.
							    	hand.sendMessage(hand.obtainMessage(0, ""));
						          }
				       }
			    	}
			   }.start();
		}
	}
}
