/*
 * Lists the SharedPreferences file names and the keys for stored login data and user settings. The
 * settings cover guide completion, looping, GPS, SMS handling, receiver mode and whether downloads
 * may use the mobile network.
 */
package com.rentevan.sound.constant;

/**
 * SharedPreferences常量
 *
 */
public interface SPFConstant {
    /**
     * 用户登录配置文件名
     */
    String USER_XML = "config";
    String SETTING_XML = "Setting_config";

    /**
     * 用户名
     */
    String ZONE_USER_NAME = "userName";
    /**
     * 密码
     */
    String ZONE_PASSWORD = "password";
    String IS_FINLSH_GUIDE = "is_finlsh_guide";
    String IS_LOOP_FOR = "is_loop_for";
    String IS_UPDOWLOAD = "isUpDowload";

    /** 是否打开GPS */
    String IS_OPENGPS = "isOpenGPS";

    /** 是否开启短信管理 */
    String IS_SMS_MANAGE = "smsManage";
    String IS_OPEN_RECEIVER_MODEL = "isopen_receiver_model";

    /** 是否允许在3G网络下载文件 */
    String IS_OPEN_MOBILE_NET= "isOpMobileNet";

    String LOGIN = "isLogin";
    String QQ_USER_OPENID = "openid";

}
