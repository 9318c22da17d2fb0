/*
 * Builds Volley JSON requests whose URL joins a root address, optional subclass parameters and a
 * base query string from a RecommendLogRequest configured at construction. Subclasses add
 * parameters only by overriding genParametersMap, which genRequestUrl calls anew each time a URL
 * is built.
 */
package com.jalvatia.recommend.request;

import com.jalvatia.recommend.util.RecommendUtils;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public abstract class VolleyRequestBase {

	private RecommendLogRequest mBase = new RecommendLogRequest();

	public VolleyRequestBase() {
		// Ad type, publisher ID and app version are set here, before genGetRequest or
		// genPostRequest read getGetMethodUrl.
		mBase.setAdType(8);
		mBase.setPublisherID(RecommendUtils.getPublisherID());
		mBase.setAppVersion(RecommendUtils.getAppVersion());
	}

	/**
	 * 生成Get请求
	 * 
	 * @param url
	 *            请求根地址
	 * @param listener
	 *            成功回调
	 * @param errorListenener
	 *            失败回调
	 * @return
	 */
	public JsonObjectRequest genGetRequest(String url, Listener<JSONObject> listener,
			ErrorListener errorListenener) {
		// 0: GET
		return new JsonObjectRequest(0, genRequestUrl(url, mBase.getGetMethodUrl()), (JSONObject) null,
				listener, errorListenener);
	}

	/**
	 * 生成Post请求
	 * 
	 * @param url
	 *            请求根地址
	 * @param parameters
	 *            请求参数实体
	 * @param listener
	 *            成功回调
	 * @param errorListenener
	 *            失败回调
	 * @return
	 */
	public JsonObjectRequest genPostRequest(String url, JSONObject parameters,
			Listener<JSONObject> listener, ErrorListener errorListenener) {
		// 1: POST
		return new JsonObjectRequest(1, genRequestUrl(url, mBase.getGetMethodUrl()),
				parameters, listener, errorListenener);
	}

	/**
	 * 子类的需要附加的参数，方法内部将其拼接进请求参数当中
	 * 
	 * @return
	 */
	public Map<String, Object> genParametersMap() {
		return null;
	}

	/**
	 * 根据请求根地址和参数地址，生成具体请求URL
	 * 
	 * @return
	 */
	public String genRequestUrl(String root, String base) {
		StringBuilder sb = new StringBuilder();
		Map<String, Object> params = genParametersMap();
		sb.append(root);
		// Keys are appended in the map's iteration order, each as &key=value, with no encoding of
		// keys or values.
		if (params != null) {
			for (String key : params.keySet()) {
				sb.append("&").append(key).append("=").append(params.get(key));
			}
		}
		if (root != null && root.contains("?")) {
			sb.append(base.replaceFirst("^\\??", "&"));
		} else if (base.startsWith("?")) {
			return sb.append(base.replaceFirst("\\?", "&")).toString().replaceFirst("&", "?");
		} else {
			return sb.append(base).toString().replaceFirst("&", "?");
		}
		return sb.toString();
	}

}
