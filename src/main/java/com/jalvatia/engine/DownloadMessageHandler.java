/*
 * Handles download lifecycle messages on the handler's thread, choosing a case by msg.what, and
 * reads and writes the owning DownloadManager's shared state: currentRequest, the queue, the
 * notification builder and the pending database requests. Messages 0–3 carry a
 * NotificationCompat.Builder in msg.obj, and 1–3 refresh the notification for high-priority
 * requests. The finish (3), cancel-complete (8) and database-load (5) cases can send message 6,
 * which picks the next eligible queued request and starts it. Codes 11 and 21–26 only show toasts,
 * 9 and 10 forward report or pre-download work, and any unlisted code falls to the retry check in
 * the default branch.
 */
package com.jalvatia.engine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.jalvatia.util.PBLog;
import com.jalvatia.v4.database.DownloadDao;
import com.jalvatia.v4.database.PreDownloadDao;
import com.jalvatia.download.text.DownloadMessages;

import java.util.List;

@SuppressLint({ "HandlerLeak", "HandlerLeak" })
class DownloadMessageHandler extends Handler {

	// Owning manager whose fields every case touches directly; the only locking here is around
	// dbRequests.
	final DownloadManager manager;

	DownloadMessageHandler(DownloadManager dowloadManager) {
		super();
		this.manager = dowloadManager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// The builder is stored before the state is reported so later cases reuse it; only a
			// NEW, non-silent request gets its first notification posted at this point.
			manager.notificationBuilder = (NotificationCompat.Builder) msg.obj;
			manager.updateDownloadState(StateCodeConstants.stateCodeStart, -1);
			if (manager.currentRequest.getStatus() == DownloadStatus.NEW && !manager.currentRequest.isSilent()) {
				manager.notificationManager.notify(manager.currentRequest.getId(), manager.notificationBuilder.build());
			}
			if (!manager.currentRequest.isPaused()
					&& (manager.currentRequest.getPriority() == Priority.HIGH)) {
				// show the "download begins" toast only once per request
				sendEmptyMessage(11);
				// Setting the paused flag is what stops the toast from repeating, because the
				// check above skips any request whose paused flag is already set.
				manager.currentRequest.setPaused(true);
			}
			break;
		case 1:
			manager.notificationBuilder = (NotificationCompat.Builder) msg.obj;
			// NEW and RESUMED requests report the downloading state; any other status is reported
			// as a re-download.
			if (manager.currentRequest.getStatus() == DownloadStatus.NEW
					|| manager.currentRequest.getStatus() == DownloadStatus.RESUMED) {
				manager.updateDownloadState(StateCodeConstants.stateCodeDownloading, -1);
			} else {
				manager.updateDownloadState(StateCodeConstants.stateCodeRedownload, -1);
			}
			if (manager.listener != null) {
				manager.listener.onStart();
			}

			if (manager.currentRequest.getPriority() == Priority.HIGH) {
				manager.notificationManager.notify(manager.currentRequest.getId(),
						manager.notificationBuilder.build());
			}
			// Announces the start to other components through a broadcast carrying the request's
			// current package name.
			Intent intent = new Intent("com.jalvatia.action.start_download");
			intent.putExtra("packagename", manager.currentRequest.getPkgName());
			manager.context.sendBroadcast(intent);
			break;
		case 2:
			// Progress: msg.arg1 and the package name go to the callback handler as message code
			// -2 before the notification is refreshed.
			manager.callbackHandler.obtainMessage(-2, msg.arg1, 0,
					manager.currentRequest.getPkgName()).sendToTarget();
			manager.notificationBuilder = (NotificationCompat.Builder) msg.obj;
			if (manager.currentRequest.getPriority() == Priority.HIGH) {
				manager.notificationManager.notify(manager.currentRequest.getId(),
						manager.notificationBuilder.build());
			}
			break;
		case 3:
			PBLog.d("CoCoAdSDK-DownloadManager", "MSG_DOWNLOAD_FINISH");
			manager.notificationBuilder = (NotificationCompat.Builder) msg.obj;
			if (manager.currentRequest.getPriority() == Priority.HIGH) {
				manager.notificationManager.notify(manager.currentRequest.getId(),
						manager.notificationBuilder.build());
			}

			// Silent requests skip the install prompt; instead they are marked as downloaded in
			// the pre-download table below.
			if (!manager.currentRequest.isSilent()) {
				manager.promote2Install(manager.currentRequest.getFilePath());
			}
			// The package name is read from the downloaded file and written both to the download
			// table row and to the request, so the finish report and broadcast use it.
			String pkgNameString = manager.getPackageNameFromApk(manager.currentRequest.getFilePath());
			{
				DownloadDao dao = new DownloadDao();
				dao.updatePackageName(manager.currentRequest.getDownloadTableId(), pkgNameString);
			}
			if (manager.currentRequest.isSilent()) {
				PreDownloadDao dao = new PreDownloadDao();
				dao.markApkDownloaded(manager.currentRequest.getAdInfo());
			}
			manager.currentRequest.setPkgName(pkgNameString);
			manager.updateDownloadState(StateCodeConstants.stateCodeFinish, -1);
			if (manager.listener != null) {
				manager.listener.onFinish();
			}
			// Order matters: the finished request is polled from the queue and reset before
			// currentRequest is cleared, and a null currentRequest is what lets message 6 start
			// the next item.
			manager.notificationBuilder = null;
			manager.queue.pollRequest();
			manager.currentRequest.reset();
			manager.currentRequest = null;

			if (manager.queue.peek() != null) {
				sendEmptyMessage(6);
			}

			// Uses the local pkgNameString because currentRequest is already null by this point.
			Intent intentDownLoadFinish = new Intent("com.jalvatia.action.download_finish");
			intentDownLoadFinish.putExtra("packagename", pkgNameString);
			manager.context.sendBroadcast(intentDownLoadFinish);
			break;
		case 4:
			PBLog.w("CoCoAdSDK-DownloadManager", "Error happens while downloading, errorCode:" + msg.arg1);
			// currentRequest can be null here, so the notification cancel and error report are
			// guarded; the listener and handleErrors still run, with msg.arg1 as the error code.
			if(manager.currentRequest!=null){
				manager.notificationManager.cancel(manager.currentRequest.getId());
				manager.updateDownloadState(StateCodeConstants.stateCodeError, msg.arg1);
			}
			if (manager.listener != null) {
				manager.listener.onError();
			}

			manager.handleErrors(msg.arg1);
			break;
		case 5:
			// Clearing dbQueryThread marks the database query as done. Under the dbRequests lock,
			// loaded requests move into the queue and the list is cleared so they are not queued
			// twice; message 6 then starts one.
			manager.dbQueryThread = null;
			synchronized (manager.dbRequests) {
				if (!manager.dbRequests.isEmpty()) {
					PBLog.d("CoCoAdSDK-DownloadManager", "There are " + manager.dbRequests.size()
							+ " pending download job found in DB.");
					manager.queue.addAll(manager.dbRequests);
					manager.dumpQueue();
					manager.dbRequests.clear();
					sendEmptyMessage(6);
				} else {
					PBLog.d("CoCoAdSDK-DownloadManager", "No pending download request in DB.");
				}
			}
			break;
		case 6:
			PBLog.d("CoCoAdSDK-DownloadManager", "New download request.");
			// Only one download runs at a time: nothing starts while currentRequest is set or the
			// network is flagged unavailable.
			if (manager.currentRequest == null && manager.isNetworkAvailable) {
				DownloadRequest nextRequest = null;
				manager.dumpQueue();
				// Without Wi-Fi, LOW requests, Wi-Fi-only HIGH requests and HIGH requests whose
				// status is not NEW are removed from the queue, not deferred. The first head
				// matching none of these is started; with Wi-Fi the head is taken as is.
				while ((nextRequest = (DownloadRequest) manager.queue.peek()) != null) {
					if (nextRequest.getPriority() == Priority.LOW
							&& !manager.connectivityMonitor.isWifiConnected()) {
						manager.queue.remove(nextRequest);
					} else if (nextRequest.getPriority() == Priority.HIGH
							&& !nextRequest.isDownloadFromWifi()
							&& nextRequest.getStatus() != DownloadStatus.NEW
							&& !manager.connectivityMonitor.isWifiConnected()) {
						manager.queue.remove(nextRequest);
					} else if (nextRequest.getPriority() == Priority.HIGH
							&& nextRequest.isDownloadFromWifi() && !manager.connectivityMonitor.isWifiConnected()) {
						manager.queue.remove(nextRequest);
					} else {
						break;
					}
				}
				// An empty or fully drained queue leaves currentRequest null, so nothing runs.
				if (nextRequest == null) {
					break;
				}
				manager.currentRequest = nextRequest;
				manager.currentRequest.postDownloadRequest();
			} else {
				PBLog.w("CoCoAdSDK-DownloadManager", "mCurrentRequest:" + manager.currentRequest + ", mIsNetworkAvailable:"
						+ manager.isNetworkAvailable);
			}
			break;
		case 7:
			PBLog.d("CoCoAdSDK-DownloadManager", "We receive a high PRI request, cancel the on-going one.");
			// Only flags the running request as stopped; releasing currentRequest happens in
			// message 8.
			manager.currentRequest.setStopped();
			break;
		case 8:
			PBLog.d("CoCoAdSDK-DownloadManager", "Cancel complete.");
			// The cancelled request is reported, reset and released, then message 6 lets the next
			// queued request start.
			manager.updateDownloadState(StateCodeConstants.stateCodeCancel, -1);
			manager.currentRequest.reset();
			manager.currentRequest = null;
			sendEmptyMessage(6);
			break;

		case 9:
			// Click report: the URL from msg.obj, a fixed sub_type and the service version are
			// packed into a Bundle and sent to the callback handler as message 2.
			Bundle bundle = new Bundle();
			String clickUrl = (String) msg.obj;
			bundle.putString("url", clickUrl);
			bundle.putString("sub_type", "DownloadList");
			bundle.putInt("client_version", ServiceConstants.serviceVersion);
			Message reportMessage = Message.obtain(manager.callbackHandler, 2);
			reportMessage.setData(bundle);
			reportMessage.sendToTarget();
			break;
		case 10:
			// Pre-download list: runs only while the network is available and the type is Wi-Fi.
			// For each entry the APK is requested with true and the ad and app info joined by '&',
			// unless already downloaded; its image is fetched unless already fetched.
			if (msg.obj != null && msg.obj instanceof List<?>) {
				if (!manager.isNetworkAvailable || manager.CurrentNetworkType != ConnectivityStatus.TYPE_WIFI) {
					break;
				}
				@SuppressWarnings("unchecked")
				List<PreDownloadData> preList = (List<PreDownloadData>) msg.obj;
				for (PreDownloadData adData : preList) {
					if (!adData.isApkDownloaded()) {
						PBLog.d("CoCoAdSDK-DownloadManager", "download predown apk.");
						manager.requestDownload(adData.getApkUrl(), adData.getAdInfo() + "&"
								+ adData.getAppInfo(), true);
					}

					if(!adData.isResDownloaded()){
						PBLog.d("CoCoAdSDK-DownloadManager", "download predown res.");
						ResourceDownloader.getInstance().download(adData.getRemoteImage(), adData.getAppInfo());
					}
				}
			}
			break;
		case 11:
			Toast.makeText(manager.context, DownloadMessages.beginDownloadText, Toast.LENGTH_SHORT).show();
			break;
		case 21:
			Toast.makeText(manager.context, DownloadMessages.networkUnavailableText, Toast.LENGTH_SHORT).show();
			break;
		// Codes 22 and 23 show the same SD-card-full text.
		case 22:
			Toast.makeText(manager.context, DownloadMessages.sdCardFullText, Toast.LENGTH_SHORT).show();
			break;
		case 23:
			Toast.makeText(manager.context, DownloadMessages.sdCardFullText, Toast.LENGTH_SHORT).show();
			break;
		case 24:
			Toast.makeText(manager.context, DownloadMessages.fileMissingText, Toast.LENGTH_SHORT).show();
			break;
		case 25:
			Toast.makeText(manager.context, DownloadMessages.fileIoErrorText, Toast.LENGTH_SHORT).show();
			break;
		case 26:
			Toast.makeText(manager.context, DownloadMessages.downloadingNowText, Toast.LENGTH_SHORT).show();
			break;
		default:
			// drop the current request once it has used up its attempts
			if (manager.currentRequest.getRetryCount() >= DownloadManager.maxAttempts) {
				// remove() drops whatever request sits at the head of the queue.
				manager.queue.remove();
			}
			break;
		}
	}
}
