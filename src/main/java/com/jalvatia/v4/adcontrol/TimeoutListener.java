package com.jalvatia.v4.adcontrol;

/**
 * 倒计时结束时的回调接口
 *
 */
public interface TimeoutListener {
	/**
	 * 回调函数，当倒计时结束时，此函数被调用。
	 */
	public void onTimeout();
}
