package com.jalvatia.v4.onlineconfig;

/**
 * 请求在线参数时带给服务器的字段
 *
 */
public enum ConfigField {
	/**
	 * Declaration order fixes each ordinal and the order of values().
	 */
	appIdentifier, appVersion, channel
}
