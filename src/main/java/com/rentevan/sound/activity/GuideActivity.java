/*
 * Onboarding pager that shows one full-screen image per bitmap in mBitmaps, with a row of dots
 * kept in step with the current page. On the last page the dots and the skip text give way to the
 * start button, and on other pages the reverse. Every exit (start button, skip text or back)
 * stores is_finlsh_guide as true. The start button and the skip text also open MainActivity.
 */
package com.rentevan.sound.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.util.SPUtils;
import com.rentevan.sound.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动引导页
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	private ViewPager mViewPager;
	private Button mBt_LoginUn;
	private TextView mTiaoGuo;
	private LinearLayout mDost;
	private Button mButoomLogin;
	private List<Bitmap> mBitmaps = new ArrayList<Bitmap>();
	private PagerAdapter mPageAdapter = new PagerAdapter() {

		@Override
		public int getCount() {

			// The page count equals the bitmap count, and mPageListener's dot loop relies on one
			// dot per page.
			return mBitmaps == null ? 0 : mBitmaps.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView mView = new ImageView(container.getContext());
			mView.setImageBitmap(mBitmaps.get(position));
			mView.setScaleType(ImageView.ScaleType.FIT_XY);
			container.addView(mView);
			return mView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);
		}

	};

	private ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {

		public void onPageSelected(int position) {

			// The last page index is count - 1; for example, with 3 bitmaps, page 2 shows the
			// start button.
			if (position == (mPageAdapter.getCount() - 1)) {
				mBt_LoginUn.setVisibility(View.VISIBLE);
				mTiaoGuo.setVisibility(View.GONE);
				mDost.setVisibility(View.GONE);

			} else {
				mBt_LoginUn.setVisibility(View.GONE);

				mTiaoGuo.setVisibility(View.VISIBLE);

				mDost.setVisibility(View.VISIBLE);

			}
			for (int i = 0; i < mPageAdapter.getCount(); i++) {

				// The current page's dot is disabled and every other dot is enabled, so the
				// selector drawable can mark the current dot by its enabled state.
				mDost.getChildAt(i).setEnabled((i != position));

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		mViewPager = (ViewPager) findViewById(R.id.auto);
		mBt_LoginUn = (Button) findViewById(R.id.bt_now_login);
		mTiaoGuo = (TextView) findViewById(R.id.tv_tiao);
		mDost = (LinearLayout) findViewById(R.id.li_dost);
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.addOnPageChangeListener(mPageListener);
		// Dots are cleared and rebuilt from mBitmaps. onPageSelected(0) is then called by hand
		// because the listener does not fire for the initial page.
		mDost.removeAllViews();
		addDots();
		mPageListener.onPageSelected(0);
		mBt_LoginUn.setOnClickListener(this);
		mTiaoGuo.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_now_login:
			SPUtils.put(this, "is_finlsh_guide", true);
			Utils.startActivity(GuideActivity.this, MainActivity.class);
			finish();
			break;
		case R.id.tv_tiao:
			// 跳过
			SPUtils.put(this, "is_finlsh_guide", true);
			Utils.startActivity(GuideActivity.this, MainActivity.class);
			finish();
			break;
		}
	}

	public void onBackPressed() {
		// Marks the guide finished before leaving, so backing out also records it as done, without
		// opening MainActivity.
		SPUtils.put(this, "is_finlsh_guide", true);
		super.onBackPressed();
		finish();
	}

	private void addDots() {
		// 转换
		int dpToPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		int dpToPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		for (Bitmap item : mBitmaps) {

			View dot = new View(this);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(dpToPx, dpToPx);
			mLayoutParams.setMargins(0, 0, dpToPx2, 0);
			dot.setLayoutParams(mLayoutParams);
			dot.setBackgroundResource(R.drawable.arl_dot_selector);

			mDost.setVisibility(View.VISIBLE);
			mDost.addView(dot);
			dot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 拿到点击的View
					int indexOfChild = mDost.indexOfChild(v);
					mViewPager.setCurrentItem(indexOfChild);
				}
			});
		}
	}

}
