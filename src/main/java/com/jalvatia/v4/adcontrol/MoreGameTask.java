/*
 * Fetches more-game entries for AdBase.showMore on a worker thread and posts the raw response,
 * with the JavaScript callback name, to the owner's handler as AD_RETURN_MORE.
 */
package com.jalvatia.v4.adcontrol;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.http.PunchHttpClient;

final class MoreGameTask implements Runnable {
	final String query;
	final String callbackName;
	final String extraParams;
	final AdBase owner;
	final AdRequest adRequest;

	MoreGameTask(AdBase owner, AdRequest adRequest, String query, String extraParams,
							   String callbackName) {
		this.owner = owner;
		this.adRequest = adRequest;
		this.query = query;
		this.extraParams = extraParams;
		this.callbackName = callbackName;
	}

	/**
	 * The URL is the request base plus its GET parameters, then the paging query and the extra
	 * parameters, each added after "&" only if non-empty. Any exception is replaced by a failure
	 * JSON body with err 2001, so the handler always gets a message.
	 */
	public void run() {
		String url = adRequest.getUrl() + adRequest.getGetMethodUrl();
		if (!TextUtils.isEmpty(query)) {
			url += "&" + query;
		}

		if (!TextUtils.isEmpty(extraParams)) {
			url += "&" + extraParams;
		}

		String response = null;
		try {
			response = PunchHttpClient.getInstance(this.owner.mActivity).request(String.class, url, "GET", null);
		} catch (Exception e) {
			String errMsg = TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage();
			errMsg = "moregame getmore failed:" + errMsg;
			PBLog.d(AdBase.TAG, errMsg);
			response = "{\"result\":false,\"err\":" + 2001 + ",\"ver\":1}";
		}
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("result", response);
		data.putString("callback", callbackName);
		msg.setData(data);
		msg.what = AdBase.AD_RETURN_MORE;
		this.owner.mHandler.sendMessage(msg);
	}
}
