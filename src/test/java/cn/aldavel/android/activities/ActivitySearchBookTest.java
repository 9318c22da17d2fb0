package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import cn.aldavel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitySearchBookTest {

	@Test
	public void searchSendsTheWordRefusesEmptyAndOpensBooks() {
		Application app = RuntimeEnvironment.getApplication();
		ActivitySearchBook search = Robolectric.setupActivity(ActivitySearchBook.class);
		WebView wv = (WebView) search.findViewById(R.id.wv_common);
		EditText word = (EditText) search.findViewById(R.id.et_search);
		assertEquals("http://api.aldavel.cn/book/search", shadowOf(wv).getLastLoadedUrl());

		// The leading and trailing spaces must be trimmed. The apostrophe must be escaped to keep
		// the quoted JavaScript argument whole.
		word.setText(" 林一's ");
		search.findViewById(R.id.iv_search).performClick();
		assertEquals("javascript:searchByWord('林一\\'s')", shadowOf(wv).getLastLoadedUrl());

		// Whitespace only counts as empty: a toast shows and no new script is loaded.
		word.setText("  ");
		search.findViewById(R.id.iv_search).performClick();
		assertEquals("搜索内容为空", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:searchByWord('林一\\'s')", shadowOf(wv).getLastLoadedUrl());

		// Detail links are taken over by the app (true is returned). The id in the query becomes
		// the book_id extra.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://api.aldavel.cn/book/detail/?id=101"));
		Intent book = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityBookDetail.class.getName(), book.getComponent().getClassName());
		assertEquals(101, book.getIntExtra("book_id", 0));

		// 断网：不搜索，提示网络失败
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		word.setText("青石");
		search.findViewById(R.id.iv_search).performClick();
		// With no active network, the search is refused and the last loaded URL stays the same.
		assertEquals(app.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:searchByWord('林一\\'s')", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void linksToOtherSitesOpenOutsideTheBridgedPage() {
		Application app = RuntimeEnvironment.getApplication();
		ActivitySearchBook search = Robolectric.setupActivity(ActivitySearchBook.class);
		WebView wv = (WebView) search.findViewById(R.id.wv_common);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// Another host is opened with ACTION_VIEW instead of loading in the page that carries the
		// bridge.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://www.example.com/news"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/news", view.getDataString());
		// 本站的搜索结果仍在页面里打开
		assertFalse(client.shouldOverrideUrlLoading(wv, "http://api.aldavel.cn/book/search/?word=abc"));
		// Returning false left the link to the WebView, so no activity starts.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
