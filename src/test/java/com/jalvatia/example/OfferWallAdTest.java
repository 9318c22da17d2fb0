package com.jalvatia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.aldavel.android.Wait;

import server.StubServer;

/** 积分墙：从广告替身加载并显示、断网时的错误、查询积分——经由示例 Activity */
@RunWith(RobolectricTestRunner.class)
public class OfferWallAdTest {

	@Before
	public void startStandIn() throws Exception {
		StubServer.start();
		Wait.adService(); // 构造广告会绑定下载服务
	}

	@Test
	public void offerWallLoadsShowsAndCloses() throws Exception {
		AdExampleActivity activity = Robolectric.setupActivity(AdExampleActivity.class);
		activity.showOfferWall();
		WebView page = findWebView(activity.getWindow().getDecorView());
		for (int i = 0; i < 100 && shadowOf(page).getLastLoadDataWithBaseURL() == null; i++) {
			idle();
		}
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("做任务赚积分"));

		// 页面加载完成，用户点“关闭”
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://service.example/");
		idle();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jalvatia://close");
		idle();
		// 请求返回得早，显示（onPresentScreen）就在页面加载完成（onReceiveAd）之前
		String log = activity.status.getText().toString();
		assertTrue(log, log.contains("onReceiveAd\n") && log.contains("onPresentScreen\n") && log.endsWith("onDismissScreen\n"));
		assertNull(findWebView(activity.getWindow().getDecorView()));
	}

	@Test
	public void loadWithoutNetworkFailsWith2000() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		AdExampleActivity activity = Robolectric.setupActivity(AdExampleActivity.class);
		assertEquals("onFailedToReceiveAd 2000\n", activity.status.getText().toString());
	}

	@Test
	public void pointsAreQueried() throws Exception {
		AdExampleActivity activity = Robolectric.setupActivity(AdExampleActivity.class);
		activity.queryPoints();
		for (int i = 0; i < 100 && !activity.status.getText().toString().contains("points"); i++) {
			idle();
		}
		// 替身的广告表里已完成的任务：50 + 30 积分
		assertTrue(activity.status.getText().toString().contains("points 80.0"));
	}

	static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
