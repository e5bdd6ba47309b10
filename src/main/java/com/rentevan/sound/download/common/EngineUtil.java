/*
 * Gives the download code two checks: what kind of network is active and how much free space a
 * directory has. It is reached through a single shared instance.
 */
package com.rentevan.sound.download.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rentevan.sound.SoundApplication;
import com.rentevan.sound.constant.EngineVariable;
import com.rentevan.sound.constant.NetConstant;

import java.io.File;

public class EngineUtil {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final EngineUtil instance = new EngineUtil();

	public static EngineUtil getInstance() {
		return instance;
	}

	/**
	 * 获取网络连接类型: 1 WIFI, 2 移动网络, 0 无连接
	 */
	public int getNetworkType() {
		// EngineVariable's context is used if set, and the application context otherwise.
		Context context = EngineVariable.mContext != null ? EngineVariable.mContext
				: SoundApplication.getAppContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// No active network, or one not connected, counts as no connection.
		if (info == null || !info.isConnected()) {
			return NetConstant.NETWORK_STATE_NO_CONNECTION;
		}
		// Any connected type other than Wi-Fi, Ethernet included, is reported as the mobile state.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetConstant.NETWORK_STATE_WIFI : NetConstant.NETWORK_STATE_3G;
	}

	/**
	 * 目录所在分区的剩余空间(字节)
	 */
	public long getFreeSpaceAtDirectory(String path) {
		// File.getUsableSpace returns 0 when the path names no partition, so a bad path reads as
		// no free space.
		return new File(path).getUsableSpace();
	}
}
