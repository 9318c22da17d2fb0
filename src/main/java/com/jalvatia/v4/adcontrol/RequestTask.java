/*
 * Runs AdBase.request on a worker thread and passes the response body or PBException to an
 * optional callback, which runs on that thread.
 */
package com.jalvatia.v4.adcontrol;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.RequestCallback;
import com.jalvatia.v4.params.RequestBase;

final class RequestTask implements Runnable {
	final AdBase owner;
	final RequestBase request;
	final String method;
	final RequestCallback listener;
	
	RequestTask(AdBase owner,RequestBase request,String method,RequestCallback listener) {
		this.owner = owner;
		this.request = request;
		this.method = method;
		this.listener = listener;
	}
	
	/**
	 * Only PBException is caught, and the callback is skipped when it is null.
	 */
	public void run() {
		try {
			String value = owner.request(request, method);
			if (listener != null) {
				listener.onSuccess(value);
			}
		} catch (PBException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(e);
			}
		}
	}
}
