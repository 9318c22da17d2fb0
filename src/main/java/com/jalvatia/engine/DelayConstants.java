package com.jalvatia.engine;

/**
 * 网络超时（毫秒）
 */
class DelayConstants {
	/** 连接超时 */
	static final int shortDelayMillis = 15000;
	/** 读取超时 */
	static final int longDelayMillis = 30000;
}
