package com.jalvatia.v4.onlineconfig;

/**
 * 在线参数更新后的回调接口
 *
 */
public interface OnlineConfigListener {
	/**
	 * 回调函数，当在线参数从服务器更新后，此函数被调用。
	 */
	public void onConfigChanged();
}
