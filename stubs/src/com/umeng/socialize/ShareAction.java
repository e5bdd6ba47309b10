// Stand-in for the Umeng share SDK (a share service, not rebuilt). share() answers as the service does
// when the platform's client app is not installed: onError, on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMusic;

public class ShareAction {
	private final Activity activity;
	private SHARE_MEDIA platform;
	private UMShareListener listener;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	/**
	 * The content is dropped here; the real ShareAction sends it.
	 */
	public ShareAction withTitle(String title) {
		return this;
	}

	public ShareAction withText(String text) {
		return this;
	}

	public ShareAction withTargetUrl(String url) {
		return this;
	}

	public ShareAction withMedia(UMusic music) {
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public void share() {
		if (listener == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					activity.getPackageManager().getPackageInfo(platform.clientPackage, 0);
					// If the client is installed, only onCancel is called, whereas the real SDK
					// opens that client.
					listener.onCancel(platform);
				} catch (PackageManager.NameNotFoundException e) {
					listener.onError(platform, new IllegalStateException(platform + " client not installed"));
				}
			}
		});
	}
}
