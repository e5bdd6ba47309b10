/*
 * Holds one download's state in public fields that callers read and write directly. clone copies
 * field by field, and every field is a primitive or an immutable String, so a clone shares nothing
 * changeable with its source.
 */
package com.rentevan.sound.download.entity;

/**
 * One download: the whole file for the main bean, or one thread's byte range for a per-thread
 * bean (currentPosition then counts the bytes done inside that range).
 */
public class DownloadBean implements Cloneable {
	public String url;
	public String fileName;
	public String fileId;
	public String packageName;
	public String iconUrl;
	public String fileVersion;
	public int fileVersionCode;
	public String savePath;
	//已下载的字节数
	public long currentPosition;
	public long fileSize;
	public int threadId;
	//起止位置,均包含在内(同HTTP Range)
	public long startPosition;
	/**
	 * Both ends are inclusive, so a range holds endPosition - startPosition + 1 bytes: 0 to 999 is
	 * 1000 bytes.
	 */
	public long endPosition;
	public long doneTime;

	public DownloadBean() {
	}

	@Override
	public DownloadBean clone() throws CloneNotSupportedException {
		return (DownloadBean) super.clone();
	}
}
