package cn.dm.download.listener;

import cn.dm.download.bean.DownloadInfo;

/**
 * 下载任务监听者。DownloadEventDispatcher 按事件调用 onStart、onFinish 等，
 * 默认转给下载任务的 onDownloadStart、onDownloadFinish 等；安装事件由 DownloadManager 直接调用。
 */
public interface DownloadTaskListener {

	void onDownloadCreated(DownloadInfo downloadInfo);

	void onDownloadFailed(DownloadInfo downloadInfo);

	void onDownloadCanceled(DownloadInfo downloadInfo);

	void onDownloadStopped(DownloadInfo downloadInfo);

	void onDownloadStart(DownloadInfo downloadInfo);

	void onDownloadFinish(DownloadInfo downloadInfo);

	void onInstallStart(DownloadInfo downloadInfo);

	void onInstalled(DownloadInfo downloadInfo);

	void onInstallFailed(DownloadInfo downloadInfo);

	void onInstallStopped(DownloadInfo downloadInfo);

	default void onProgress(DownloadInfo info) {
	}

	default void onFinish(DownloadInfo info) {
		onDownloadFinish(info);
	}

	default void onCancel(DownloadInfo info) {
		onDownloadCanceled(info);
	}

	default void onError(DownloadInfo info) {
		onDownloadFailed(info);
	}

	default void onPause(DownloadInfo info) {
		onDownloadStopped(info);
	}

	default void onWaiting(DownloadInfo info) {
		onDownloadCreated(info);
	}

	default void onResume(DownloadInfo info) {
		onDownloadStart(info);
	}

	default void onDelete(DownloadInfo info) {
		onDownloadCanceled(info);
	}

	default void onComplete(DownloadInfo info) {
	}

	default void onStart(DownloadInfo info) {
		onDownloadStart(info);
	}
}
