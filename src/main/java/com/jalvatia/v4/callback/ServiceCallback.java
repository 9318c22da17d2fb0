package com.jalvatia.v4.callback;

/**
 * 服务的回调
 */
public interface ServiceCallback {
	/**
	 * Takes no arguments, so the call carries no result data.
	 */
	void onCallback();
}
