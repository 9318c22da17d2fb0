package cn.aldavel.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.aldavel.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包到 SD 卡 aldavel 目录，通知栏显示进度，下载完打开安装界面；
 * 参数 newVersion（新版本号）、downLoadFileName（安装包地址）
 */
public class ServiceUpdateVersion extends IntentService {
	private static final int NOTIFY_ID = 0x2150;

	public ServiceUpdateVersion() {
		super("ServiceUpdateVersion");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String newVersion = intent.getStringExtra("newVersion");
		String downLoadFileName = intent.getStringExtra("downLoadFileName");
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(R.string.app_name) + " " + newVersion).setOngoing(true);
		File dir = new File(Environment.getExternalStorageDirectory(), "aldavel");
		dir.mkdirs();
		File apk = new File(dir, downLoadFileName.substring(downLoadFileName.lastIndexOf('/') + 1));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downLoadFileName).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = null;
			try {
				out = new FileOutputStream(apk);
				byte[] buffer = new byte[8192];
				int len, done = 0, shown = -1;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					int percent = total > 0 ? (int) (done * 100L / total) : 0;
					if (percent != shown) {
						shown = percent;
						manager.notify(NOTIFY_ID, builder.setProgress(100, percent, total <= 0).setContentText(percent + "%").build());
					}
				}
			} finally {
				if (out != null) {
					out.close();
				}
				in.close();
				conn.disconnect();
			}
			manager.notify(NOTIFY_ID, builder.setOngoing(false).setProgress(0, 0, false)
					.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText("下载完成").build());
			// 打开安装界面
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		} catch (IOException e) {
			e.printStackTrace();
			apk.delete();
			manager.notify(NOTIFY_ID, builder.setOngoing(false).setProgress(0, 0, false).setContentText("下载失败").build());
		}
	}
}
