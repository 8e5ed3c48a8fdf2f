/*
 * Static helpers for screen metrics, on-disk data folders, free space and a device id. Methods
 * that take a Context remember its application context, so app() has a fallback when the
 * reflective lookup of the current application fails; base() uses dataPath when set, otherwise a
 * t5_data folder under the app's files directory, and getPath creates subfolders under it on
 * demand.
 */
package net.melterex.tongtongtongv5.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.util.UUID;

public class Device {
	//数据目录（Intro在有SD卡时设置）；为空时使用应用自己的files目录
	public static String dataPath = "";
	static Context mContext = null;

	//当前Application（设备和Robolectric下都可用），否则为最近一次传入的Context
	static Context app(){
		try {
			// Reflection reads the current Application without needing a Context argument.
			Object a = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			if(a != null) return (Context) a;
		} catch (Exception e) {}
		return mContext;
	}

	static void keep(Context c){
		if(c != null && c.getApplicationContext() != null) mContext = c.getApplicationContext();
	}

	static String base(){
		// Adds a missing trailing slash, so "/sdcard/t5" and "/sdcard/t5/" give the same base.
		if(dataPath != null && !dataPath.equals("")) return dataPath.endsWith("/") ? dataPath : dataPath + "/";
		Context c = app();
		// With no context known the base is empty, and getPath then returns a path relative to the
		// working directory.
		if(c == null) return "";
		return c.getFilesDir().getAbsolutePath() + "/t5_data/";
	}

	public static String getPath(String name){
		String path = base() + name + "/";
		File f = new File(path);
		if(!f.exists()) f.mkdirs();
		return path;
	}

	public static int width(Context c){
		keep(c);
		return c.getResources().getDisplayMetrics().widthPixels;
	}

	public static int height(Context c){
		keep(c);
		return c.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context c, float dp){
		keep(c);
		// Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, plus 0.5 gives 5.0, cast to 5.
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	//稳定且可直接放进URL的设备id：ANDROID_ID，没有时生成一个并保存
	public static String deviceId(Context c){
		keep(c);
		String id = null;
		try {
			id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {}
		// Only purely alphanumeric ids are used, so they need no URL encoding; anything else falls
		// back to a stored random id.
		if(id != null && id.matches("[0-9a-zA-Z]+")) return id;
		SharedPreferences sp = c.getSharedPreferences("device", Context.MODE_PRIVATE);
		id = sp.getString("device_id", "");
		if(id.equals("")){
			// The MD5 hex of a random UUID gives a 32-character lowercase alphanumeric id, saved
			// so it stays the same across runs.
			id = Http.getMD5Str(UUID.randomUUID().toString());
			sp.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static long getAvailableInternalMemorySize(){
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long size = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			if(size > 0) return size;
		} catch (Exception e) {}
		File f = new File(base().equals("") ? "." : base());
		while(f != null && !f.exists()) f = f.getParentFile();
		return f == null ? 0 : f.getUsableSpace();
	}
}
