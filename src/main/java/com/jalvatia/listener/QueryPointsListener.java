package com.jalvatia.listener;

/**
 *  查询积分时的回调接口
 *
 */
public interface QueryPointsListener {
	/**
	 * 回调函数，当积分查询结束时，此函数被调用。
	 * @param pointsLeft 查询到的积分
	 */
	public void onGetPoints(double pointsLeft);
}
