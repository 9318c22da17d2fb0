/*
 * A started Android service that turns download and install events from the shared DownloadManager
 * into reports, sent through both ResponseUtils and DataManager. onCreate starts the timer,
 * registers the service as a download listener and registers a receiver for package added and
 * removed broadcasts; onDestroy undoes both registrations. When an install finishes with priority
 * 1, the app is launched and timing begins under its package name.
 */
package cn.dm.android;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import cn.dm.android.data.DataManager;
import cn.dm.android.data.controller.ResponseUtils;
import cn.dm.android.timer.TimerManager;
import cn.dm.android.tools.OfferWallUtils;
import cn.dm.android.tools.UiUtils;
import cn.dm.download.DownloadBroadcastReceiver;
import cn.dm.download.DownloadManager;
import cn.dm.download.bean.DownloadInfo;
import cn.dm.download.listener.DownloadTaskListener;

public class DMService extends Service implements DownloadTaskListener {

	private DataManager mDataManager;

	private DownloadManager downloadManager;

	private OfferWallUtils mLogger = new OfferWallUtils(
			DMService.class.getName());

	private TimerManager timer;

	private ResponseUtils taskController;

	private DownloadBroadcastReceiver packageReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		taskController = new ResponseUtils(this);
		// start() runs on the instance obtained with this service, and the field is then
		// reassigned to the instance obtained with the application, which is the one startTiming
		// later uses.
		timer = TimerManager.getInstance(this);
		timer.start();
		timer = TimerManager.getInstance(getApplication());
		mDataManager = DataManager.getInstance(this);

		downloadManager = DownloadManager.getInstance(this);
		// This registration is paired with unregisterListener in onDestroy.
		downloadManager.registerListener(this);
		// 初始化监听
		registerPackageReceiver();
	}

	private void registerPackageReceiver() {
		packageReceiver = new DownloadBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so without this scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
	}

	@Override
	public final void onDownloadCreated(DownloadInfo downloadInfo) {
	}

	/**
	 * 下载失败
	 */
	@Override
	public final void onDownloadFailed(DownloadInfo downloadInfo) {
		// Shows the file name in a toast, then reports the failure keyed by the download URL.
		UiUtils.makeToast(DMService.this,
				downloadInfo.getFileName() + " 下载失败,请稍后再试");
		mDataManager.report("download_failed", downloadInfo.getUrl());
	}

	@Override
	public final void onDownloadCanceled(DownloadInfo downloadInfo) {
	}

	@Override
	public final void onDownloadStopped(DownloadInfo downloadInfo) {
	}

	@Override
	public final void onDownloadStart(DownloadInfo downloadInfo) {
		taskController.reportDownloadStart(downloadInfo);
		mDataManager.report("download_start", downloadInfo.getUrl());
	}

	/**
	 * 下载完成
	 */
	@Override
	public final void onDownloadFinish(DownloadInfo downloadInfo) {
		taskController.reportDownloadFinish(downloadInfo);
		mDataManager.report("download_finish", downloadInfo.getUrl());
	}

	@Override
	public final void onInstallStart(DownloadInfo downloadInfo) {
	}

	/**
	 * 安装完成
	 */
	@Override
	public final void onInstalled(DownloadInfo downloadInfo) {
		String packageName = downloadInfo.getPackageName();
		// A null or empty package name returns before any report, so such installs are neither
		// reported nor launched.
		if (TextUtils.isEmpty(packageName)) {
			return;
		}

		taskController.reportInstalled(downloadInfo);

		mDataManager.report("install_finish", downloadInfo.getUrl());
		// Only priority 1 leads to launching the app, reporting auto_start and starting timing.
		if (downloadInfo.getPriority() == 1) {
			downloadManager.launchApp(this, downloadInfo);
			mDataManager.report("auto_start", downloadInfo.getUrl());
			timer.startTiming(downloadInfo.getPackageName());// 开启应用，开启计时
		}
	}

	/**
	 * 安装失败
	 */
	@Override
	public final void onInstallFailed(DownloadInfo downloadInfo) {
		taskController.reportInstallFailed(downloadInfo);
	}

	@Override
	public final void onInstallStopped(DownloadInfo downloadInfo) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloadManager.unregisterListener(this);
		unregisterReceiver(packageReceiver);
	}
}
