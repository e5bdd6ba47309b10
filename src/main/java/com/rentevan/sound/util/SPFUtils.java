/*
 * Writes and reads boolean settings in the private SharedPreferences file named by
 * SPFConstant.SETTING_XML. commit writes synchronously on the calling thread, and getBoolean gives
 * false for a key never stored.
 */
package com.rentevan.sound.util;

import android.content.Context;

import com.rentevan.sound.constant.SPFConstant;

/**
 * 设置项，存于 SPFConstant.SETTING_XML
 */
public class SPFUtils {

	public static void put(Context context, String key, boolean value) {
		context.getSharedPreferences(SPFConstant.SETTING_XML, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return context.getSharedPreferences(SPFConstant.SETTING_XML, Context.MODE_PRIVATE).getBoolean(key, false);
	}
}
