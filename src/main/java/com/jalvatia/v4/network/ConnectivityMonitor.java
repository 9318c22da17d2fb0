package com.jalvatia.v4.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.jalvatia.engine.ConnectivityStatus;

import java.util.ArrayList;

/**
 * 监听网络变化并通知各监听者；新加入的监听者会先收到一次当前状态（如同粘性广播）
 */
public class ConnectivityMonitor extends BroadcastReceiver {
	private static ConnectivityMonitor instance;
	private final ConnectivityManager connectivityManager;
	private final ArrayList<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ConnectivityMonitor(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static synchronized ConnectivityMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectivityMonitor(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void addListener(final ConnectivityListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyListener(listener, info);
				}
			});
		}
	}

	public boolean isWifiConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityStatus.TYPE_WIFI;
	}

	private static void notifyListener(ConnectivityListener listener, NetworkInfo info) {
		int status = info != null && info.isConnected() ? ConnectivityStatus.STATE_CONNECTED : ConnectivityStatus.STATE_DISCONNECTED;
		listener.onConnectivityChanged(info == null ? -1 : info.getType(), status);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		ArrayList<ConnectivityListener> copy;
		synchronized (this) {
			copy = new ArrayList<ConnectivityListener>(listeners);
		}
		for (ConnectivityListener listener : copy) {
			notifyListener(listener, info);
		}
	}
}
