package com.jalvatia.engine;

import android.net.Uri;
import android.text.TextUtils;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 预下载广告的图片等资源，存到缓存目录（文件名取地址最后一段）
 */
class ResourceDownloader {
	private static ResourceDownloader instance;
	/**
	 * One worker thread runs downloads one at a time, in submission order.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	static synchronized ResourceDownloader getInstance() {
		if (instance == null) {
			instance = new ResourceDownloader();
		}
		return instance;
	}

	void download(final String resUrl, final String appParams) {
		if (TextUtils.isEmpty(resUrl)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				save(resUrl);
			}
		});
	}

	private void save(String resUrl) {
		String cacheDir = StorageUtil.getCacheDir();
		if (cacheDir == null) {
			return;
		}
		// Only the last path segment's name is kept, so URLs ending in the same name share one
		// cache file and the later download overwrites it.
		File file = new File(cacheDir, new File(Uri.parse(resUrl).getLastPathSegment()).getName());
		HttpURLConnection connection = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(resUrl).openConnection();
			connection.setConnectTimeout(DelayConstants.shortDelayMillis);
			connection.setReadTimeout(DelayConstants.longDelayMillis);
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			PBLog.d("CoCoAdSDK-DownloadManager", "res download failed:" + e.getMessage());
			// A failed transfer removes the partial file so no truncated resource stays in the
			// cache.
			file.delete();
		} finally {
			// Close failures are ignored. The connection is still disconnected below.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
