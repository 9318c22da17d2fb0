/*
 * Picks the HTTP proxy for the current network. It returns null for a null context, no active
 * network, Wi-Fi, or no system default proxy host. Otherwise it returns host and port from the
 * android.net.Proxy defaults.
 */
package com.jalvatia.v4.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;

public final class ProxyHelper {
	public static HttpHost getDefaultProxy(Context context) {
		if (context == null) {
			return null;
		}

		HttpHost host = null;
		int port = 0;
		String ip = null;
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mgr.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				ip = null;
			} else {
				ip = Proxy.getDefaultHost();
				port = Proxy.getDefaultPort();
			}
		}
		if (ip != null) {
			host = new HttpHost(ip, port);
		}
		return host;
	}
}
