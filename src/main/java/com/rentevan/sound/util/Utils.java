/*
 * Collects stateless helpers plus one main-looper Handler, created lazily by getHandler. showToast
 * uses that Handler to move toast display onto the main thread.
 */
package com.rentevan.sound.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rentevan.sound.constant.NetConstant;

import java.io.File;
import java.util.Locale;

/**
 * 公用的静态工具方法
 */
public class Utils {
	private static Handler sHandler;

	/** 主线程的Handler */
	public static synchronized Handler getHandler() {
		// synchronized keeps two threads from each creating a Handler on the first call.
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	/** 可在任意线程调用，Toast总在主线程显示；msg为null时不显示（UpdateTask弹出更新对话框后回调onSuccesd(null)） */
	public static void showToast(final Context context, final String msg) {
		if (msg == null) {
			return;
		}
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void startActivity(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}

	public static void runInThread(Runnable task) {
		// Each call starts a new, unpooled thread; nothing joins or stops it.
		new Thread(task).start();
	}

	/** 毫秒转为 mm:ss */
	public static String getTimeFromInt(int time) {
		// Integer division truncates, and minutes are not wrapped into hours: 125000 gives
		// "02:05", and 3725000 gives "62:05".
		int seconds = time / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** 毫秒转为 mm:ss，一小时以上为 h:mm:ss */
	public static String formatDurationForHMS(long duration) {
		long seconds = duration / 1000;
		// E.g. 3725000 ms is 3725 s, giving "1:02:05"; 59999 ms truncates to 59 s, giving "00:59".
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** 秒数转为 mm:ss */
	public static String formatDurationForHMSTextInt(int seconds) {
		// The long multiplier avoids int overflow, which would begin at 2147484 seconds. At 3600
		// seconds or more the result takes the h:mm:ss form.
		return formatDurationForHMS(seconds * 1000L);
	}

	/** url最后一个'/'之后的文件名 */
	public static String getFileName(String url) {
		// With no '/', lastIndexOf gives -1 and the whole string is returned; a trailing '/' gives
		// an empty string.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static int getVersionCode(Context context) {
		return Tools.getAppVersionCode();
	}

	/** 0 无网络，1 wifi，2 移动网络 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as no connection.
		if (info == null || !info.isConnected()) {
			return NetConstant.NETWORK_STATE_NO_CONNECTION;
		}
		// Every connected type other than Wi-Fi is reported as NETWORK_STATE_3G.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetConstant.NETWORK_STATE_WIFI : NetConstant.NETWORK_STATE_3G;
	}

	/** apk文件的versionCode，不是有效的apk时为0 */
	public static int getAPKPathVerstion(Context context, File apk) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
		// getPackageArchiveInfo returns null for a file it cannot parse as a package, which gives
		// 0.
		return info == null ? 0 : info.versionCode;
	}

	public static boolean deleteFile(String path) {
		return deleteFiledeleteFile(new File(path));
	}

	public static boolean deleteFiledeleteFile(File file) {
		// File.delete returns false, without throwing, for a missing file or a non-empty
		// directory.
		return file.delete();
	}
}
