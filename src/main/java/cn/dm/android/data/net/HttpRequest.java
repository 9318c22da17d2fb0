package cn.dm.android.data.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.dm.android.data.listener.DataCallback;
import cn.dm.android.model.ErrorInfo;
import cn.dm.android.model.RawResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 积分墙接口请求：在后台线程访问接口，结果回到主线程交给 DataCallback
 */
public class HttpRequest {

	private Context mContext;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public HttpRequest(Context context) {
		mContext = context;
	}

	/**
	 * GET 请求（配置文件）
	 */
	public final void fetch(DataCallback callback, String url) {
		execute(callback, null, url);
	}

	/**
	 * POST 请求，参数之外带上用户ID和应用包名
	 */
	public final void request(DataCallback callback, HashMap<String, String> params, String url) {
		HashMap<String, String> all = new HashMap<String, String>();
		if (params != null) {
			all.putAll(params);
		}
		all.put("uid", SdkSettings.getUserId(mContext));
		all.put("pkg", mContext.getPackageName());
		execute(callback, all, url);
	}

	/**
	 * 提交（上报），不关心结果时 callback 为 null
	 */
	public final void submit(DataCallback callback, HashMap<String, String> params, String url) {
		request(callback, params, url);
	}

	private void execute(final DataCallback callback, final HashMap<String, String> params, final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					if (params != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> e : params.entrySet()) {
							if (form.length() > 0) {
								form.append('&');
							}
							form.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
						}
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					int code = conn.getResponseCode();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1) {
							body.write(buf, 0, n);
						}
						in.close();
					}
					conn.disconnect();
					if (code == HttpURLConnection.HTTP_OK) {
						deliver(callback, new RawResponse(body.toString("UTF-8")), null);
					} else {
						deliver(callback, null, new ErrorInfo(String.valueOf(code), body.toString("UTF-8")));
					}
				} catch (IOException e) {
					deliver(callback, null, new ErrorInfo("-1", String.valueOf(e)));
				}
			}
		}.start();
	}

	private void deliver(final DataCallback callback, final RawResponse raw, final ErrorInfo errorInfo) {
		if (callback == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (errorInfo != null) {
					callback.onError(errorInfo);
				} else {
					callback.onResponse(raw);
				}
			}
		});
	}
}
