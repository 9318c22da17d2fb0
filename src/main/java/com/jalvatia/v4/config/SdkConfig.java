package com.jalvatia.v4.config;

/**
 * SDK 的服务地址与测试开关
 */
public class SdkConfig {
	/** 签名后的统计、状态上报地址 */
	public static String baseUrl = "http://service.sdkhost.example/core/report";
	/** 统计事件地址（发送时改用 baseUrl，离线重发时原样使用） */
	public static String statsServerUrl = "http://service.sdkhost.example/core/stats";
	/** 无网络时的广告请求计数上报地址 */
	public static String counterUrl = "http://service.sdkhost.example/core/counter";
	/** 测试模式：请求带 test=1 */
	public static boolean testMode = false;
}
