/*
 * Holds the state of one download and drives it through its stages. postDownloadRequest reloads
 * the saved size, starts a worker HandlerThread with a DownloadHandler, and posts ConnectCheckTask
 * when the size is unknown or CreateFileTask otherwise. startDownloadThreads then splits the file
 * into threadCount byte ranges, stores them as sub-records and runs one DownloadChunk per range on
 * the executor. The completion, failure and cancel counters are shared with DownloadHandler, and
 * retry resets them and stores the new status. All notification state lives in one builder that is
 * sent to callbackHandler at each stage.
 */
package com.jalvatia.engine;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.v4.database.DownloadDao;
import com.jalvatia.v4.database.DownloadSubDao;
import com.jalvatia.download.text.DownloadMessages;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.methods.HttpGet;

public class DownloadRequest {
	boolean silent;

	/**
	 * Row id in the download table. A value at or below 0 makes postDownloadRequest return without
	 * downloading.
	 */
	long downloadTableId = -1L;
	Uri uri;
	private Priority priority;
	int status;

	// ad info string.
	private String adInfo;

	String folderPath;
	String fileName;
	/**
	 * Zero means the size is unknown and triggers the connect check. The constructor first sets 0
	 * and then overwrites it with the argument.
	 */
	int totalSize;

	private boolean paused;

	Context context;
	Handler callbackHandler;
	Handler workHandler;

	private ExecutorService executor;
	/**
	 * One byte range and one sub-record per thread, taken from the executor's maximum pool size,
	 * so the executor must be a ThreadPoolExecutor.
	 */
	final int threadCount;

	/**
	 * Guards stopped, which postDownloadRequest clears and setStopped sets.
	 */
	Object lock = new Object();
	boolean stopped;
	boolean hasSizeError = false;

	private String pkgName;
	private String extraParam;

	private boolean downloadFromWiFi = false;

	RandomAccessFile file;

	private HandlerThread workerThread;

	private int notificationId;
	NotificationCompat.Builder notificationBuilder;
	/**
	 * finishedCount, failedCount and canceledCount are advanced by DownloadHandler and cleared by
	 * retry. allThreadsFinished compares their sum with threadCount.
	 */
	int finishedCount;
	int failedCount;
	int canceledCount;
	PackageInfo packageInfo;

	private int retryCount;

	/**
	 * Advanced by ConnectCheckTask after each failed connect. The check loop stops once it reads 2
	 * here before incrementing.
	 */
	int retryAttempts = 0;

	/**
	 * Both tasks are built once per request, and they are the callbacks that stopWorkers removes
	 * from the work handler.
	 */
	private Runnable checkTask = new ConnectCheckTask(this);
	Runnable createFileTask = new CreateFileTask(this);



	public DownloadRequest(Context context, Uri uri, Handler callbackHandler, ExecutorService executor, Priority PRI,
			long downloadTableId, int totalSize, String adInfo,
			int downloadStatus,
			String pkgName,
			String extraParam,
			boolean downloadFromWiFi,
			boolean silent) {

		this.context = context;
		this.uri = uri;
		// The file name is the decoded last path segment, reduced to its final component by
		// File.getName.
		fileName = new File(Uri.decode(uri.getLastPathSegment())).getName();
		this.totalSize = 0;
		folderPath = StorageUtil.getDownloadFolder();
		this.callbackHandler = callbackHandler;
		this.executor = executor;
		threadCount = ((ThreadPoolExecutor) this.executor).getMaximumPoolSize();
		priority = PRI;
		stopped = false;

		this.downloadTableId = downloadTableId;
		this.totalSize = totalSize;
		this.adInfo = adInfo;

		// Derived from the hash of adInfo. It serves as the request code of the PendingIntents and
		// as the value of getId(), so equal adInfo strings share it.
		notificationId = getAdInfo().hashCode();
		notificationBuilder = new NotificationCompat.Builder(this.context);

		status = downloadStatus;

		this.pkgName = pkgName;
		this.extraParam = extraParam;
		this.downloadFromWiFi = downloadFromWiFi;
		this.silent = silent;
	}

	public DownloadRequest(Context context, Uri uri, Handler callbackHandler, ExecutorService executor, Priority PRI,
			String adInfo,
			String pkgName,
			String extraParam,
			boolean downloadFromWiFi,
			boolean silent) {
		// An id of 0 and a size of 0 mark a new request. DownloadQueue inserts a record to obtain
		// an id, and the size is probed later.
		this(context, uri, callbackHandler, executor, PRI, 0l, 0, adInfo, DownloadStatus.PENDING,
				pkgName,
				extraParam,
				downloadFromWiFi,
				silent);
	}

