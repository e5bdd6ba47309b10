/*
 * Builds the home screen as a tabbed ViewPager with three ListFragment pages: hottest, newest and
 * share. The pages are created in onActivityCreated and kept in fragmentList. The adapter returns
 * them by position, and TITLES labels them. When a tab is selected, or the home screen resumes,
 * the current page's onResume is called directly so that its list redraws.
 */
package com.rentevan.sound.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.rentevan.sound.fragment.BaseFragment;
import com.rentevan.sound.R;
import com.rentevan.sound.extensions.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class MainHomeFragment extends BaseFragment {
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private MyPagerAdapter adapter;
	/**
	 * The order must match TITLES, because getItem and getPageTitle both index by the same
	 * position.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	private final String[] TITLES = new String[] { "最热", "最新",
			"分享榜" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_home, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.main_home_tabs);
		tabs.setIndicatorColor(0xFFFF6600);
		tabs.setTextSize(24);
		pager = (ViewPager) getView().findViewById(R.id.main_home_viewpager);
		adapter = new MyPagerAdapter(getChildFragmentManager());

		pager.setAdapter(adapter);
		// A limit of 2 keeps both other pages alive from any of the three, so none of the lists is
		// destroyed when the user swipes.
		pager.setOffscreenPageLimit(2);
		// 204：最热，203：最新，205：分享榜
		ListFragment hottestFragment = new ListFragment();
		hottestFragment.initFragment(204, null,
				null, null);
		fragmentList.add(hottestFragment);
		ListFragment newestFragment = new ListFragment();
		newestFragment.initFragment(203, null, null,
				null);
		fragmentList.add(newestFragment);
		ListFragment shareFragment = new ListFragment();
		shareFragment.initFragment(205, null, null,
				null);
		fragmentList.add(shareFragment);
		// Converts 4 dp to pixels; for example, at a density of 2.0 this gives 8 px between pages.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				tabs.setTextSelectColor(arg0);
				// Calls the page's onResume directly, so that ListFragment sends its refresh
				// message and redraws its rows.
				fragmentList.get(arg0).onResume();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Highlights the first tab at start, to match the pager's first item.
		tabs.setTextSelectColor(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the start of page-view tracking for analytics; onPause marks its end.
		MobclickAgent.onPageStart("MainHomeFragment");
		if (fragmentList != null && pager != null) {
			fragmentList.get(pager.getCurrentItem()).onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainHomeFragment");
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

	}

}
