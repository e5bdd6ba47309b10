/*
 * Builds the home screen: a tab strip over a ViewPager holding LatestFragment, HostFragment and
 * ShareFragment under three localized titles, plus a search box whose text is a keyword picked at
 * random from a fixed list of ten. Tapping the search area opens SearchActivity with the shown
 * text as the "key" extra. All three pages are kept alive, so page selection and this fragment's
 * own resume call onResume on the visible child by hand, letting it redraw its list.
 */
package com.rentevan.sound.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.activity.SearchActivity;
import com.rentevan.sound.adapter.HomeTabFragmentAdapter;
import com.rentevan.sound.extensions.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页碎片
 */
public class HomeFragment extends BaseFragment {

    private static final String TAG = "HomeFragment";

    /**
     * Holds the ten search suggestions filled in initData; getKeyword indexes it with 0 to 9, so
     * it must keep ten slots.
     */
    String[] strings = new String[10];

    private PagerSlidingTabStrip mTabPager;

    private ViewPager mViewPager;

    private TextView mFalse_sound_query;

    /**
     * Stays null until initData runs, so onViewCreated uses it to build the pager only once per
     * fragment instance.
     */
    private String[] mTitles = null;

    private List<BaseFragment> mFragments;

    @Override
    public View getChildViewLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mTitles == null) {
            initWidget(view);
            initData();
        }
    }

    private void initWidget(View view) {
        mTabPager = (PagerSlidingTabStrip) view.findViewById(R.id.tab_pager);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mFalse_sound_query = (TextView) getView().findViewById(R.id.false_sound_query);
        RelativeLayout re_search = (RelativeLayout) view.findViewById(R.id.re_serch);
        re_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "点击了搜索框");
                // An empty key is sent when the suggestion view is missing; the search screen
                // reads it under "key".
                String key = "";
                if (mFalse_sound_query != null) {
                    key = mFalse_sound_query.getText().toString().trim();
                }
                Log.d(TAG, "onClick: key=" + key);
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("key", key);
                startActivity(intent);
            }
        });
    }

    private String getKeyword() {
        // Math.random() lies in [0, 1), so times 10 and truncated gives 0 to 9; e.g. 0.734 gives
        // 7.34 and index 7.
        String keyword = strings[(int) (Math.random() * 10)];
        return keyword;
    }

    private void initData() {
        mTitles = new String[]{context.getResources().getString(R.string.title_the_latest), context.getResources()
                .getString(R.string.title_the_host), context.getResources().getString(R.string.title_the_share)};
        mFragments = new ArrayList<>();
        mFragments.add(new LatestFragment());
        mFragments.add(new HostFragment());
        mFragments.add(new ShareFragment());
        HomeTabFragmentAdapter adapter = new HomeTabFragmentAdapter(getChildFragmentManager()
                , context, mFragments, mTitles);
        mViewPager.setAdapter(adapter);
        // A limit equal to the page count (3) keeps every child alive, so switching tabs never
        // recreates them and brings them no lifecycle callback.
        mViewPager.setOffscreenPageLimit(mFragments.size());

        // Converts 3 dp to pixels for the screen density; at density 2.0 the gap between pages is
        // 6 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
                .getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);

        mTabPager.setViewPager(mViewPager);
        // Page positions 0 to 2 match the order of mFragments, which the listener relies on when
        // it indexes the list.
        mTabPager.setOnPageChangeListener(onTabPagerListener);

        strings[0] = "鹿晗";
        strings[1] = "歌手";
        strings[2] = "搞笑";
        strings[3] = "汪峰";
        strings[4] = "周杰伦";
        strings[5] = "小黄人";
        strings[6] = "三生三世";
        strings[7] = "小幸运";
        strings[8] = "蓝瘦香菇";
        strings[9] = "搞笑来电铃声";
        // Must run after the array is filled, or getKeyword could return a null entry.
        mFalse_sound_query.setText(getKeyword());
    }

    private ViewPager.OnPageChangeListener onTabPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Forwards onResume so the newly shown child can refresh its list, since the tab
            // switch itself brings it no callback.
            mFragments.get(position).onResume();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // mFragments is set only by initData, so this skips a resume that comes before the pager
        // is built.
        if (mFragments != null && mTabPager != null) {
            mFragments.get(mViewPager.getCurrentItem()).onResume();
        }
    }

}
