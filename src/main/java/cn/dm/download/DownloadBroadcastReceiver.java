package cn.dm.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 应用安装/卸载的广播：交给 DownloadManager 通知对应任务的安装事件
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getData().getSchemeSpecificPart();
		DownloadManager.getInstance(context).onPackageChanged(packageName,
				Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
	}
}
