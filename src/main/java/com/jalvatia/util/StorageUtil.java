package com.jalvatia.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.AttributeSet;

import com.jalvatia.engine.ServiceConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SD卡、网络、安装包、资源等工具方法
 */
public class StorageUtil {

	private static final String cacheDirPath = "jalvatia/cache";

	/** 安装包信息，packageName 为安装包里的包名 */
	public static class ApkInfo {
		public String packageName;
	}

	/** SD卡是否可用 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSdCardAvailable() {
		return isStorageAvailable();
	}

	/** 下载目录：SD卡根目录 + ServiceConstants.downloadDirPath，不存在时创建 */
	public static String getDownloadDir() {
		// Unlike getCacheDir, this does not check that storage is mounted. The path is returned
		// even if mkdirs fails.
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + ServiceConstants.downloadDirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static String getDownloadFolder() {
		return getDownloadDir();
	}

	/** 缓存目录，SD卡不可用或创建失败时返回 null */
	public static String getCacheDir() {
		if (!isStorageAvailable()) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + cacheDirPath);
		// If mkdirs returns false the directory could not be created, and the cache is reported
		// unavailable.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir.getAbsolutePath();
	}

	/** 下载目录所在的SD卡剩余空间是否够 size 字节 */
	public static boolean hasEnoughSpace(int size) {
		// Strictly greater: exactly size free bytes counts as not enough.
		return new File(getDownloadDir()).getUsableSpace() > size;
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits. LARGE and XLARGE both count as large.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 格式化时间：yyyy-MM-dd HH:mm:ss */
	public static String formatTime(long time) {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe and must not be
		// shared across threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}

	/** 是否有可用的网络连接 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null, and that counts as no network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	/** 读取安装包里的包名，不是有效的安装包时返回 null */
	public static String getApkPackageName(File apk, Context context) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
		return info == null ? null : info.packageName;
	}

	public static ApkInfo getApkInfo(Context context, File apk) {
		ApkInfo info = new ApkInfo();
		info.packageName = getApkPackageName(apk, context);
		return info;
	}

	/** 启动已安装的应用 */
	public static void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// A package without a launch activity, or one not installed, is silently ignored.
		if (intent != null) {
			// NEW_TASK is required when the context is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/** 从 assets 读取图片 */
	public static Drawable loadDrawable(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return new BitmapDrawable(context.getResources(), bitmap);
		} catch (IOException e) {
			PBLog.e("StorageUtil", "asset not found: " + fileName);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 读取布局 XML 里的属性值（不论命名空间），@string 之类的引用会解析成文字
	 * @param required 为 true 时属性缺失抛出异常
	 */
	public static String getAttributeString(String name, Context context, AttributeSet attrs, boolean required) throws Exception {
		String value = null;
		// A null attrs skips the loop, giving null, or the exception when required.
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			// Matches the local name only, so the first attribute with this name in any namespace
			// wins.
			if (name.equals(attrs.getAttributeName(i))) {
				int resId = attrs.getAttributeResourceValue(i, 0);
				// A nonzero resource id means a reference such as @string/x. Otherwise the literal
				// value is used.
				value = resId != 0 ? context.getString(resId) : attrs.getAttributeValue(i);
				break;
			}
		}
		if (value == null && required) {
			throw new Exception("attribute " + name + " is missing");
		}
		return value;
	}
}
