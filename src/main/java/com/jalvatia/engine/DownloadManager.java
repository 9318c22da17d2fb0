/*
 * Manages app-package downloads through one shared manager instance. requestDownload checks for an
 * installed package and for an already-downloaded archive before it builds a DownloadRequest and
 * offers it to a bounded priority queue. Work is driven by integer message codes on an internal
 * Handler; for example, 6 starts the next download and 9 carries a report URL. The shared state is
 * currentRequest, queue, dbRequests (locked on itself) and the network flags that connectivity
 * callbacks set. initialize must run first: it creates the executor, registers the receiver, marks
 * stored downloads paused and starts the background query thread; uninitialize reverses the
 * executor and receiver steps.
 */
package com.jalvatia.engine;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.util.UrlParams;
import com.jalvatia.v4.database.AdInfoDao;
import com.jalvatia.v4.database.DownloadDao;
import com.jalvatia.v4.database.DownloadSubDao;
import com.jalvatia.v4.database.PreDownloadDao;
import com.jalvatia.v4.network.ConnectivityListener;
import com.jalvatia.v4.network.ConnectivityMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself with ConnectivityMonitor in the constructor, so onConnectivityChanged can start
 * loading stored work once Wi-Fi connects while no download is active.
 */
public class DownloadManager implements ConnectivityListener {
	/**
	 * Set once by getInstance and never cleared in this class.
	 */
	private static DownloadManager instance;
	/**
	 * Guards initialize and uninitialize, and makes requestDownload and setListener do nothing
	 * useful before initialize.
	 */
	private boolean initialized;
	/**
	 * A fixed pool of threadCount (4) threads created in initialize and handed to each
	 * DownloadRequest; it is null before initialize and after uninitialize.
	 */
	private ExecutorService executor;

	/**
	 * Receives the integer message codes sent from this class, and is passed into every
	 * DownloadRequest it builds.
	 */
	private Handler handler = new DownloadMessageHandler(this);

	/**
	 * The body of dbQueryThread, run off the calling thread.
	 */
	private Runnable dbQueryTask = new ConnectionCheckRunnable(this);

	EngineCallback listener;
	static int maxAttempts = 10;
	DownloadQueue queue;
	/**
	 * Requests rebuilt from stored rows; filled by queryPendingRequestFromDB and accessed under
	 * its own monitor.
	 */
	ArrayList<DownloadRequest> dbRequests = new ArrayList<DownloadRequest>();
	/**
	 * Supplied by the first getInstance caller; later callers' handlers are ignored.
	 */
	Handler callbackHandler;
	Context context;

	public static String userAgent;
	/**
	 * Capacity passed to DownloadQueue; offerRequest can refuse once the queue is full, which
	 * requestDownload handles separately.
	 */
	private static int maxQueueSize = 5;
	/**
	 * Delay in milliseconds before handleErrors posts message 6 to try the next download.
	 */
	private static int retryDelayMillis = 5000;
	private static int threadCount = 4;
	NotificationCompat.Builder notificationBuilder;
	NotificationManager notificationManager;
	PackageManager packageManager;

	private BroadcastReceiver receiver = new DownloadReceiver(this);
	ConnectivityMonitor connectivityMonitor;
	/**
	 * False until the first connectivity callback arrives; requestDownload sends message 21 while
	 * it is false but still queues the request.
	 */
	boolean isNetworkAvailable;
	int CurrentNetworkType;

	/**
	 * Created at most once, because this class never clears the field.
	 */
	Thread dbQueryThread;

	/**
	 * The download in progress; null means idle, which requestDownload uses to choose between
	 * starting immediately and queuing behind it.
	 */
	DownloadRequest currentRequest;

