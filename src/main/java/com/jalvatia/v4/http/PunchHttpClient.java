/*
 * Sends GET and POST requests through one shared Apache HttpClient and returns the body as bytes
 * or a string. The singleton's client uses a pooled, thread-safe connection manager built by
 * createClient and replaced only after a SocketException. request builds the request with
 * createRequest, which also sets or clears the proxy on the client's shared parameters. It then
 * adds headers and picks executeForBytes or executeForString by the requested class. Transport and
 * status failures surface as PBException 2001, while a bad URL or method yields a null result.
 */
package com.jalvatia.v4.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatia.exception.PBException;
import com.jalvatia.util.PBLog;

import java.net.ProxySelector;
import java.net.SocketException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class PunchHttpClient {
	private static PunchHttpClient instance;
	private Context context;
	private HttpClient client;
	HttpRequestRetryHandler retryHandler = new RetryHandler(this);

	private PunchHttpClient(Context context) {
		this.context = context;
		init();
	}

	/**
	 * The first call creates the instance and keeps its context; contexts passed later are
	 * ignored.
	 */
	public static PunchHttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new PunchHttpClient(context);
		}
		return instance;
	}

	/**
	 * 根据URL、请求方式（GET or POST）以及参数来创建request
	 * 
	 * @param requestUrl
	 *            请求的url地址，绝对路径
	 * @param requestType
	 *            请求方式，只支持GET、POST方式
	 * @param entity
	 *            post方式需要使用的数据实体参数
	 * @return HttpRequestBase 返回request实例
	 */
	private HttpRequestBase createRequest(String requestUrl, String requestType, HttpEntity entity) {
		HttpRequestBase request = null;
		try {
			// 对URL和请求类型的合法性进行校验，合法性的方法实现请查看此方法实现
			this.validateRequest(requestUrl, requestType);
			if (requestType.equalsIgnoreCase("GET")) {
				request = new HttpGet(requestUrl);
			} else { // 如果请求方式是不是GET，那么都当POST请求来处理
				request = new HttpPost(requestUrl);

				if (entity != null) {
					((HttpPost) request).setEntity(entity);
				}
			}

			// The proxy is written to the client's parameters, not the request, so it applies to
			// every request the shared client runs until the next createRequest sets or clears it.
			HttpHost proxy = ProxyHelper.getDefaultProxy(context);
			if (proxy != null) {
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			} else {
				client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			}

		} catch (Exception e) {
			// Any exception here, including validation failures, is logged and becomes a null
			// request, which request() returns as null.
			e.printStackTrace();
			Log.e("JalvaTiaHttp", e.getMessage(), e);
			request = null;
		}
		return request;
	}

	private void init() {
		client = createClient();
	}

	private void validateRequest(String requestUrl, String requestType) throws IllegalArgumentException {
		if (TextUtils.isEmpty(requestUrl)) {
			throw new IllegalArgumentException("Request url MUST NOT be null");
		}
		// Case is ignored, so "get" and "Post" pass. A null requestType throws
		// NullPointerException, which createRequest catches.
		if (!requestType.equalsIgnoreCase("GET") && !requestType.equalsIgnoreCase("POST")) {
			throw new IllegalArgumentException("Only support GET and POST");
		}
	}

	private void abortRequest(HttpRequestBase request) {
		request.abort();
	}

	private void applyHeaders(HttpRequestBase request, Map<String, String> headers) {
		if (request != null && headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
	}

	/**
	 * Registers plain sockets on port 80 and the default SSL factory on 443, and routes through
	 * the JVM default ProxySelector. Failed requests are retried up to 2 times, even when already
	 * sent.
	 */
	private DefaultHttpClient createClient() {
		SchemeRegistry schemeReg = new SchemeRegistry();
		schemeReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams httpParams = createParams();
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeReg);
		DefaultHttpClient client = new DefaultHttpClient(manager, httpParams);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(schemeReg, ProxySelector.getDefault()));
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(2, true));
		return client;
	}

	/**
	 * On any failure, including a non-200 status from ByteArrayResponseHandler, the request is
	 * aborted to release its connection. The message, or "" when it has none, goes into
	 * PBException 2001.
	 */
	private byte[] executeForBytes(HttpRequestBase httpRequestBase) throws PBException {
		byte[] data = null;
		try {
			// Stale checking is off in createParams, so expired pooled connections are closed here
			// before each execute instead of being tested on reuse.
			closeExpiredConnections();
			ResponseHandler<byte[]> responseHandler = new ByteArrayResponseHandler(this);
			data = client.execute(httpRequestBase, responseHandler);
		} catch (Exception e) {
			abortRequest(httpRequestBase);
			throw new PBException(2001, e.getMessage() == null ? "" : e.getMessage());
		}
		return data;
	}

	/**
	 * Returns the 200 body decoded with the response's declared charset, falling back to UTF-8;
	 * other statuses abort and throw PBException 2001. A SocketException installs a fresh client,
	 * kept for all later calls, and runs the same request once more. Any failure of that second
	 * try aborts it and throws PBException.
	 */
	private String executeForString(HttpRequestBase httpRequestBase) throws PBException {
		String jsonResult = "";
		try {
			closeExpiredConnections();
			HttpResponse response = client.execute(httpRequestBase);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				PBLog.d("JalvaTiaHttp", "[JalvaTiaHttp]:: getReturn");
				jsonResult = EntityUtils.toString(response.getEntity(), "UTF-8");
			} else {
				PBLog.d("JalvaTiaHttp", "http response code = " + statusCode);
				httpRequestBase.abort();
				throw new PBException(2001, "http code : " + statusCode);
			}
		} catch (SocketException e) {
			// the connection was broken: rebuild the client and retry once
			client = createClient();
			try {
				HttpResponse response = client.execute(httpRequestBase);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					PBLog.d("JalvaTiaHttp", "[JalvaTiaHttp]:: getReturn");
					jsonResult = EntityUtils.toString(response.getEntity(), "UTF-8");
				} else {
					PBLog.d("JalvaTiaHttp", "http response code = " + statusCode);
					throw new PBException(2001, "http code : " + statusCode);
				}
			} catch (Exception retryError) {
				retryError.printStackTrace();
				PBLog.e("JalvaTiaHttp", retryError.getMessage());
				abortRequest(httpRequestBase);
				throw new PBException(2001, retryError.getMessage() == null ? "" : retryError.getMessage());
			}
		} catch (Exception e) {
			PBLog.e("JalvaTiaHttp", e.getMessage());
			abortRequest(httpRequestBase);
			throw new PBException(2001, e.getMessage() == null ? "" : e.getMessage());
		}

		return jsonResult;
	}

	/**
	 * Sets a 15 s connect timeout, a 30 s read timeout and up to 30 s waiting for a pooled
	 * connection. The pool allows 50 connections in total and 20 per route. Redirects are not
	 * followed and no Expect: 100-continue is sent.
	 */
	private HttpParams createParams() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setSocketBufferSize(params, 10240);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpClientParams.setRedirecting(params, false);
		ConnManagerParams.setMaxTotalConnections(params, 50);
		ConnManagerParams.setTimeout(params, 30000);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		return params;
	}

	private void closeExpiredConnections() {
		client.getConnectionManager().closeExpiredConnections();
	}

	/**
	 * Same as the five-argument form, with no extra headers.
	 */
	public <T> T request(Class<T> resoureType, String url, String method, HttpEntity entity) throws PBException {
		return request(resoureType, url, method, entity, null);
	}

	/**
	 * applyHeaders tolerates a null request, so headers are applied before the null check. A null
	 * request returns null. Only byte[].class and String.class are accepted, compared by identity.
	 * Any other class throws RuntimeException after the request and proxy are set up.
	 */
	public <T> T request(Class<T> resoureType, String url, String method, HttpEntity entity, Map<String, String> headers) throws PBException {
		PBLog.i("JalvaTiaHttp", "[[request url]]:" + url);
		HttpRequestBase request = this.createRequest(url, method, entity);
		this.applyHeaders(request, headers);
		if (request == null) {
			return null;
		} else if (resoureType == byte[].class) {
			return (T) executeForBytes(request);
		} else if (resoureType == String.class) {
			return (T) executeForString(request);
		} else {
			throw new RuntimeException("Unknown resoureType :" + resoureType);
		}
	}
}
