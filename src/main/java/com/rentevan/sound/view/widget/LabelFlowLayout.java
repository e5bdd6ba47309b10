/*
 * Lays out text labels left to right with mSpacing between them and starts a new row when the next
 * label would pass the right padding. onMeasure and onLayout run the same wrapping walk and must
 * stay in step: the first finds the height, and the second places the children at their measured
 * sizes. A click reports the label's text.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevan.sound.R;

import java.util.List;

/**
 * 热搜标签：一行放不下的标签换到下一行。
 */
public class LabelFlowLayout extends ViewGroup {

	private final int mSpacing;
	private OnLabelItemClickListener mOnLabelItemClickListener;

	public LabelFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8 dp, used for the gap between labels, the gap between rows, and the label padding.
		mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
	}

	public void setOnLabelItemClickListener(OnLabelItemClickListener listener) {
		mOnLabelItemClickListener = listener;
	}

	/**
	 * 添加标签，list 为 null 时不添加
	 */
	public void setItems(List<String> list) {
		if (list == null) {
			return;
		}
		// Labels are appended to any already shown; reconsitutionItems clears them first.
		for (String str : list) {
			TextView label = new TextView(getContext());
			label.setText(str);
			label.setTextColor(getResources().getColor(R.color.text_main));
			label.setBackgroundColor(getResources().getColor(R.color.operate_bg));
			label.setPadding(mSpacing, mSpacing / 2, mSpacing, mSpacing / 2);
			label.setOnClickListener(mLabelClickListener);
			addView(label);
		}
	}

	/**
	 * 换成另一批标签
	 */
	public void reconsitutionItems(List<String> list) {
		removeAllViews();
		setItems(list);
	}

	private OnClickListener mLabelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnLabelItemClickListener != null) {
				mOnLabelItemClickListener.onItemClick(((TextView) v).getText().toString());
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// The x > left padding test stops a label wider than the row from leaving an empty
			// row, so it takes a row alone. E.g. width 300, no padding, labels 120, 120, 80: the
			// second starts at 128, and the third would end at 336 > 300, so it moves to a new row
			// 8 px below the tallest of the first two.
			if (x > getPaddingLeft() && x + child.getMeasuredWidth() > width - getPaddingRight()) {
				x = getPaddingLeft();
				y += lineHeight + mSpacing;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth() + mSpacing;
			// The row height is the tallest label so far in this row.
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// y + lineHeight closes the last row, and resolveSize keeps the height within the parent's
		// limit.
		setMeasuredDimension(width, resolveSize(y + lineHeight + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Uses the laid-out width r - l instead of the measure spec, so the two walks agree
			// only when the view gets the width it measured.
			if (x > getPaddingLeft() && x + child.getMeasuredWidth() > r - l - getPaddingRight()) {
				x = getPaddingLeft();
				y += lineHeight + mSpacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + mSpacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
	}

	public interface OnLabelItemClickListener {
		void onItemClick(String str);
	}
}
