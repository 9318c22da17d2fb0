package com.jalvatia.listener;

import com.jalvatia.exception.PBException;

/**
 * 请求返回时的回调接口
 *
 */
public interface RequestCallback {

	/**
	 * 回调函数，当请求成功时，此函数被调用，并返回内容。
	 * @param content 返回的内容
	 */
	public void onSuccess(String content);

	/**
	 * 回调函数，当请求失败时，此函数被调用，用以告知失败原因。
	 * @param e 错误信息
	 */
	public void onFailure(PBException e);
}
