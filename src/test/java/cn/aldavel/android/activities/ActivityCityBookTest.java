package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpHandler;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityCityBookTest {

	/**
	 * The three book hosts are registered and replaced together. replaceBookServer assumes all
	 * three share the handler of the first.
	 */
	private static final String[] BOOK_HOSTS = { "api.reader.example", "api.bookapp.example", "api.novelhub.example" };

	private Application app;
	private SharedPreferences sp;
	/** 书城替身（测试换下它时留着，测试后换回） */
	private HttpHandler bookServer;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("book_setting", Context.MODE_PRIVATE);
		// Must be matched by releaseAdClient in tearDown.
		Wait.adService(); // 推荐页建积分墙广告时绑定下载服务
	}

	@After
	public void tearDown() throws Exception {
		Wait.releaseAdClient();
		// Only set when a test replaced the book server. Putting it back on every host means the
		// next test gets the stub's own answers again.
		if (bookServer != null) {
			StubServer.start().register(bookServer, BOOK_HOSTS);
		}
	}

	/** 书城各主机的请求先交给 handler（它可再交给 bookServer 照旧回答） */
	@SuppressWarnings("unchecked")
	private void replaceBookServer(HttpHandler handler) throws Exception {
		// Reads the stub's private host table to save the current handler.
		Field hosts = StubServer.class.getDeclaredField("hosts");
		hosts.setAccessible(true);
		// Call at most once per test. A second call would save the first replacement as
		// bookServer, and tearDown would restore that.
		bookServer = ((Map<String, HttpHandler>) hosts.get(StubServer.start())).get(BOOK_HOSTS[0]);
		StubServer.start().register(handler, BOOK_HOSTS);
	}

	private static boolean httpUtilsRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Requests run on threads named HttpUtils. None alive means every request sent so far
			// has been answered.
			if (thread.getName().equals("HttpUtils") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/** 打开书城的第 tab 页，取出该页的 WebView */
	private WebView tab(int tab, int webViewId) {
		// Builds a new activity on each call, opened at the given tab.
		ActivityCityBook city = Robolectric.buildActivity(ActivityCityBook.class,
				new Intent(app, ActivityCityBook.class).putExtra("tab", tab)).setup().get();
		Fragment fragment = city.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
		return (WebView) fragment.getView().findViewById(webViewId);
	}

	/** 本地页面载完（Robolectric 不载网页，替 WebView 通知 app） */
	private static void loaded(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
	}

	/** 页面载完后 app 交给页面的 JSON（javascript:controlFill(…)） */
	private static String filled(WebView webView) {
		String url = shadowOf(webView).getLastLoadedUrl();
		// "javascript:controlFill(" is 23 characters. Cutting those off and the closing ")" leaves
		// only the JSON argument. Any other last URL gives null.
		return url.startsWith("javascript:controlFill(") ? url.substring(23, url.length() - 1) : null;
	}

	private static String waitFill(final WebView webView, final String part) {
		// Waits until a fill with this text appears. An earlier fill without it does not count.
		Wait.until("controlFill with " + part, () -> filled(webView) != null && filled(webView).contains(part));
		return filled(webView);
	}

	/** 点页面里的链接：返回 app 是否接管，并给出它打开的页面 */
	private Intent click(WebView webView, String url) {
		// Fails unless the app handles the link itself. The returned Intent is null when nothing
		// was started.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void opensOnFourTabs() {
		ActivityCityBook city = Robolectric.buildActivity(ActivityCityBook.class).setup().get();
		ViewGroup indicator = (ViewGroup) city.findViewById(R.id.pagerindicator);
		assertEquals(4, indicator.getChildCount());
		// Index 3 is the last of the four tabs.
		assertEquals("完本", ((TextView) indicator.getChildAt(3).findViewById(R.id.tab_title)).getText().toString());
	}

	@Test
	public void recommendFillsCachesAndOpensBooksAndTopics() throws Exception {
		// A logged-in user, so the page can trigger the set-password tip.
		sp.edit().putString("user_id", "7").putString("username", "13800000007").commit();
		WebView wv = tab(0, R.id.wv_common);
		assertEquals("file:///android_asset/version2/html/rec_index.htm", shadowOf(wv).getLastLoadedUrl());
		loaded(wv);
		String json = waitFill(wv, "\"specials\"");
		// The same JSON that was filled is what the cache stores.
		assertEquals(json, sp.getString("wv_rec_content", ""));
		View tip = ((View) wv.getRootView()).findViewById(R.id.ll_set_pwd);
		Wait.until("set password tip", () -> tip.getVisibility() == View.VISIBLE); // showSetPwd 广播

		// 缓存有效期内再载入页面：直接用缓存，不再请求
		sp.edit().putString("wv_rec_content", "{\"cached\":1}").commit();
		loaded(wv);
		// The cache was served without a request, otherwise the fill would hold the server's
		// answer.
		assertEquals("{\"cached\":1}", filled(wv));

		Intent book = click(wv, "http://api.reader.example/book/detail/?id=101&form_tag=recommend");
		assertEquals(ActivityBookDetail.class.getName(), book.getComponent().getClassName());
		assertEquals(101, book.getIntExtra("book_id", 0));
		// Topic links carry their id in the book_id extra too.
		Intent special = click(wv, "http://api.reader.example/special/detail/?id=2");
		assertEquals(ActivityBookSpecial.class.getName(), special.getComponent().getClassName());
		assertEquals(2, special.getIntExtra("book_id", 0));
	}

	@Test
	public void classifyFillsAndOpensCategories() throws Exception {
		WebView wv = tab(1, R.id.wv_classify);
		loaded(wv);
		String json = waitFill(wv, "\"name\":\"科幻\"");
		assertEquals(json, sp.getString("wv_classify_content", ""));
		Intent category = click(wv, "http://api.bookapp.example/category/detail/?id=3");
		assertEquals(ActivityCategoryBook.class.getName(), category.getComponent().getClassName());
		// The category id goes into the book_id extra.
		assertEquals(3, category.getIntExtra("book_id", 0));
		assertEquals(ActivityBookSpecial.class.getName(), click(wv, "http://api.bookapp.example/special/detail/?id=1").getComponent()
				.getClassName());
	}

	@Test
	public void rankSwitchesListsAndKeepsEachUnderItsOwnKeys() throws Exception {
		WebView wv = tab(2, R.id.wv_common);
		loaded(wv);
		// The rank tab opens on the new-book list, type 1.
		waitFill(wv, "\"type\":\"1\""); // 新书榜
		Object bridge = shadowOf(wv).getJavascriptInterface("bridge");
		Method clickTop = bridge.getClass().getMethod("clickTop");
		clickTop.setAccessible(true);
		clickTop.invoke(bridge); // 页面上点“情有独钟”
		waitFill(wv, "\"type\":\"0\"");
		// Type 0 is cached under the wv_mood_* keys, type 1 under the wv_boom_* keys.
		assertTrue(sp.getString("wv_mood_content", "").contains("\"type\":\"0\""));

		// 停在情有独钟时新书榜缓存过期、页面重新载入：新书榜的数据不能记到情有独钟名下
		sp.edit().putLong("wv_boom_content_cache_start", 0).commit();
		loaded(wv);
		// A non-zero start time shows the refetch was stored.
		Wait.until("boom list refetched", () -> sp.getLong("wv_boom_content_cache_start", 0) > 0);
		// The page shows type 1 again after reloading, while the type-0 cache keeps its own data.
		assertTrue(filled(wv).contains("\"type\":\"1\""));
		assertTrue(sp.getString("wv_mood_content", "").contains("\"type\":\"0\""));
		assertEquals(101, click(wv, "http://api.novelhub.example/book/detail/?id=101").getIntExtra("book_id", 0));
	}

	@Test
	public void tabsFillTextThatSpansLinesAsOneScriptAndCacheIt() throws Exception {
		// 服务器回答的简介里有原样的换行
		final String body = "{\"cache\":{\"timestamp\":\"" + System.currentTimeMillis() + "\",\"lifetime\":\"600000\"},\"start\":\"0\","
				+ "\"type\":\"1\",\"specials\":[],\"list\":[{\"id\":\"101\",\"title\":\"青石镇旧事\",\"intro\":\"第一行\n第二行\"}]}";
		replaceBookServer(exchange -> {
			// These are the four tabs' list endpoints. Anything else still goes to the saved stub
			// handler.
			if (exchange.getRequestURI().getPath().matches("/(bookstore/recIndex|category/indexPage|ranking/lst|bookstore/finishBook)/")) {
				StubServer.send(exchange, 200, body);
			} else {
				bookServer.handle(exchange);
			}
		});
		// ids and keys line up with tab indices 0 to 3.
		int[] ids = { R.id.wv_common, R.id.wv_classify, R.id.wv_common, R.id.wv_common };
		String[] keys = { "wv_rec_content", "wv_classify_content", "wv_boom_content", "wv_finish_content" };
		for (int tab = 0; tab < 4; tab++) {
			WebView wv = tab(tab, ids[tab]);
			loaded(wv);
			String json = waitFill(wv, "第二行");
			assertFalse("tab " + tab, json.contains("\n")); // 脚本里的字符串断了行，整段脚本出错、页面空白
			// The break must arrive escaped, and parsing the JSON gives the real line break back.
			assertEquals("第一行\n第二行", new JSONObject(json).getJSONArray("list").getJSONObject(0).getString("intro"));
			assertEquals(json, sp.getString(keys[tab], "")); // 缓存的也是这份，之后重放
		}
	}

	@Test
	public void finishFillsFirstPageAndOpensBooks() throws Exception {
		final AtomicInteger firstPage = new AtomicInteger();
		replaceBookServer(exchange -> {
			// Counts only first-page requests for the finished-books list.
			if (exchange.getRequestURI().toString().contains("finishBook/?start=0")) {
				firstPage.incrementAndGet();
			}
			bookServer.handle(exchange);
		});
		WebView wv = tab(3, R.id.wv_common);
		loaded(wv);
		// Scrolled to the bottom before the first page has arrived.
		wv.layout(0, 0, 0, 0); // 第一页回来之前就滚到了底：不再要同一页
		wv.scrollTo(0, 1);
		wv.scrollTo(0, 0);
		String json = waitFill(wv, "\"start\":\"0\"");
		// All requests are answered before counting, so a late duplicate would be seen.
		Wait.until("requests answered", () -> !httpUtilsRunning());
		Wait.until("callbacks run", () -> true);
		// Exactly one request for start=0, despite the early scroll to the bottom.
		assertEquals(1, firstPage.get());
		assertEquals(json, sp.getString("wv_finish_content", ""));
		assertEquals(4, new JSONObject(json).getJSONArray("list").length()); // 替身里的完本书
		assertEquals(ActivityBookDetail.class.getName(), click(wv, "http://api.reader.example/book/detail/?id=203").getComponent()
				.getClassName());
	}

	@Test
	public void finishLoadsTheNextPageOfTwentyAtTheBottom() throws Exception {
		JSONArray page = new JSONArray();
		// A full page is 20 items.
		for (int i = 0; i < 20; i++) {
			page.put(new JSONObject().put("id", String.valueOf(i)));
		}
		String cached = new JSONObject().put("start", "0").put("list", page).toString();
		// The stamp is now and the lifetime is 600000 ms (10 minutes), so the cache counts as
		// fresh and no request is made on load.
		sp.edit().putString("wv_finish_content", cached).putLong("wv_finish_stamp", System.currentTimeMillis())
				.putLong("wv_finish_lifetime", 600000).commit();
		WebView wv = tab(3, R.id.wv_common);
		loaded(wv);
		assertEquals(cached, filled(wv));
		wv.layout(0, 0, 0, 0); // 内容已全部显示：滚动停在底部
		wv.scrollTo(0, 1);
		wv.scrollTo(0, 0);
		// The next page starts after the 20 cached items: 0 + 20 = 20.
		waitFill(wv, "\"start\":\"20\"");
	}

	@Test
	public void withoutNetworkTabsShowTheirCacheAndKeepLinksClosed() throws Exception {
		sp.edit().putString("wv_rec_content", "{\"rec\":1}").putString("wv_classify_content", "{\"classify\":1}")
				.putString("wv_boom_content", "{\"boom\":1}").putString("wv_finish_content", "{\"list\":[]}").commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		int[] ids = { R.id.wv_common, R.id.wv_classify, R.id.wv_common, R.id.wv_common };
		String[] cached = { "{\"rec\":1}", "{\"classify\":1}", "{\"boom\":1}", "{\"list\":[]}" };
		for (int tab = 0; tab < 4; tab++) {
			WebView wv = tab(tab, ids[tab]);
			loaded(wv);
			assertEquals(cached[tab], filled(wv));
			// The link is still handled (true), but with no network nothing is started and a toast
			// is shown instead.
			assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://api.reader.example/book/detail/?id=101"));
			assertNull(shadowOf(app).getNextStartedActivity());
			assertEquals(app.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());
			// Clears the toast so the next tab's check cannot pass on this one.
			ShadowToast.reset();
		}
	}
}
