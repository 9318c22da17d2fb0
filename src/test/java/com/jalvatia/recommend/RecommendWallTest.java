package com.jalvatia.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cn.aldavel.android.Wait;
import cn.aldavel.android.activities.ActivityRecommend;

import com.jalvatia.recommend.request.MoreAppRequest;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.CustomAppListView;
import com.jalvatia.recommend.view.CustomListFooterView;

import server.JalvaTiaReportServer;
import server.StubServer;

/**
 * The recommend wall's screens are loaded from the stub server, with waits on the main looper
 * because results arrive there.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendWallTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Wait.adService();
	}

	/** 像“我的”页面的 recApplication 桥那样不带参数启动 ActivityRecommend，再打开它启动的应用墙 */
	private Activity openWall() {
		// It is launched with no extras. It must start RecommendActivity, which is asserted below.
		Activity recommend = Robolectric.buildActivity(ActivityRecommend.class, new Intent(app, ActivityRecommend.class)).setup().get();
		Intent intent = shadowOf(recommend).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), intent.getComponent().getClassName());
		Activity wall = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
		// This home-page title shows that the wall's data has arrived.
		waitFor(wall, "快乐消消");
		return wall;
	}

	@Test
	public void wallLoadsItsHomePageAndShowsTabs() {
		Activity wall = openWall();
		View root = wall.getWindow().getDecorView();
		assertNotNull(findText(root, "精选"));
		assertNotNull(findText(root, "排行"));
		assertNotNull(findText(root, "游戏"));
		assertNotNull(findText(root, "今日热门"));
		// One fragment per tab.
		assertEquals(3, ((RecommendActivity) wall).mRecommendView.getFragmentList().size());
	}

	@Test
	public void tappingAnAppOpensItsDetail() {
		Activity wall = openWall();
		clickAncestor(findText(wall.getWindow().getDecorView(), "天天记账"));
		Intent intent = shadowOf(wall).getNextStartedActivity();
		assertEquals(RecommendAppDetailActivity.class.getName(), intent.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(RecommendAppDetailActivity.class, intent).setup().get();
		waitFor(detail, "每天一分钟，收支一目了然。");
	}

	/** 打开应用墙首页第一个栏目（精品应用）的“更多” */
	private Activity openMore() {
		Activity wall = openWall();
		findText(wall.getWindow().getDecorView(), "更多").performClick();
		Intent intent = shadowOf(wall).getNextStartedActivity();
		assertEquals(RecommendMoreActivity.class.getName(), intent.getComponent().getClassName());
		Activity more = Robolectric.buildActivity(RecommendMoreActivity.class, intent).setup().get();
		waitFor(more, "口袋天气");
		return more;
	}

	@Test
	public void morePagesLoad() {
		Activity more = openMore();
		final ListAdapter list = find(more.getWindow().getDecorView(), CustomAppListView.class).getAdapter();
		final int firstPage = list.getCount();
		// 列表拉到底部时加载下一页
		((RecommendMoreActivity) more).onRefresh(1);
		waitUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return list.getCount() > firstPage;
			}
		});
	}

	@Test
	public void wallLoadsAgainAfterItsQueueWasDestroyed() {
		openWall();
		// After the shared queue is destroyed, the next wall must build a new one and still load.
		VolleyRequestQueue.destroyInstance();
		openWall();
	}

	@Test
	public void moreUrlWithoutQueryGetsItsParametersAfterAQuestionMark() {
		openWall();
		String url = new MoreAppRequest(1).genGetRequest("http://m.appwall.example/more/12", null, null).getUrl();
		// A URL without a query gets "?p=1&" appended, and there must be only one '?'.
		assertTrue(url, url.startsWith("http://m.appwall.example/more/12?p=1&"));
		assertEquals(url, url.indexOf('?'), url.lastIndexOf('?'));
	}

	@Test
	public void failedLoadMoreHidesTheFooterAndCanLoadAgain() {
		Activity more = openMore();
		CustomAppListView list = find(more.getWindow().getDecorView(), CustomAppListView.class);
		View footer = find(list, CustomListFooterView.class);
		// 拉到底部停下：显示“加载更多”
		list.onScroll(list, 0, list.getChildCount(), list.getCount());
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, footer.getVisibility());
		list.onRefreshError();
		assertEquals(View.GONE, footer.getVisibility());
		// After an error, reaching the end again must show the footer again, so loading is not
		// blocked.
		list.onScroll(list, 0, list.getChildCount(), list.getCount());
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, footer.getVisibility());
	}

	@Test
	public void recycledMoreRowShowsAndDownloadsItsOwnApp() {
		Activity more = openMore();
		ListView list = find(more.getWindow().getDecorView(), CustomAppListView.class);
		View row = rowOf(list, findText(list, "天天记账"));
		((RecommendMoreActivity) more).updateProgress("com.example.wall.jizhang", 45);
		assertNotNull(findText(row, "45%"));
		// 滚动时这一行被复用来显示第二行：地铁通、随手拍
		list.getAdapter().getView(1, row, list);
		// The recycled row must drop the previous app's progress.
		assertNull(findText(row, "45%"));
		clickAncestor(findText(row, "地铁通"));
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.wall.ditie", detail.getStringExtra("package"));
		// The expected value is -1, not the default 0, so the extra was set and not taken from the
		// row's 45.
		assertEquals(-1, detail.getIntExtra("progress", 0));
		// 下载按钮交给下载服务的是地铁通
		findText(row, "下载").performClick();
		waitUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				for (Intent started : shadowOf(app).getBroadcastIntents()) {
					// The download must be for the row's current app, not the one it showed before
					// recycling.
					if ("com.jalvatia.action.start_download".equals(started.getAction())
							&& "com.example.wall.ditie".equals(started.getStringExtra("packagename"))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void recycledBoardRowsShowTheirOwnApps() {
		RecommendActivity wall = (RecommendActivity) openWall();
		clickAncestor(findText(wall.getWindow().getDecorView(), "排行"));
		CustomFragment board = null;
		for (CustomFragment fragment : wall.mRecommendView.getFragmentList()) {
			// The board is the fragment whose template id is 2. If several match, the last one is
			// used.
			if (fragment.getTempleteID() == 2) {
				board = fragment;
			}
		}
		final View boardView = board.getView();
		waitUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return findText(boardView, "星际跑酷") != null;
			}
		});
		CustomAppListView list = find(boardView, CustomAppListView.class);
		View row = rowOf(list, findText(list, "星际跑酷"));
		RecommendDownloadViewUtil.notifyBoardStatusChanged(app, boardView, 45, "com.example.wall.paoku");
		assertNotNull(findText(row, "45%"));
		// 滚动时这一行被复用来显示下一行：天天记账、口袋天气
		final BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		adapter.getView(1, row, list);
		assertNotNull(findText(row, "天天记账"));
		assertNull(findText(row, "45%"));

		// 加载下一页后共 7 个应用，最后一行只有一个；它被复用来显示第一行
		list.RefreshListView(CustomAppListView.LOADING_MORE_INFO);
		waitUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Two apps per row: 7 apps fill 4 rows, and the last row holds one.
				return adapter.getCount() == 4;
			}
		});
		View single = adapter.getView(3, null, list);
		// Reusing the one-app row for row 0 must fill both of its slots again.
		adapter.getView(0, single, list);
		assertNotNull(findText(single, "星际跑酷"));
		assertNotNull(findText(single, "象棋大师"));
	}

	@Test
	public void downloadButtonHandsTheRequestToTheDownloadService() {
		Activity wall = openWall();
		clickAncestor(findText(wall.getWindow().getDecorView(), "简单笔记"));
		Activity detail = Robolectric.buildActivity(RecommendAppDetailActivity.class, shadowOf(wall).getNextStartedActivity()).setup().get();
		waitFor(detail, "随手记下每个想法。");
		findText(detail.getWindow().getDecorView(), "极速下载").performClick();
		// 下载服务的下载引擎向服务器取这个安装包
		waitUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// The request for the package reached the server.
				return JalvaTiaReportServer.received().toString().contains("/apk/com.example.wall.biji.apk");
			}
		});
	}

	/** 主线程 Looper 上等待（Volley 在主线程交付结果），直到画面上出现这段文字 */
	private static void waitFor(final Activity activity, final String text) {
		waitUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return findText(activity.getWindow().getDecorView(), text) != null;
			}
		});
	}

	private static void waitUntil(BooleanSupplier condition) {
		// The deadline is 10 s. Each turn advances the main looper 20 ms and sleeps 20 ms so
		// background threads can finish. A condition that is already true returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static TextView findText(View view, String text) {
		// Only a full, exact text match counts. The first match in depth-first order is returned.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** 列表里包含这个视图的那一行 */
	private static View rowOf(ListView list, View view) {
		// The view must lie inside the list.
		while (view.getParent() != list) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** 点击包含这个视图的可点击的应用项 */
	private static void clickAncestor(View view) {
		// Climbs to the view itself or its nearest clickable ancestor.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}
}
