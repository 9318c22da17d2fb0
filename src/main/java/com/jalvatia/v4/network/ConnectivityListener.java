package com.jalvatia.v4.network;

/**
 * 网络变化监听，networkType 为 ConnectivityManager.TYPE_*，status 为 ConnectivityStatus.STATE_*
 */
public interface ConnectivityListener {
	void onConnectivityChanged(int networkType, int status);
}
