/*
 * Application subclass that publishes itself and its context through static getters, sets up Umeng
 * analytics at startup and receives download results. A download callback with code 26 installs
 * the file at item.savePath, code -2 hands the info text to a main-thread Handler that shows it as
 * a short Toast, and every callback removes the item's url from GloubVariables.g_downloaderMap.
 */
package com.rentevan.sound;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rentevan.sound.download.DownloadEngineCallback;
import com.rentevan.sound.download.entity.DownloadBean;
import com.umeng.analytics.MobclickAgent;
import com.rentevan.sound.util.GloubVariables;
import com.rentevan.sound.util.Tools;

public class RingApplication extends Application implements
		DownloadEngineCallback {
	public static final String YOUMENG_APPKEY = "YOUR_UMENG_APPKEY";
	public static final String CHANNEL_ID = "wandoujia";
	private static Context sContext;
	private static RingApplication ringApp;
	private final String TAG = "RingApplication";
	private final int DOWNLOAD_INFO = 9000;

	public static Context getAppContext() {
		return RingApplication.sContext;
	}

	public static RingApplication getInstance() {
		return ringApp;
	}

	@Override
	public void callbackWhenDownloadTaskListener(int msg, DownloadBean item,
			String info) {
		switch (msg) {
		case 26:
			Tools.installApk(this, item.savePath);
			break;
		case -2:
			// The text goes through mHandler so the Toast is always made on the main looper,
			// whatever thread delivers the callback.
			Message msgS = mHandler.obtainMessage();
			msgS.what = DOWNLOAD_INFO;
			msgS.obj = info;
			mHandler.sendMessage(msgS);
			break;
		}

		// Runs for every code, including ones not handled above, so the url entry is dropped after
		// any callback.
		GloubVariables.g_downloaderMap.remove(item.url);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_INFO:
				Toast.makeText(RingApplication.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.setScenarioType(this,
				MobclickAgent.EScenarioType.E_UM_NORMAL);
	}

	public RingApplication() {
		// Set in the constructor, so getAppContext and getInstance return this object even before
		// onCreate has run.
		sContext = this;
		ringApp = this;
	}
}
