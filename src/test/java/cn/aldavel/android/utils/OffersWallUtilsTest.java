package cn.aldavel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.activities.ActivityOffersWall;
import cn.dm.android.DMService;
import cn.dm.android.data.DataManager;
import cn.dm.android.data.listener.CheckPointListener;
import cn.dm.android.data.net.SdkSettings;
import cn.dm.android.model.ErrorInfo;
import cn.dm.android.model.Point;
import cn.dm.download.DownloadManager;
import cn.dm.download.bean.DownloadInfo;
import server.DmOfferServer;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OffersWallUtilsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// SDK 的 DataManager 是进程里的单例：不让它留着上一个测试的 Application（用户ID存在那里）
		Field dataManager = DataManager.class.getDeclaredField("mDataManager");
		dataManager.setAccessible(true);
		// Clearing the static field makes the next getInstance build a new DataManager with this
		// test's Application.
		dataManager.set(null, null);
	}

	/** 像 FragmentAward / FragmentRecomend 的 openShowOffers 那样用 Application 的 context 为这个用户打开积分墙 */
	private ActivityOffersWall openWall(String userId) throws Exception {
		// Starting the wall must start DMService first and then the wall activity. Both are read
		// from the Application's started queues in that order.
		OffersWallUtils.startOffersWall(app, userId, true);
		assertEquals(DMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent intent = shadowOf(app).getNextStartedActivity();
		final ActivityOffersWall wall = Robolectric.buildActivity(ActivityOffersWall.class, intent).setup().get();
		// The first page fills asynchronously. The wall is usable only once item 0 exists.
		waitFor(() -> page(wall, 0).getItemAtPosition(0) != null);
		return wall;
	}

	@Test
	public void wallListsOffersPageByPage() throws Exception {
		ActivityOffersWall wall = openWall("10086");
		final ListView list = page(wall, 0);
		// The first page shows 2 offers plus a footer that loads more. Each footer click grows the
		// list: 2 → 4 → 5.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		for (final int expected : new int[] { 4, 5 }) {
			int footer = list.getAdapter().getCount() - 1;
			list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
			waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == expected);
		}
		// After the last page the footer is removed. Item 4, the fifth, comes from the final page.
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertTrue(((String) list.getItemAtPosition(4)).startsWith("听书"));
	}

	@Test
	public void offerDetailOpens() throws Exception {
		ListView list = page(openWall("10086"), 0);
		// Item 1 opens a detail dialog with the offer's title and its points.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("记账本", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("50 积分"));
		// 没有 Wi-Fi 硬件的手机只有移动网络：下载前照样给出流量提示
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// The positive button starts the download, and the traffic prompt must replace the detail
		// dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void emptyConfigAnswersPointQueryWithAnError() throws Exception {
		// With no config and an empty response body, the point query must end in onError rather
		// than hang or throw.
		SdkSettings.setConfig(null);
		StubServer.start().register(exchange -> StubServer.send(exchange, 200, ""), DmOfferServer.HOST);
		final ErrorInfo[] error = new ErrorInfo[1];
		try {
			DataManager.getInstance(app).checkPoints(new CheckPointListener() {
				public void onResponse(Point point) {
				}

				public void onError(ErrorInfo errorInfo) {
					error[0] = errorInfo;
				}
			});
			waitFor(() -> error[0] != null);
		} finally {
			// DmOfferServer's handlers are registered again so the empty response cannot affect
			// later tests.
			DmOfferServer.register(StubServer.start());
		}
	}

	@Test
	public void finishedTaskEarnsPointsForItsUserOnly() throws Exception {
		// User 20001 earns 30 points from the task, while user 20002 still has 0, so points are
		// kept per user id.
		finishTask(openWall("20001"));
		TextView others = (TextView) openWall("20002").findViewById(R.id.tv_user_tip);
		waitFor(() -> others.getText().toString().equals("我的积分：0"));

		ActivityOffersWall wall = openWall("20001");
		final TextView points = (TextView) wall.findViewById(R.id.tv_user_tip);
		waitFor(() -> points.getText().toString().equals("我的积分：30"));
		final ErrorInfo[] refused = new ErrorInfo[1];
		// Spending 31 of 30 points must be refused through onError.
		DataManager.getInstance(app).consumePoints(31, new CheckPointListener() {
			public void onResponse(Point point) {
			}

			public void onError(ErrorInfo errorInfo) {
				refused[0] = errorInfo;
			}
		});
		waitFor(() -> refused[0] != null);
		// After submit the shown balance must drop to 0.
		wall.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> points.getText().toString().equals("我的积分：0"));
	}

	@Test
	public void reopenTabOpensInstalledTask() throws Exception {
		finishTask(openWall("20003"));
		ActivityOffersWall wall = openWall("20003");
		// 标题栏的第二个标题“重新打开”
		wall.findViewById(10001).performClick();
		// Clicking the second title must switch the pager to page 1.
		assertEquals(1, ((ViewPager) wall.findViewById(R.id.pager)).getCurrentItem());
		ListView reopen = page(wall, 1);
		// 只有装好的那一个任务
		waitFor(() -> reopen.getCount() == 1 && "天气通  +30积分".equals(reopen.getItemAtPosition(0)));
		// The reopen entry launches the launcher activity that finishTask registered for the
		// installed package.
		reopen.performItemClick(reopen.getAdapter().getView(0, null, reopen), 0, 0);
		assertEquals("com.example.weather", shadowOf(wall).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void downloadReportsStartAndFinish() throws Exception {
		// The service is created before the download and destroyed at the end, so each test gets
		// its own.
		ServiceController<DMService> service = Robolectric.buildService(DMService.class).create();
		final DownloadInfo info = new DownloadInfo();
		info.setUrl("http://api.offerwall.example/apk/103.apk");
		info.setFileName("com.example.games.apk");
		info.setPackageName("com.example.games");
		info.setAppId("103");
		DownloadManager.getInstance(app).download(info);
		// Reports are "event argument" strings. The finish report ends the wait, and the start
		// report and the task report must also be present.
		waitFor(() -> DmOfferServer.get().getReports().contains("download_finish " + info.getUrl()));
		assertTrue(DmOfferServer.get().getReports().contains("download_start " + info.getUrl()));
		assertTrue(DmOfferServer.get().getReports().contains("task_download_finish 103"));
		// The saved file must hold all 4096 bytes that were served.
		assertEquals(4096, new File(info.getSavePath()).length());
		service.destroy();
	}

	/** 在积分墙上点开第一个任务（天气通）下载，再像系统那样装好它：DMService 上报任务完成 */
	private void finishTask(ActivityOffersWall wall) throws Exception {
		ServiceController<DMService> service = Robolectric.buildService(DMService.class).create();
		// Only reports from this index onward count, so tasks finished by earlier tests cannot
		// satisfy the waits.
		int from = DmOfferServer.get().getReports().size();
		ListView list = page(wall, 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The first positive button confirms the download from the detail dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric 的网络是移动网络：确认流量提示
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> reportedSince(from, "task_download_finish 101"));
		ComponentName main = new ComponentName("com.example.weather", "com.example.weather.Main");
		// A launcher activity is registered for the package so that opening it later can be
		// resolved.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// The installation is announced the way the system does it, with a package-added
		// broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
		waitFor(() -> reportedSince(from, "task_installed 101"));
		service.destroy();
		// Clearing the queue makes the next openWall read the wall's intent instead of an activity
		// started during the task.
		shadowOf(app).clearNextStartedActivities();
	}

	/** 积分墙 ViewPager 上的一页列表：0 任务，1 重新打开 */
	private static ListView page(ActivityOffersWall wall, int index) {
		// Pages are the ListView children in child order. An index with no page throws
		// IndexOutOfBoundsException.
		ViewPager pager = (ViewPager) wall.findViewById(R.id.pager);
		List<ListView> pages = new ArrayList<ListView>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof ListView) {
				pages.add((ListView) pager.getChildAt(i));
			}
		}
		return pages.get(index);
	}

	/** 替身从第 from 条上报起收到了这条 */
	private static boolean reportedSince(int from, String report) {
		List<String> reports = DmOfferServer.get().getReports();
		// Reports before index from are ignored.
		return reports.subList(from, reports.size()).contains(report);
	}

	/** 让主线程处理后台线程送回的结果，直到条件成立（最多 10 秒） */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// The check fails once the 10-second deadline has passed. The main looper is idled every
		// 10 ms so background results get delivered.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
