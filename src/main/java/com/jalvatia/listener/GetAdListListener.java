package com.jalvatia.listener;

import com.jalvatia.ads.OfferWallAdInfo;
import com.jalvatia.exception.PBException;

import java.util.List;

/**
 * 获取积分墙广告内容时的回调接口
 * 
 */
public interface GetAdListListener {

	/**
	 * 回调函数，当获取积分墙广告列表成功时，此函数被调用，并返回广告数据。
	 * @param adInfos 广告数据列表
	 */
	public void getAdListSucceeded(List<OfferWallAdInfo> adInfos);

	/**
	 * 回调函数，当获取积分墙广告列表失败时，此函数被调用，用以告知失败原因。
	 * @param e 错误信息
	 */
	public void getAdListFailed(PBException e);
}
