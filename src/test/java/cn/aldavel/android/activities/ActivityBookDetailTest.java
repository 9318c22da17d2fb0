package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.aldavel.android.BookUser;
import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.UserBuyDao;

import com.alipay.android.app.sdk.AliPay;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityBookDetailTest {

	/**
	 * Id, username and password, in the order BookUser.login and BookUser.balance take them.
	 */
	private static final String[] USER_1001 = { "1001", "13800000001", "123456" };

	private Application app;
	private WebView webView;
	private Object bridge;

	@Before
	public void setUp() throws Exception {
		Wait.freshDatabase();
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// Must run before open(), so the wall's download client binds to this test's service.
		Wait.adService(); // 页面里的积分墙广告会绑定下载服务
	}

	@After
	public void tearDown() throws Exception {
		// Reset so a test that paid does not leave later tests paying too.
		AliPay.setPaid(false);
		Wait.releaseAdClient();
	}

	/** 以 user 打开书 bid 的详情页（书城的链接就是这样打开它的） */
	private void open(String[] user, int bid) {
		// Logged in before the activity is built, so the page it loads is for this user.
		BookUser.login(app, user);
		ActivityBookDetail detail = Robolectric.buildActivity(ActivityBookDetail.class,
				new Intent(app, ActivityBookDetail.class).putExtra("book_id", bid)).setup().get();
		webView = (WebView) detail.findViewById(R.id.wv_detail);
		bridge = shadowOf(webView).getJavascriptInterface("bridge");
	}

	/** 像网页的 JS 那样调用桥上的方法，再让主线程处理投递的任务 */
	private void call(String method, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		// getMethod matches only methods with exactly args.length String parameters.
		Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		// The cast spreads the array as the arguments instead of passing it as one argument.
		m.invoke(bridge, (Object[]) args);
		// An always-true condition drains the main queue once, so posted work is done before
		// returning.
		Wait.until(method, () -> true);
	}

	/** 详情页载入后网页送来的书籍数据 */
	private void giveBook(int bid) throws Exception {
		// cate_id is the string "null", not JSON null. bid fills the book id.
		call("giveBookData", "{\"book\":{\"id\":\"" + bid + "\",\"cate_id\":\"null\",\"cate_name\":\"武侠\",\"author_id\":\"7\","
				+ "\"author_name\":\"林岚\",\"title\":\"青石镇旧事\",\"aldavel_cover\":\"\",\"intro\":\"\",\"full\":\"1\","
				+ "\"push_time\":\"2013-06-01\",\"size\":\"1200\",\"from\":\"鱼阅\",\"chapters\":\"5\"}}");
	}

	private Intent nextStarted() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Every caller expects the reader to start. If nothing started, this throws
		// NullPointerException.
		assertEquals(ActivityReadBook.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void giveBookDataSavesTheBook() throws Exception {
		open(USER_1001, 101);
		giveBook(101);
		BookBean book = new BookBeanDao(app).findOne(101, "1001");
		assertEquals("青石镇旧事", book.getTitle());
		assertEquals(1, book.getFull());
		assertEquals(5, book.getChapter_count());
	}

	@Test
	public void addBookToShelfPutsItOnTheShelf() throws Exception {
		open(USER_1001, 101);
		giveBook(101);
		call("addBookToShelf", "101");
		assertEquals(1, new BookBeanDao(app).isBookAtShelf("1001", 101));
		assertEquals("cn.aldavel.android.bookdbchange.action", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void pageIsToldShelfStateAndCurrentChapter() throws Exception {
		BookBean book = new BookBean();
		book.setBook_id(101);
		book.setUser_id("1001");
		book.setIs_read(1); // 在书架上
		book.setChapter(2); // 读到第 3 章
		new BookBeanDao(app).savaBookByUser(book);
		open(USER_1001, 101);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The saved chapter 2 is reported as '3'. The second value stays '0' until the reader
		// reports end_order. After end_order 4 it becomes change_state('3','4').
		String[][] pages = { { "http://api.bookstore.example/book/detail/?id=101", "javascript:showBookToShelf(1)" },
				{ "http://api.bookstore.example/book/chapterList/?bid=101", "javascript:change_state('3','0')" } };
		for (String[] page : pages) {
			client.onPageStarted(webView, page[0], null);
			client.onPageFinished(webView, page[0]);
			assertEquals(page[1], shadowOf(webView).getLastLoadedUrl());
			shadowOf(webView).pushEntryToHistory(page[0]); // javascript: 链接不换页，网页仍是这一页
		}
		// 阅读器读到第 4 章后回来
		app.sendBroadcast(new Intent("cn.aldavel.android.bookdbchange.action").putExtra("end_order", 4));
		// Drains the queue once, so the registered receiver handles the broadcast.
		Wait.until("reader's broadcast", () -> true);
		assertEquals("javascript:change_state('3','4')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void linkToAnotherHostGetsNoCredentials() throws Exception {
		open(USER_1001, 101);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String detail = shadowOf(webView).getLastLoadedUrl();
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.example.com/news/1"));
		assertEquals(detail, shadowOf(webView).getLastLoadedUrl()); // 不带登录参数载入外站
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.example.com/news/1"), view.getData());
		// The same host is also overridden, but it is reloaded with login parameters appended:
		// "...?bid=101&username=...".
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://api.bookstore.example/book/chapterList/?bid=101"));
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://api.bookstore.example/book/chapterList/?bid=101&username="));
	}

	@Test
	public void pageStartedTwiceLeavesNoTimerRunning() throws Exception {
		open(USER_1001, 101);
		Wait.pageStartedTwiceLeavesNoTimer(webView, "http://api.bookstore.example/book/detail/?id=101");
	}

	@Test
	public void startReadingOpensTheReader() throws Exception {
		open(USER_1001, 101);
		giveBook(101);
		call("startReading", "101");
		assertEquals(101, nextStarted().getIntExtra("book_id", -1));
	}

	@Test
	public void readFromChapterOpensThatChapter() throws Exception {
		open(USER_1001, 101);
		call("readFromChapter", "101", "3");
		// The page sends chapter numbers counting from 1, and the reader gets them counting from
		// 0: "3" becomes 2 and "4" becomes 3.
		assertEquals(2, nextStarted().getIntExtra("chapter", -1));
		call("readFromChapter", "101", "4"); // 目录上从第 3 章换到第 4 章
		assertEquals("javascript:change_state('3','4')", shadowOf(webView).getLastLoadedUrl());
		assertEquals(3, nextStarted().getIntExtra("chapter", -1));
	}

	/** 新用户在书 bid 上经桥调用 method 买下章节 cids，余额少 cost */
	private void assertBuys(int bid, int cost, String cids, String method, String... args) throws Exception {
		// A new user for each purchase, so earlier purchases and balance changes do not carry
		// over.
		final String[] user = BookUser.register();
		int before = BookUser.balance(user);
		open(user, bid);
		call(method, args);
		final UserBuyDao dao = new UserBuyDao(app);
		// The purchase is stored only after the server answers, so the test waits until the row is
		// non-empty.
		Wait.until("purchase saved", () -> !dao.findBuyDetail(user[0], bid).isEmpty());
		// Chapter ids come back comma-joined. An empty string means nothing was bought, as at the
		// "" check below.
		assertEquals(cids, dao.findBuyDetail(user[0], bid));
		assertEquals(before - cost, BookUser.balance(user));
		assertEquals(bid, nextStarted().getIntExtra("book_id", -1));
	}

	@Test
	public void buyOneChapterOfFinishedBook() throws Exception {
		// Chapter 10104 of book 101 costs 10.
		assertBuys(101, 10, "10104", "buyFullChapter", "101", "10104", "0", "4");
	}

	@Test
	public void buyWholeFinishedBook() throws Exception {
		assertBuys(202, 12, "20203,20204", "buyFullAll", "202");
	}

	@Test
	public void buyRestOfFinishedBook() throws Exception {
		// The rest of book 101 is chapters 10104 and 10105, 20 in all, which is 10 each.
		assertBuys(101, 20, "10104,10105", "buyFullSurplus", "101");
	}

	@Test
	public void buyOneChapterOfSerialBook() throws Exception {
		assertBuys(175, 12, "17504", "buySerialChapter", "175", "17504", "1", "4");
	}

	@Test
	public void buyNChaptersOfSerialBook() throws Exception {
		assertBuys(201, 20, "20103,20104", "buySerialNum", "201", "20103", "2", "3");
	}

	@Test
	public void buyWithTooSmallBalanceShowsServerMessage() throws Exception {
		// Balance 5 is below the 10 that chapter 10104 cost above. The server's refusal message
		// must be shown as a toast.
		open(new String[] { "1002", "13800000002", "654321" }, 101); // 余额 5
		call("buyFullChapter", "101", "10105", "0", "5");
		Wait.until("message", () -> "余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", new UserBuyDao(app).findBuyDetail("1002", 101));
	}

	@Test
	public void unpaidOrderLeavesBalance() throws Exception {
		int before = BookUser.balance(USER_1001);
		open(USER_1001, 101);
		call("getOrder", "1");
		Wait.until("order", () -> "订单已生成".equals(ShadowToast.getTextOfLatestToast()));
		// Matches on the thread's class name, not its thread name. It waits until no thread
		// subclass declared in ActivityBookDetail is alive.
		Wait.until("alipay answer", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(ActivityBookDetail.class.getName())));
		// Drains once more, so the answer posted back to the main thread is handled before
		// broadcasts are counted.
		Wait.until("answer handled", () -> true);
		// An unpaid order sends no broadcast at all.
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
		AliPay.setPaid(true); // 对照：付了款才刷新余额
		call("getOrder", "1");
		Wait.until("paid", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals("activity_login_reload", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Even the paid order leaves the stub balance unchanged. Only the reload broadcast
		// differs.
		assertEquals(before, BookUser.balance(USER_1001));
	}
}
