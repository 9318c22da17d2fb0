package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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
public class ActivityBookSpecialTest {

	@Test
	public void topicPageTitlesOpensBooksAndGoesToTheCity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityBookSpecial special = Robolectric.buildActivity(ActivityBookSpecial.class,
				new Intent(app, ActivityBookSpecial.class).putExtra("book_id", 1).putExtra("special_shelf", true)).setup().get();
		WebView wv = (WebView) special.findViewById(R.id.wv_special);
		// The page URL takes its id from the book_id extra, so 1 gives id=1.
		assertEquals("http://api.bookstore.example/special/detail/?id=1", shadowOf(wv).getLastLoadedUrl());

		Object bridge = shadowOf(wv).getJavascriptInterface("bridge");
		// getMethod only finds public methods. setAccessible is still needed because invoke also
		// checks access to the bridge's own class, which need not be public.
		Method fillTitle = bridge.getClass().getMethod("fillTitle", String.class);
		fillTitle.setAccessible(true);
		fillTitle.invoke(bridge, "夏日书单");
		final TextView title = (TextView) special.findViewById(R.id.tv_title);
		Wait.until("title", () -> title.getText().toString().equals("夏日书单"));

		// Returning true means the activity handled the link itself. The WebView does not
		// navigate.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://api.bookstore.example/book/detail/?id=18"));
		Intent book = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityBookDetail.class.getName(), book.getComponent().getClassName());
		// The book id comes from the link's id query parameter: 18.
		assertEquals(18, book.getIntExtra("book_id", 0));

		// 从书架横幅进来时有“书城”按钮：回到书城标签
		Button toCity = (Button) special.findViewById(R.id.btn_finish);
		assertEquals(View.VISIBLE, toCity.getVisibility());
		toCity.performClick();
		// Take the most recent broadcast, since earlier steps may also have sent some.
		assertEquals("cn.aldavel.android.toCity", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1)
				.getAction());
		assertTrue(special.isFinishing());
	}

	@Test
	public void pageStartedTwiceLeavesNoTimerRunningAfterTheLoad() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityBookSpecial special = Robolectric.buildActivity(ActivityBookSpecial.class,
				new Intent(app, ActivityBookSpecial.class).putExtra("book_id", 1)).setup().get();
		WebView wv = (WebView) special.findViewById(R.id.wv_special);
		Wait.pageStartedTwiceLeavesNoTimer(wv, "http://api.bookstore.example/special/detail/?id=1");
	}
}
