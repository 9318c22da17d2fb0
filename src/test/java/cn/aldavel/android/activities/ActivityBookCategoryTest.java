package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.dao.BookBeanDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityBookCategoryTest {

	private Application app;

	@Before
	public void setUp() {
		// Runs before any DAO or activity is made, so they all use a new database.
		Wait.freshDatabase();
		app = RuntimeEnvironment.getApplication();
		// User 7 owns every book row saved here, and the DAO lookups below pass "7".
		app.getSharedPreferences("book_setting", 0).edit().putString("user_id", "7").commit();
	}

	/** 像页面的 JS 那样调用桥接方法 */
	private static void call(WebView wv, String name, String arg) throws Exception {
		Object bridge = shadowOf(wv).getJavascriptInterface("bridge");
		// Only bridge methods taking a single String can be called this way. Any other signature
		// throws NoSuchMethodException.
		Method method = bridge.getClass().getMethod(name, String.class);
		method.setAccessible(true);
		method.invoke(bridge, arg);
	}

	@Test
	public void categoryPageSavesTheBookShelvesItAndStartsReading() throws Exception {
		ActivityBookCategory page = Robolectric.buildActivity(ActivityBookCategory.class,
				new Intent(app, ActivityBookCategory.class).putExtra("book_id", 1)).setup().get();
		WebView wv = (WebView) page.findViewById(R.id.wv_category);
		assertEquals("http://api.bookstore.example/category/detail/?id=1", shadowOf(wv).getLastLoadedUrl());

		// Ids are JSON strings here, while the DAO looks the book up by the int 101.
		call(wv, "giveBookData", "{\"book\":{\"id\":\"101\",\"cate_id\":\"1\",\"cate_name\":\"都市\",\"author_id\":\"11\","
				+ "\"author_name\":\"林一\",\"title\":\"青石镇旧事\",\"aldavel_cover\":\"\",\"intro\":\"\",\"full\":\"1\","
				+ "\"push_time\":\"2013-05-20\",\"size\":\"900\",\"from\":\"鱼阅原创\",\"chapters\":\"3\"}}");
		final BookBeanDao dao = new BookBeanDao(app);
		// Saving is asynchronous, so the test polls until the row appears.
		Wait.until("book saved", () -> dao.findOne(101, "7") != null);
		assertEquals("青石镇旧事", dao.findOne(101, "7").getTitle());

		call(wv, "addBookToShelf", "101");
		// The page is told through a javascript: URL. That URL being the last one loaded marks the
		// shelving as done.
		Wait.until("shelved", () -> "javascript:hideBookToShelf()".equals(shadowOf(wv).getLastLoadedUrl()));
		assertEquals(1, dao.isBookAtShelf("7", 101));

		call(wv, "startReading", "101");
		// The reader is started from the application, so the check reads the app's started
		// activities, not the page's.
		Wait.until("reader opened", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent read = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityReadBook.class.getName(), read.getComponent().getClassName());
		assertEquals(101, read.getIntExtra("book_id", 0));
		assertTrue(read.getBooleanExtra("is_read", false));
	}

	@Test
	public void linksToOtherSitesOpenOutsideTheBridgedPage() throws Exception {
		ActivityBookCategory page = Robolectric.buildActivity(ActivityBookCategory.class,
				new Intent(app, ActivityBookCategory.class).putExtra("book_id", 1)).setup().get();
		WebView wv = (WebView) page.findViewById(R.id.wv_category);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://www.example.com/news"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/news", view.getDataString());
		// 本站的书籍详情仍在页面里打开
		assertFalse(client.shouldOverrideUrlLoading(wv, "http://api.bookstore.example/book/detail/?id=101"));
	}

	@Test
	public void bookWithoutAuthorIdDoesNotCrashThePage() throws Exception {
		ActivityBookCategory page = Robolectric.buildActivity(ActivityBookCategory.class,
				new Intent(app, ActivityBookCategory.class).putExtra("book_id", 1)).setup().get();
		WebView wv = (WebView) page.findViewById(R.id.wv_category);
		// The edge case is author_id as JSON null and an empty size. The only check is that the
		// page does not finish.
		call(wv, "giveBookData", "{\"book\":{\"id\":\"102\",\"cate_id\":\"1\",\"cate_name\":\"都市\",\"author_id\":null,"
				+ "\"author_name\":\"佚名\",\"title\":\"无名集\",\"aldavel_cover\":\"\",\"intro\":\"\",\"full\":\"1\","
				+ "\"push_time\":\"2013-05-20\",\"size\":\"\",\"from\":\"鱼阅原创\",\"chapters\":\"3\"}}");
		// There is no observable result to wait on, so the queue is drained once before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.isFinishing());
	}
}
