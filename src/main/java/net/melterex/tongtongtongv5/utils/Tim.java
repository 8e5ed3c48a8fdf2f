/*
 * Holds APP_KEY and ACCOUNT_TYPE string constants and a static sysnc method taking a Context.
 */
package net.melterex.tongtongtongv5.utils;

import android.content.Context;

public class Tim {
	public final static String APP_KEY = "YOUR_APP_KEY";
	public final static String ACCOUNT_TYPE = "YOUR_ACCOUNT_TYPE";
	public static void sysnc(Context c){
		
	}
}
