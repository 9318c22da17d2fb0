package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityBindPhoneTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// Account 1002 is stored before any activity is built. The bind page URL carries this
		// username, and user_id is expected to still be 1002 after binding.
		app.getSharedPreferences("book_setting", 0).edit().putString("user_id", "1002").putString("username", "13800000002")
				.putString("password", "654321").commit();
	}

	/**
	 * Matches by name only and takes the first hit in getMethods order. That order is unspecified,
	 * so the name must be unique on the bridge.
	 */
	private static Method bridge(WebView webView, String name) {
		Object bridge = shadowOf(webView).getJavascriptInterface("bridge");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void bindingStoresTheAccountAndSharingSendsTheText() throws Exception {
		ActivityBindPhone bind = Robolectric.buildActivity(ActivityBindPhone.class).setup().get();
		WebView webView = (WebView) bind.findViewById(R.id.wv_special);
		String page = shadowOf(webView).getLastLoadedUrl();
		// The replace below depends on this prefix. ".../bind/?username=…" becomes
		// ".../bind/?app_request=1&username=…&mobile=13800000002&pwd=654321".
		assertTrue(page.startsWith("http://api.bookhub.example/account/bind/?username="));
		// 绑定页的表单：以 app_request=1 提交，结果交给 changeBase
		InputStream in = new URL(page.replace("/?", "/?app_request=1&") + "&mobile=13800000002&pwd=654321").openStream();
		// Each of status, uid, username, password and msg must be present, or getString throws.
		JSONObject r = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		// The response fields are passed in the order of changeBase's parameters.
		bridge(webView, "changeBase").invoke(shadowOf(webView).getJavascriptInterface("bridge"), r.getString("status"), r.getString("uid"),
				r.getString("username"), r.getString("password"), r.getString("msg"));
		// Waits rather than asserting at once, because the result is posted to the main thread.
		// Only a change.user broadcast with change_user=true counts.
		Wait.until("change.user", () -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> "cn.aldavel.android.change.user".equals(intent.getAction()) && intent.getBooleanExtra("change_user", false)));
		assertEquals("1002", app.getSharedPreferences("book_setting", 0).getString("user_id", null));
		assertTrue(bind.isFinishing());

		// The share extra makes the same activity load the share-link page instead of the bind
		// page.
		Intent intent = new Intent(app, ActivityBindPhone.class).putExtra("share", true);
		ActivityBindPhone share = Robolectric.buildActivity(ActivityBindPhone.class, intent).setup().get();
		WebView shareView = (WebView) share.findViewById(R.id.wv_special);
		assertTrue(shadowOf(shareView).getLastLoadedUrl().startsWith("http://api.bookhub.example/share/link/?username="));
		bridge(shareView, "share").invoke(shadowOf(shareView).getJavascriptInterface("bridge"), "邀请码 1002");
		Wait.until("chooser", () -> shadowOf(share).peekNextStartedActivity() != null);
		// The started intent is the chooser. The ACTION_SEND intent with the text is wrapped in
		// its EXTRA_INTENT.
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("邀请码 1002", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void linkToAnotherHostOpensInTheBrowser() throws Exception {
		ActivityBindPhone bind = Robolectric.buildActivity(ActivityBindPhone.class).setup().get();
		WebView webView = (WebView) bind.findViewById(R.id.wv_special);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// True means the WebView must not load the URL itself.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.example.com/help")); // 不在带桥的网页里载入
		Intent view = shadowOf(bind).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.example.com/help"), view.getData());
		// The page's own host stays in the WebView, so the result is false.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://api.bookhub.example/share/link"));
	}

	@Test
	public void pageStartedTwiceLeavesNoTimerRunning() throws Exception {
		ActivityBindPhone bind = Robolectric.buildActivity(ActivityBindPhone.class).setup().get();
		WebView webView = (WebView) bind.findViewById(R.id.wv_special);
		// Uses the URL the activity actually loaded, so the page events match its own page.
		Wait.pageStartedTwiceLeavesNoTimer(webView, shadowOf(webView).getLastLoadedUrl());
	}
}