	private DownloadManager(Context context, Handler handler) {
		PBLog.d("CoCoAdSDK-DownloadManager", "Construct DownloadManager");
		this.context = context;

		// Notification and package services are fetched once and reused by the notification,
		// install and version checks below.
		this.notificationManager = ((NotificationManager) this.context.getSystemService("notification"));

		this.packageManager = this.context.getPackageManager();

		this.queue = new DownloadQueue(maxQueueSize, new PriorityComparator());

		this.queue.clear();
		this.dbRequests.clear();
		this.callbackHandler = handler;

		this.connectivityMonitor = ConnectivityMonitor.getInstance(this.context);
		this.connectivityMonitor.addListener(this);
		// userAgent is static, so the WebView is built only while no user agent has been captured
		// yet.
		if (userAgent != null) {
			return;
		}
		userAgent = new WebView(this.context).getSettings().getUserAgentString();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the context and handler
	 * from later calls are discarded.
	 */
	public static synchronized DownloadManager getInstance(Context context, Handler handler) {
		if (instance == null) {
			instance = new DownloadManager(context, handler);
		}
		return instance;
	}

	/**
	 * For codes 2107, 2102, 2110 and 2205, calls queue.remove() and may send a message; for 2109,
	 * resets the stored sub-download rows of the current request instead. Every code, listed or
	 * not, then falls through to the shared tail.
	 */
	void handleErrors(int statusCode) {
		PBLog.d("CoCoAdSDK-DownloadManager", "errorCode:" + statusCode);
		switch (statusCode) {
		case 2107:
			DownloadManager.this.queue.remove();
			DownloadManager.this.handler.sendEmptyMessage(26);
			break;
		case 2102:
			DownloadManager.this.queue.remove();
			DownloadManager.this.handler.sendEmptyMessage(25);
			break;
		case 2110:
			this.queue.remove();
			// currentRequest is read here before it is cleared below, so message 24 depends on the
			// failed request's priority.
			if (this.currentRequest != null && this.currentRequest.getPriority() == Priority.HIGH) {
				DownloadManager.this.handler.sendEmptyMessage(24);
			}
			break;
		case 2205:
			this.queue.remove();

			break;
		case 2109:
			new DownloadSubDao().resetDownload(this.currentRequest.getDownloadTableId());
			break;
		}

		// reset must run before the reference is dropped, because nothing else holds the request
		// afterwards.
		DownloadManager.this.currentRequest.reset();
		DownloadManager.this.currentRequest = null;

		DownloadManager.this.dumpQueue();

		// Schedules message 6 after retryDelayMillis (5000 ms) so the next queued item is tried
		// after a pause.
		DownloadManager.this.handler.sendEmptyMessageDelayed(6, retryDelayMillis);
	}

	/**
	 * Opens the package installer view for the archive at path.
	 */
	void promote2Install(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// NEW_TASK is required because context need not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(intent);
	}

	/**
	 * Returns true only when the package is installed at a version at least pkgVerCode and predown
	 * is false, and launches the app as a side effect. Example: required 12, installed 15, predown
	 * false gives a launch and true; with predown true it gives false.
	 */
	private boolean isAppInstalled(String pkgName, int pkgVerCode, boolean predown) {
		boolean installed = false;
		try {
			PBLog.d("CoCoAdSDK-DownloadManager", "Before query packageName:" + pkgName);
			PackageInfo packageInfo = DownloadManager.this.packageManager.getPackageInfo(pkgName, 0);
			PBLog.d("CoCoAdSDK-DownloadManager", "installedAppPkgInfo:" + (packageInfo == null ? "" : packageInfo));
			if ((packageInfo != null) && (packageInfo.versionCode >= pkgVerCode) && !predown) {
				StorageUtil.launchApp(this.context, packageInfo.packageName);
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			PBLog.d("CoCoAdSDK-DownloadManager", "Package:" + pkgName + " not found.");
		}
		return installed;
	}

	/**
	 * Returns null when the package is not installed instead of throwing.
	 */
	final PackageInfo getInstalledPackageInfo(String pkg) {
		PackageInfo packageInfo = null;
		try {
			PBLog.d("CoCoAdSDK-DownloadManager", "Before query packageName:" + pkg);
			packageInfo = DownloadManager.this.packageManager.getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			PBLog.d("CoCoAdSDK-DownloadManager", "Package:" + pkg + " not found.");
		}
		return packageInfo;
	}

	/**
	 * Builds the report from currentRequest, so it only describes something while a download is
	 * active; the URL goes out as message 9.
	 */
	void updateDownloadState(int stateCode, int errorCode) {
		String reportUrl = UrlBuilder.buildRequestUrl(this.currentRequest, stateCode, errorCode);
		PBLog.d("CoCoAdSDK-DownloadManager", "reportData:" + reportUrl);
		this.handler.obtainMessage(9, reportUrl).sendToTarget();
	}

	private void updateAdInfo(String uri, String adInfo) {
		String fileName = new File(Uri.decode(Uri.parse(uri).getLastPathSegment())).getName();
		DownloadDao dDao = new DownloadDao();
		ContentValues values = new ContentValues();
		values.put("adInfo", adInfo);
		dDao.update(values, "file_name=?", new String[] { fileName });
	}

	/**
	 * Looks at the archive only when an ad-info row exists for the package. A missing or
	 * unparseable file leaves packageInfo null and the result false.
	 */
	private boolean isDownloadedAppLatest(String packageName, String uri, int pkgVerCode) {
		PackageInfo packageInfo = null;
		String fileName = new File(Uri.decode(Uri.parse(uri).getLastPathSegment())).getName();
		String apkPath = StorageUtil.getDownloadDir() + File.separator + fileName;
		AdInfoDao adDao = new AdInfoDao();

		if (adDao.queryByPackage(packageName) != null) {
			File apkFile = new File(apkPath);
			if (apkFile.exists()) {
				packageInfo = DownloadManager.this.packageManager.getPackageArchiveInfo(apkPath, 0);
			}
		}
		PBLog.d("CoCoAdSDK-DownloadManager", "downloadedAppPkgInfo:" + (packageInfo == null ? "" : packageInfo));
		return (packageInfo != null)
				&& (packageInfo.versionCode >= pkgVerCode);
	}

	/**
	 * Returns true only when the current download is LOW priority, after sending message 7.
	 * Otherwise it sends 11 (skipped for predownloads), reports 2208 and returns false, which
	 * makes the caller pause the newly queued request.
	 */
	private boolean handleBusyCurrentRequest(String pkg, String adInfo, boolean predown) {
		boolean isBusyStatus = false;
		PBLog.d("CoCoAdSDK-DownloadManager", "CurrentRequest PRI:" + this.currentRequest.getPriority());
		if (this.currentRequest.getPriority() == Priority.LOW) {
			isBusyStatus = true;
			this.handler.sendEmptyMessage(7);
		} else {
			if (!predown) {
				this.handler.sendEmptyMessage(11);
			}
			reportStatus(pkg, adInfo, 2208);
		}
		return isBusyStatus;
	}

	/**
	 * Returns null when the archive cannot be parsed.
	 */
	final String getPackageNameFromApk(String apkPath) {
		String packageName = null;
		PackageInfo packageInfo = DownloadManager.this.packageManager.getPackageArchiveInfo(apkPath, 0);

		if (packageInfo != null) {
			packageName = packageInfo.packageName;
		}
		return packageName;

	}

	/**
	 * Does nothing if the thread was already created, so repeated connectivity callbacks cannot
	 * start a second query thread.
	 */
	private void startDbQueryThread() {
		if (dbQueryThread == null) {
			dbQueryThread = new Thread(dbQueryTask, "AsyncDBQuery");
			dbQueryThread.start();
		}
	}

	// Returns true if the file holds a timestamp from today's date.
	final boolean isFileDatedToday(String filePath) {
		// Reads the whole file as decimal epoch milliseconds, the format writeTimestampFile
		// produces. A missing file, an empty file or non-numeric text all give false.
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);

			int byteCount;
			if ((byteCount = in.available()) == 0) {
				return false;
			}
			byte[] readBuffer = new byte[byteCount];
			in.read(readBuffer);

			Long timeStamp = Long.parseLong(new String(readBuffer));
			Date lastWriteDate = new Date(timeStamp.longValue());
			Date current = new Date(System.currentTimeMillis());

			// Compares calendar fields in the default time zone, so a timestamp from 23:59
			// yesterday is not today even a minute later.
			if ((lastWriteDate.getYear() == current.getYear()) && (lastWriteDate.getMonth() == current.getMonth()) && (lastWriteDate.getDate() == current.getDate())) {
				return true;
			}
			return false;
		} catch (FileNotFoundException e) {
			PBLog.d("CoCoAdSDK-DownloadManager", "file not found.");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			PBLog.d("CoCoAdSDK-DownloadManager", "read file exception.");
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	final void queryPendingRequestFromDB() {
		PBLog.d("CoCoAdSDK-DownloadManager", "queryPendingRequestFromDB.");
		DownloadDao dDao = new DownloadDao();
		// Each stored row becomes a request: PENDING rows get HIGH priority and every other status
		// gets LOW; rows whose adInfo contains "&pred=1" become predownloads.
		List<DownloadData> pendingDownloadItems = dDao.queryPending();

		if (pendingDownloadItems == null) {
			// Message 5 is sent whether or not rows were found, so its receiver runs after every
			// query.
			DownloadManager.this.handler.sendEmptyMessage(5);
		} else {
			synchronized (dbRequests) {
				for (DownloadData downdata : pendingDownloadItems) {
					int isPendingDownload = (downdata.download_status == DownloadStatus.PENDING) ? 1 : 0;
					boolean predown = (downdata.adInfo != null) && (downdata.adInfo.contains("&pred=1")) ? true : false;
					// total_size is cast from its stored type to int for the request.
					DownloadRequest request = new DownloadRequest(this.context, Uri.parse(downdata.url), this.handler, this.executor,
							isPendingDownload != 0 ? Priority.HIGH : Priority.LOW, downdata.id, (int) downdata.total_size, downdata.adInfo,
							downdata.download_status, downdata.pkg_name, downdata.version, true, predown);
					dbRequests.add(request);
				}
			}

			DownloadManager.this.handler.sendEmptyMessage(5);
		}
	}

	private void deleteExpiredPreDownloads() {
		PBLog.d("CoCoAdSDK-DownloadManager", "delete expire predown data.");
		new PreDownloadDao().deleteExpired();
	}

	/**
	 * Overwrites the file with the current time as decimal milliseconds; write failures are only
	 * logged.
	 */
	final void writeTimestampFile(String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);

			Long timestamp = Long.valueOf(System.currentTimeMillis());
			String content = "" + timestamp.longValue();

			out.write(new String(content).getBytes());
			out.flush();
			out.close();

		} catch (FileNotFoundException e) {
			PBLog.d("CoCoAdSDK-DownloadManager", "File not found");
		} catch (IOException e) {
			PBLog.d("CoCoAdSDK-DownloadManager", "IOException");
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Logs the queue size and each request's toString, in iteration order.
	 */
	final void dumpQueue() {
		Iterator iterator = queue.iterator();
		PBLog.d("CoCoAdSDK-DownloadManager", "Queue Size:" + queue.size());
		PBLog.d("CoCoAdSDK-DownloadManager", "=============DUMP QUEUE BEGIN==============");
		while (iterator.hasNext()) {
			DownloadRequest request = (DownloadRequest) iterator.next();
			PBLog.d("CoCoAdSDK-DownloadManager", request.toString());
		}
		PBLog.d("CoCoAdSDK-DownloadManager", "=============DUMP QUEUE END================");
	}

	/**
	 * Hands the full predownload list to the handler as the object of message 10.
	 */
	final void queryPreDownloadsFromDB() {
		PreDownloadDao predownDao = new PreDownloadDao();
		List<PreDownloadData> predowns = predownDao.queryAll();
		handler.obtainMessage(10, predowns).sendToTarget();
	}

	public void initialize() {
		PBLog.d("CoCoAdSDK-DownloadManager", "initialize");
		// Repeated calls do nothing until uninitialize clears the flag.
		if (!this.initialized) {
			this.executor = Executors.newFixedThreadPool(threadCount);

			IntentFilter f = new IntentFilter();
			f.addAction(ServiceConstants.actionDownloadFinishPending);
			f.addAction(ServiceConstants.actionProgressDismiss);
			this.context.registerReceiver(receiver, f);

			if (StorageUtil.isStorageAvailable()) {
				DownloadDao downloadDao = new DownloadDao();
				ContentValues values = new ContentValues();

				// A null where-clause marks every stored download PAUSED, before the query thread
				// starts and reads the rows.
				values.put("download_status", Integer.valueOf(DownloadStatus.PAUSED));
				downloadDao.update(values, null, null);
			}
			startDbQueryThread();

			deleteExpiredPreDownloads();
			this.initialized = true;
		}
	}

	@Override
	public void onConnectivityChanged(int networkType, int connectivityStatus) {
		String str = "onConnectivityChanged, networkType:" + networkType + ", status:" + connectivityStatus;
		PBLog.d("CoCoAdSDK-DownloadManager", str);
		// Only the connected state counts as available; other statuses set the flag false.
		this.isNetworkAvailable = (connectivityStatus == ConnectivityStatus.STATE_CONNECTED);
		this.CurrentNetworkType = networkType;
		PBLog.d("CoCoAdSDK-DownloadManager", "mIsNetworkAvailable:" + this.isNetworkAvailable + ", mCurrentRequest:" + this.currentRequest);
		// Stored work is loaded only when connected, idle and on Wi-Fi.
		if ((isNetworkAvailable) && (this.currentRequest == null)) {
			synchronized (dbRequests) {
				if (networkType == ConnectivityStatus.TYPE_WIFI) {
					startDbQueryThread();
				}
			}
		}
	}

	/**
	 * Sends message 102 whose bundle lists the package name of each queued request, in queue
	 * order; nothing is sent when the queue is empty.
	 */
	public synchronized void sendPendingPackageList(Messenger sender) {
		if ((this.queue == null) || (this.queue.size() == 0))
			return;
		ArrayList<String> pkgList = new ArrayList<String>();
		Iterator iterator = this.queue.iterator();
		while (iterator.hasNext()) {
			DownloadRequest request = (DownloadRequest) iterator.next();
			pkgList.add(request.getPkgName());
		}

		Message msg = Message.obtain(null, 102);
		Bundle data = new Bundle();
		data.putStringArrayList("package_list", pkgList);
		msg.setData(data);
		try {
			sender.send(msg);
		} catch (RemoteException e) {
			PBLog.e("CoCoAdSDK-DownloadManager", "Remote app died, we can do nothing.");
		}
	}

	public void setListener(EngineCallback listener) {
		// Calls made before initialize are dropped, so callers must initialize first.
		if (this.initialized) {
			this.listener = listener;
		}
	}

	/**
	 * Starts a new thread on every call, with no pooling.
	 */
	public void downloadAsync(String downloadUrl, String adInfo) {
		Thread th = new Thread(new PredownloadListTask(this, downloadUrl, adInfo));
		th.start();
	}

	/**
	 * Goes out as message 9, the same path that updateDownloadState uses.
	 */
	public void reportStatus(String downloadUrl, String adInfo, int status) {
		String url = UrlBuilder.buildTrackingUrl(downloadUrl, adInfo, StateCodeConstants.stateCodeA, status);
		PBLog.d("CoCoAdSDK-DownloadManager", "reportData:" + url);
		this.handler.obtainMessage(9, url).sendToTarget();
	}

	public void requestDownload(String downloadUrl, String adInfo, boolean predown) {
		if (!this.initialized) {
			reportStatus(downloadUrl, adInfo, 2200);
			return;
		}
		String url = null;
		String fragment = null;

		if (downloadUrl.indexOf("#") == -1) {
			url = downloadUrl;
		} else {
			url = downloadUrl.substring(0, downloadUrl.indexOf("#"));
			fragment = Uri.parse(downloadUrl).getFragment();
		}
		if (!predown) {
			PBLog.d("CoCoAdSDK-DownloadManager", "downloaUrl:" + downloadUrl + ", adInfo:" + adInfo + ", fragment:" + (fragment == null ? "null" : fragment) + ", url:"
					+ (url == null ? "null" : url));
		}
		if ((url != null) && (fragment != null)) {
			Map params = UrlParams.parseParams(fragment);
			String pkgName = (String) params.get("pkg");

			String apkVerCodeStr = (String) params.get("dlappv");

			PBLog.d("CoCoAdSDK-DownloadManager", "packageName:" + pkgName + ", appVerCode:" + apkVerCodeStr);
			// MIN_VALUE stays when dlappv is missing or not a number (parseInt throws on null
			// too), so any installed or downloaded version passes the version checks.
			int apkVerCode = Integer.MIN_VALUE;
			try {
				apkVerCode = Integer.parseInt(apkVerCodeStr);
			} catch (NumberFormatException e) {
			}
			// The order matters: an installed app wins, then an existing archive, and only then is
			// a new download built.
			if (isAppInstalled(pkgName, apkVerCode, predown)) {
				reportStatus(downloadUrl, adInfo, 2202);
			} else if (isDownloadedAppLatest(pkgName, downloadUrl, apkVerCode)) {
				PBLog.d("CoCoAdSDK-DownloadManager", "App downloaded, try to install it");
				reportStatus(downloadUrl, adInfo, 2203);
				new AdInfoDao().saveAdInfo(pkgName, adInfo);
				if (!predown) {
					String fileName = new File(Uri.decode(Uri.parse(downloadUrl).getLastPathSegment())).getName();
					promote2Install(StorageUtil.getDownloadDir() + File.separator + fileName);
				}
			} else {
				// Predownloads get LOW priority and user requests get HIGH, which decides how
				// handleBusyCurrentRequest treats later arrivals.
				DownloadRequest request = new DownloadRequest(this.context, Uri.parse(url), this.handler, this.executor, predown ? Priority.LOW : Priority.HIGH, adInfo,
						pkgName, apkVerCodeStr, this.connectivityMonitor.isWifiConnected(), predown);
				if (!this.isNetworkAvailable) {
					this.handler.sendEmptyMessage(21);
				}
				// Idle case: when the queue accepts the request, message 6 starts it with arg1 set
				// to the user-click ordinal; a full queue reports 2207.
				if (this.currentRequest == null) {
					if (this.queue.offerRequest(request)) {
						this.handler.obtainMessage(6, ClickType.TYPE_USERCLICK.ordinal(), 0).sendToTarget();
					} else {
						reportStatus(downloadUrl, adInfo, 2207);
					}
				} else if (this.currentRequest.getUri().equals(request.getUri())) {
					PBLog.d("CoCoAdSDK-DownloadManager", "Found dup request");
					updateAdInfo(downloadUrl, adInfo);
					if (!predown) {
						this.handler.sendEmptyMessage(22);
						this.currentRequest.setPaused(true);
						if (notificationBuilder != null) {
							this.notificationManager.notify(this.currentRequest.getId(), notificationBuilder.build());
							this.currentRequest.setPriority(Priority.HIGH);
						}
						reportStatus(downloadUrl, adInfo, 2204);
					}
				} else if (this.queue.offerRequest(request)) {
					Intent intent = new Intent("com.jalvatia.action.start_download");
					intent.putExtra("packagename", pkgName);
					this.context.sendBroadcast(intent);
					if (!handleBusyCurrentRequest(downloadUrl, adInfo, predown)) {
						request.setPaused(true);
					}
				} else {
					// The queue refused the request, so a LOW duplicate of it is taken out, raised
					// to HIGH and offered again.
					DownloadRequest dup = this.queue.removeLowPriorityDuplicate(request);
					if (dup != null) {
						dup.setPriority(Priority.HIGH);
						if (this.queue.offerRequest(dup)) {
							handleBusyCurrentRequest(downloadUrl, adInfo, predown);
						}
					} else {
						if (!predown) {
							Intent intent = new Intent("com.jalvatia.action.start_download");
							intent.putExtra("packagename", pkgName);
							this.context.sendBroadcast(intent);
							this.handler.sendEmptyMessage(23);
						}
						// Reported even for predownloads, while the broadcast and message 23 are
						// skipped for them.
						reportStatus(downloadUrl, adInfo, 2208);
					}
				}
			}
		} else {
			PBLog.e("CoCoAdSDK-DownloadManager", "Invalid parameters");
			reportStatus(downloadUrl, adInfo, 2201);
		}
	}

	public void uninitialize() {
		PBLog.d("CoCoAdSDK-DownloadManager", "unInitialize");
		if (this.initialized) {
			if (this.executor != null) {
				// shutdown lets tasks already submitted run to completion; setting the field to
				// null makes a later initialize build a new pool.
				this.executor.shutdown();
				this.executor = null;
			}
			this.context.unregisterReceiver(this.receiver);
			this.initialized = false;
		}
	}
}
