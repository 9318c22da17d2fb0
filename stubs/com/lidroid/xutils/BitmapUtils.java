/*
 * 代替 xUtils 2.x 的 BitmapUtils（本项目的 xUtils 替代实现，只有 app 调用的成员）：
 * display 在后台线程经 HttpURLConnection 下载图片（遵从 http.proxyHost），存进磁盘缓存目录，
 * 解码后回主线程放进 ImageView；加载中、失败时显示配置的默认图。
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

	private final File diskCacheDir;
	private int loadingImage;
	private int loadFailedImage;
	private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

	public BitmapUtils(Context context) {
		this(context, new File(context.getCacheDir(), "xBitmapCache").getPath());
	}

	public BitmapUtils(Context context, String diskCachePath) {
		diskCacheDir = new File(diskCachePath);
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
		return this;
	}

	public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
		return this;
	}

	public void display(final ImageView imageView, final String uri) {
		imageView.setTag(uri);
		if (loadingImage != 0) {
			imageView.setImageResource(loadingImage);
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread("BitmapUtils") {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				handler.post(new Runnable() {
					public void run() {
						if (uri == null || !uri.equals(imageView.getTag())) {
							return; // 列表项已换成别的图片
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else if (loadFailedImage != 0) {
							imageView.setImageResource(loadFailedImage);
						}
					}
				});
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private Bitmap load(String uri) {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		try {
			File file = new File(diskCacheDir, Integer.toHexString(uri.hashCode()));
			if (!file.exists()) {
				diskCacheDir.mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() >= 300) {
					conn.disconnect();
					return null;
				}
				File part = new File(diskCacheDir, file.getName() + ".tmp");
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				conn.disconnect();
				part.renameTo(file);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = bitmapConfig;
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			return null;
		}
	}
}
