// Stand-in for the WeChat SDK (a share service, not rebuilt): a request is sent only when the WeChat
// app is installed, as the real SDK does; there is none on this host, so sendReq answers false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	/**
	 * Ignores checkSignature, which makes the real SDK verify WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return req != null && req.message != null;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}
		};
	}
}
