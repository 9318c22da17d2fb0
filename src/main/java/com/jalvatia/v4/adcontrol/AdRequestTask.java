/*
 * Runs one ad request, typically off the UI thread. It copies the controller's placement id onto
 * the request, fetches the request URL with a GET through the shared HTTP client, parses the body
 * into an AdResponse and reports success or an error to the listener when one is set.
 */
package com.jalvatia.v4.adcontrol;

import android.content.Context;
import android.text.TextUtils;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdRequestListener;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.http.PunchHttpClient;

public class AdRequestTask implements Runnable {
	private static final String logTag = AdRequestTask.class.getName();
	private AdRequest adRequest;
	private AdRequestListener listener;
	private AdBase adController;
	private Context context;

	public AdRequestTask(Context context, final AdRequest adRequest,
			final AdBase adControl, final AdRequestListener listener) {
		this.context = context;
		this.adRequest = adRequest;
		this.adController = adControl;
		this.listener = listener;
	}

	@Override
	public void run() {
		String placementId = adController.getPlacementId();
		// An empty placement id leaves whatever id the request already carries.
		if (!TextUtils.isEmpty(placementId)) {
			adRequest.setPlacementID(placementId);
		}

		// The GET query part is joined directly onto the base URL with no separator added.
		String url = adRequest.getUrl() + adRequest.getGetMethodUrl();
		try {
			String response = PunchHttpClient.getInstance(context).request(
					String.class, url, "GET", null);
			if (TextUtils.isEmpty(response)) {
				PBLog.i(logTag, "[[response]]: null");
				if (listener != null) {
					listener.onRequestError(new PBException(2002, "return null"));
					// On this path and the failed-result path, the refresh flag is cleared only
					// when a listener is set.
					adController.setRefresh(false);
				}
				return;
			}
			PBLog.i(logTag, "[[response]]:" + response);
			AdResponse content = new AdResponse();
			content.parse(response);
			// A false result turns the response's own error code into the reported exception.
			if (content.isResult()) {
				if (listener != null)
					listener.onRequestSuccess(content);
			} else {
				if (listener != null) {
					listener.onRequestError(new PBException(content.getErrorCode(), ""));
					adController.setRefresh(false);
				}
				return;
			}
		} catch (PBException e) {
			// PBExceptions from the client or the parser pass through unchanged; any other
			// exception is reported as code 2002 with "data error".
			e.printStackTrace();
			adController.setRefresh(false);
			if (listener != null) {
				listener.onRequestError(e);
			}
		} catch (Exception e) {
			adController.setRefresh(false);
			e.printStackTrace();
			if (listener != null) {
				listener.onRequestError(new PBException(2002, "data error"));
			}
		}
	}
}
