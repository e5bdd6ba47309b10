/*
 * Progress bar that draws its value as a centred percentage and animates toward each new value one
 * step at a time. setProgress starts a background thread that raises currentProgress toward
 * toProgress, while setNowProgress jumps straight there through mHandler. Values outside 0 to 99
 * fill or empty the bar and blank the text. A thread keeps running only while hasThread is set and
 * its number is still the latest threadNo.
 */
package com.rentevan.sound.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MainActivityProgress extends ProgressBar {
	private Paint mPaint;
	private String text;
	private int toProgress = 0;
	private int currentProgress = -1;
	private boolean hasThread = false;
	/** 动画线程的编号，旧线程发现编号已变就退出 */
	private int threadNo = 0;
	private int TEXT_SIZE = 30;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (currentProgress >= 0 && currentProgress < 100)
				setText(currentProgress);
			else
				setText("");
			MainActivityProgress.super.setProgress(currentProgress);
			invalidate();
		}
	};

	public MainActivityProgress(Context context) {
		super(context);
		initText();
	}

	public MainActivityProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText();
	}

	public MainActivityProgress(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		initText();
	}

	/**
	 * Clearing hasThread stops any running animation before the jump.
	 */
	public synchronized void setNowProgress(int progress) {
		hasThread = false;
		this.toProgress = progress;
		currentProgress = progress;
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public synchronized void setProgress(int progress) {
		if (progress >= 0 && progress < 100){
			if (progress == 0) {
				hasThread = false;
				super.setProgress(0);
				setText("0%");
				currentProgress = 0;
				invalidate();
			} else {
				this.toProgress = progress;		
				// While a thread is already animating, only toProgress changes, and that thread
				// carries on to the new target.
				if (currentProgress < toProgress && !hasThread) {
					hasThread = true;
					final int myNo = ++threadNo;
					new Thread(new Runnable() {
						public void run() {
							int tmpLength;
							while (currentProgress < toProgress && hasThread && myNo == threadNo) {
								currentProgress += 1;
								MainActivityProgress.super
										.setProgress(currentProgress);
								if (currentProgress >= 0 && currentProgress < 100)
									setText(currentProgress);
								else
									setText("");
								try {
									tmpLength = toProgress - currentProgress;
									// The sleep shrinks as the gap grows: going from 10 to 40, the
									// gap after the first step is 29, so the wait is 71 ms.
									Thread.sleep(100 - tmpLength);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Only the newest thread clears the flag, so an outdated thread cannot
							// mark a newer animation as finished.
							if (myNo == threadNo)
								hasThread = false;
						}
					}).start();
				}
			}
		} else {
			hasThread = false;
			// 100 or more fills the bar and a negative value empties it; currentProgress resets to
			// 0, so the next call animates from the start.
			super.setProgress(progress >= 0 ? 100 : 0);
			currentProgress = 0;
			setText("");
			invalidate();

		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		this.mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(this.text, x, y, this.mPaint);
	}

	private void initText() {
		final float scale = this.getResources().getDisplayMetrics().scaledDensity;
		// 15 sp in pixels, rounded: a scaledDensity of 2.0 gives 30.
		TEXT_SIZE = (int) (15 * scale + 0.5f);
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setColor(0xFF000000);
		this.mPaint.setTextSize(TEXT_SIZE);
	}

	private void setText(int progress) {
		// Scales by getMax: with a max of 200, a progress of 50 shows 25%.
		int percent = (progress * 100) / this.getMax();
		this.text = String.valueOf(percent) + "%";
	}

	private void setText(String progress) {
		this.text = progress;
	}
}
