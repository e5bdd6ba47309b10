/*
 * Holds one recommended app's display name, download address, description and icon, all fixed at
 * construction.
 */
package com.rentevan.sound.bean;

/**
 * 推荐应用
 */
public class AppInfo {
	private String appName;
	private String url;
	private String description;
	/**
	 * A drawable resource id, passed straight to setImageResource.
	 */
	private int icon;

	public AppInfo(String appName, String url, String description, int icon) {
		this.appName = appName;
		this.url = url;
		this.description = description;
		this.icon = icon;
	}

	public String getAppName() {
		return appName;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public int getIcon() {
		return icon;
	}
}
