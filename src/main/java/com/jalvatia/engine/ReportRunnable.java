/*
 * Sends one GET request to the URL formed by joining a BundleUrlBuilder's base URL and built
 * query, discarding the response and swallowing any exception.
 */
package com.jalvatia.engine;

import android.content.Context;

import com.jalvatia.v4.params.BundleUrlBuilder;
import com.jalvatia.v4.http.PunchHttpClient;

final class ReportRunnable implements Runnable {

	final BundleUrlBuilder request;
	final Context context;

	ReportRunnable(BundleUrlBuilder request, Context context) {
		this.request = request;
		this.context = context;
	}

	@Override
	public void run() {
		String commonUrl = request.getBaseUrl() + request.buildUrl();
		try {
			PunchHttpClient.getInstance(context).request(String.class, commonUrl, "GET", null);
		} catch (Exception e) {
		}
	}

}
