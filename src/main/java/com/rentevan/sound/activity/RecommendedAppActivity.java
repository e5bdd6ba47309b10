/*
 * Shows a fixed list of three recommended apps after a short loading delay. Tapping a row only
 * shows a toast. Tapping download either launches the app if it is already installed or opens a
 * download dialog for it. initWiaget fills appInfos and posts initData to the main thread through
 * mHandler. initData then builds the adapter and attaches both listeners, so no click handling
 * exists until that 1.5 second delay has passed.
 */
package com.rentevan.sound.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.adapter.AppAdapter;
import com.rentevan.sound.bean.AppInfo;
import com.rentevan.sound.util.DownloadeManager;
import com.rentevan.sound.util.IntsallaApp;
import com.rentevan.sound.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecommendedAppActivity extends BaseActivity{
	private LinearLayout mLoading;
	private Handler mHandler = new Handler();
	/**
	 * Filled once in initWiaget and handed to AppAdapter as is, so the order of the add calls is
	 * the row order on screen.
	 */
	private List<AppInfo> appInfos = new ArrayList<AppInfo>();
	private AppAdapter mAppAdapter;
	private static final String TAG = "RecommendedAppActivity";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(getResources().getString(R.string.app_recommend));
		
		initWiaget();
	}

	/**------------------------------------------------初始化控件--*/
	private void initWiaget() {
		// Stays visible through the whole posted delay; initData is the only place that hides it.
		mLoading = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
		mLoading.setVisibility(View.VISIBLE);
		
		appInfos.add(new AppInfo("个性头像","http://nz.qqtn.com/zbsq/Apk/gxtx_qqtn.apk","一款装饰你的美的图像美化软件，从此让您头的头像更出众，更有个性",R.drawable.p_1));
		appInfos.add(new AppInfo("腾牛装逼神器","http://zs.qqtn.com//zbsq/Apk/tnzbsq_QQTN.apk","滕牛装逼神既装逼又好玩，大多数人都在使用，点击下载吧",R.drawable.p_2));
		appInfos.add(new AppInfo("VIP账号神器","http://vip.cr173.com/Apk/vipzhsq.apk","爱奇艺、优酷、腾讯视频免费时代来啦！一款免费的视频会员获取神器，你值得拥有！",R.drawable.vip_logo));

		// The Handler was created on the main thread, so the 1500 ms callback also runs there and
		// initData may touch views directly.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initData();
			}
		}, 1500);
	}
	
	/**--------------------------------------------初始化数据---*/
	private void initData() {
		mLoading.setVisibility(View.GONE);
		ListView list_app= (ListView) findViewById(R.id.app_list);
		list_app.setVisibility(View.VISIBLE);
		// mAppAdapter stays null until this point; both listeners read it, which is why they are
		// attached only after it is built.
		mAppAdapter  = new AppAdapter(this, appInfos);
		list_app.setAdapter(mAppAdapter);
		
		list_app.setOnItemClickListener(onItemLiatener);
		mAppAdapter.setOnDownloadClickListener(onDownloadListener);
	}
	
	private AdapterView.OnItemClickListener onItemLiatener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pisition, long id) {
			// The clicked position indexes straight into the adapter's list, which is appInfos.
			AppInfo appInfo = (AppInfo) mAppAdapter.getItem(pisition);
			Utils.showToast(RecommendedAppActivity.this, appInfo.getAppName()+" "+RecommendedAppActivity.this.getResources().getString(R.string.not_collection));
		}
		
	};
	
	private AppAdapter.OnDownloadClickListener onDownloadListener = new AppAdapter.OnDownloadClickListener() {
		
		@Override
		public void onDownload(AppInfo appInfo) {
			// The download URL tells the three entries apart, and each branch checks its own fixed
			// package name. An installed app is started through its launch intent; otherwise a
			// DownloadeManager dialog is built from the entry's name and URL. A URL matching none
			// of the three does nothing.
			if (appInfo.getUrl().equals("http://nz.qqtn.com/zbsq/Apk/gxtx_qqtn.apk")) {
				if (IntsallaApp.isAvilible(RecommendedAppActivity.this, "com.feiyou.headstyle")) {
					Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.feiyou.headstyle");
					startActivity(LaunchIntent);
				}else {
					DownloadeManager downloadeManager = new DownloadeManager(RecommendedAppActivity.this, appInfo.getAppName() ,appInfo.getUrl() );
					downloadeManager.showDownloadDialog();
				}
			}else if (appInfo.getUrl().equals("http://zs.qqtn.com//zbsq/Apk/tnzbsq_QQTN.apk")) {
				if (IntsallaApp.isAvilible(RecommendedAppActivity.this, "com.fy.tnzbsq")) {
					Log.d(TAG, "已安装");
					Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.fy.tnzbsq");
					startActivity(LaunchIntent);
				}else {
					DownloadeManager downloadeManager = new DownloadeManager(RecommendedAppActivity.this, appInfo.getAppName() ,appInfo.getUrl() );
					downloadeManager.showDownloadDialog();
				}
			
			}else if (appInfo.getUrl().equals("http://vip.cr173.com/Apk/vipzhsq.apk")) {
				if (IntsallaApp.isAvilible(RecommendedAppActivity.this, "com.feiyou.account")) {
					Log.d(TAG, "已安装");
					Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.feiyou.account");
					startActivity(LaunchIntent);
				}else {
					DownloadeManager downloadeManager = new DownloadeManager(RecommendedAppActivity.this, appInfo.getAppName() ,appInfo.getUrl() );
					downloadeManager.showDownloadDialog();
				}			
			}
		}
	};
	
	
	/**
	 * Public with a single View parameter, the form an android:onClick handler takes; it only
	 * defers to the normal back handling.
	 */
	public void back(View v) {
		onBackPressed();
	}
}
