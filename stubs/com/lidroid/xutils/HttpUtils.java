/*
 * 代替 xUtils 2.x 的 HttpUtils（本项目的 xUtils 替代实现，只有 app 调用的成员）：
 * 在后台线程用 java.net.HttpURLConnection 请求（因此遵从 JVM 代理设置 http.proxyHost），
 * 结果以字符串在主线程交给 RequestCallBack。
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/** 默认超时 15 秒 */
	private final int timeout;

	public HttpUtils() {
		this(15 * 1000);
	}

	/** 连接与读取的超时（毫秒） */
	public HttpUtils(int connTimeout) {
		timeout = connTimeout;
	}

	public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread("HttpUtils") {
			@Override
			public void run() {
				try {
					final ResponseInfo<String> info = request(method, url, params);
					handler.post(new Runnable() {
						public void run() {
							callBack.onSuccess(info);
						}
					});
				} catch (final HttpException e) {
					handler.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private ResponseInfo<String> request(HttpRequest.HttpMethod method, String url, RequestParams params)
			throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			if (params != null) {
				byte[] body = params.toFormBody().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code >= 300) {
				throw new HttpException(code, conn.getResponseMessage());
			}
			return new ResponseInfo<String>(code, readText(conn));
		} catch (IOException e) {
			throw new HttpException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readText(HttpURLConnection conn) throws IOException {
		String charset = "UTF-8";
		String type = conn.getContentType();
		if (type != null && type.toLowerCase().contains("charset=")) {
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString(charset);
	}
}
