package com.jalvatia.engine;

import android.net.ConnectivityManager;

/**
 * 网络变化通知里的网络类型与连接状态
 */
public class ConnectivityStatus {
	public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
}
