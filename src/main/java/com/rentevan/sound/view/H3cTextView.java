/*
 * Typewriter-style text view. setText resets the state and starts a background thread that
 * requests a redraw every 140 ms. Each onDraw then appends the next character to the buffered line
 * until the whole text has been drawn. The thread and onDraw share drawFrame and strBuff.
 */
package com.rentevan.sound.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class H3cTextView extends View {
	
	StringBuffer strBuff = new StringBuffer();//绘制字符串数
	char[] textChars; //原始要绘制的字符串
	volatile int drawFrame = 0;
	boolean animFlag = false;
	Paint mPaint = new Paint();
	 
	
	public H3cTextView(Context context) {
		super(context);
	}
	
	public H3cTextView(Context context, AttributeSet attrs) {
		super(context,attrs);

		mPaint.setAntiAlias(true);
		mPaint.setTextSize(25);
	}	
	
	public void setText(String text){
		drawFrame=0;
		strBuff.setLength(0);
		textChars = text.toCharArray();//把字符串转化成字符数组
		startAnim();
	}
	private void startAnim(){
		
		new Thread(new Runnable(){
			@Override			
			public void run() {	
				animFlag = true;
				// Asks for a redraw every 140 ms. Only onDraw advances drawFrame, so 10 characters
				// take about 1.4 s; a detach sets it to the end.
				while(drawFrame<textChars.length){
					try {
						Thread.sleep(140);//每写一个字的等待时间
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					postInvalidate();
				}	
			}
		}).start();
	}
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// 视图已移除, 不会再绘制: 结束动画线程
		if (textChars != null) {
			drawFrame = textChars.length;
		}
	}
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		// animFlag stays false until the first animation thread runs, so only the white background
		// is drawn before any setText call.
		if(animFlag){
			synchronized(this){
				canvas.drawText(strBuff.toString(), 10, 50, mPaint);
				if (drawFrame < textChars.length) {
					char word = textChars[drawFrame];
					// The newest character is drawn at x = drawFrame*26, for example 78 for the
					// fourth character, slightly above the full buffered line drawn at y 50.
					canvas.drawText(""+word, drawFrame*26, 45, mPaint);
					strBuff.append(word);
					++drawFrame;
				}
			}
			
		}
	}
	
}
