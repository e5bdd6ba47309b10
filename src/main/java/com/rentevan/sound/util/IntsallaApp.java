/*
 * Reports whether packageName is installed by asking the PackageManager for its info and treating
 * NameNotFoundException as not installed.
 */
package com.rentevan.sound.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用是否已安装
 */
public class IntsallaApp {

	public static boolean isAvilible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
