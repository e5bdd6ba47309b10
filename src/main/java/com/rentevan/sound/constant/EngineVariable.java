/*
 * Holds mutable static values shared app-wide: a context, a task limit and the allowed network
 * type.
 */
package com.rentevan.sound.constant;

import android.content.Context;

public class EngineVariable {
    //上下文
    public static Context mContext;

    //最大任务数
    public static int MAX_TASK_COUNT = 3;

    //可支持的网络类型(可为WIFI和3G两种，其一或者其二)
    public static int SUPPORT_NETWORK_TYPE;
}
