/*
 * Reads and writes app settings in one private SharedPreferences file named by defaultKey,
 * including the login token kept under CA_LOGIN_TOKEN. Both getLoginToken overloads return null
 * when no token is stored. The second overload also sends the user to LoginActivity and parks an
 * optional listener so it can be called after login.
 */
package net.melterex.tongtongtongv5.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.LoginActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.views.LoadingLayout;

public class Cache {
	static final String defaultKey = "user_settings";
	
	public static final String CA_LOGIN_TOKEN = "login_token";
	public static String getString(Context c,String key){
		SharedPreferences user = c.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
		String re = user.getString(key, "");
		// Only for the login token key, an empty stored value is replaced by Device.deviceId. So
		// getString gives the device id where getLoginToken would return null.
		if(key.equals(CA_LOGIN_TOKEN)&&re.equals("")){
			re = Device.deviceId(c);
		}
		return re;
	}
	
	public static int getInt(Context c,String key){
		SharedPreferences user = c.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
		return user.getInt(key, 0);
	}
	
	public static void set(Context c,String key,String value){
		SharedPreferences user = c.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread, unlike apply.
		user.edit().putString(key, value).commit();
	}
	
	public static void set(Context c,String key,int value){
		SharedPreferences user = c.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
		user.edit().putInt(key, value).commit();
	}
	
	//没有登陆时返回null
	public static String getLoginToken(Context c){
		SharedPreferences user = c.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
		String re = user.getString(CA_LOGIN_TOKEN, "");
		if(re.equals("")) re = null;
		return re;
	}
	
	//如果没有登陆，打开登陆页面；传递了后续请求则存入参数，以便登陆后调用
	public static String getLoginToken(Context c,LoadingLayout.LoadingLayoutListner listener){
		SharedPreferences user = c.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
		String re = user.getString(CA_LOGIN_TOKEN, "");
		if(re.equals("")){
			// The listener is stored under refListner in MainActivity.params. The same key is
			// handed to the login screen (as data_key or refKey) only when a listener was given;
			// otherwise null is passed.
			if(listener!=null)MainActivity.params(c).put("refListner", listener);
			// c must be a BaseActivity when no token is stored, or this cast throws
			// ClassCastException.
			BaseActivity activity = (BaseActivity) c;
			if(activity.NaviActivity==null){
				Intent intent = new Intent(c,LoginActivity.class);
				intent.putExtra("data_key",(listener==null)?null:"refListner");
				activity.startActivity(intent);
			}else{
				String refKey = (listener==null)?null:"refListner";
				activity.NaviActivity.popActivity(LoginActivity.class,refKey);
			}
			re = null;
		}
		return re;
	}
}
