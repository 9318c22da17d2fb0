package cn.aldavel.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * 读取清单里的渠道号（meta-data）
	 */
	public static String getChannelCode(Context context, String metaKey) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.get(metaKey) != null) {
				return String.valueOf(meta.get(metaKey));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 删除一本书在 SD 卡上的缓存目录 aldavel/书籍id
	 */
	public static void deltetCacheBook(String bookId, Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), "aldavel" + File.separator + bookId);
		deleteDir(dir, true);
	}

	/**
	 * 读取 assets 下的文本文件（UTF-8），读不到时为空串
	 */
	public static String readTextFromAssert(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 文件或目录的大小（MB）
	 */
	public static double getSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length() / 1024.0 / 1024.0;
		}
		double size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}

	public static int dip2px(Context context, int dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/** 删除目录下的全部内容，self 为 true 时连目录本身一起删除 */
	static void deleteDir(File dir, boolean self) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child, true);
			}
		}
		if (self) {
			dir.delete();
		}
	}
}
