package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.utils.FileUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("book_setting", 0).edit().putString("user_id", "1001").putString("username", "13800000001")
				.putString("password", "123456").commit();
		// Must be matched by releaseAdClient in tearDown.
		Wait.adService();
	}

	@After
	public void tearDown() throws Exception {
		Wait.releaseAdClient();
	}

	/** 打开“我的”，像 WebView 那样在 center.htm 载完后回调，等到 app 把 member/center 的数据交给 controlFill */
	static JSONObject openAndFill(ActivityLogin login) throws Exception {
		final WebView webView = (WebView) login.findViewById(R.id.wv_common);
		String page = shadowOf(webView).getLastLoadedUrl();
		// Robolectric does not load the page, so the load-finished callback is called by hand.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
		Wait.until("controlFill", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:controlFill("));
		String fill = shadowOf(webView).getLastLoadedUrl();
		// Strips the "javascript:controlFill(" prefix and the closing ")" to leave the JSON.
		return new JSONObject(fill.substring("javascript:controlFill(".length(), fill.length() - 1));
	}

	@Test
	public void mePageLoadsCenterAndIsFilledWithTheUsersData() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertEquals("file:///android_asset/version2/html/center.htm",
				shadowOf((WebView) login.findViewById(R.id.wv_common)).getLastLoadedUrl());
		assertTrue(FileUtil.readTextFromAssert(app, "version2/html/center.htm").contains("function controlFill(data)"));

		JSONObject user = openAndFill(login).getJSONObject("user");
		assertEquals("1001", user.getString("id"));
		// 190 is the balance the stub returns for user 1001.
		assertEquals("190", user.getString("balance"));
	}

	@Test
	public void centerLinksOpenTheirScreens() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		WebView webView = (WebView) login.findViewById(R.id.wv_common);
		// A LinkedHashMap keeps the order the links were found, which the toString check at the
		// end depends on. A repeated href collapses into one entry.
		Map<String, String> opened = new LinkedHashMap<String, String>();
		// center.htm 里的链接，加上 controlFill 写出的“猜你喜欢”书籍链接
		Matcher links = Pattern.compile("href=\"(http[^\"']+)\"").matcher(FileUtil.readTextFromAssert(app, "version2/html/center.htm"));
		while (links.find()) {
			opened.put(links.group(1), null);
		}
		// The book link is added last, so it comes last in the expected string.
		opened.put("http://api.bookapp.example/book/detail/?id=101", null);
		for (String url : opened.keySet()) {
			assertTrue(url, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
			Intent intent = shadowOf(login).getNextStartedActivity();
			// The short class name is relative to the app package, giving ".activities.X". A share
			// flag and a book_id are appended when present.
			opened.put(url, intent.getComponent().getShortClassName() + (intent.getBooleanExtra("share", false) ? " share" : "")
					+ (intent.hasExtra("book_id") ? " " + intent.getIntExtra("book_id", 0) : ""));
		}
		assertEquals("{http://api.bookapp.example/member/basic=.activities.ActivityEditProfile, "
				+ "http://api.bookapp.example/fortunelog/expenseDetail=.activities.ActivityConsumeAward, "
				+ "http://api.bookapp.example/pay/payShow=.activities.ActivityPay, "
				+ "http://api.bookapp.example/account/bind=.activities.ActivityBindPhone, "
				+ "http://api.bookapp.example/share/link=.activities.ActivityBindPhone share, "
				+ "http://api.bookapp.example/book/detail/?id=101=.activities.ActivityBookDetail 101}", opened.toString());
	}
}
