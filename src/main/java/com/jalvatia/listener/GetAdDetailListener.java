package com.jalvatia.listener;

import com.jalvatia.ads.OfferWallAdDetail;
import com.jalvatia.exception.PBException;

/**
 * Receives the outcome of fetching one offer wall ad's details.
 */
public interface GetAdDetailListener {

	/**
	 * 回调函数，当获取详细广告信息成功时，此函数被调用，并返回信息。
	 * @param adInfo 详细广告信息
	 */
	public void getAdDetailSucceeded(OfferWallAdDetail adInfo);

	/**
	 * 回调函数，当获取详细广告信息失败时，此函数被调用，用以告知失败原因。
	 * @param e 错误信息
	 */
	public void getAdDetailFailed(PBException e);

}
