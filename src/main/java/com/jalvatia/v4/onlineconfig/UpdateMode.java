package com.jalvatia.v4.onlineconfig;

/**
 * 在线参数的更新方式
 *
 */
public enum UpdateMode {
	/** 初始化时立即从服务器更新 */
	REALTIME
}
