// Stand-in for the Umeng share SDK (a share service, not rebuilt): only the member the app calls.
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {
	private static UMShareAPI sInstance;

	public static synchronized UMShareAPI get(Context context) {
		if (sInstance == null) {
			sInstance = new UMShareAPI();
		}
		return sInstance;
	}
}
