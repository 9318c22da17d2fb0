package com.jalvatia.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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

import com.jalvatia.recommend.view.CustomAppListView;

import server.JalvaTiaReportServer;
import server.StubServer;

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
		Activity recommend = Robolectric.buildActivity(ActivityRecommend.class, new Intent(app, ActivityRecommend.class)).setup().get();
		Intent intent = shadowOf(recommend).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), intent.getComponent().getClassName());
		Activity wall = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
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

	@Test
	public void morePagesLoad() {
		Activity wall = openWall();
		findText(wall.getWindow().getDecorView(), "更多").performClick();
		Intent intent = shadowOf(wall).getNextStartedActivity();
		assertEquals(RecommendMoreActivity.class.getName(), intent.getComponent().getClassName());
		Activity more = Robolectric.buildActivity(RecommendMoreActivity.class, intent).setup().get();
		waitFor(more, "口袋天气");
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

	/** 点击包含这个视图的可点击的应用项 */
	private static void clickAncestor(View view) {
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}
}
