/*
 * Holds app-wide static values: folders on external storage, integer message codes, and server
 * address prefixes to which callers append a value. Every field is static final and is evaluated
 * once, when the class first loads. The storage paths therefore reflect external storage at that
 * moment, and the context-based fields need the application context to exist beforehand.
 */
package com.rentevan.sound.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rentevan.sound.R;
import com.rentevan.sound.SoundApplication;

/**
 * App所有相关常量
 * 包含系统所有相关网络地址，运行期常量。
 * 
 * 
 */
public class RingConstants {
	public static final String WECHAT_ID 					= "YOUR_WECHAT_APP_ID";
	
	/**
	 * The list addresses below spell out PageSize=50 themselves, so changing this value alone does
	 * not change how many rows the server returns.
	 */
	public final static int PAGE_SIZE						= 50;
	
	public final static String WJRING 						= "/5577Ring";
	/**
	 * Each folder path joins the external storage directory's path string with the WJRING segment
	 * and ends with a slash, so a file name can be appended directly.
	 */
	public final static String DOWNLOAD_PATH 				= Environment.getExternalStorageDirectory() + WJRING + "/download/";
	public final static String CACHE_PATH 					= Environment.getExternalStorageDirectory() + WJRING + "/cache/";
	public final static String APP_PATH 					= Environment.getExternalStorageDirectory() + WJRING + "/apps/";
	/**
	 * Read when the class loads, so SoundApplication's context must already exist. DEFAULT_BITMAP
	 * needs it too.
	 */
	public static final String CACHE_DATA_PATH 				= SoundApplication.getAppContext().getFilesDir().getAbsolutePath();
	
	public static final Bitmap DEFAULT_BITMAP 				= BitmapFactory.decodeResource(SoundApplication
																.getAppContext().getResources(),
																R.drawable.ic_launcher);
	
	/**
	 * The codes fall into ranges (800s refresh, 81x sharing, 82x favorites, 888 ring setting) and
	 * must stay distinct so that one receiver can switch on them.
	 */
	public static final int HANDLER_REFRESH 				= 800; // 下拉刷新
	public static final int HANDLER_REFRESH_ERROR 			= 801; // 获取列表错误
	public static final int HANDLER_REFRESH_LIST 			= 802; // 刷新列表

	public static final int FAOVRITE_DONE 					= 825; // 历史记录加载完毕
	public static final int FAOVRITE_SUCCESS 				= 826; // 添加历史记录成功
	public static final int FAOVRITE_CANCEL_SUCCESS 		= 827; 
	public static final int SETTING_RING_SUCCESS 			= 888; // 设置铃声成功
	public static final int WECHAT_SHARE_ERROR 				= 817; // 微信分享失败
	public static final int WECHAT_NOT_INSTALL 				= 818; // 微信分享未安装

	/* 主页面首页最热、最新、分享等列表地址。 */
	public static final String URL_HOME_SHARE				= "http://m.ringstore.example/ring/xml.asp?a=0&f=RingType&i=0&o=Grade&PageSize=50&p=";
	/**
	 * Like every address here that ends in '=', this is a prefix: the caller appends the last
	 * parameter's value before sending the request.
	 */
	public static final String URL_HOME_HOTTEST				= "http://m.ringstore.example/ring/xml.asp?a=0&o=Hits&PageSize=50&p=";
	public static final String URL_HOME_NEWEST				= "http://m.ringstore.example/ring/xml.asp?a=0&o=id&PageSize=50&p=";
	
	/* 主页面分类、背景的分类列表地址。 */
	public static final String URL_TYPE 					= "http://m.ringstore.example/ring/xml.asp?a=0&f=ClassId&PageSize=50&i=";
	public static final String URL_5577MARKET 				= "http://m.ringstore.example/up.asp";
	public static final String URL_5577MARKET_DOWNLOAD 		= "http://m.ringstore.example/xml.asp?a=4&id=";

	/* 搜索相关地址，包括：热词、搜索地址。 */
	public static final String URL_SEARCH_HOTKEY			= "http://m.ringstore.example/ring/xml.asp?a=2";
	public static final String URL_SEARCH 					= "http://m.ringstore.example/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c=";	
	
	/* 统计分享、播放、设置等 */
	public static final String URL_STATISTICS 				= "http://m.ringstore.example/ring/xml.asp?a=1&id="; 
	public static final String URL_RING_UPDATE 				= "http://m.ringstore.example/ring/up.asp";
	
}
