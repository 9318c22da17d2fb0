package com.jalvatia.engine;

/**
 * 服务与客户端共用的常量
 */
public class ServiceConstants {
	/** 服务协议版本，随每条消息以 client_version 发给服务 */
	public static final int serviceVersion = 422;

	public static final String actionServiceReadyToStop = "com.jalvatia.action.service_ready_to_stop";
	public static final String actionServiceRestartComplete = "com.jalvatia.action.service_restart_complete";
	public static final String actionDownloadFinishPending = "com.jalvatia.action.download_finish_pending";
	public static final String actionProgressDismiss = "com.jalvatia.action.progress_dismiss";

	/** 在线参数：应用 key 与预下载开关 */
	public static final String appSecret = "YOUR_CONFIG_APP_KEY";
	public static final String configPredownload = "adconfig.predownload";

	/** 下载目录（SD卡根目录下的相对路径） */
	public static final String downloadDirPath = "jalvatia/download";
	/** 内置应用市场安装包在下载目录里的文件名 */
	public static final String defaultApkName = "market.apk";
	/** 缓存目录里记录当天已取过预下载列表的文件名 */
	public static final String keyData = "predownload_time";
	/** 安装包响应的 Content-Type 前缀 */
	public static final String keyApplication = "application";
}
