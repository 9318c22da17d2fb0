package com.jalvatia.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.aldavel.android.Wait;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.OfferWallAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.report.ReportData;
import com.jalvatia.report.ReportTrigger;
import com.jalvatia.util.StatsReporter;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.v4.adcontrol.AdBase;
import com.jalvatia.v4.database.PreDownloadDao;
import com.jalvatia.v4.database.ReportDao;
import com.jalvatia.v4.http.PunchHttpClient;
import com.jalvatia.v4.network.ConnectivityMonitor;
import com.jalvatia.v4.onlineconfig.OnlineConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.JalvaTiaReportServer;
import server.StubServer;

/** 后台服务：客户端的下载请求由 DownloadChunk 分段写到 SD 卡并上报；上报失败存进数据库，之后再发 */
@RunWith(RobolectricTestRunner.class)
public class JalvaTiaServiceTest {
	private Application app;
	private JalvaTiaClient client;

	@Before
	public void bindService() throws Exception {
		// Each test starts StubServer and mounts storage. The client's handler is on the main
		// looper, so its callbacks run only when the test idles that looper.
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		Wait.adService();
		client = JalvaTiaClient.getInstance(app, new Handler(Looper.getMainLooper()));
		client.registerConnection(this);
	}

	@Test
	public void downloadIsWrittenByChunksAndReported() throws Exception {
		// The package name and app version are carried in the URL fragment after "#". The finish
		// report is then matched by that pkg.
		client.requestDownload("http://service.adnetwork.example/apk/com.example.xiaochu.apk#pkg=com.example.xiaochu&dlappv=1",
				"sid=1&adid=102&campid=1&pid=aldavel&appv=1.0&adtype=3");

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return received("GET http://service.adnetwork.example/core/url?", "pkg=com.example.xiaochu",
						"evt=" + StateCodeConstants.stateCodeFinish) != null;
			}
		});
		File apk = new File(StorageUtil.getDownloadDir(), "com.example.xiaochu.apk");
		// The file on disk must equal the served bytes exactly, so every chunk must be written at
		// its own offset with none missing.
		assertArrayEquals(JalvaTiaReportServer.apk("com.example.xiaochu"), Files.readAllBytes(apk.toPath()));
		assertTrue(received("GET http://service.adnetwork.example/apk/com.example.xiaochu.apk") != null);
	}

	@Test
	public void failedStatsReportIsQueuedAndSentLater() throws Exception {
		// 断网：代理指向一个没人听的端口
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		StatsReporter reporter = StatsReporter.getInstance(app);
		reporter.setParams("aldavel", "1.0", null);
		reporter.reportDisplay(5);

		// The failed display report must be stored in the database with evt=8 and adtype=5.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (ReportData data : new ReportDao().queryByStatus(ReportData.REPORT_STATUS_FAILED)) {
					if (data.url.contains("evt=8") && data.url.contains("adtype=5")) {
						return true;
					}
				}
				return false;
			}
		});

		// 网络恢复，连上 Wi-Fi
		StubServer.start();
		// Switching to Wi-Fi makes the stored reports resend as one cached POST under
		// "DisplayList". Afterwards no failed rows may remain.
		wifi();

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return received("POST http://service.sdkhost.example/core/cached", "\"DisplayList\"", "\"evt\":\"8\"", "\"pid\":\"aldavel\"") != null
						&& new ReportDao().queryByStatus(ReportData.REPORT_STATUS_FAILED).isEmpty();
			}
		});
	}

	@Test
	public void preDownloadApkIsFetchedOnWifi() throws Exception {
		wifi();
		// 新启动：进程里还没取过预下载列表；广告构造时从替身取在线参数（predownload 开），之后请求广告，10 秒后取预下载列表
		Field once = AdBase.class.getDeclaredField("mHasGetPreDownList");
		once.setAccessible(true);
		// The flag is static, so it is reset to let this test fetch the pre-download list as a
		// fresh process would.
		once.set(null, false);
		OfferWallAd ad = new OfferWallAd(Robolectric.setupActivity(Activity.class));
		// The ad is loaded only after the online config has turned predownload on.
		waitFor(() -> OnlineConfig.getBoolean(ServiceConstants.appSecret, ServiceConstants.configPredownload, false));
		ad.loadAd(new AdRequest());
		// Moves the clock past the 10-second delay before the list is fetched.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);

		// 列表里的安装包和图片静默下载，下载跟踪带 pred=1 上报
		waitFor(() -> received("GET http://service.adnetwork.example/core/url?", "pred=1", "pkg=com.example.jizhang",
				"evt=" + StateCodeConstants.stateCodeFinish) != null && new File(StorageUtil.getCacheDir(), "com.example.jizhang.png").length() > 0);
		File apk = new File(StorageUtil.getDownloadDir(), "com.example.jizhang.apk");
		assertArrayEquals(JalvaTiaReportServer.apk("com.example.jizhang"), Files.readAllBytes(apk.toPath()));
		// A pre-download is silent, so no toast may appear.
		assertNull(ShadowToast.getLatestToast()); // 没有“开始下载”提示
	}

	@Test
	public void storedReportSurvivesAnotherReportsSuccess() throws Exception {
		// 库里有一条之前没发出去的点击上报
		ReportData stored = new ReportData();
		stored.url = "http://service.sdkhost.example/core/report?pid=aldavel&evt=2&adtype=3&adid=309";
		stored.reportJsonData = "{\"pid\":\"aldavel\",\"evt\":\"2\",\"adtype\":\"3\",\"adid\":\"309\"}";
		stored.type = ReportData.REPORT_TYPE_AD_CLICK;
		stored.createTime = System.currentTimeMillis();
		stored.status = ReportData.REPORT_STATUS_FAILED;
		new ReportDao().insert(stored);

		// 另一条展示上报发送成功后，只删掉它自己；存着的那条随后照样补发
		ReportTrigger.getInstance(app).sendReport("http://service.sdkhost.example/core/report?pid=aldavel&evt=8&adtype=5",
				ReportData.REPORT_TYPE_AD_SHOW);
		waitFor(() -> received("POST http://service.sdkhost.example/core/cached", "\"ClickList\"", "\"adid\":\"309\"") != null);
	}

	@Test
	public void preDownloadIsFoundByItsAdInfo() throws Exception {
		PreDownloadDao dao = new PreDownloadDao();
		for (int adid = 301; adid <= 302; adid++) {
			PreDownloadData data = new PreDownloadData();
			data.setAdInfo("sid=1&adid=" + adid + "&campid=1");
			data.setApkUrl("http://service.adnetwork.example/apk/com.example.ad" + adid + ".apk");
			dao.insert(data);
		}
		// findFirst matches the exact adInfo, so it returns the second row, not the first one
		// inserted.
		assertEquals("http://service.adnetwork.example/apk/com.example.ad302.apk", dao.findFirst("sid=1&adid=302&campid=1").getApkUrl());
	}

	@Test
	public void httpClientFailsOnErrorStatusAndBadUrl() throws Exception {
		PunchHttpClient http = PunchHttpClient.getInstance(app);
		try {
			// A 404 must raise PBException instead of returning the body as data.
			http.request(byte[].class, "http://service.sdkhost.example/missing", "GET", null);
			fail("404 taken as data");
		} catch (PBException e) {
		}
		// 地址里有空格：请求建不起来，带请求头时也返回 null
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "*/*");
		assertNull(http.request(String.class, "http://service.sdkhost.example/core/report?errs=no space", "GET", null, headers));
	}

	@Test
	public void twoDownloadsKeepTheirOwnDismissIntent() throws Exception {
		// Both requests share a single-thread pool. The second progress update comes after the
		// first.
		ExecutorService pool = Executors.newFixedThreadPool(1);
		DownloadRequest first = new DownloadRequest(app, Uri.parse("http://service.adnetwork.example/apk/com.example.first.apk"), null, pool,
				Priority.HIGH, "sid=1&adid=401&campid=1", "com.example.first", "1", true, false);
		DownloadRequest second = new DownloadRequest(app, Uri.parse("http://service.adnetwork.example/apk/com.example.second.apk"), null, pool,
				Priority.HIGH, "sid=1&adid=402&campid=1", "com.example.second", "1", true, false);
		first.updateProgress(10);
		second.updateProgress(20);
		pool.shutdown();
		// The first notification's dismiss intent must still carry the first request's id after
		// the second request has updated.
		Intent dismissed = shadowOf(first.notificationBuilder.build().deleteIntent).getSavedIntent();
		assertEquals(first.getId(), dismissed.getIntExtra("id", 0));
	}

	@Test
	public void builtInCopyFailingMidwayLeavesNoFile() throws Exception {
		JalvaTiaService service = Robolectric.setupService(JalvaTiaService.class);
		AppDownloadHandler handler = new AppDownloadHandler(service, Looper.getMainLooper(), "com.example.builtin", "builtin.apk",
				"sid=1&adid=501&campid=1", "pid=aldavel&appv=1.0", 3, true);
		File apk = new File(StorageUtil.getDownloadDir(), "builtin.apk");
		// 读到一半出错（比如 SD 卡被拔出）
		setField(handler, "input", new InputStream() {
			int count;

			@Override
			public int read() throws IOException {
				if (count++ < 100) {
					return 1;
				}
				throw new IOException("read failed");
			}
		});
		setField(handler, "output", new RandomAccessFile(apk, "rw"));
		setField(handler, "fileSize", 1000);
		// Message 1 makes the handler run the copy.
		handler.handleMessage(Message.obtain(handler, 1));
		assertFalse(apk.exists()); // 不留下半个安装包，下次不会当成完整的去安装
	}

	/**
	 * Only fields declared on the object's own class are found. Any other name throws
	 * NoSuchFieldException.
	 */
	static void setField(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** 替身收到的、含有全部片段的第一个请求 */
	static String received(String... parts) {
		// Requests are checked in the order received, and the parts may appear anywhere in the
		// request text. Returns null when nothing matches.
		for (String request : JalvaTiaReportServer.received()) {
			boolean all = true;
			for (String part : parts) {
				all &= request.contains(part);
			}
			if (all) {
				return request;
			}
		}
		return null;
	}

	void wifi() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi as the active, connected network. onReceive is then called directly so the
		// monitor reacts at once.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ConnectivityMonitor.getInstance(app).onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** 让主线程处理消息，直到条件成立（最多 20 秒） */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the first idle. 400 rounds of 50 ms give about 20
		// seconds before the assertion fails.
		boolean met = condition.call();
		for (int i = 0; i < 400 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			met = condition.call();
		}
		assertTrue(met);
	}
}
