/*
 * A ProgressBar that draws a centred percentage over itself and moves toward each new target one
 * step at a time on a background thread. setProgress handles three cases: a value of 1–99 sets a
 * target and starts at most one stepping thread, guarded by hasThread; 0 resets the bar; any other
 * value clears the text and fills or empties the bar. setNowProgress skips the animation and
 * applies the value through the Handler. onDraw paints whatever the setText helpers last stored.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 进度条变化实现回顾
 */

public class DownloadProgressView extends ProgressBar{
	
	private String text;
	private Paint mPaint;
	/**
	 * Holds the target value, while currentProgress holds the value shown. The initial -1 sits
	 * below any target.
	 */
	private int toProgress = 0;
	private int currentProgress = -1;
	/**
	 * True while a stepping thread runs. Clearing it stops that loop at its next check.
	 */
	private boolean hasThread = false;
	private int TEXT_SIZE = 30;
	public DownloadProgressView(Context context){
		super(context);
		initText();
	}
	public DownloadProgressView(Context context, AttributeSet attrs){
		super(context, attrs);
		initText();
	}
	public DownloadProgressView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initText();
	}
	
	/**
	 * Stops any stepping thread and jumps straight to the value.
	 */
	public synchronized void setNowProgress(int mProgress){
		this.hasThread = false;
		this.toProgress = mProgress;
		this.currentProgress = mProgress;
		this.mHandler.sendEmptyMessage(0);
	}

	@Override
	public synchronized void setProgress(int mProgress) {
		if (mProgress >= 0 && mProgress < 100) {	//在下载中
			if (mProgress == 0) {
				this.hasThread = false;
				super.setProgress(0);
				this.setText("0%");
				this.currentProgress = 0;
				this.invalidate();
			} else {
				this.toProgress = mProgress;
				// If a thread is already running, it picks up the new toProgress, because its loop
				// re-reads the field.
				if (currentProgress < toProgress && hasThread == false) {
					this.hasThread = true;

					new Thread(new Runnable() {
						@Override
						public void run() {
							while (DownloadProgressView.this.currentProgress < DownloadProgressView.this.toProgress
									&& DownloadProgressView.this.hasThread) {
								DownloadProgressView.this.currentProgress++;
								DownloadProgressView.super.setProgress(DownloadProgressView.this.currentProgress);
								if (DownloadProgressView.this.currentProgress >= 0
										&& DownloadProgressView.this.currentProgress < 100) {
									setText(DownloadProgressView.this.currentProgress);
								} else { // 在下载前和后都没有数据
									setText("");
								}

								try {
									int tmp_Progess = DownloadProgressView.this.toProgress
											- DownloadProgressView.this.currentProgress;
									// The pause grows as the gap narrows. For example, with a
									// target of 50 and a current value of 21, it sleeps 71 ms;
									// once the value reaches the target, it sleeps 100 ms.
									Thread.sleep(100 - tmp_Progess);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							DownloadProgressView.this.hasThread = false;
						}
					}).start();
				}
			}
		} else { // 在下载前和后都没有数据
			hasThread = false;
			// A value of 100 or more fills the bar; a negative value empties it.
			super.setProgress(mProgress >= 0 ? 100 : 0);
			this.currentProgress = 0;
			this.setText("");
			invalidate();
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
		// Subtracting the text bounds' centre, measured from the baseline, centres the text box in
		// the view.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(this.text, x, y, this.mPaint);
	}
	
	private void initText() {
		float scale = this.getResources().getDisplayMetrics().scaledDensity;
		// Converts 15 sp to pixels and rounds. For example, a scaledDensity of 2 gives 30.
		TEXT_SIZE = (int) (15 * scale + 0.5f);
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setColor(Color.BLACK);
		this.mPaint.setTextSize(TEXT_SIZE);
	}
	
	private void setText(int mProgress) {
		// Scales the value by max. With a max of 200, a progress of 50 shows "25%".
		int i = (mProgress * 100) / this.getMax();
		this.text = String.valueOf(i) + '%';
	}
	
	private void setText(String text) {
		this.text = text;
	}

	/**
	 * Bound to the looper of the thread that creates the view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (currentProgress >= 0 && currentProgress < 100) {
				setText(currentProgress);
			} else { // 在下载前和后都没有数据
				setText("");
			}
			DownloadProgressView.super.setProgress(currentProgress);
			invalidate();
		}
	};

}
