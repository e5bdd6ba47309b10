/*
 * Describes one local song. It is Serializable so it can travel in an intent bundle;
 * SoundClipActivity reads it from there and uses the duration and path to preview and cut the
 * song.
 */
package com.rentevan.sound.bean;

import java.io.Serializable;

/**
 * 本地歌曲：标题、歌手、时长(毫秒)、文件路径，以及标题的拼音(大写)
 */
public class Song implements Serializable {
	private String title;
	private String singer;
	/**
	 * Milliseconds. SoundClipActivity divides by it, so it must not be 0.
	 */
	private long duration;
	/**
	 * Passed both to MediaPlayer.setDataSource and to File, so it is a local path.
	 */
	private String fileUrl;
	private String pinyin;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
}