	// Notification initializer.
	private void setupNotification() {
		notificationBuilder.setContentTitle(fileName);
		// Shows an indeterminate bar while preparing. The ticker is shown only for a PENDING
		// request.
		notificationBuilder.setProgress(0, 0, true);
		notificationBuilder.setContentText(DownloadMessages.preparingText);
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		
		notificationBuilder.setContentIntent(PendingIntent.getBroadcast(this.context,0,new Intent(),0));

		if (status == DownloadStatus.PENDING) {
			notificationBuilder.setTicker(DownloadMessages.preparingText + " " + fileName);
		}
		else {
			notificationBuilder.setTicker(null);
		}

	}

	final void showProgressNotification() {
		notificationBuilder.setContentText(DownloadMessages.downloadingText);
		notificationBuilder.setProgress(100, 0, false);
	}

	final void showCompleteNotification() {
		Intent intent = new Intent(ServiceConstants.actionDownloadFinishPending);
		intent.putExtra("full_path", getFilePath());
		if (packageInfo != null) {
			intent.putExtra("pkg_name", packageInfo.packageName);
		}
		// FLAG_ONE_SHOT lets the finish broadcast fire once. It carries the full path and, when
		// the archive was parsed, the package name.
		PendingIntent finishIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

		notificationBuilder.setContentText(DownloadMessages.completeText);
		notificationBuilder.setProgress(0, 0, false);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentIntent(finishIntent);
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
	}

	int updateBufferReceived(long downloadTableId, int index, long bufferReceived) {
		DownloadSubDao downloadSubDao = new DownloadSubDao();

		ContentValues values = new ContentValues();
		values.put("buffer_received", bufferReceived);

		// Matches the sub-record by download id and thread index, and returns the DAO's update
		// result.
		return downloadSubDao.update(values,
				"download_id=" + downloadTableId + " and download_index=" + index, null);
	}

	private void insertSubData(long downloadTableId, int index, long from, long to) {
		DownloadSubData downloadSubData = new DownloadSubData();
		downloadSubData.download_id = downloadTableId;
		downloadSubData.download_index = index;
		downloadSubData.from_position = from;
		downloadSubData.to_position = to;

		DownloadSubDao downloadSubDao = new DownloadSubDao();
		downloadSubDao.insert(downloadSubData);
	}

	void setRequestHeaders(HttpGet request, int from, int to) {
		request.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		request.setHeader("Content-Type", "text/html; charset=utf-8");
		// The range end is inclusive, so a range from 0 to 332 asks for 333 bytes.
		request.setHeader("Range", "bytes=" + from + "-" + to);
		request.setHeader("Accept-Encoding", "gzip, deflate, sdch");
		request.setHeader("Accept-Language", "en-US,en;q=0.8,zh;q=0.6,zh-CN;q=0.4");
		request.setHeader("DNT", "1");
	}

	private Cursor queryDownloadRecord(long downloadTableId) {
		DownloadDao downloadDao = new DownloadDao();
		return downloadDao.query(downloadTableId);
	}

	private void updateStatus(int status) {
		this.status = status;
		ContentValues contentValues = new ContentValues();
		contentValues.put("download_status", status);

		DownloadDao downloadDao = new DownloadDao();
		// Keeps the in-memory status and the stored row in step.
		downloadDao.update(contentValues, "id=" + downloadTableId, null);
	}

	final void updateProgress(int percent) {
		if (!this.silent) {
			PBLog.d("CoCoAdSDK-DownloadRequest", "Progress:" + percent);
		}
		Intent intent = new Intent(ServiceConstants.actionProgressDismiss);
		intent.putExtra("id", notificationId);

		// FLAG_UPDATE_CURRENT refreshes the extras of the same delete intent on each progress
		// update.
		PendingIntent pi = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setDeleteIntent(pi);
		notificationBuilder.setProgress(100, percent, false);
	}

	/**
	 * Counts the retry, clears the per-thread counters so the next round starts from zero, and
	 * stores the new status.
	 */
	void retry(int newStatus) {
		retryCount++;
		resetCounters();
		updateStatus(newStatus);
	}

	private void resetCounters() {
		finishedCount = 0;
		failedCount = 0;
		canceledCount = 0;
	}

