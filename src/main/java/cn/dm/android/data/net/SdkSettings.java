package cn.dm.android.data.net;

import android.content.Context;

import cn.dm.android.model.AppConfig;

/**
 * SDK 设置：本次运行的配置，保存下来的用户ID
 */
public class SdkSettings {

	private static final String PREFS = "dm_sdk_settings";

	private static AppConfig config;

	public static AppConfig getConfig() {
		return config;
	}

	public static void setConfig(AppConfig cfg) {
		config = cfg;
	}

	public static void saveUserId(Context context, String userId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("user_id", userId).commit();
	}

	public static String getUserId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("user_id", "");
	}
}
