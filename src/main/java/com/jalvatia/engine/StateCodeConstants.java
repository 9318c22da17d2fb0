package com.jalvatia.engine;

/**
 * 下载跟踪上报的事件值（ParamKeyConstants.keyEvent）
 */
public class StateCodeConstants {
	/** 下载开始 */
	public static final int stateCodeStart = 50;
	/** 新下载进行中 */
	public static final int stateCodeDownloading = 51;
	/** 续传/重新下载进行中 */
	public static final int stateCodeRedownload = 52;
	/** 下载完成 */
	public static final int stateCodeFinish = 53;
	/** 下载出错（keyError 带错误码 21xx） */
	public static final int stateCodeError = 54;
	/** 下载被取消 */
	public static final int stateCodeCancel = 55;
	/** 服务端受理下载请求的状态（keyError 带 2200-2208） */
	public static final int stateCodeA = 56;
	/** 客户端发送下载请求的状态（keyError 带 2201、2205、2206、2305、2306） */
	public static final int reportType = 57;
	/** 广告点击下载的状态（keyError 带 2205、2302、2304） */
	public static final int downloadState = 58;
}
