package cn.aldavel.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipUtils {

	/**
	 * 把 assets 下的压缩包解压到目标目录
	 */
	public static void unZip(Context context, String assetName, String targetDir) throws IOException {
		File target = new File(targetDir);
		ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				int n;
				while ((n = zip.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
			}
		} finally {
			zip.close();
		}
	}
}
