/*
 * Turns each offer-wall operation into one HTTP call: every method builds a fresh HttpRequest from
 * the stored Context, fills a parameter map where one is needed, and hands it the caller's
 * callback. The config request uses fetch; the list, detail, reopen, points and consume requests
 * use request; reporting uses submit with no callback. The only state kept is the Context, so
 * calls do not depend on each other's order.
 */
package cn.dm.android.data.controller;

import android.content.Context;

import cn.dm.android.data.listener.DataCallback;
import cn.dm.android.data.net.HttpRequest;
import cn.dm.android.tools.OfferWallUtils;

import java.util.HashMap;

/**
 * OfferController is a Manger Class communicates with HttpRequest
 * 
 * 
 */
public class OfferController {

	private Context mContext;

	private OfferWallUtils mLogger = new OfferWallUtils(OfferController.class.getSimpleName());

	public OfferController(Context context) {
		mContext = context;
	}

	/**
	 * 请求接口获取配置文件
	 * 
	 * @param callback
	 */
	public final void requestConfig(final DataCallback callback) {
		new HttpRequest(mContext).fetch(callback, "http://api.offerwall.example/a/aow/config");
	}

	/**
	 * 请求接口获取 aow列表
	 * 
	 * @param callback
	 */

	public final void requestOffersByIds(String ids, final DataCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		// An empty ids string is sent as is; DataManager sends it for a first page.
		params.put("ids", ids);
		new HttpRequest(mContext).request(callback, params, "http://api.offerwall.example/a/aow/list");
	}

	/**
	 * 获取AOW详细信息
	 * 
	 * @param aowId
	 * @param callback
	 */

	public final void requestOfferDetail(String aowId, final DataCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The id goes in as text; viewOfferDetail converts its int id with String.valueOf.
		params.put("id", aowId);

		new HttpRequest(mContext).request(callback, params, "http://api.offerwall.example/a/aow/view");
	}

	public final void requestReopen(final String ids, DataCallback callback) {
		String url = "http://api.offerwall.example/a/aow/reopen";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ids", ids);
		new HttpRequest(mContext).request(callback, params, url);
	}

	/**
	 * 通过积分API查询APP的积分信息
	 * 
	 * @param callback
	 */
	public final void requestPoints(DataCallback callback) {
		String url = "http://api.offerwall.example/a/aow/points";

		// Points take no parameters, so the map is null.
		new HttpRequest(mContext).request(callback, null, url);
	}

	/**
	 * 积分消费
	 * 
	 * @param point
	 * @param callback
	 */

	public final void requestConsume(int point, DataCallback callback) {

		String url = "http://api.offerwall.example/a/aow/consume";
		HashMap<String, String> params = new HashMap<String, String>();
		// The count is sent as decimal text, so 50 becomes "50".
		params.put("cpt", point + "");
		new HttpRequest(mContext).request(callback, params, url);

	}

	/**
	 * 上报接口
	 * 
	 * @param type
	 */

	public final void sendReport(String url, String type, String tr) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("sid", "");
		// tr is added only when non-empty, so reports without one omit the key.
		if (tr != null && tr.length() > 0) {
			params.put("tr", tr);
		}
		// Falls back to the default report URL when the caller gives none.
		if (url == null || url.length() <= 0) {
			url = "http://api.offerwall.example/rp";
		}
		// With a null callback, the report's result is delivered to no one.
		new HttpRequest(mContext).submit(null, params, url);
	}
}
