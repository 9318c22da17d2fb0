package com.jalvatia.listener;

/**
 * 获取积分墙任务时的回调接口
 *
 */
public interface TaskListener {

	/**
	 * 回调函数，当获取到任务时，此函数被调用，并返回任务的点击地址。
	 * @param clickUrl 任务的点击地址
	 */
	public void onGetTask(String clickUrl);
}
