/*
 * Answers connectivity questions through ConnectivityManager: isCheckNetwork uses the context
 * stored by the constructor, while the static getNetworkType reads EngineVariable.mContext and
 * maps the active network to NetConstant state codes.
 */
package com.rentevan.sound.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.rentevan.sound.constant.EngineVariable;
import com.rentevan.sound.constant.NetConstant;

public class NetUtils {
	
	private static final String TAG = "NetUtils";
	// static的实例，是这个类的一个对象
	public static NetUtils instance;
	/**
	 * Static and overwritten by every constructor call; getInstance constructs only once, so this
	 * holds the first context passed to getInstance unless the constructor is called directly.
	 */
	private static Context mContext;
	
	public NetUtils(Context ctx){
		mContext = ctx;
	}
	public static NetUtils getInstance(Context ctx) {
		if(instance == null){
			instance = new NetUtils(ctx);
		}
    	return instance;
    }
	/**
	 *  判断是否有网络，如果wifi和移动网都没有，返回false
	 */
	public boolean isCheckNetwork(){
		boolean flag = false;
		ConnectivityManager cwjManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cwjManager.getActiveNetworkInfo();
		if(info != null){
			int  netType = info.getType();
			// Active networks of any other type count as no network.
			if(netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_MOBILE){
				flag = true;
			}
		}
		return flag;
	}
	/**
	 * 获取网络连接类型
	 */
	public static int getNetworkType(){
		int type=NetConstant.NETWORK_STATE_WIFI;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) 
			EngineVariable.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivity != null){
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if(info != null && info.isConnected()){
					if(info.getState() == NetworkInfo.State.CONNECTED){
						// Every connected non-WiFi type is reported as NETWORK_STATE_3G, not only
						// mobile.
						if(info.getType() == ConnectivityManager.TYPE_WIFI) {
			            	//如果是wifi连接
			                type=NetConstant.NETWORK_STATE_WIFI;
			            } else {
			            	//如果是GPRS连接
			                type=NetConstant.NETWORK_STATE_3G;
			            }
					}else{
						//如果没有连接返回0
						type=NetConstant.NETWORK_STATE_NO_CONNECTION;
					}
				}else{
					type=NetConstant.NETWORK_STATE_NO_CONNECTION;
				}
			}else{
				//获取失败，返回-1，
				type=NetConstant.NETWORK_STATE_ERROR;
			}
		} catch (Exception e) {
			// Any exception, such as one from a null EngineVariable.mContext, yields
			// NETWORK_STATE_ERROR.
			Log.e(TAG, "getNetworkType ERROR:"+e);
			type=NetConstant.NETWORK_STATE_ERROR;
		}
		
		return type;
	}
}
