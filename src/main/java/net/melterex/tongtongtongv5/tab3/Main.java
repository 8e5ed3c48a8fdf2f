/*
 * Builds the account tab: a login-dependent profile header, a column of action rows, language
 * switching and app sharing. onCreate attaches one shared click listener to every row and hides
 * the two message/call option rows. onResume reads the cached login token each time the tab is
 * shown and switches the layout between setStateLogin and setStateLogout. A language change is
 * picked from an action sheet, then setLang posts it to the backend on a worker thread. The reply
 * is handled on a Handler, which on success resets cached state and restarts the app through
 * Intro.
 */
package net.melterex.tongtongtongv5.tab3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.melterex.tongtongtongv5.ActionSheet;
import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.Intro;
import net.melterex.tongtongtongv5.LoginActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.Switch;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends BaseActivity {
	/**
	 * Looked up in onCreate, but their rows are hidden there and no listener is attached to them.
	 */
	Switch sw_op_msg, sw_op_call;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab3_main);
        
        sw_op_msg = (Switch) findViewById(R.id.sw_op_msg);
        sw_op_call = (Switch) findViewById(R.id.sw_op_call);
        // One listener serves every row, so all routing is done by view id in the switch below.
        View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// everything except language and share requires a login
				if(v.getId() != R.id.btn_language && v.getId() != R.id.btn_tuijian){
					// If this lookup yields null the click ends here, before the switch runs, so
					// none of the gated rows opens.
					String token = Cache.getLoginToken(Main.this, null);
					if(token == null){
						return;
					}					
				}
				switch (v.getId()) {
				case R.id.btn_login:
					Cache.getLoginToken(Main.this, null);
					break;
				case R.id.image:
					Intent intent = new Intent(Main.this, HeadSet.class);
					startActivity(intent);
					break;
				case R.id.btn_edit:
					intent = new Intent(Main.this, InfoEdit.class);
					startActivity(intent);
					break;
				case R.id.btn_trans_history:
					intent = new Intent(Main.this, TransList.class);
					startActivity(intent);
					break;
				case R.id.btn_rev_store:
					intent = new Intent(Main.this, StoreRev.class);
					startActivity(intent);
					break;
				case R.id.btn_rev_cuphone:
					intent = new Intent(Main.this, CuphoneRev.class);
					startActivity(intent);
					break;
				case R.id.btn_language:
					language();
					break;
				case R.id.btn_guanyu:
					JSONObject obj = new JSONObject();
					try {
						obj.put("type", "web");
						// The web page gets the cached login token as a query parameter and opens
						// through startLink, using a descriptor with type web, a url and a title.
						// The same pattern repeats for the terms and service rows.
						obj.put("url", "http://backend.example/client.php?action=url_my_info&token="+Cache.getString(Main.this, "login_token"));
						obj.put("title", getString(R.string.t3_7));
						startLink(Main.this, obj);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case R.id.btn_tuijian:
					share();
					break;
				case R.id.btn_xieyi:
					obj = new JSONObject();
					try {
						obj.put("type", "web");
						obj.put("url", "http://backend.example/client.php?action=url_my_tiaokuan&token="+Cache.getString(Main.this, "login_token"));
						obj.put("title", getString(R.string.t3_9));
						startLink(Main.this, obj);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case R.id.btn_kefu:
					obj = new JSONObject();
					try {
						obj.put("type", "web");
						obj.put("url", "http://backend.example/client.php?action=url_my_fuwu&token="+Cache.getString(Main.this, "login_token"));
						obj.put("title", getString(R.string.t3_10));
						startLink(Main.this, obj);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case R.id.btn_logout:
					// The sheet is hosted by NaviActivity, which comes from BaseActivity, and has
					// a single entry, so index 0 is the only choice that logs out.
					ActionSheet ac = new ActionSheet(NaviActivity, new String[]{getString(R.string.logout)});
					ac.setItemChangeListner(new ActionSheet.ItemChangeListner() {
						@Override
						public void onChange(int index) {
							if(index == 0){
								LoginActivity.logout(Main.this);
								// The layout is switched here directly, because onResume will not
								// run again while this screen stays in front.
								setStateLogout();
							}
						}
					});
					ac.show();
					break;
				default:
					// btn_store_my, btn_store_cuphone and btn_store_qr get the listener but have
					// no case, so after the token check they land here and do nothing.
					break;
				}
			}
		};
		findViewById(R.id.btn_login).setOnClickListener(onClick);
		findViewById(R.id.btn_logout).setOnClickListener(onClick);
		findViewById(R.id.btn_edit).setOnClickListener(onClick);
		findViewById(R.id.btn_store_my).setOnClickListener(onClick);
		findViewById(R.id.btn_store_cuphone).setOnClickListener(onClick);
		findViewById(R.id.btn_store_qr).setOnClickListener(onClick);
		findViewById(R.id.btn_trans_history).setOnClickListener(onClick);
		findViewById(R.id.btn_rev_store).setOnClickListener(onClick);
		findViewById(R.id.btn_rev_cuphone).setOnClickListener(onClick);
		findViewById(R.id.btn_language).setOnClickListener(onClick);
		findViewById(R.id.btn_guanyu).setOnClickListener(onClick);
		findViewById(R.id.btn_tuijian).setOnClickListener(onClick);
		findViewById(R.id.btn_xieyi).setOnClickListener(onClick);
		findViewById(R.id.btn_kefu).setOnClickListener(onClick);
		findViewById(R.id.image).setOnClickListener(onClick);
		findViewById(R.id.btn_op_msg).setVisibility(View.GONE);
		findViewById(R.id.btn_op_call).setVisibility(View.GONE);
    }	
	
	/**
	 * Opens the OnekeyShare panel with the app name as title and site, a fixed share URL and a
	 * hint text. The panel is hosted by NaviActivity when one exists, otherwise by this activity.
	 */
	private void share(){
		//分享
		String shareUrl = "http://backend.example/client.php?action=share&type=share";
		String img = Api.GET_IMG_ROOT("share/logo90.png");
		String fileName = Device.getPath("image_cache") + Http.getMD5Str(img);
		// The share image is loaded from the app's bundled assets, not from the network.
		String shareImage = "file:///android_asset/logo90.png";
		String shareText = getString(R.string.fr_add_hint2);
		ShareSDK.initSDK(NaviActivity != null ? NaviActivity : this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(getString(R.string.app_name));
		oks.setTitleUrl(shareUrl);
		oks.setText(shareText);
		oks.setImagePath(shareImage);
		oks.setUrl(shareUrl);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(shareUrl);
		oks.show(NaviActivity != null ? NaviActivity : this);
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every return to the tab, so logging in or editing the profile elsewhere shows up
    	// here without extra calls.
    	String token = Cache.getLoginToken(this);
		if(token == null){
			setStateLogout();
		} else {
			setStateLogin();
		}
    }
    
    private void setStateLogin(){
    	findViewById(R.id.btn_login).setVisibility(View.GONE);
    	Cache.getInt(this, "store_id");
		// The store section stays hidden even while logged in.
		findViewById(R.id.layout_store).setVisibility(View.GONE);
	    // The avatar path comes from the cache and is made absolute with Api.GET_IMG_ROOT. The
	    // current drawable is cleared before the new image is requested.
	    String img = Api.GET_IMG_ROOT(Cache.getString(this, "img"));
	    ((NetImageView)findViewById(R.id.image)).setImageDrawable(null);
	    ((NetImageView)findViewById(R.id.image)).setImage(img);
	    // An empty cached name makes tv_name show the phone number instead.
	    String name = Cache.getString(this, "name");
	    String phone = Cache.getString(this, "phone");
	    ((TextView)findViewById(R.id.tv_name)).setText(name.equals("") ? phone : name);
	    ((TextView)findViewById(R.id.tv_age)).setText(Cache.getString(this, "age"));
	    String sex = Cache.getString(this, "sex");
	    // Only the exact value "M" gives the male icon; any other value, including an empty one,
	    // gives the female icon.
	    findViewById(R.id.ic_sex).setBackgroundResource(sex.equals("M") ? R.drawable.ic_sex_m : R.drawable.ic_sex_f);
        findViewById(R.id.image).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_user).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
    }
    private void setStateLogout(){
    	// Besides hiding the profile widgets, this scrolls the page back to the top.
    	findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
    	((ScrollView)findViewById(R.id.scroll)).scrollTo(0, 0);
    	findViewById(R.id.image).setVisibility(View.GONE);
    	findViewById(R.id.btn_edit).setVisibility(View.GONE);
    	findViewById(R.id.layout_user).setVisibility(View.GONE);
    	findViewById(R.id.btn_logout).setVisibility(View.GONE);
    }
    
    private void language() {
		// Index 0 of the sheet means Chinese and index 1 means Korean. A choice that matches the
		// current R.string.nation value is ignored, so no request is sent.
		ActionSheet ac = new ActionSheet(NaviActivity, new String[]{getString(R.string.nt_cn),getString(R.string.nt_kr)});
		ac.setItemChangeListner(new ActionSheet.ItemChangeListner() {
			@Override
			public void onChange(int index) {
				if(index == 0) {
					if(!getString(R.string.nation).equals("cn")) {
						setLang("CN");
					}
				} else if(index == 1) {
					if(!getString(R.string.nation).equals("kr")) {
						// Only the KR branch stores use_lang before the request. For CN it is
						// stored only in the success branch of setLang.
						Cache.set(Main.this, "use_lang", "KR");
						setLang("KR");
					}
				}
			}
		});
		ac.show();
	}
    
    private void setLang(final String lang) {
    	// The Handler is created on the calling UI thread, so handleMessage can touch views and
    	// Toasts safely while the worker thread does the network call.
    	final Handler hand = new Handler(){
			public void handleMessage(Message msg) {
				// "ERROR_NETWORK" is the string Http returns when it cannot reach the server; any
				// other reply is parsed as a JSON object.
				String result = (String) msg.obj;
				//网络不可用
				if(result.equals("ERROR_NETWORK")){
					Toast.makeText(Main.this, R.string.more_net, 2000).show();
				} else {					
					//成功
					try {
						JSONObject re = new JSONObject(result);
						// A non-empty server message is shown whatever the code is; only code 0
						// goes on to apply the change.
						if(!re.getString("message").equals("")){
							Toast.makeText(Main.this, re.getString("message"), 2000).show();
						}
						if(re.getInt("code") == 0){
							Cache.set(Main.this, "use_lang", lang);
							// city_id is reset to 0 and the text cache files are deleted, so no
							// data from the old language is reused. The app then restarts through
							// Intro after NaviActivity is finished.
							Cache.set(Main.this, "city_id", 0);
							File cacheDirectoryText = new File(Device.getPath("text_cache"));
							if(cacheDirectoryText.isDirectory()){
				    			File[] texts = cacheDirectoryText.listFiles();
				    			for(File text : texts){
				    				text.delete();
				    			}
				    		}
				    		NaviActivity.finish();
				    		startActivity(new Intent(Main.this, Intro.class));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
    	};
    	new Thread(){
			public void run() {				
				Map<String, String> param = new HashMap<String, String>();
				// The device id, not the login token, is sent under the "token" key, together with
				// the chosen nation code.
				param.put("token", Device.deviceId(Main.this));
				param.put("nation", lang);
				String result = Http.requestPost("http://backend.example/client.php?action=device&", param);
				
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			};
		}.start();
	}
}
