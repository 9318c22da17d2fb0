/*
 * Handles two broadcast actions for the download manager. For the download-finished action it
 * launches the app named by pkg_name when that app is installed and has a launch intent. Otherwise
 * it offers the APK at full_path for installation if the file exists and parses as a package
 * archive.
 */
package com.jalvatia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.jalvatia.util.PBLog;

import java.io.File;

class DownloadReceiver extends BroadcastReceiver {
	final DownloadManager manager;

	DownloadReceiver(DownloadManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		PBLog.d("CoCoAdSDK-DownloadManager", "action:" + intent.getAction());

		if (action.equals(ServiceConstants.actionDownloadFinishPending)) {
			String filePath = intent.getStringExtra("full_path");
			String packageName = intent.getStringExtra("pkg_name");
			PBLog.d("CoCoAdSDK-DownloadManager", "pkgName:" + packageName + ", full_path:" + filePath);
			if (packageName != null) {
				PackageInfo packageInfo = manager.getInstalledPackageInfo(packageName);
				if (packageInfo != null) {
					Intent launchIntent = manager.packageManager.getLaunchIntentForPackage(packageName);
					if (launchIntent != null) {
						manager.context.startActivity(launchIntent);
						// Returning here skips the install prompt once the app can be opened
						// directly.
						return;
					}
				}
			}

			// Reached when pkg_name is missing, or the package is not installed or has no launch
			// intent; getPackageArchiveInfo confirms the file parses as an APK before prompting.
			File file = new File(filePath);
			if (file.exists()) {
				PackageInfo archiveInfo = manager.packageManager.getPackageArchiveInfo(filePath, 0);
				if (archiveInfo != null) {
					manager.promote2Install(filePath);
				}
			}
		} else if (action.equals(ServiceConstants.actionProgressDismiss)) {
			if (manager.currentRequest == null) {

			}
		}
	}
}
