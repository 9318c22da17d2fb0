package com.jalvatia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.ads.AdMarker;
import com.jalvatia.ads.RecommendButton;
import com.jalvatia.response.TaskListResponse;
import com.jalvatia.util.EnvironmentInfo;
import com.jalvatia.util.UniqueIdProvider;
import com.jalvatia.util.UrlParams;
import com.jalvatia.v4.adcontrol.AdBase;
import com.jalvatia.v4.config.SdkConfig;
import com.jalvatia.v4.params.UrlBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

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
		// This waits at most 100 turns of about 50 ms each, roughly 5 s. If nothing loads, the
		// assert below fails on null.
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
		// The order of the first two entries depends on when the request returns, so only their
		// presence is checked. onDismissScreen must be last.
		assertTrue(log, log.contains("onReceiveAd\n") && log.contains("onPresentScreen\n") && log.endsWith("onDismissScreen\n"));
		// Closing removes the WebView from the window.
		assertNull(findWebView(activity.getWindow().getDecorView()));
	}

	@Test
	public void loadWithoutNetworkFailsWith2000() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, loading fails during setup. The log must hold only the expected
		// error code 2000.
		shadowOf(manager).setActiveNetworkInfo(null);
		AdExampleActivity activity = Robolectric.setupActivity(AdExampleActivity.class);
		assertEquals("onFailedToReceiveAd 2000\n", activity.status.getText().toString());
	}

	@Test
	public void pointsAreQueried() throws Exception {
		AdExampleActivity activity = Robolectric.setupActivity(AdExampleActivity.class);
		activity.queryPoints();
		// This uses the same bound as above: 100 turns of about 50 ms.
		for (int i = 0; i < 100 && !activity.status.getText().toString().contains("points"); i++) {
			idle();
		}
		// 替身的广告表里已完成的任务：50 + 30 积分
		assertTrue(activity.status.getText().toString().contains("points 80.0"));
	}

	@Test
	public void localAppsQueryWithoutAppsAnswersThePage() throws Exception {
		AdExampleActivity activity = Robolectric.setupActivity(AdExampleActivity.class);
		activity.showOfferWall();
		WebView page = findWebView(activity.getWindow().getDecorView());
		// 页面只问下载中的应用，链接里没有 apps
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jalvatia://apps?callback=setButton");
		idle();
		// The answer to the page is a javascript: URL loaded into the same WebView.
		assertTrue(String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:"));
	}

	@Test
	public void adsOfTheNextScreenFetchOnlineConfigAgain() {
		ActivityController<AdExampleActivity> first = Robolectric.buildActivity(AdExampleActivity.class).setup();
		// The first fetch must finish before the saved entry is removed. Otherwise it could write
		// the entry back, and the test would pass without a second fetch.
		Wait.until("online config fetched", () -> !threadAlive("onlineconfig"));
		first.destroy();
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jalvatia", Context.MODE_PRIVATE);
		// commit writes synchronously, so the entry is gone before the next activity starts.
		prefs.edit().remove("onlineconfig.YOUR_CONFIG_APP_KEY").commit();
		Robolectric.setupActivity(AdExampleActivity.class);
		// This is true only if the second activity's ads fetched and stored the config again.
		Wait.until("online config saved", () -> prefs.contains("onlineconfig.YOUR_CONFIG_APP_KEY"));
	}

	@Test
	public void destroyedBannerLeavesTheHostsOtherViews() throws Exception {
		Activity activity = Robolectric.setupActivity(AdExampleActivity.class);
		LinearLayout host = new LinearLayout(activity);
		TextView title = new TextView(activity);
		FrameLayout container = new FrameLayout(activity);
		host.addView(title);
		host.addView(container);
		// The constructor is reached through reflection and setAccessible. The marker argument is
		// null.
		Constructor<?> banner = Class.forName("com.jalvatia.v4.adcontrol.BannerAd")
				.getDeclaredConstructor(AdMarker.class, Activity.class, String.class, ViewGroup.class);
		banner.setAccessible(true);
		((AdBase) banner.newInstance(null, activity, "example", container)).destroy();
		// Destroying the banner must leave the host's other children in place and in order.
		assertSame(title, host.getChildAt(0));
	}

	@Test
	public void pointsAreQueriedWithAShortNetworkOperator() throws Exception {
		clearStatic(EnvironmentInfo.class, "instance"); // 用本测试的应用重建环境信息
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator string has only three characters.
		shadowOf(telephony).setNetworkOperator("460");
		// With coarse location granted, an empty cell location is present as well.
		shadowOf(telephony).setCellLocation(new GsmCellLocation());
		final AdExampleActivity activity = Robolectric.setupActivity(AdExampleActivity.class);
		activity.queryPoints();
		Wait.until("points", () -> activity.status.getText().toString().contains("points"));
		assertTrue(activity.status.getText().toString().contains("points 80.0"));
	}

	@Test
	public void pointsCountTasksWithoutParams() {
		TaskListResponse response = new TaskListResponse();
		response.parse("{\"result\":true,\"tasks\":[{\"sid\":1,\"status\":2},{\"sid\":2,\"status\":2,\"params\":{\"coins\":30}}]}");
		// The first task has no params and counts as 0 coins, so the sum is 0 + 30 = 30.
		assertEquals(30.0, response.getTasks()[0].getCoins() + response.getTasks()[1].getCoins(), 0);
	}

	@Test
	public void uniqueIdIsKeptWhereOnlyTheAppReadsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		clearStatic(UniqueIdProvider.class, "uniqueId");
		String id = new UniqueIdProvider().getUniqueId(app);
		// The id must not be left as "clog" in the public DCIM or Music folders.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "clog").exists());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "clog").exists());
		// 下次启动读回同一个 id
		clearStatic(UniqueIdProvider.class, "uniqueId");
		assertEquals(id, new UniqueIdProvider().getUniqueId(app));
	}

	@Test
	public void parametersSplitAtTheFirstEquals() {
		// Each pair splits at its first '=' only. "sign=YWJjZA==" keeps "YWJjZA==", "dlappv="
		// gives "", and "new" with no '=' gives "".
		Map<String, String> params = UrlParams.parseParams("pkg=com.example.dati&sign=YWJjZA==&dlappv=&new");
		assertEquals("com.example.dati", params.get("pkg"));
		assertEquals("YWJjZA==", params.get("sign"));
		assertEquals("", params.get("dlappv"));
		assertEquals("", params.get("new"));
		// buildUrl starts with SdkConfig.baseUrl whatever host is passed in.
		assertTrue(new UrlBuilder("http://service.sdkhost.example/core/report").buildUrl().startsWith(SdkConfig.baseUrl));
		// A '=' inside a value is percent-encoded as %3D.
		assertTrue(new UrlBuilder("http://service.sdkhost.example/core/report?sign=YWJjZA==").buildUrl().contains("sign=YWJjZA%3D%3D"));
	}

	@Test
	public void recommendButtonMadeInCodeShowsItsImage() throws Exception {
		Activity activity = Robolectric.setupActivity(AdExampleActivity.class);
		// The button is built in code rather than from a layout, and it still gets its image.
		assertNotNull(new RecommendButton(activity, "example", "example").getDrawable());
	}

	static boolean threadAlive(String name) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (name.equals(thread.getName()) && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works only for static fields, since the target object passed is null.
	 */
	static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	static void idle() throws InterruptedException {
		// The sleep lets background threads progress. The idle then runs what they posted to the
		// main looper.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first WebView found, or null.
	 */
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
