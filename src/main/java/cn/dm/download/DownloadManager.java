package cn.dm.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.dm.download.bean.DownloadInfo;
import cn.dm.download.listener.DownloadTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理：在后台下载任务的安装包，经 DownloadEventDispatcher 通知下载事件，下载完成后打开安装；
 * 应用装上或卸载时通知安装事件，并可打开装好的应用。
 */
public final class DownloadManager {

	private static DownloadManager instance;

	private Context mContext;

	private DownloadEventDispatcher dispatcher;

	private List<DownloadTaskListener> listeners = new ArrayList<DownloadTaskListener>();

	/** 下载过的任务，用于按包名找到安装事件对应的任务 */
	private List<DownloadInfo> tasks = new ArrayList<DownloadInfo>();

	private DownloadManager(Context context) {
		mContext = context.getApplicationContext();
		dispatcher = DownloadEventDispatcher.getInstance(mContext);
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	public final void registerListener(DownloadTaskListener listener) {
		listeners.add(listener);
		dispatcher.addListener(listener);
	}

	public final void unregisterListener(DownloadTaskListener listener) {
		listeners.remove(listener);
		dispatcher.removeListener(listener);
	}

	/**
	 * 开始下载，保存到外部存储的下载目录
	 */
	public final void download(final DownloadInfo info) {
		File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		info.setSavePath(new File(dir, info.getFileName()).getPath());
		info.setCreateTime(System.currentTimeMillis());
		synchronized (tasks) {
			tasks.add(info);
		}
		dispatcher.notifyWaiting(info);
		new Thread() {
			@Override
			public void run() {
				dispatcher.notifyStarted(info);
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
					info.setTotalBytes(conn.getContentLength());
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(info.getSavePath());
					byte[] buf = new byte[8192];
					long done = 0;
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						info.setDownloadedBytes(done);
					}
					out.close();
					in.close();
					info.setProgress(100);
					dispatcher.notifyFinished(info);
					dispatcher.post(new Runnable() {
						@Override
						public void run() {
							install(info);
						}
					});
				} catch (IOException e) {
					info.setErrorCode(-1);
					dispatcher.notifyFailed(info);
				}
			}
		}.start();
	}

	private void install(DownloadInfo info) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(info.getSavePath())), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * 应用装上（added）或卸载时，通知这个包名的任务
	 */
	final void onPackageChanged(String packageName, boolean added) {
		synchronized (tasks) {
			for (DownloadInfo info : tasks) {
				if (packageName.equals(info.getPackageName())) {
					for (DownloadTaskListener l : new ArrayList<DownloadTaskListener>(listeners)) {
						if (added) {
							l.onInstalled(info);
						} else {
							l.onInstallFailed(info);
						}
					}
				}
			}
		}
	}

	/**
	 * 打开装好的应用
	 */
	public final void launchApp(Context context, DownloadInfo info) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(info.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
