package com.rentevan.sound.listener;

/**
 * 播放铃声回调
 * 
 */
public interface MusicPlayerCallback {

	/**
	 * 播放完毕回调
	 */
	public void callbackByPlayDone();

	/**
	 * 加载完毕
	 */
	public void callbackByLoadingSuccess();
}
