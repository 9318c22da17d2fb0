/*
 * Prepares the local file for a request whose total size is known, then starts the chunk
 * downloads. It checks that storage is available, and checks free space unless a file of exactly
 * that size already exists. It then sizes the file to totalSize and calls startDownloadThreads and
 * showProgressNotification before sending the builder to the callback handler. A file or close
 * error sends a code and marks the request FAILED.
 */
package com.jalvatia.engine;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class CreateFileTask implements Runnable {
	final DownloadRequest request;

	CreateFileTask(DownloadRequest downloadRequest) {
		request = downloadRequest;
	}

	@Override
	public void run() {
		PBLog.d("CoCoAdSDK-DownloadRequest", "createFileOnDisk");

		// When storage is unavailable it sends what 3 with code 2205 and returns without calling
		// retry, so the stored status is left unchanged.
		if (!StorageUtil.isStorageAvailable()) {
			request.callbackHandler.obtainMessage(3, 2205, 0)
					.sendToTarget();
			return;
		}

		File file = new File(request.folderPath + File.separator + request.fileName);
		if (file.exists() && file.length() == request.totalSize) {
			// 文件存在，并且大小和需要下载的大小一致，那么开始下载
		}

		else {
			//检查磁盘空间是否充足。
			if (!StorageUtil.hasEnoughSpace(request.totalSize)) {
				request.callbackHandler.obtainMessage(4, 2110, 0)
						.sendToTarget();
				request.retry(DownloadStatus.FAILED);
				return;
			}
		}

		try {
			request.file = new RandomAccessFile(request.folderPath + File.separator + request.fileName, "rw");
			// Resizes the file to exactly totalSize, growing or truncating it, and does so only
			// when the lengths differ.
			if (request.file.length() != request.totalSize) {
				request.file.setLength(request.totalSize);
			}
			request.startDownloadThreads();
			request.showProgressNotification();
			request.callbackHandler.obtainMessage(1, request.notificationBuilder).sendToTarget();

		} catch (FileNotFoundException e) {
			request.callbackHandler.obtainMessage(4, 2103, 0).sendToTarget();
			request.retry(DownloadStatus.FAILED);
			// Cleared so that the finally block does not try to close a handle.
			request.file = null;
			e.printStackTrace();
		} catch (IOException e) {
			request.callbackHandler.obtainMessage(4, 2103, 0).sendToTarget();
			request.retry(DownloadStatus.FAILED);
			e.printStackTrace();
		} finally {
			if (request.file != null) {
				try {
					request.file.close();
				} catch (IOException e) {
					e.printStackTrace();
					request.callbackHandler.obtainMessage(4, 2104, 0).sendToTarget();
					request.retry(DownloadStatus.FAILED);
				}
			}
		}
	}
}
