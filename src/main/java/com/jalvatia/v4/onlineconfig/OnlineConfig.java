package com.jalvatia.v4.onlineconfig;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.PreferenceStore;
import com.jalvatia.v4.http.PunchHttpClient;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线参数：按应用 key 从配置服务器取一组开关（JSON 对象 名称→值），
 * 取到后（可选）存入本地，并通知监听者
 *
 */
public final class OnlineConfig {
	private static final String TAG = "OnlineConfig";
	private static final String CONFIG_URL = "http://service.example/core/config";

	private static Context context = null;
	private static Handler handler = null;
	private static final Map<String, JSONObject> configs = new HashMap<String, JSONObject>();
	private static final Map<String, Map<ConfigField, String>> fields = new HashMap<String, Map<ConfigField, String>>();
	private static final Map<String, OnlineConfigListener> listeners = new HashMap<String, OnlineConfigListener>();
	private static final Map<String, Boolean> cached = new HashMap<String, Boolean>();

	/**
	 * 初始化
	 * @param activity 上下文
	 * @param appKey 应用 key
	 * @param mode 更新方式
	 * @param cache 是否把取到的参数存到本地，下次启动先用
	 */
	public static synchronized void init(Activity activity, final String appKey, UpdateMode mode, boolean cache) {
		context = activity.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		cached.put(appKey, cache);
		if (cache && !configs.containsKey(appKey)) {
			try {
				configs.put(appKey, new JSONObject(new PreferenceStore(context).getString("onlineconfig." + appKey, "{}")));
			} catch (JSONException e) {
				PBLog.d(TAG, "cached config broken");
			}
		}
		if (mode == UpdateMode.REALTIME) {
			// 等调用者设置完字段后再去取
			handler.post(new Runnable() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							update(appKey);
						}
					}, "onlineconfig").start();
				}
			});
		}
	}

	public static synchronized void setField(String appKey, ConfigField field, String value) {
		Map<ConfigField, String> values = fields.get(appKey);
		if (values == null) {
			values = new EnumMap<ConfigField, String>(ConfigField.class);
			fields.put(appKey, values);
		}
		values.put(field, value);
	}

	public static synchronized void setListener(String appKey, OnlineConfigListener listener) {
		listeners.put(appKey, listener);
	}

	public static synchronized String getString(String appKey, String name, String defaultValue) {
		JSONObject config = configs.get(appKey);
		return config == null ? defaultValue : config.optString(name, defaultValue);
	}

	public static boolean getBoolean(String appKey, String name, boolean defaultValue) {
		String value = getString(appKey, name, null);
		return value == null ? defaultValue : ("1".equals(value) || "true".equalsIgnoreCase(value));
	}

	/**
	 * 释放上下文和监听者，已取到的参数仍可读
	 */
	public static synchronized void release() {
		listeners.clear();
		context = null;
	}

	static void update(final String appKey) {
		Uri.Builder url = Uri.parse(CONFIG_URL).buildUpon().appendQueryParameter("appkey", appKey);
		Context ctx;
		synchronized (OnlineConfig.class) {
			ctx = context;
			Map<ConfigField, String> values = fields.get(appKey);
			if (values != null) {
				for (Map.Entry<ConfigField, String> entry : values.entrySet()) {
					url.appendQueryParameter(entry.getKey().name(), entry.getValue());
				}
			}
		}
		try {
			String response = PunchHttpClient.getInstance(ctx).request(String.class, url.toString(), "GET", null);
			JSONObject config = new JSONObject(response);
			synchronized (OnlineConfig.class) {
				configs.put(appKey, config);
				if (ctx != null && Boolean.TRUE.equals(cached.get(appKey))) {
					new PreferenceStore(ctx).putString("onlineconfig." + appKey, response);
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					OnlineConfigListener listener;
					synchronized (OnlineConfig.class) {
						listener = listeners.get(appKey);
					}
					if (listener != null) {
						listener.onConfigChanged();
					}
				}
			});
		} catch (Exception e) {
			PBLog.d(TAG, "update online config failed:" + e.getMessage());
		}
	}
}
