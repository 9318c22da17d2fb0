package com.jalvatia.v4.adcontrol;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdRequestListener;
import com.jalvatia.response.AdResponse;

/**
 * 把请求线程上的结果转到主线程
 *
 */
final class AdListenerForwarder implements AdRequestListener {
	final AdBase owner;

	AdListenerForwarder(AdBase owner) {
		this.owner = owner;
	}

	@Override
	public void onRequestSuccess(AdResponse response) {
		// The owner's handler runs on the main looper, so this moves the result to the main
		// thread. The handler casts obj back according to what.
		owner.mHandler.obtainMessage(AdBase.AD_RETURN_SUCCESS, response).sendToTarget();
	}

	@Override
	public void onRequestError(PBException e) {
		owner.mHandler.obtainMessage(AdBase.AD_RETURN_FAILED, e).sendToTarget();
	}
}
