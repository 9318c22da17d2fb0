package com.jalvatia.listener;

import com.jalvatia.exception.PBException;

/**
 * 广告状态的回调接口
 *
 */
public interface AdListener {

	/**
	 * 回调函数，当广告加载成功时，此函数被调用。
	 */
	public void onReceiveAd();

	/**
	 * 回调函数，当广告加载失败时，此函数被调用，用以告知失败原因。
	 * @param e 错误信息
	 */
	public void onFailedToReceiveAd(PBException e);

	/**
	 * 回调函数，当广告展示时，此函数被调用。
	 */
	public void onPresentScreen();

	/**
	 * 回调函数，当广告关闭时，此函数被调用。
	 */
	public void onDismissScreen();
}
