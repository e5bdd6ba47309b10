// Stand-in for Baidu's analytics SDK (an analytics service, not rebuilt): events are only logged.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	public static void onEvent(Context context, String eventId, String label, int count) {
		Log.d("StatService", eventId + " " + label + " " + count);
	}
}
