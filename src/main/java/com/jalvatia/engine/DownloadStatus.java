package com.jalvatia.engine;

/**
 * 下载请求的状态，存于下载表 download_status 列
 */
class DownloadStatus {
	/** 等待下载：新建的请求 */
	static final int PENDING = 0;
	static final int NEW = PENDING;
	static final int RESUMED = 1;
	static final int PAUSED = 2;
	static final int COMPLETE = 3;
	static final int FAILED = 4;
	static final int CANCELED = 5;
}
