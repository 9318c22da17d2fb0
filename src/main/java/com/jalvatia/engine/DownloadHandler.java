/*
 * Runs on the request's worker looper and collects per-thread events, with arg2 carrying the
 * thread index. what 0 adds received bytes and refreshes progress, what 1 marks a thread complete,
 * what 2 marks it cancelled and what 3 marks it failed. The counters live on the DownloadRequest.
 * Once they account for every thread, the outcome goes to the callback handler, and the request is
 * either marked COMPLETE or passed to retry with FAILED or CANCELED.
 */
package com.jalvatia.engine;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatia.util.PBLog;

import java.io.File;

class DownloadHandler extends Handler {
	/**
	 * Bytes received across all threads since this handler was created. postDownloadRequest builds
	 * a new handler each time, so this count starts at zero.
	 */
	long bytesReceived;
	/**
	 * Bytes received per thread index, so arg2 must be below threadCount. Each new total is
	 * written to the sub-record for that index.
	 */
	long[] bufferReceived;

	final DownloadRequest request;

	DownloadHandler(DownloadRequest downloadRequest, Looper looper) {
		super(looper);
		request = downloadRequest;
		bufferReceived = new long[request.threadCount];
	}

	@Override
	public void handleMessage(Message msg) {
		int index = msg.arg2; // index for each thread

		switch (msg.what) {
		case 0:
			if (!request.silent)
				PBLog.d("CoCoAdSDK-DownloadRequest", "Index[" + index + "]: Received new buffer:" + msg.arg1);

			bytesReceived += msg.arg1; // total bytes received
			bufferReceived[index] += msg.arg1; // bytes in the current thread

			request.updateBufferReceived(request.downloadTableId, index, bufferReceived[index]);

			// bytesReceived is narrowed to int and then divided as a float, so 250 of 1000 bytes
			// gives 25.0, which rounds to 25.
			float percent = (float) (int) bytesReceived / request.totalSize * 100;
			request.updateProgress(Math.round(percent));
			request.callbackHandler.obtainMessage(2, Math.round(percent), 0,
					request.notificationBuilder).sendToTarget();
			break;

		//- COMPLETE message handler ---------------------------------------------------------------------------------//
		case 1:
			request.finishedCount++;
			if (!request.silent)
			{
				PBLog.d("CoCoAdSDK-DownloadRequest",
					"Thread:" + msg.arg2 + " download complete." + request.finishedCount + "/" + request.threadCount
						+ " job complete.");
			}
			// 一旦全部的下载任务都执行完毕，那么开始执行安装包解析任务。
			if (request.finishedCount == request.threadCount) {
				// Reached only when every thread completed. The file is parsed as an archive, and
				// a null PackageInfo reports 2109 and sets hasSizeError without calling retry.
				if (!request.silent)
					PBLog.d("CoCoAdSDK-DownloadRequest", "Job finished. All threads download complete.");
				PackageManager pm = request.context.getPackageManager();
				request.packageInfo = pm.getPackageArchiveInfo(request.folderPath + File.separator + request.fileName, 0);

				if (request.packageInfo != null) {
					request.showCompleteNotification();
					request.callbackHandler.obtainMessage(3, request.notificationBuilder).sendToTarget();
					request.hasSizeError = false;
					request.status = DownloadStatus.COMPLETE;
					break;
				}
				else {
					request.callbackHandler.obtainMessage(4, 2109, 0).sendToTarget();
					request.hasSizeError = true;
					break;
				}

			}
			else {
				// Some threads completed but others failed or were cancelled. A size error
				// recorded earlier is reported instead of 2111.
				if (request.allThreadsFinished()) {
					if (!request.silent)
					PBLog.d("CoCoAdSDK-DownloadRequest", "Job finished. Some thread download complete, others failed.");

					if (request.hasSizeError) {
						request.callbackHandler.obtainMessage(4, 2109, 0)
								.sendToTarget();
					}
					else {
						request.callbackHandler.obtainMessage(4, 2111, 0)
								.sendToTarget();
					}
					request.hasSizeError = false;
					request.retry(DownloadStatus.FAILED);
				}
				break;
			}

		//- CANCEL message handler -------------------------------------------------------------------------------------//
		case 2:
			request.canceledCount++;
			PBLog.d("CoCoAdSDK-DownloadRequest",
					"Thread:" + msg.arg2 + " canceled." + request.canceledCount + "/" + request.threadCount + " job canceled.");
			if (request.allThreadsFinished()) {
				request.callbackHandler.sendEmptyMessage(8);
				request.retry(DownloadStatus.CANCELED);
			}
			break;

		//- ERROR message handler --------------------------------------------------------------------------------------//
		case 3:
			request.failedCount++;
			PBLog.d("CoCoAdSDK-DownloadRequest",
					"Thread:" + msg.arg2 + " download failed." + request.failedCount + "/" + request.threadCount + " job failed.");

			// A size failure from any thread is remembered, so the final report uses 2109 rather
			// than the code of the last thread to fail.
			if (msg.arg1 == 2109) {
				request.hasSizeError = true;
			}

			if (request.allThreadsFinished()) {
				if (request.hasSizeError) {
					request.callbackHandler.obtainMessage(4, 2109, 0)
							.sendToTarget();
				}
				else {
					request.callbackHandler.obtainMessage(4, msg.arg1, 0).sendToTarget();
				}
				request.hasSizeError = false;
				request.retry(DownloadStatus.FAILED);
				PBLog.d("CoCoAdSDK-DownloadRequest", "Job finished. Download job failed.");
			}
			break;
		}
	}
}
