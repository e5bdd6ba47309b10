/*
 * Progress bar that draws its percentage text centered over itself and animates toward a target
 * instead of jumping. setProgress records the target and, if no thread is running, starts one
 * thread that raises currentProgress one step at a time. setNowProgress jumps at once, clears
 * hasThread so the thread stops, and posts to the handler to refresh the display. The synchronized
 * methods and the thread's locked block share the instance lock, so a reset cannot interleave with
 * an increment.
 */
package com.rentevan.sound.view;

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
 * 加载进度条
 *
 *
 */
public class MyMainProgress extends ProgressBar {

	private String text;
	private Paint mPaint;
	
	private int toProgress = 0;
	private int currentProgress = -1;
	private boolean hasThread = false;

	private int TEXT_SIZE = 30;

	public MyMainProgress(Context context) {
		super(context);
		initText();
	}

	public MyMainProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText();
	}

	public MyMainProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initText();
	}
	
	/**
	 * Handler() binds to the constructing thread's looper, so setNowProgress can be called from
	 * any thread while the text, bar and redraw are updated on that looper's thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(currentProgress >= 0 && currentProgress < 100) {
				setText(currentProgress);
			}else {
				setText("");
			}
			MyMainProgress.super.setProgress(currentProgress);
			MyMainProgress.this.invalidate(); 
		}
	};
	
	public synchronized void setNowProgress(int progress) {
		hasThread = false;
		toProgress = progress;
		this.currentProgress = progress;
		mHandler.sendEmptyMessage(0);
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		if(progress < 0 || progress >= 100) {
			hasThread = false;
			// Out-of-range values fill or empty the bar: 150 shows it full, -5 shows it empty, and
			// the text is cleared in both cases.
			super.setProgress(progress >= 0 ? 100 : 0);
			currentProgress = 0;
			setText("");
			invalidate();
			return ;
		} else if (progress == 0){
			hasThread = false;
			super.setProgress(0);
			setText("0%");
			currentProgress = 0;
			invalidate();
			return;
		}
		toProgress = progress;		
		if(currentProgress < toProgress && !hasThread) {
			hasThread = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (currentProgress < toProgress && hasThread) {
						// 与 setNowProgress / setProgress 同锁: 停止或重置后不再加一
						synchronized (MyMainProgress.this) {
							if (!hasThread || currentProgress >= toProgress) {
								break;
							}
							currentProgress++;
							MyMainProgress.super.setProgress(currentProgress);
							if(currentProgress >= 0 && currentProgress < 100) {
								setText(currentProgress);
							}else {
								setText("");
							}
						}
						try {
							// The delay shrinks as the gap grows: with 30 steps left each step
							// waits 70 ms, and with 2 left it waits 98 ms, so large jumps move
							// faster and slow down near the target.
							int tmpLength = toProgress - currentProgress;
							Thread.sleep(100 - tmpLength);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					hasThread = false;
				}
			}).start();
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
		float scale = this.getResources().getDisplayMetrics().scaledDensity;
		TEXT_SIZE = (int) ((15 * scale) + 0.5f);
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setColor(Color.BLACK);
		this.mPaint.setTextSize(TEXT_SIZE);
	}

	private void setText(int progream) {
		// Converts the value to a percentage of getMax(): with a max of 200, progress 50 gives
		// "25%".
		int i = ((progream * 100) / this.getMax());
		this.text = String.valueOf(i) + "%";
	}
	
	private void setText(String msg) {
		this.text = msg;
	}
	
}
