/*
 * Gathers the fixed request addresses, handler message codes, network-state codes and storage
 * paths used elsewhere. Several addresses end with an open query parameter, so callers append a
 * value such as a page number, class index or search text. The path fields and the default bitmap
 * are computed once, when the class initializes. That step reads external storage and the
 * application context from SoundApplication, so that context must exist before any field here is
 * first touched.
 */
package com.rentevan.sound.constant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rentevan.sound.R;
import com.rentevan.sound.SoundApplication;

public class NetConstant {

    /**
     * The page size in this query matches PAGE_SIZE (50), and the caller appends the page number
     * after p=.
     */
    public static final String URL_HOME_NEWEST = "http://m.ringsite.example/ring/xml.asp?a=0&o=id&PageSize=50&p=";
    public static final String URL_HOME_HOTTEST = "http://m.ringsite.example/ring/xml.asp?a=0&o=Hits&PageSize=50&p=";
    public static final String URL_HOME_SHARE = "http://m.ringsite.example/ring/xml.asp?a=0&f=RingType&i=0&o=Grade&PageSize=50&p=";

    /**
     * The caller appends the class index after i=, followed by the page part noted in the trailing
     * comment.
     */
    public static final String URL_TYPE = "http://m.ringsite.example/ring/xml.asp?a=0&f=ClassId&PageSize=50&i=";  //追加XX下标+页面
    public static final String URL_SEARCH = "http://m.ringsite.example/ring/xml.asp?a=3&f=ResTitle&PageSize=50&c=";//追加搜索
    public static final String URL_SEARCH_HOTKEY = "http://m.ringsite.example/ring/xml.asp?a=2" ;  //获取热搜词
    public static final String URL_RING_UPDATE = "http://m.ringsite.example/ring/up.asp";//更新

    /**
     * The item id is appended after id= to report a download.
     */
    public static final String URL_STATISTICS = "http://m.ringsite.example/ring/xml.asp?a=1&id="; //下载统计

    public static final String WECHAT_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Network state codes are -1 for error, 0 for no connection, 1 for Wi-Fi and 2 for mobile.
     */
    public static final int NETWORK_STATE_ERROR = -1; //网络错误
    public static final int NETWORK_STATE_NO_CONNECTION = 0;   //无网络
    public static final int NETWORK_STATE_WIFI = 1;     //wifi网络
    public static final int NETWORK_STATE_3G = 2;   //3G网络

    /**
     * The message codes below are all distinct, so a single handler can switch on them without
     * collisions.
     */
    public static final int HANDLER_REFRESH = 800;

    public static final int HANDLER_REFRESH_ERROR = 801;

    public static final int HANDLER_REFRESH_LIST = 802;

    public static final int PAGE_SIZE = 50;

    public static final int FAOVRITE_DONE = 825;

    public static final int FAOVRITE_SUCCESS = 826;

    public static final int FAOVRITE_CANCEL_SUCCESS = 827;

    public static final int WECHAT_SHARE_ERROR = 817;

    public static final int WECHAT_NOT_INSTALL = 818;

    public static final int SETTING_RING_SUCCESS = 888;


    /**
     * 允许下载的网络（全部，仅WIFI）
     */
    public static final int DOWNLOAD_NETWORK_ALL = 0;
    public static final int DOWNLOAD_NETWORK_ONLYWIFI = 1;

    /** 存放下载文件的根目录 */
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/media/download/";

    /**存放缓存文件的根目录*/
    public static final String CACHE_PATH = Environment.getExternalStorageDirectory()
            +"/media/cache/";
   /**appcache文件*/
   public static final String APP_PATH = Environment.getExternalStorageDirectory()+"/media/apps/";

    /**数据库缓存文件*/
    public static final String CACHE_DATA_PATH = SoundApplication.getAppContext().getFilesDir().getAbsolutePath();
    /** 铃声存储卡文件夹 */
    public static final String SOUND = "/media";

    /**
     * This is decoded once at class load, and every reader shares the same Bitmap instance.
     */
    public static final Bitmap DEFAULT_BITMAP = BitmapFactory.decodeResource(SoundApplication.getAppContext().getResources(), R.drawable.sound);

}
