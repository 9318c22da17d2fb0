package cn.aldavel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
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
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.activities.ActivityOffersWall;
import cn.dm.android.DMService;
import cn.dm.android.data.DataManager;
import cn.dm.android.data.listener.CheckPointListener;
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
	}

	/** 像 FragmentAward / FragmentRecomend 的 openShowOffers 那样用 Application 的 context 打开积分墙 */
	private ActivityOffersWall openWall() throws Exception {
		OffersWallUtils.startOffersWall(app, "10086", true);
		assertEquals(DMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent intent = shadowOf(app).getNextStartedActivity();
		final ActivityOffersWall wall = Robolectric.buildActivity(ActivityOffersWall.class, intent).setup().get();
		waitFor(() -> wall.getListAdapter().getCount() > 0);
		return wall;
	}

	@Test
	public void wallListsOffersPageByPage() throws Exception {
		ActivityOffersWall wall = openWall();
		final ListView list = wall.getListView();
		assertEquals(2, wall.getListAdapter().getCount());
		for (final int expected : new int[] { 4, 5 }) {
			int footer = list.getAdapter().getCount() - 1;
			list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
			waitFor(() -> wall.getListAdapter().getCount() == expected);
		}
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertTrue(((String) wall.getListAdapter().getItem(4)).startsWith("听书"));
	}

	@Test
	public void offerDetailOpens() throws Exception {
		ActivityOffersWall wall = openWall();
		ListView list = wall.getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("记账本", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("50 积分"));
	}

	@Test
	public void pointsCheckedAndConsumed() throws Exception {
		ActivityOffersWall wall = openWall();
		final TextView points = (TextView) wall.findViewById(R.id.tv_user_tip);
		final int balance = DmOfferServer.get().getPoints();
		waitFor(() -> points.getText().toString().equals("我的积分：" + balance));

		final ErrorInfo[] refused = new ErrorInfo[1];
		DataManager.getInstance(app).consumePoints(balance + 1, new CheckPointListener() {
			public void onResponse(Point point) {
			}

			public void onError(ErrorInfo errorInfo) {
				refused[0] = errorInfo;
			}
		});
		waitFor(() -> refused[0] != null);
		assertEquals(balance, DmOfferServer.get().getPoints());

		wall.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> points.getText().toString().equals("我的积分：0"));
		assertEquals(0, DmOfferServer.get().getPoints());
	}

	@Test
	public void downloadReportsStartAndFinish() throws Exception {
		ServiceController<DMService> service = Robolectric.buildService(DMService.class).create();
		final DownloadInfo info = new DownloadInfo();
		info.setUrl("http://api.offerwall.example/apk/103.apk");
		info.setFileName("com.example.games.apk");
		info.setPackageName("com.example.games");
		info.setAppId("103");
		DownloadManager.getInstance(app).download(info);
		waitFor(() -> DmOfferServer.get().getReports().contains("download_finish " + info.getUrl()));
		assertTrue(DmOfferServer.get().getReports().contains("download_start " + info.getUrl()));
		assertTrue(DmOfferServer.get().getReports().contains("task_download_finish 103"));
		assertEquals(4096, new File(info.getSavePath()).length());
		service.destroy();
	}

	/** 让主线程处理后台线程送回的结果，直到条件成立（最多 10 秒） */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
