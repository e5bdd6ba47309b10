/*
 * Stacks a ViewPager of images with a row of dots at the bottom centre. setItems builds the dots
 * and an adapter over the int array, and a page listener keeps the dot of the shown page disabled.
 * setAutoRoll starts or stops a self-reposting task that advances one page every ROLL_DELAY ms. A
 * click on an image reports that page's position to the listener.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentevan.sound.R;

/**
 * 自动轮播的图片栏：一页一张图，底部一排圆点标出当前页（当前页的点不可用），点击一页回调它的位置
 */
public class AutoRollLayout extends FrameLayout {
	private static final int ROLL_DELAY = 3000;
	private ViewPager mPager;
	private LinearLayout mDots;
	/**
	 * Starts empty so mRollTask and the adapter work before setItems; the array later given to
	 * setItems is kept, not copied.
	 */
	private int[] mItems = new int[0];
	private OnAutoItemClickListener mListener;

	private Runnable mRollTask = new Runnable() {
		@Override
		public void run() {
			if (mItems.length > 0) {
				// The modulo wraps from the last page to the first, e.g. with 3 items page 2 goes
				// to 0.
				mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mItems.length);
			}
			// Reposting from inside run keeps the loop going until setAutoRoll removes it; it
			// reposts even when there are no items.
			postDelayed(this, ROLL_DELAY);
		}
	};

	public AutoRollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPager = new ViewPager(context);
		addView(mPager);
		mDots = new LinearLayout(context);
		addView(mDots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	public void setItems(int[] items) {
		mItems = items;
		// 8 dp in pixels, used for the dot size, half of it for each side margin, and all of it
		// for the bottom margin.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		mDots.removeAllViews();
		for (int i = 0; i < items.length; i++) {
			View dot = new View(getContext());
			// Each dot's look comes from the selector drawable according to its enabled state.
			dot.setBackgroundResource(R.drawable.arl_dot_selector);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, size);
			mDots.addView(dot, params);
		}
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mItems.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				ImageView image = new ImageView(getContext());
				// Resource ids are indexed by page, so the adapter and the dots count the same
				// items.
				image.setImageResource(mItems[position]);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							// position is the page index captured when this view was built.
							mListener.onItemClick(v, position);
						}
					}
				});
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// onPageSelected does not fire for the page shown at the start, so the dots are set here
		// once.
		showDot(mPager.getCurrentItem());
	}

	private void showDot(int position) {
		for (int i = 0; i < mDots.getChildCount(); i++) {
			mDots.getChildAt(i).setEnabled(i != position);
		}
	}

	public void setAutoRoll(boolean autoRoll) {
		// Removing first means repeated calls never schedule two loops.
		removeCallbacks(mRollTask);
		if (autoRoll) {
			postDelayed(mRollTask, ROLL_DELAY);
		}
	}

	public void setOnAutoItemClickListener(OnAutoItemClickListener listener) {
		mListener = listener;
	}

	public interface OnAutoItemClickListener {
		void onItemClick(View view, int postion);
	}
}
