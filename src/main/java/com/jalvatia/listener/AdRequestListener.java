package com.jalvatia.listener;

import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;

/**
 * 广告请求返回时的回调接口
 *
 */
public interface AdRequestListener {

	/**
	 * 回调函数，当广告请求成功时，此函数被调用，并返回广告数据。
	 * @param response 广告数据
	 */
	public void onRequestSuccess(AdResponse response);

	/**
	 * 回调函数，当广告请求失败时，此函数被调用，用以告知失败原因。
	 * @param e 错误信息
	 */
	public void onRequestError(PBException e);
}
