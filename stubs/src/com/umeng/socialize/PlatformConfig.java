// Stand-in for the Umeng share SDK (a share service, not rebuilt): the platform keys go nowhere.
package com.umeng.socialize;

public class PlatformConfig {
	public static void setWeixin(String appId, String secret) {
	}

	public static void setQQZone(String appId, String appKey) {
	}
}
