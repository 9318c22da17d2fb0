package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityConsumeAwardTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The pages' URLs carry this username as a query parameter.
		app.getSharedPreferences("book_setting", 0).edit().putString("user_id", "1001").putString("username", "13800000001")
				.putString("password", "123456").commit();
		Wait.adService(); // 奖励页有 OfferWallAd
	}

	@After
	public void tearDown() throws Exception {
		Wait.releaseAdClient();
	}

	/**
	 * Collects every WebView below the pager, however deeply nested.
	 */
	private static void webViews(View view, List<WebView> found) {
		if (view instanceof WebView) {
			found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				webViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	private static WebView page(ActivityConsumeAward activity, String path) {
		List<WebView> found = new ArrayList<WebView>();
		webViews(activity.findViewById(R.id.pager), found);
		for (WebView webView : found) {
			// startsWith is case-sensitive, so the path must match the loaded URL exactly.
			if (shadowOf(webView).getLastLoadedUrl().startsWith("http://api.bookapp.example/" + path + "/?username=")) {
				return webView;
			}
		}
		// No loaded page matched the path.
		throw new AssertionError("no page " + path);
	}

	@Test
	public void recordTabsLoadTheirPagesAndShowTheBalanceTitle() throws Exception {
		ActivityConsumeAward activity = Robolectric.buildActivity(ActivityConsumeAward.class).setup().get();
		ViewGroup indicator = (ViewGroup) activity.findViewById(R.id.pagerindicator);
		// Index 1 is the middle of the three tabs.
		assertEquals(3, indicator.getChildCount());
		assertEquals("奖励记录", ((TextView) indicator.getChildAt(1).findViewById(R.id.tab_title)).getText().toString());

		// 充值页的 fillTitle（余额）显示在标题栏
		Object bridge = shadowOf(page(activity, "fortuneLog/payDetail")).getJavascriptInterface("bridge");
		Method fillTitle = bridge.getClass().getMethod("fillTitle", String.class);
		fillTitle.setAccessible(true);
		// The balance text passed to fillTitle becomes the title bar text unchanged.
		fillTitle.invoke(bridge, "余额：190书币");
		Wait.until("title", () -> "余额：190书币".equals(((TextView) activity.findViewById(R.id.tv_title)).getText().toString()));

		// 奖励页的“邀请好友”打开分享页
		WebView award = page(activity, "fortuneLog/awardDetail");
		assertTrue(shadowOf(award).getWebViewClient().shouldOverrideUrlLoading(award, "http://api.bookapp.example/share/link"));
		Intent share = shadowOf(activity).getNextStartedActivity();
		// The share link opens the bind-phone screen with share=true rather than a separate
		// screen.
		assertEquals(ActivityBindPhone.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra("share", false));

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		page(activity, "fortunelog/expenseDetail");
	}
}
