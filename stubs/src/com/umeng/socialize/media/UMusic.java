// Stand-in for the Umeng share SDK (a share service, not rebuilt): a shared music link.
package com.umeng.socialize.media;

public class UMusic {
	public final String url;
	private String title;
	private String description;

	public UMusic(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
