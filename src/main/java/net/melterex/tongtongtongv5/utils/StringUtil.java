/*
 * Static text helpers for display: [r] marker replacement, HTML wrapping, Korean won currency
 * formatting, distance and duration text, date strings and message ids.
 */
package net.melterex.tongtongtongv5.utils;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.melterex.tongtongtongv5.R;

public class StringUtil {
	public static String r2nl(String in){
		return in.replace("[r]", "\n");
	}
	
	public static String r2none(String in){
		return in.replace("[r]", "");
	}
	
	public static String r2sp(String in){
		return in.replace("[r]", " ");
	}
	
	public static String justify(String in,String color,String size){
		return "<html> <head></head><body style=\"margin:0; padding:0; background:none; text-align:justify; font-size:"+size+"; color:"+color+";\">" 
		+in.replace("\n", "<br>")+"</body> </html>";
	}
	
	public static String priceFormat(int in){
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.KOREA); 
		return nf.format(in);
	}
	/**
	 * Drops the first character of the won currency string, the currency sign, leaving grouped
	 * digits: 1234 becomes 1,234.
	 */
	public static String numberFormat(int in){
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.KOREA); 
		return nf.format(in).substring(1);
	}
	
	public static String parseInt(String in){
		return in.replaceAll("[^\\d]", "");
	}
	
	public static String areaFormat(int area){
		String s;
		// Below 1000 the value is shown whole with m. From 1000 it is divided by 1000 with one
		// decimal, so 999 gives 999m and 1500 gives 1.5km.
		if(area<1000){
			String numText = String.valueOf(area);
			s = numText + "m";
		}else{
			float km = area/1000.0f;
			DecimalFormat df = new DecimalFormat("#.0");
			String numText = String.valueOf(df.format(km));
			s = numText + "km";
		}
		return s;
	}
	
	static SimpleDateFormat mSdf = null;
	private static SimpleDateFormat getFormat(){
		if(mSdf == null)
			mSdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		return mSdf;
	}
	
	public static String msgDateFormat(long timestemp){
		Date date = new Date(timestemp);
		String str = getFormat().format(date);
		return str;
	}

	public static String createMsgId(){
		// Current milliseconds followed by Math.round(Math.random()), which is a single digit, 0
		// or 1.
		return String.valueOf(System.currentTimeMillis())+Math.round(Math.random());
	}
	
	public static String timeFormat(Context context,long t){
		String strSec = context.getString(R.string.time_sec);
		String strMin = context.getString(R.string.time_min);
		String strHor = context.getString(R.string.time_hor);
		
		// t is in seconds. 3725 gives 1 hour, 2 minutes and 5 seconds, joined with the localized
		// unit strings; 59 shows seconds only.
		int hor = (int) Math.ceil(t / 3600);
		int min = (int) Math.ceil(t % 3600 / 60);
		int sec = (int) (t % 60);
		
    	return (t < 60) ? t + strSec : (t < 3600) ? min + strMin + " " + sec + strSec : hor + strHor + " " + min + strMin+ " " + sec + strSec;
	}

}
