/*
 * Declares a two-method callback, one receiving an InputStream, one a String.
 */
package com.rentevan.sound.listener;

import java.io.InputStream;

public interface UpDataVersionCallBack {

	public void newVersion(InputStream in);

	public void noNewVersion(String string);
}
