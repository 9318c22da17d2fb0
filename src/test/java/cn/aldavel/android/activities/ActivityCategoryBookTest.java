package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityCategoryBookTest {

	@Test
	public void categoryTabsLoadTitleOpenBooksAndAskForMore() throws Exception {
		final ActivityCategoryBook category = Robolectric.buildActivity(ActivityCategoryBook.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityCategoryBook.class).putExtra("book_id", 3).putExtra("tab", 1))
				.setup().get();
		// The type parameter follows the tab index (0, 1, 2), and id follows book_id 3. Tab 0 is
		// served from a different host.
		String[] urls = { "http://api.reader.example/category/detail/?type=0&id=3", "http://api.bookstore.example/category/detail/?type=1&id=3",
				"http://api.bookstore.example/category/detail/?type=2&id=3" };
		for (int tab = 0; tab < 3; tab++) {
			// This is the tag FragmentPagerAdapter gives each page. It is only found if the pager
			// has already built that page, so a page it never built would fail with a
			// NullPointerException.
			Fragment fragment = category.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
			WebView wv = (WebView) fragment.getView().findViewById(R.id.wv_common);
			assertEquals(urls[tab], shadowOf(wv).getLastLoadedUrl());
			// A zero-size layout means the whole page already fits. Any scroll position then
			// counts as the bottom.
			wv.layout(0, 0, 0, 0); // 内容已全部显示：滚动停在底部
			// View.scrollTo does nothing when the position does not change. Going to 1 and then
			// back to 0 makes sure a scroll change happens.
			wv.scrollTo(0, 1);
			wv.scrollTo(0, 0);
			// Reaching the bottom asks the page for more items. The request replaces the page URL
			// as the last thing loaded.
			assertEquals("javascript:getMorelist()", shadowOf(wv).getLastLoadedUrl());
		}

		// 人气页的 fillTitle 经广播 change.title 改标题
		WebView mood = (WebView) category.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView()
				.findViewById(R.id.wv_common);
		Object bridge = shadowOf(mood).getJavascriptInterface("bridge");
		Method fillTitle = bridge.getClass().getMethod("fillTitle", String.class);
		fillTitle.setAccessible(true);
		fillTitle.invoke(bridge, "科幻");
		final TextView title = (TextView) category.findViewById(R.id.tv_title);
		Wait.until("title", () -> title.getText().toString().equals("科幻"));

		// Only the started activity is checked here, not the return value.
		shadowOf(mood).getWebViewClient().shouldOverrideUrlLoading(mood, "http://api.reader.example/book/detail/?id=203");
		Intent book = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityBookDetail.class.getName(), book.getComponent().getClassName());
		// 203 comes from the link's id parameter, not from the category's book_id 3.
		assertEquals(203, book.getIntExtra("book_id", 0));
	}

	@Test
	public void aPageThatStartsTwiceLeavesNoTimerRunning() {
		ActivityCategoryBook category = Robolectric.buildActivity(ActivityCategoryBook.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityCategoryBook.class).putExtra("book_id", 3).putExtra("tab", 1))
				.setup().get();
		for (int tab = 0; tab < 3; tab++) {
			Fragment fragment = category.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
			WebView wv = (WebView) fragment.getView().findViewById(R.id.wv_common);
			// Each tab is checked against the URL its own fragment loaded.
			Wait.pageStartedTwiceLeavesNoTimer(wv, shadowOf(wv).getLastLoadedUrl());
		}
	}
}
