package com.jalvatia.engine;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.report.ReportTrigger;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.util.UrlParams;
import com.jalvatia.v4.callback.ServiceCallback;
import com.jalvatia.v4.database.AdInfoDao;
import com.jalvatia.v4.database.PreDownloadDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备上各应用共用的后台服务：通过 Messenger 接收 JalvaTiaClient 的请求（下载、上报、内置应用安装、预下载），
 * 持有下载引擎 DownloadManager，把上报交给 ReportTrigger；另外给应用墙（RecommendActivity）推送下载进度。
 */
public class JalvaTiaService extends Service {
	private static final String TAG = "CoCoAdSDK-JalvaTiaService";

	PackageManager packageManager;
	Handler serviceHandler;
	private Messenger messenger;
	private DownloadManager downloadManager;
	private HandlerThread installThread;
	/** 要下载进度的应用墙页面 */
	private ArrayList<Messenger> progressClients = new ArrayList<Messenger>();
	private ServiceCallback readyToStopCallback = new JalvaTiaServiceCallback(this);

	@Override
	public void onCreate() {
		super.onCreate();
		PBLog.d(TAG, "onCreate");
		packageManager = getPackageManager();
		serviceHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleServiceMessage(msg);
			}
		};
		messenger = new Messenger(serviceHandler);
		installThread = new HandlerThread("BuiltInAppInstall");
		installThread.start();
		downloadManager = DownloadManager.getInstance(this, serviceHandler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra("restart_by_me", false)) {
			// 本应用的新版本服务已启动，通知其他应用重新绑定
			sendBroadcast(new Intent(ServiceConstants.actionServiceRestartComplete));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		downloadManager.uninitialize();
		installThread.quit();
		super.onDestroy();
	}

	static boolean isPackageInstalled(JalvaTiaService service, String packageName) {
		try {
			service.packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 有更新版本的客户端要求重启：通知各客户端解绑，然后停止 */
	void handleCallback() {
		sendBroadcast(new Intent(ServiceConstants.actionServiceReadyToStop));
		stopSelf();
	}

	private void handleServiceMessage(Message msg) {
		Bundle data = msg.getData();
		if (msg.replyTo != null && data.getInt("client_version") > ServiceConstants.serviceVersion) {
			PBLog.d(TAG, "newer client version " + data.getInt("client_version") + ", restart requested");
			reply(msg, 1000, null);
			readyToStopCallback.onCallback();
			return;
		}
		switch (msg.what) {
		case 0:
			progressClients.add(msg.replyTo);
			break;
		case -1:
			progressClients.remove(msg.replyTo);
			break;
		case -2:
			sendProgress(msg.arg1, (String) msg.obj);
			break;
		case 1:
			downloadManager.requestDownload(data.getString("url"), data.getString("adInfo"), false);
			reply(msg, 1, null);
			break;
		case 2:
			ReportTrigger.getInstance(getApplicationContext()).sendReport(data.getString("url"), data.getString("sub_type"));
			reply(msg, 2, null);
			break;
		case 3:
			downloadManager.initialize();
			reply(msg, 3, null);
			break;
		case 4:
			new AppDownloadHandler(this, installThread.getLooper(), data.getString("build_in_app_name"), data.getString("filename"),
					data.getString("adinfo"), data.getString("appInfo"), data.getInt("adType"), data.getBoolean("isInner")).sendEmptyMessage(0);
			reply(msg, 4, null);
			break;
		case 5:
			downloadManager.downloadAsync(data.getString("pid"), data.getString("appv"));
			reply(msg, 5, null);
			break;
		case 6:
			reply(msg, 6, null);
			Bundle ready = new Bundle();
			ready.putParcelableArrayList("predown_list", readyPreDownloads());
			reply(msg, 101, ready);
			break;
		case 7:
			Bundle apps = new Bundle();
			apps.putParcelableArrayList("app_list", downloadedApps());
			reply(msg, 100, apps);
			if (msg.replyTo != null) {
				downloadManager.sendPendingPackageList(msg.replyTo);
			}
			break;
		case 8:
			String url = data.getString("url");
			String pkg = url == null || Uri.parse(url).getFragment() == null ? null
					: UrlParams.parseParams(Uri.parse(url).getFragment()).get("pkg");
			if (pkg != null) {
				new AdInfoDao().saveAdInfo(pkg, data.getString("adInfo"));
			}
			reply(msg, 2000, null);
			break;
		case 1001:
			PBLog.d(TAG, "built-in app install finished");
			break;
		default:
			break;
		}
	}

	private void reply(Message request, int what, Bundle data) {
		if (request.replyTo == null) {
			return;
		}
		Message message = Message.obtain(null, what);
		if (data != null) {
			message.setData(data);
		}
		try {
			request.replyTo.send(message);
		} catch (RemoteException e) {
			PBLog.e(TAG, "client died");
		}
	}

	private void sendProgress(int progress, String pkg) {
		for (Messenger client : new ArrayList<Messenger>(progressClients)) {
			Message message = Message.obtain(null, -2);
			Bundle data = new Bundle();
			data.putInt("progress", progress);
			data.putString("package", pkg);
			message.setData(data);
			try {
				client.send(message);
			} catch (RemoteException e) {
				progressClients.remove(client);
			}
		}
	}

	/** 下载目录里已下载完的安装包（正在下载的除外） */
	private ArrayList<DownloadedAppInfo> downloadedApps() {
		ArrayList<DownloadedAppInfo> list = new ArrayList<DownloadedAppInfo>();
		File[] files = StorageUtil.isStorageAvailable() ? new File(StorageUtil.getDownloadDir()).listFiles() : null;
		String downloading = downloadManager.currentRequest == null ? null : downloadManager.currentRequest.getFileName();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".apk") && !file.getName().equals(downloading)) {
					list.add(new DownloadedAppInfo(file.getName()));
				}
			}
		}
		return list;
	}

	/** 安装包已下载好的预下载广告 */
	private ArrayList<PreDownloadData> readyPreDownloads() {
		ArrayList<PreDownloadData> list = new ArrayList<PreDownloadData>();
		List<PreDownloadData> all = new PreDownloadDao().queryAll();
		if (all != null) {
			for (PreDownloadData item : all) {
				if (item.isApkDownloaded()) {
					list.add(item);
				}
			}
		}
		return list;
	}
}
