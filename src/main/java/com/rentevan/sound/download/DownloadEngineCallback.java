/*
 * Contract for reporting a download's state, its bean and an error message.
 */
package com.rentevan.sound.download;

import com.rentevan.sound.download.entity.DownloadBean;

public interface DownloadEngineCallback {
	public void callbackWhenDownloadTaskListener(int state,DownloadBean dBean, String errorMs);
}
