package cn.aldavel.android;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.BitmapUtils;

import java.io.File;

/**
 * 封面图片加载：全应用共用一个 BitmapUtils，磁盘缓存在 SD 卡 aldavel/img（设置里清除的图片缓存）
 */
public class BitmapHelp {

	private static BitmapUtils bitmapUtils;

	public static BitmapUtils getBitmapUtils(Context context) {
		if (bitmapUtils == null) {
			String diskCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
					+ "aldavel" + File.separatorChar + "img";
			bitmapUtils = new BitmapUtils(context.getApplicationContext(), diskCachePath);
		}
		return bitmapUtils;
	}
}
