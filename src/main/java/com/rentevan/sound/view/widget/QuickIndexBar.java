/*
 * Draws 26 letters in equal-height cells down the view and maps a touch's y position to a cell,
 * reporting a letter only when the touched cell changes. mTouchIndex remembers the last cell
 * reported during one gesture.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 音乐智能索引条：竖排A-Z，按下或滑到一个字母时回调该字母(与Song.getPinyin()同为大写)
 */
public class QuickIndexBar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mTouchIndex = -1;
	private OnLetterChangedListener mOnLetterChangedListener;

	public interface OnLetterChangedListener {
		void letterChanged(String letter);
	}

	public QuickIndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnLetterChangedListener(OnLetterChangedListener onLetterChangedListener) {
		mOnLetterChangedListener = onLetterChangedListener;
	}

	private float getCellHeight() {
		// The cell height follows the current view height, so drawing and touch mapping agree
		// after a resize.
		return (float) getHeight() / LETTERS.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < LETTERS.length; i++) {
			// The baseline is the cell centre minus half of ascent + descent; ascent is negative,
			// so this centres the glyph vertically in its cell.
			canvas.drawText(LETTERS[i], getWidth() / 2f, getCellHeight() * (i + 0.5f) - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// E.g. a height of 520 gives 20 px cells, so y = 45 is index 2, "C". The cast
			// truncates toward zero, so y just above the top, down to -20, also gives index 0. A y
			// below the bottom gives 26 or more and is ignored.
			int index = (int) (event.getY() / getCellHeight());
			if (index != mTouchIndex && index >= 0 && index < LETTERS.length) {
				mTouchIndex = index;
				if (mOnLetterChangedListener != null) {
					mOnLetterChangedListener.letterChanged(LETTERS[index]);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Resetting lets the same letter be reported again on the next press.
			mTouchIndex = -1;
			break;
		}
		// Returning true claims the whole gesture, so MOVE and UP events keep arriving.
		return true;
	}
}
