package com.jalvatia.engine;

/**
 * 下载跟踪地址里的参数名
 */
public class ParamKeyConstants {
	public static final String keyApk = "apk";
	public static final String keyPackage = "pkg";
	public static final String keyUrl = "url";
	public static final String keyEvent = "evt";
	public static final String keyError = "err";
	public static final String keyVersionName = "vn";
	public static final String keyVersionCode = "vc";
}
