/*
 * Supplies the home screen's pager with fragments and page titles from two lists that share the
 * same index.
 */
package com.rentevan.sound.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rentevan.sound.fragment.BaseFragment;

import java.util.List;

/**
 * 首页的页面适配器：每页一个碎片，标题同下标
 */
public class HomeTabFragmentAdapter extends FragmentPagerAdapter {
	/**
	 * The page count comes from this list, so mTitles must have at least as many entries.
	 */
	private List<BaseFragment> mFragments;
	private String[] mTitles;

	public HomeTabFragmentAdapter(FragmentManager fm, Context context, List<BaseFragment> fragments, String[] titles) {
		super(fm);
		mFragments = fragments;
		mTitles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Throws if the titles array is shorter than the fragment list at this position.
		return mTitles[position];
	}
}