	/**
	 * True once every thread has reported one outcome. With 3 threads, 2 finished and 1 failed
	 * gives true.
	 */
	final boolean allThreadsFinished() {
		return finishedCount + failedCount + canceledCount == threadCount;
	}

	private void stopWorkers() {
		if (workHandler != null) {
			// Pending setup tasks are dropped before the looper quits.
			workHandler.removeCallbacks(checkTask);
			workHandler.removeCallbacks(createFileTask);
			workHandler = null;
		}

		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
	}

	final void saveTotalSize() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("total_size", totalSize);

		DownloadDao downloadDao = new DownloadDao();
		downloadDao.update(contentValues, "id=" + downloadTableId, null);
	}

	final void startDownloadThreads() {
		// Each range gets totalSize / threadCount bytes, and the last range also takes the
		// remainder. For example, 1000 bytes over 3 threads gives 0-332, 333-665 and 666-999.
		int perPayloadSize = totalSize / threadCount;
		Cursor c = queryBufferCursor();

		PBLog.d("CoCoAdSDK-DownloadRequest", "mTotalSize:" + totalSize + ", perPayloadSize:" + perPayloadSize + ", mDownloadTableId:"
				+ downloadTableId);

		// 如果c为null，内容为空，说明没有下载过或者数据库刚被清空过，那么重新下载
		if (c == null) {
			// On a fresh split, each sub-record is inserted before its chunk runs, starting with
			// no bytes received.
			for (int i = 0; i < threadCount; i++) {
				long fromPosition = i * perPayloadSize;
				long toPosition = (i + 1) * perPayloadSize - 1;
				if (i == (threadCount - 1)) {
					toPosition = totalSize - 1;
				}
				insertSubData(downloadTableId, i, fromPosition, toPosition);
				executor.execute(new DownloadChunk(this, i, fromPosition, toPosition, 0));
			}
		}

		// 分段数量与线程数量不一致。说明增加过或减少过下载线程，那么按照现在的线程数量从新分段下载
		else if (c.getCount() != threadCount) {
			// The old sub-records are deleted first, so the new split does not mix with ranges cut
			// for a different thread count.
			deleteSubData();
			for (int i = 0; i < threadCount; i++) {
				long fromPosition = i * perPayloadSize;
				long toPosition = (i + 1) * perPayloadSize - 1;
				if (i == (threadCount - 1)) {
					toPosition = totalSize - 1;
				}
				insertSubData(downloadTableId, i, fromPosition, toPosition);
				if (!executor.isShutdown()) {
					executor.execute(new DownloadChunk(this, i, fromPosition, toPosition, 0));
				}
			}
		}

		else {
			try {
				// 循环判断所有的线程是否完成下载
				c.moveToFirst();
				while (!c.isAfterLast()) {
					long startPos = c.getLong(c.getColumnIndexOrThrow("from_position"));
					long endPos = c.getLong(c.getColumnIndexOrThrow("to_position"));
					long received = c.getLong(c.getColumnIndexOrThrow("buffer_received"));
					int index = c.getInt(c.getColumnIndexOrThrow("download_index"));
					// The cursor moves forward before any skip, so continue cannot loop on the
					// same row.
					c.moveToNext();

					// A range is done when received covers its length, as with 0-332 and 333
					// received. A finished range is sent to workHandler as its byte count plus a
					// completion, so DownloadHandler's counts and progress still reach their
					// totals.
					if (startPos + received >= endPos + 1) {
						workHandler.obtainMessage(0, (int) (endPos - startPos + 1), index).sendToTarget();
						workHandler.obtainMessage(1, 0, index).sendToTarget();
						continue;
					}
					executor.execute(new DownloadChunk(this, index, startPos, endPos, received));
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	private Cursor queryBufferCursor() {
		DownloadSubDao downloadSubDao = new DownloadSubDao();

		Cursor cursor = downloadSubDao.query(downloadTableId);
		// An empty result is closed and returned as null, so callers treat "no rows" and "no
		// cursor" alike.
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
		}
		return cursor;
	}

	private void deleteSubData() {
		DownloadSubDao downloadSubDao = new DownloadSubDao();
		downloadSubDao.delete(downloadTableId);
	}

	//- Getters & Setters --------------------------------------------------------------------------------------------//

	int getId() {
		return notificationId;
	}

	void setDownloadTableId(long id) {
		// An id at or below 0 keeps the old id and marks the request FAILED.
		if (id <= 0) {
			PBLog.d("CoCoAdSDK-DownloadRequest", "DB operation error");
			retry(DownloadStatus.FAILED);
		}
		else {
			downloadTableId = id;
		}
	}

	void setPriority(Priority priority) {
		this.priority = priority;
	}

	void setPkgName(String pkg) {
		this.pkgName = pkg;
	}

	void setPaused(boolean paused) {
		this.paused = paused;
	}

	String getFilePath() {
		return folderPath + File.separator + fileName;
	}

	String getFileName() {
		return fileName;
	}

	Priority getPriority() {
		return priority;
	}

	Uri getUri() {
		return uri;
	}

	long getDownloadTableId() {
		return downloadTableId;
	}

	String getAdInfo() {
		return adInfo;
	}

	int getStatus() {
		return status;
	}

	PackageInfo getPackageInfo() {
		return packageInfo;
	}

	int getRetryCount() {
		return retryCount;
	}

	boolean isDownloadFromWifi() {
		return downloadFromWiFi;
	}

	boolean isSilent() {
		return silent;
	}

	String getPkgName() {
		return pkgName;
	}

	boolean isPaused() {
		return paused;
	}

	void postDownloadRequest() {
		PBLog.d("CoCoAdSDK-DownloadRequest", "postDownloadRequest, mDownloadTableId:" + downloadTableId);

		// 小于0，说明那里赋值错误，导致队列中的请求ID小于0，不可能是由于数据库操作返回的数字，用户无需下载。
		if (downloadTableId <= 0) {
			PBLog.d("CoCoAdSDK-DownloadRequest",
					"postDownloadRequest, mDownloadTableId is smaller than zero,we didn't need download,make sure DB operator is right.");
			return;
		}

		// 大于0，并且不为空，则从DB中查询记录，重新开始下载
		Cursor c = queryDownloadRecord(downloadTableId);
		if (c == null) {
			PBLog.d("CoCoAdSDK-DownloadRequest",
					"postDownloadRequest, mDownloadTableId is bigger than zero,but can't query any record from DB.give up download.");
			return;
		}

		try {
			// 如果数据库中有记录，直接从数据库中获取上次的totalsize。
			if (c.getCount() != 0) {
				c.moveToFirst();
				// The stored size replaces the constructor value, so a resumed request whose size
				// was saved skips the connect check.
				totalSize = c.getInt(c.getColumnIndexOrThrow("total_size"));
			}
		} finally {
			c.close();
		}

		// The worker thread and handler must exist before any task is posted, since both tasks
		// post through workHandler and startDownloadThreads sends messages to it.
		workerThread = new HandlerThread("DownloadRequest-Thread");
		workerThread.start();
		workHandler = new DownloadHandler(this, workerThread.getLooper());
		setupNotification();

		callbackHandler.obtainMessage(0, notificationBuilder).sendToTarget();

		synchronized (lock) {
			stopped = false;
		}

		// A size of zero means it is still unknown, so the connect check runs first and posts
		// CreateFileTask itself.
		if (totalSize == 0) {
			workHandler.post(checkTask);
		}
		else {
			workHandler.post(createFileTask);
		}
	}

	/**
	 * Clears the retry count and tears down the worker thread, while the counters and the stored
	 * status are left as they are.
	 */
	void reset() {
		retryCount = 0;
		stopWorkers();
	}

	void setStopped() {
		synchronized (lock) {
			if (!stopped)
				stopped = true;
		}
	}

	long insertDownloadRecord() {
		DownloadData downloadData = new DownloadData();
		downloadData.file_name = fileName;
		downloadData.file_path = folderPath + File.separator + fileName;
		downloadData.url = uri.toString();
		// A null adInfo is stored as an empty string, and network_type is always 0 here.
		downloadData.adInfo = adInfo == null ? "" : adInfo;
		downloadData.network_type = 0;
		downloadData.request_time = System.currentTimeMillis();
		downloadData.pkg_name = pkgName;

		DownloadDao downloadDao = new DownloadDao();
		return downloadDao.insert(downloadData);
	}

	void deleteDownloadRecord() {
		DownloadDao downloadDao = new DownloadDao();
		downloadDao.delete(downloadTableId);
	}

	@Override
	public String toString() {
		return "Uri:" + uri.toString() + ", FileName:" + fileName + ", mFolderPath:" + folderPath + ", totalSize:" + totalSize
				+ ", PRI:" + priority
				+ ", DownloadStatus:" + status + ", mDownloadFromWiFi:" + downloadFromWiFi;
	}

}
