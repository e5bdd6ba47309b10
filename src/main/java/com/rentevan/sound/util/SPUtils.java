/*
 * Only writes booleans, synchronously via commit, to the private file SPFConstant.USER_XML.
 * SPFUtils reads a different file, so these values cannot be read back through it.
 */
package com.rentevan.sound.util;

import android.content.Context;

import com.rentevan.sound.constant.SPFConstant;

/**
 * 用户配置，存于 SPFConstant.USER_XML
 */
public class SPUtils {

	public static void put(Context context, String key, boolean value) {
		context.getSharedPreferences(SPFConstant.USER_XML, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
