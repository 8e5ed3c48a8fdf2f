/*
 * Acts as the launch screen. It sizes its artwork to the screen width and prepares cache
 * directories, moving Device.dataPath to external storage when that is mounted. Image cache files
 * are deleted when they are older than seven days or empty, and all of them are deleted when free
 * internal memory is under 20MB. Text cache files not modified today are deleted. If an earlier
 * registration stored init=1, the buttons are hidden and mainHand opens MainActivity after one
 * second in the saved language. Otherwise the two buttons pick CN or KR, and device() registers
 * that choice before proceeding the same way.
 */
package net.melterex.tongtongtongv5;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;

import org.json.JSONException;
import org.json.JSONObject;

public class Intro extends Activity {
	/**
	 * "CN" maps to simplified Chinese and any other value to Korean. The configuration is updated
	 * before MainActivity starts, so that activity resolves resources in the chosen language.
	 */
	Handler mainHand = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String lang = Cache.getString(Intro.this, "use_lang");
			System.out.println("Lang:"+lang);
			Resources resources = Intro.this.getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			Locale loc = null;
			if(lang.equals("CN")){
				loc = Locale.SIMPLIFIED_CHINESE;
			}else{
				loc = Locale.KOREA;
			}
			config.locale = loc;
			resources.updateConfiguration(config, dm);
			
			Intent intent = new Intent();
			intent.setClass(Intro.this, MainActivity.class);
			Intro.this.startActivity(intent);
			Intro.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		
		int width = Device.width(this);
		RelativeLayout.LayoutParams imgParam = (RelativeLayout.LayoutParams) findViewById(R.id.img1).getLayoutParams();
		imgParam.width = width;
		// Sizes scale with the screen width: at 1080 the image is 294 high and each button is 666
		// by 176.
		imgParam.height = Math.round(width*0.272f);
		findViewById(R.id.img1).setLayoutParams(imgParam);
		
		RelativeLayout.LayoutParams btnParam1 = (RelativeLayout.LayoutParams) findViewById(R.id.btn_1).getLayoutParams();
		btnParam1.width = Math.round(width*0.617f);
		btnParam1.height= Math.round(width*0.1625f);
		findViewById(R.id.btn_1).setLayoutParams(btnParam1);
		
		RelativeLayout.LayoutParams btnParam2 = (RelativeLayout.LayoutParams) findViewById(R.id.btn_2).getLayoutParams();
		btnParam2.width = btnParam1.width;
		btnParam2.height= btnParam1.height;
		findViewById(R.id.btn_2).setLayoutParams(btnParam2);
		

		String SDPath = null;
		// sdCard가 있을경우 는 true
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// SDCard의 루트 위치를 얻어온다.
			SDPath = Environment.getExternalStorageDirectory() + "/";
			if (Environment.MEDIA_MOUNTED.endsWith(Environment
					.getExternalStorageState())) {
				Device.dataPath = SDPath+"t5_data/";
			}
		}

		File chacheDirectory = new File(Device.dataPath);
		if(!chacheDirectory.exists()){chacheDirectory.mkdirs();}
		
		File imageDirectory = new File(Device.getPath("image_cache"));
		if(!imageDirectory.exists()){imageDirectory.mkdirs();}
		
		File soundDirectory = new File(Device.getPath("sound_cache"));
		if(!soundDirectory.exists()){soundDirectory.mkdirs();}
		
		System.out.println("textPath:"+Device.getPath("text_cache"));
		File textDirectore = new File(Device.getPath("text_cache"));
		if(!textDirectore.exists()){textDirectore.mkdirs();}
		
		File tmpDirectore = new File(Device.getPath("tmp"));
		if(!tmpDirectore.exists()){tmpDirectore.mkdirs();}
		
		long currentTime = System.currentTimeMillis();
		// 604,800,000 ms, which is seven days; the product fits in int, so it does not overflow.
		long deleteTime = 7*24*60*60*1000;
		long memory = Device.getAvailableInternalMemorySize();
		boolean deleteAll = false;
		if(memory<20*1024*1024){
			deleteAll = true;
		}
		System.out.println("memory size:"+(memory/1024/1024));
		
		File cacheDirectory = new File(Device.getPath("image_cache"));
		if( cacheDirectory.isDirectory()){
			File[] images = cacheDirectory.listFiles();
			for(File img : images){
				if(currentTime-img.lastModified()>deleteTime || deleteAll || img.length()==0){
					img.delete();
				}
			}
		}
		
		// text cache is kept only for the current day
		Date curDate = new Date(currentTime);
		File cacheDirectoryText = new File(Device.getPath("text_cache"));
		if( cacheDirectoryText.isDirectory()){
			File[] texts = cacheDirectoryText.listFiles();
			for(File text : texts){
				Date fDate = new Date(text.lastModified());
				// Compares local year, month and day, so a file written late yesterday is deleted
				// even if it is minutes old.
				if(curDate.getYear()!=fDate.getYear() || curDate.getMonth()!=fDate.getMonth() || curDate.getDate()!=fDate.getDate()){
					text.delete();
				}
			}
		}
		
		// init is 1 only after a successful registration, so returning users skip the language
		// choice.
		if(Cache.getInt(this, "init")==1){
			findViewById(R.id.btn_1).setVisibility(View.GONE);
			findViewById(R.id.btn_2).setVisibility(View.GONE);
			mainHand.sendEmptyMessageDelayed(0, 1000);
		}
		
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.btn_1){
					device("CN");
				}else{
					device("KR");
				}
			}
		};
		findViewById(R.id.btn_1).setOnClickListener(click);
		findViewById(R.id.btn_2).setOnClickListener(click);
	}
	private void device(final String lang){
		final Handler hand = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				// Http.requestPost's "ERROR_NETWORK" result shows the network toast; any other
				// result is parsed as JSON.
				if(result.equals("ERROR_NETWORK")){
					Toast.makeText(Intro.this, R.string.more_net, 2000).show();
				}else{
					try {
						JSONObject re = new JSONObject(result);
						// The server message is shown whenever it is non-empty, but only code 0
						// saves init and the language and moves on.
						if(!re.getString("message").equals("")){
							Toast.makeText(Intro.this, re.getString("message"), 2000).show();
						}
						if(re.getInt("code")==0){
							Cache.set(Intro.this, "init", 1);
							Cache.set(Intro.this, "use_lang", lang);
							
							mainHand.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		
		// The request runs off the main thread, and its result travels in Message.obj to hand,
		// which runs on the main thread.
		new Thread(){
			public void run() {
				// Sends the device id as the token, along with the chosen nation, the platform
				// type and a version.
				Map<String, String> param = new HashMap<String, String>();
				param.put("token", Device.deviceId(Intro.this));
				param.put("nation",lang);
				param.put("type", "Android");
				param.put("version", "5.0");
				
				String result =  Http.requestPost("http://v5.app-backend.example/client.php?action=device&", param);
				
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			}
		}.start();
	}
}
