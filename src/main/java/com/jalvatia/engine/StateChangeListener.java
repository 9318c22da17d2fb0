package com.jalvatia.engine;

/**
 * 服务返回已下载列表、下载中列表时通知
 */
public interface StateChangeListener {
	void onFlagStateChanged(boolean received);

	void onPauseStateChanged(boolean received);
}
