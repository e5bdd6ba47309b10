// Stand-in for the KingMob recommend SDK (an ad service, not rebuilt): it has no apps to recommend,
// so showing them only tells the user so.
package com.ijinshan.kingmob.recommend;

import android.content.Context;
import android.widget.Toast;

public class RecommendManager {
	private static RecommendManager sInstance;

	public static synchronized RecommendManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RecommendManager();
		}
		return sInstance;
	}

	public void showRecommendApps(Context context) {
		Toast.makeText(context, "暂无推荐应用", Toast.LENGTH_SHORT).show();
	}
}
