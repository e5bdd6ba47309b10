// Stand-in for the Umeng share SDK (a share service, not rebuilt): a shared music link; the share
// never reaches a service, so what is set on it goes nowhere.
package com.umeng.socialize.media;

public class UMusic {

	/**
	 * The real UMusic keeps this url for the share.
	 */
	public UMusic(String url) {
	}

	public void setTitle(String title) {
	}

	public void setDescription(String description) {
	}
}
