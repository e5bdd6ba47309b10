/*
 * Two hooks a music player can call: one when loading succeeds and one when playback finishes.
 */
package com.rentevan.sound.util;

public interface MusicPlayerCallback {
	public void callbackByLoadingSuccess();
	
	public void callbackByPlayDone();
}
