/*
 * Probes the request's URI over HTTP to learn the file size before any file is created. run()
 * calls tryConnect() up to three times. On success the size is stored on the request and
 * persisted, and CreateFileTask is posted to the request's work handler. Otherwise code 2102 goes
 * to the callback handler and the request is marked FAILED.
 */
package com.jalvatia.engine;

import com.jalvatia.util.PBLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

class ConnectCheckTask implements Runnable {

	final DownloadRequest request;

	ConnectCheckTask(DownloadRequest downloadRequest) {
		request = downloadRequest;
	}

	private boolean tryConnect() {
		URL url;

		try {
			url = new URL(request.uri.toString());
		} catch (MalformedURLException e) {
			return false;
		}

		HttpURLConnection connection = null;
		try {

			connection = (HttpURLConnection) url.openConnection();
			// Connecting uses the short delay and reading uses the long one. A timeout throws
			// SocketTimeoutException, which is logged and makes the method return false.
			connection.setConnectTimeout(DelayConstants.shortDelayMillis);
			connection.setReadTimeout(DelayConstants.longDelayMillis);
			connection.setRequestProperty("User-Agent", DownloadManager.userAgent);
			connection.connect();

			int statusCode = connection.getResponseCode();
			String contentType = connection.getContentType();
			PBLog.d("CoCoAdSDK-DownloadRequest", "statusCode:" + statusCode + ", contentType:" + contentType);

			// Only a 200 response whose Content-Type starts with the application prefix counts as
			// success, and a null Content-Type fails.
			boolean isContentTypeValid = contentType != null && contentType.startsWith(ServiceConstants.keyApplication);
			if (statusCode == HttpURLConnection.HTTP_OK && isContentTypeValid) {

				request.totalSize = connection.getContentLength();
				request.saveTotalSize();
				PBLog.d("CoCoAdSDK-DownloadRequest", "Got total size:" + request.totalSize);
				// returns -1 if the length is unknown or is larger than Integer.MAX_VALUE

				return true;
			}

			else {
				return false;
			}

		} catch (SocketTimeoutException ex) {
			PBLog.d("CoCoAdSDK-DownloadRequest", "ex:" + ex.getMessage() + ", SocketTimeoutException");
		} catch (IOException ex) {
			PBLog.d("CoCoAdSDK-DownloadRequest", "ex:" + ex.getMessage() + ", IOException");
		} finally {
			connection.disconnect();
		}

		return false;
	}

	@Override
	public void run() {
		boolean connected = false;
		while (!connected) {
			connected = tryConnect();
			if (connected) {
				break;
			}
			else {
				// Because of the post-increment, a count that starts at 0 lets attempts 1 and 2
				// loop again, while the third attempt sees 2 and stops, so at most three connects
				// are made.
				if (request.retryAttempts++ >= 2) {
					break;
				}
			}
		}

		if (connected) {
			request.workHandler.post(request.createFileTask);
		}
		else {
			request.callbackHandler.obtainMessage(4, 2102, 0).sendToTarget();
			request.retry(DownloadStatus.FAILED);
		}
	}
}
