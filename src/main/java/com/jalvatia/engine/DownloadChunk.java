package com.jalvatia.engine;

import com.jalvatia.util.PBLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载一段：按 Range 请求 [from + 已收, to]，写进文件的对应位置，
 * 向 workHandler 报告：0 收到字节（arg1 字节数），1 本段完成，2 已取消，3 失败（arg1 错误码）；arg2 为段号
 */
class DownloadChunk implements Runnable {
	private static final int bufferSize = 8192;

	final DownloadRequest request;
	private final int index;
	private final long from;
	private final long to;
	private final long received;

	DownloadChunk(DownloadRequest request, int index, long from, long to, long received) {
		this.request = request;
		this.index = index;
		this.from = from;
		this.to = to;
		this.received = received;
	}

	@Override
	public void run() {
		if (received > 0) {
			// 续传：先把上次已收的字节计入进度
			request.workHandler.obtainMessage(0, (int) received, index).sendToTarget();
		}
		long position = from + received;
		HttpURLConnection connection = null;
		InputStream in = null;
		RandomAccessFile out = null;
		try {
			HttpGet get = new HttpGet(request.uri.toString());
			request.setRequestHeaders(get, (int) position, (int) to);
			connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
			for (Header header : get.getAllHeaders()) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
			connection.setRequestProperty("User-Agent", DownloadManager.userAgent);
			connection.setConnectTimeout(DelayConstants.shortDelayMillis);
			connection.setReadTimeout(DelayConstants.longDelayMillis);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				PBLog.d("CoCoAdSDK-DownloadRequest", "Index[" + index + "]: status " + connection.getResponseCode());
				request.workHandler.obtainMessage(3, 2102, index).sendToTarget();
				return;
			}
			in = connection.getInputStream();
			out = new RandomAccessFile(request.getFilePath(), "rw");
			out.seek(position);
			byte[] buffer = new byte[bufferSize];
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (request.stopped) {
					request.workHandler.obtainMessage(2, 0, index).sendToTarget();
					return;
				}
				if (position + read > to + 1) {
					request.workHandler.obtainMessage(3, 2109, index).sendToTarget();
					return;
				}
				out.write(buffer, 0, read);
				position += read;
				request.workHandler.obtainMessage(0, read, index).sendToTarget();
			}
			if (position != to + 1) {
				request.workHandler.obtainMessage(3, 2109, index).sendToTarget();
			} else {
				request.workHandler.obtainMessage(1, 0, index).sendToTarget();
			}
		} catch (IOException e) {
			PBLog.d("CoCoAdSDK-DownloadRequest", "Index[" + index + "]: " + e.getMessage());
			request.workHandler.obtainMessage(3, 2103, index).sendToTarget();
		} finally {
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
