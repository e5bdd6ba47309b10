/*
 * Application singleton that exposes itself and its context through static getters, sets up the
 * sharing and analytics libraries plus a crash handler at startup, and receives download-engine
 * callbacks. Each callback either posts its message as a toast through the main-thread handler or
 * installs the downloaded APK, and then drops that download's URL from the shared downloader map.
 */
package com.rentevan.sound;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.rentevan.sound.download.DownloadEngineCallback;
import com.rentevan.sound.download.entity.DownloadBean;
import com.rentevan.sound.util.CrashHandler;
import com.rentevan.sound.util.GloubVariables;
import com.rentevan.sound.util.SPFUtils;
import com.rentevan.sound.util.Tools;

public class SoundApplication extends Application implements DownloadEngineCallback {
	private static SoundApplication ringApp = null;
	public static final String VALUE = "Sound";
	private String values;
	private static Context sContext;
	private final String TAG = SoundApplication.class.getSimpleName();
	private Message mMessage;
	private final int DOWNLOAD_INFO = 9000;
	/**
	 * Built with the thread that creates the application, so download callbacks arriving on other
	 * threads can still show their toast through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_INFO:
				Toast.makeText(SoundApplication.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;

			}
		};
	};

	/**
	 * The static references are set in the constructor, so getInstance and getAppContext return
	 * this object as soon as the framework has created it, even before onCreate runs.
	 */
	public SoundApplication() {
		ringApp = this;
		sContext = this;
	}

	public static SoundApplication getInstance() {
		return ringApp;
	}

	public static Context getAppContext() {
		return sContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Writes true under this preference key on every launch.
		SPFUtils.put(this, "isUpDowload", true);
		
		UMShareAPI.get(this);
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");  
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
		
		// 统计
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		
		CrashHandler crashHandler = CrashHandler.getInstance();  
		crashHandler.init(getApplicationContext());

	}

	@Override
	public void callbackWhenDownloadTaskListener(int flag, DownloadBean info, String msg) {
		switch (flag) {

		// Flag -2 wraps msg in a DOWNLOAD_INFO message so the toast is shown by mHandler; flag 26
		// installs the file at info.savePath.
		case -2:
			Message mMessage=mHandler.obtainMessage();
			mMessage.what=DOWNLOAD_INFO;
			mMessage.obj=msg;
			mHandler.sendMessage(mMessage);
			break;
		case 26:
			Tools.installApk(this, info.savePath);
			break;

		default:
			break;
		}
		// Runs for every flag, including the default case, so any callback ends tracking of that
		// URL.
		GloubVariables.g_downloaderMap.remove(info.url);
	}

}
