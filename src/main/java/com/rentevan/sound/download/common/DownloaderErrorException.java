/*
 * A checked exception that carries only a message, for errors raised by the downloader.
 */
package com.rentevan.sound.download.common;

public class DownloaderErrorException extends Exception {

	public DownloaderErrorException(String message) {
		super(message);
	}
}
