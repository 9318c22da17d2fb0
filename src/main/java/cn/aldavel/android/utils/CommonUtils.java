package cn.aldavel.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.regex.Pattern;

public class CommonUtils {

	/**
	 * 设备 Wi-Fi 的 MAC 地址，去掉冒号；取不到时为 "000000000000"
	 */
	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		if (mac == null) {
			return "000000000000";
		}
		return mac.replace(":", "");
	}

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	public static boolean isWifiActive(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMatch(String regex, String str) {
		return Pattern.matches(regex, str);
	}

	/**
	 * 清除 WebView 的缓存：数据库与应用缓存目录
	 */
	public static void cleanWebViewCache(Context context) {
		context.deleteDatabase("webview.db");
		context.deleteDatabase("webviewCache.db");
		FileUtil.deleteDir(context.getDir("cache", Context.MODE_PRIVATE), false);
		FileUtil.deleteDir(context.getCacheDir(), false);
	}
}
