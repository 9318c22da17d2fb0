package com.jalvatia.engine;

import android.database.sqlite.SQLiteConstraintException;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Raw PriorityQueue of DownloadRequest ordered by the comparator. add and poll are routed through
 * offerRequest and pollRequest, so the duplicate check and DB bookkeeping always run. Iteration
 * order is not priority order.
 */
public class DownloadQueue extends PriorityQueue {
	DownloadQueue(int initialCapacity, Comparator comparator) {
		super(initialCapacity, comparator);
	}

	/*
	 * Add a request to the queue.
	 *
	 * @param downloadRequest : Download request for the download.
	 * @return True if task added successfully.
	 */
	public boolean offerRequest(DownloadRequest downloadRequest) {
		// Duplicates are matched on the full URI string. The queued request is marked paused and
		// the new one is dropped with false.
		Iterator iterator = super.iterator();
		DownloadRequest thisRequest;
		while (iterator.hasNext()) {
			thisRequest = (DownloadRequest) iterator.next();

			if (thisRequest.getUri().toString().equals(downloadRequest.getUri().toString())) {
				PBLog.d("CoCoAdSDK-RequestQueue", "Found dup request");
				// 发现重复请求时，将队列中已有的任务标记为暂停，并且不添加新请求。
				thisRequest.setPaused(true);
				return false;
			}
		}

		PBLog.d("CoCoAdSDK-RequestQueue", "Queue new request");

		// A positive table id means the DB row already exists, so no insert is made.
		if (downloadRequest.getDownloadTableId() > 0) {
			PBLog.d("CoCoAdSDK-RequestQueue", "downloadRequest.getDownloadTableId():" + downloadRequest.getDownloadTableId());
			return super.add(downloadRequest);
		} else {
			long newId = -1;
			try {
				// A value of -1 or a constraint violation (row already present) keeps the request
				// out of the queue.
				newId = downloadRequest.insertDownloadRecord();
				PBLog.d("CoCoAdSDK-RequestQueue", "New ID:" + newId);
				// 出现数据库操作错误的情况下，不添加到队列中，直接返回失败。
				if (newId == -1) {
					return false;
				}
			} catch (SQLiteConstraintException sqliteException) {
				PBLog.w("CoCoAdSDK-RequestQueue", "The request already exist in DB.");
				return false;
			}

			// 刷新ID值
			downloadRequest.setDownloadTableId(newId);
			return super.add(downloadRequest);
		}
	}

	/*
	 * Add a request to the queue.
	 *
	 * @param downloadRequest : Download request for the download.
	 * @return True if task added successfully.
	 */
	@Override
	public boolean add(Object downloadRequest) {
		return offerRequest((DownloadRequest) downloadRequest);
	}

	/*
	 * Remove the first request from the quque.
	 *
	 * @return DownloadRequest
	 */
	public DownloadRequest pollRequest() {
		PBLog.d("CoCoAdSDK-RequestQueue", "poll");

		DownloadRequest taskRequest = (DownloadRequest) super.poll();

		// 如果下载完成，那么从数据库中删除记录。
		if (taskRequest != null && StorageUtil.isStorageAvailable() && taskRequest.getStatus() == DownloadStatus.COMPLETE) {
			// The DB record of a completed request is deleted only when storage is available. The
			// request is returned either way.
			taskRequest.deleteDownloadRecord();
		}

		return taskRequest;
	}

	/*
	 * Remove the first request from the queue.
	 *
	 * @return DownloadRequest
	 */
	@Override
	public Object poll() {
		return pollRequest();
	}

	/*
	 * Remove a low priority duplicate request from the existing queue
	 * if exists.
	 *
	 * @param downloadRequest : Download request to be removed.
	 * @return The removed request, or null if none was removed.
	 */
	public DownloadRequest removeLowPriorityDuplicate(DownloadRequest downloadRequest) {
		// Only a non-LOW request can displace a queued LOW one with the same URI, and only the
		// first match is removed. Returns null otherwise.
		DownloadRequest thisRequest = null;
		if (downloadRequest.getPriority() != Priority.LOW) {
			Iterator iterator = super.iterator();
			while (iterator.hasNext()) {
				thisRequest = (DownloadRequest) iterator.next();
				if (thisRequest.getUri().toString().equals(downloadRequest.getUri().toString())) {
					if (thisRequest.getPriority() == Priority.LOW) {
						super.remove(thisRequest);
						return thisRequest;
					}
				}
			}
		}
		return null;
	}
}
