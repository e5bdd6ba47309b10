/*
 * Hosts the app's five main screens under a bottom tab bar, keeping every screen's fragment
 * attached and showing only the selected one. onCreate adds or re-finds each fragment by a "tab" +
 * index tag, hides them all, builds one tab view per fragment, then shows the fragment at
 * mCurrent. showTab swaps which fragment is shown and which tab is highlighted, with mCurrent as
 * the shared state. onBackPressed unwinds the current fragment's child back stack before asking
 * whether to quit.
 */
package com.rentevan.sound.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.rentevan.sound.R;
import com.rentevan.sound.fragment.HomeFragment;
import com.rentevan.sound.fragment.ItemizeFragment;
import com.rentevan.sound.fragment.MineFragment;
import com.rentevan.sound.fragment.RingtoneMakerFragment;
import com.rentevan.sound.fragment.SearchFragment;
import com.rentevan.sound.view.WJTabMenuView;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面：底部标签切换各个碎片。
 * 标签的文字、图标和碎片按同一下标放在三个数组里，加一个标签就是在三个数组里各加一项。
 */
public class MainActivity extends BaseActivity {

	/**
	 * The three arrays are read by the same index, so they must stay the same length and in the
	 * same order, and mTabs is sized from mFragments.
	 */
	private final int[] mTabTexts = {R.string.menu_home, R.string.menu_itemize, R.string.menu_search,
			R.string.menu_ringtone_maker, R.string.menu_mine};
	private final int[] mTabIcons = {R.drawable.homepage_icon, R.drawable.category_icon, R.drawable.search_icon,
			R.drawable.maker_icon, R.drawable.myringtone_icon};
	private final Fragment[] mFragments = {new HomeFragment(), new ItemizeFragment(), new SearchFragment(),
			new RingtoneMakerFragment(), new MineFragment()};

	private WJTabMenuView[] mTabs = new WJTabMenuView[mFragments.length];
	/**
	 * Starts at 0, so the first tab (home) is the one shown and highlighted when the activity is
	 * created.
	 */
	private int mCurrent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		LinearLayout tabBar = (LinearLayout) findViewById(R.id.main_tabs);
		for (int i = 0; i < mFragments.length; i++) {
			// 重建时碎片已由FragmentManager恢复，用恢复的那个
			Fragment restored = fm.findFragmentByTag("tab" + i);
			if (restored != null) {
				mFragments[i] = restored;
			} else {
				ft.add(R.id.main_content, mFragments[i], "tab" + i);
			}
			// Every fragment starts hidden, restored or new, so exactly one is visible after the
			// show call below.
			ft.hide(mFragments[i]);
			// Inflated with attachToRoot false so the view can be added below with its own layout
			// params.
			mTabs[i] = (WJTabMenuView) getLayoutInflater().inflate(R.layout.tab_subview, tabBar, false);
			mTabs[i].setText(mTabTexts[i]);
			mTabs[i].setIcon(mTabIcons[i]);
			mTabs[i].unSelected();
			final int index = i;
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
			// Zero width with weight 1 splits the bar evenly; with five tabs each gets a fifth of
			// the width.
			tabBar.addView(mTabs[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// All adds, hides and this show go in one transaction, so the first screen appears without
		// the others flashing.
		ft.show(mFragments[mCurrent]).commit();
		mTabs[mCurrent].selected();
	}

	private void showTab(int index) {
		// Tapping the tab already shown does nothing, so its fragment is not hidden and shown
		// again and onResume is not called.
		if (index == mCurrent) {
			return;
		}
		// Hide and show share one transaction, so the old screen and the new one switch in a
		// single step.
		getSupportFragmentManager().beginTransaction().hide(mFragments[mCurrent]).show(mFragments[index]).commit();
		mTabs[mCurrent].unSelected();
		mTabs[index].selected();
		mCurrent = index;
		// 碎片一直挂着，切换标签不会让它们onResume，手动调用让显示的标签刷新
		mFragments[index].onResume();
	}

	@Override
	public void onBackPressed() {
		// 先退出当前标签里压入的子碎片，栈空了才确认退出
		FragmentManager cfm = mFragments[mCurrent].getChildFragmentManager();
		// Only the current tab's child stack is checked; entries pushed in other tabs stay until
		// their tab is shown.
		if (cfm.getBackStackEntryCount() > 0) {
			cfm.popBackStack();
			return;
		}
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确认退出吗？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The analytics agent is told the process is ending before the activity
						// closes.
						MobclickAgent.onKillProcess(getApplicationContext());
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}
}
