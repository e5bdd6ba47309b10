/*
 * Builds one equal-width title per ViewPager page and draws an underline below the title of the
 * selected page. setViewPager must run after the pager has its adapter, because it reads the page
 * count and titles. It wires each title's click to setCurrentItem and registers a page listener on
 * the pager. That listener moves the underline, then forwards every pager event to the delegate
 * given to setOnPageChangeListener. currentPosition is the state shared between that listener and
 * onDraw.
 */
package com.rentevan.sound.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One title per page of a ViewPager, with a line under the current one. A click on a title shows
 * its page; page changes reach the listener given to setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends LinearLayout {
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private final Paint indicatorPaint = new Paint();
	/**
	 * Set once in the constructor to 3 dp in pixels, e.g. 9 px on a density-3 screen; no setter
	 * changes it.
	 */
	private int indicatorHeight;
	/**
	 * Used as pixels, not sp, because the tabs apply it with COMPLEX_UNIT_PX; the default 16 is
	 * therefore 16 px.
	 */
	private int textSize = 16;
	private int currentPosition = 0;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		indicatorPaint.setColor(0xFFFF6600);
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
				.getDisplayMetrics());
	}

	public void setIndicatorColor(int color) {
		indicatorPaint.setColor(color);
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		textSize = textSizePx;
		// Resizes the tabs already built; tabs made later by setViewPager read the field. The cast
		// holds because every child comes from setViewPager.
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// The delegate may be set before or after setViewPager, because the pager listener reads
		// this field at each event.
		delegatePageListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the strip evenly, e.g. four pages on a 1080 px strip
			// give 270 px each.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Read after the tabs exist, so the first onDraw underlines the page already showing.
		currentPosition = pager.getCurrentItem();
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (delegatePageListener != null) {
					delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				// Only a selection redraws; onPageScrolled does not, so the underline jumps to the
				// new title instead of following the scroll.
				invalidate();
				if (delegatePageListener != null) {
					delegatePageListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegatePageListener != null) {
					delegatePageListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	/** 选中标签的文字用指示条的颜色，其余为灰色 */
	public void setTextSelectColor(int position) {
		// The strip never calls this itself; callers must call it on each change. It reads the
		// indicator colour at call time, so a later setIndicatorColor leaves the text colour
		// unchanged until this runs again.
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? indicatorPaint.getColor() : Color.GRAY);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// getChildAt returns null for an index with no tab, e.g. before setViewPager, and nothing
		// is drawn then.
		View tab = getChildAt(currentPosition);
		if (tab != null) {
			// The bar spans the tab's own left and right edges and the bottom indicatorHeight
			// pixels of the strip.
			canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
		}
	}
}
