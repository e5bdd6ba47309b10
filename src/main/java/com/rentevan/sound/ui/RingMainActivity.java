/*
 * Runs the app's five-tab main screen. Each tab's indicator is an inflated WJTabMenuView, and its
 * content is a fragment already in the layout, reached through the support FragmentManager.
 * onCreate builds the tabs and then may open MyConfirmDialog, depending on a package lookup and
 * two preference values. On a tab change, every indicator is cleared, the chosen one is
 * highlighted and that tab's fragment is told to resume. The back key first unwinds the child back
 * stack of the second or third tab and otherwise asks before leaving.
 */
package com.rentevan.sound.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.TabHost;

import com.umeng.analytics.MobclickAgent;
import com.rentevan.sound.R;
import com.rentevan.sound.util.Tools;
import com.rentevan.sound.view.WJTabMenuView;

public class RingMainActivity extends FragmentActivity {
	private TabHost tabHost;
	private FragmentManager fm;
	/**
	 * Handles no message codes; every message falls to the empty default case.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_main_activity);
		fm = this.getSupportFragmentManager();
		initTabHost();
		show5577Confirm();
	}

	/**
	 * The prompt opens only when the package lookup fails, the flag preference is false and at
	 * least 86400000 ms (one day) have passed since the stored time. Example: a stored time of 0
	 * makes the gap the whole clock value, so the prompt opens. This method only reads the two
	 * preferences.
	 */
	private void show5577Confirm() {
		// 检测是否安装了市场客户端,如果已安装就不给提示信息了
		try {
			String packageName = "com.wj.market";
			// Returning normally means the package is installed, and the method ends with no
			// prompt; an absent package throws NameNotFoundException instead.
			Tools.packageM.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 检测是否已经屏蔽了每日提示信息
			if (Tools.sharedP.getBoolean("SHOW_5577MARKET_CONFIRM", false)) {

			} else {
				// 检测最后一次显示是否间隔超过了1天
				if (System.currentTimeMillis()
						- Tools.sharedP.getLong("SHOW_5577MARKET_CONFIRM_TIME",
								0) >= 86400000) {
					Intent tmpI = new Intent(this, MyConfirmDialog.class);
					startActivity(tmpI);
				}
			}
		}
	}

	private void initTabHost() {
		tabHost = (TabHost) findViewById(R.id.ring_main_tabhost);
		tabHost.setup();
		// The indicators are final so the listener below can reach them; all use the same
		// tab_subview layout and differ only in text and icon.
		final WJTabMenuView homeTab = (WJTabMenuView) LayoutInflater.from(this)
				.inflate(R.layout.tab_subview, null);
		homeTab.setText("主页");
		homeTab.setIcon(R.drawable.homepage_icon);
		final WJTabMenuView typeTab = (WJTabMenuView) LayoutInflater.from(this)
				.inflate(R.layout.tab_subview, null);
		typeTab.setText("分类");
		typeTab.setIcon(R.drawable.category_icon);
		final WJTabMenuView searchTab = (WJTabMenuView) LayoutInflater.from(
				this).inflate(R.layout.tab_subview, null);
		searchTab.setText("搜铃");
		searchTab.setIcon(R.drawable.search_icon);
		final WJTabMenuView myTab = (WJTabMenuView) LayoutInflater.from(this)
				.inflate(R.layout.tab_subview, null);
		myTab.setText("我的");
		myTab.setIcon(R.drawable.myringtone_icon);
		final WJTabMenuView moreTab = (WJTabMenuView) LayoutInflater.from(this)
				.inflate(R.layout.tab_subview, null);
		moreTab.setText("更多");
		moreTab.setIcon(R.drawable.moreoption_icon);
		// The listener is set before any addTab, so the first addTab, which makes tab 0 current,
		// already runs it and highlights the home tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				homeTab.unSelected();
				typeTab.unSelected();
				searchTab.unSelected();
				myTab.unSelected();
				moreTab.unSelected();
				// Ids here must match the newTabSpec tags below. Fragments are not replaced on a
				// switch, so onResume is called by hand on the shown one; the more tab gets no
				// such call.
				if (tabId.equals("homeF")) {
					homeTab.selected();
					fm.findFragmentById(R.id.ring_main_home_f).onResume();
				} else if (tabId.equals("typeF")) {
					typeTab.selected();
					fm.findFragmentById(R.id.ring_main_type_f).onResume();
				} else if (tabId.equals("searchF")) {
					searchTab.selected();
					fm.findFragmentById(R.id.ring_main_search_f).onResume();
				} else if (tabId.equals("myF")) {
					myTab.selected();
					fm.findFragmentById(R.id.ring_main_mine_f).onResume();
				} else if (tabId.equals("moreF")) {
					moreTab.selected();
				}
			}
		});
		// Add order fixes the indexes that onKeyDown relies on: 0 home, 1 type, 2 search, 3 mine,
		// 4 more.
		tabHost.addTab(tabHost.newTabSpec("homeF").setIndicator(homeTab)
				.setContent(R.id.ring_main_home_f));
		tabHost.addTab(tabHost.newTabSpec("typeF").setIndicator(typeTab)
				.setContent(R.id.ring_main_type_f));
		tabHost.addTab(tabHost.newTabSpec("searchF").setIndicator(searchTab)
				.setContent(R.id.ring_main_search_f));
		tabHost.addTab(tabHost.newTabSpec("myF").setIndicator(myTab).setContent(
				R.id.ring_main_mine_f));
		tabHost.addTab(tabHost.newTabSpec("moreF").setIndicator(moreTab)
				.setContent(R.id.ring_main_more_f));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			int currentIndex = tabHost.getCurrentTab();
			FragmentManager cfm = null;
			// Only tabs 1 and 2 have their child back stack checked; popping one entry consumes
			// the key. With an empty stack, or on any other tab, control falls through to the exit
			// dialog.
			switch (currentIndex) {
			case 0:
				break;
			case 1:
				cfm = fm.findFragmentById(R.id.ring_main_type_f)
						.getChildFragmentManager();
				if (cfm.getBackStackEntryCount() > 0) {
					cfm.popBackStack();
					return true;
				}
				break;
			case 2:
				cfm = fm.findFragmentById(R.id.ring_main_search_f)
						.getChildFragmentManager();
				if (cfm.getBackStackEntryCount() > 0) {
					cfm.popBackStack();
					return true;
				}
				break;
			default:
				break;
			}
			// The key is reported handled as soon as the dialog shows; the activity is left only
			// from the positive button.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认退出吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The analytics agent is told the process is ending before onBackPressed
					// finishes the activity.
					MobclickAgent.onKillProcess(getApplicationContext());
					onBackPressed();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
