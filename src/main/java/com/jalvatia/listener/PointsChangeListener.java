package com.jalvatia.listener;

/**
 * 积分改变时的回调接口
 *
 */
public interface PointsChangeListener {
	/**
	 * 回调函数，当积分发生变化时，此函数被调用。
	 * @param pointsLeft 变化后的积分
	 */
	public void onPointsChanged(double pointsLeft);
}
