package com.rentevan.sound.util;

import com.rentevan.sound.download.Downloader;

import java.util.HashMap;

/**
 * 全局参数、变量
 * 
 */
public class GloubVariables {
	
	// 下载列表集合
	public static HashMap<String, Downloader> g_downloaderMap = new HashMap<String, Downloader>();
}
