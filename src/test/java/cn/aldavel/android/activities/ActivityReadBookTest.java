package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldavel.android.BookUser;
import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.bean.ChapterBean;
import cn.aldavel.android.bean.HistoryBookBean;
import cn.aldavel.android.bean.UserBuy;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.BookMarkDao;
import cn.aldavel.android.dao.ChapterBeanDao;
import cn.aldavel.android.dao.HistoryBookDao;
import cn.aldavel.android.dao.UserBuyDao;
import cn.aldavel.android.page.BookPageFactory;
import cn.aldavel.android.utils.FileUtil;

import com.alipay.android.app.sdk.AliPay;
import com.jalvatia.ads.OfferWallAd;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * 阅读内置的书 175（书城服务器数据里的"星河远航"：前三章免费，第四章 17504 付费），读者是服务器上新注册的用户。
 * 四章的文件由测试写在 books.zip 解压的位置 <sdcard>/aldavel/175/<章节 id>.txt。
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityReadBookTest {

	private Application app;
	private String[] user;
	private String userId;
	/**
	 * Every pay page opened is kept so that releaseAds can destroy its ad.
	 */
	private List<ActivityPayChapter> payPages = new ArrayList<ActivityPayChapter>();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Wait.freshDatabase();
		app = RuntimeEnvironment.getApplication();
		Wait.adService(); // 订购页构造广告时绑定下载服务
		user = BookUser.register(); // 服务器上的新用户，没买过什么
		BookUser.login(app, user);
		userId = user[0];
		BookBean book = new BookBean();
		book.setBook_id(175);
		book.setUser_id(userId);
		book.setTitle("星河远航");
		book.setCover("http://api.bookapp.example/cover/175.png");
		book.setChapter_count(4);
		new BookBeanDao(app).savaBookByUser(book);
		StringBuilder first = new StringBuilder();
		// Forty lines make chapter one longer than a page, so a tap on the right turns within it
		// and the progress moves past 0.
		for (int i = 1; i <= 40; i++) { // 第一章有好几页
			first.append("第一章第").append(i).append("行\r\n");
		}
		String[] texts = { first.toString(), "第二章 故障\r\n生态舱的灯熄灭了。\r\n", "第三章 信号\r\n一串重复的质数。\r\n",
				"第四章 光\r\n那颗星终于亮了。\r\n" };
		ArrayList<ChapterBean> chapters = new ArrayList<ChapterBean>();
		for (int i = 0; i < 4; i++) {
			ChapterBean chapter = new ChapterBean();
			chapter.setBook_id(175);
			// Ids run from 17501 to 17504 with order 1 to 4. Only i = 3 (chapter 17504) is not
			// free.
			chapter.setChapter_id(17501 + i);
			chapter.setCaption("第" + (i + 1) + "章");
			chapter.setOrder(i + 1);
			chapter.setFree(i < 3 ? 1 : 0);
			chapters.add(chapter);
			// Files go where the reader looks for them: <external storage>/aldavel/175/<chapter
			// id>.txt.
			File file = new File(Environment.getExternalStorageDirectory(), "aldavel/175/" + (17501 + i) + ".txt");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// Written in UTF-8. chapterFilesInGbkAndUtf16AreRead overwrites two of these files in
			// other charsets.
			out.write(texts[i].getBytes("UTF-8"));
			out.close();
		}
		new ChapterBeanDao(app).saveChapter(chapters);
	}

	/** 订购页的广告从不释放（下载服务的连接是进程里共用的静态状态）：测试完替它释放，不影响之后的测试 */
	@After
	public void releaseAds() throws Exception {
		// offerAd is private, so it is read by reflection.
		Field offerAd = ActivityPayChapter.class.getDeclaredField("offerAd");
		offerAd.setAccessible(true);
		for (ActivityPayChapter page : payPages) {
			((OfferWallAd) offerAd.get(page)).destroy();
		}
	}

	private ActivityPayChapter openPayPage(Intent intent) {
		ActivityPayChapter page = Robolectric.buildActivity(ActivityPayChapter.class, intent).setup().get();
		payPages.add(page);
		return page;
	}

	private Intent read(int chapter) {
		// The "chapter" extra counts from 0: read(1) opens the second chapter, which begins with
		// "第二章 故障".
		return new Intent(app, ActivityReadBook.class).putExtra("book_id", 175).putExtra("chapter", chapter);
	}

	private static BookPageFactory factory(ActivityReadBook reader) {
		try {
			// pageFactory is private. A missing field becomes an AssertionError, so the test fails
			// rather than skipping the check.
			Field field = ActivityReadBook.class.getDeclaredField("pageFactory");
			field.setAccessible(true);
			return (BookPageFactory) field.get(reader);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** 点一下页面：x、y 为屏幕宽高的比例 */
	private void tap(ActivityReadBook reader, float x, float y) {
		View page = factory(reader).getView();
		// Fractions become pixels. For example, 0.9 on a screen 480 pixels wide gives x = 432.
		x *= app.getResources().getDisplayMetrics().widthPixels;
		y *= app.getResources().getDisplayMetrics().heightPixels;
		// DOWN and UP come at the same point and the same time, with no movement between them.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private String firstLine(ActivityReadBook reader) {
		return factory(reader).getFirstLineText();
	}

	@Test
	public void opensTheAskedChapterAndTurnsIntoTheNextAndBack() throws Exception {
		ActivityReadBook reader = Robolectric.buildActivity(ActivityReadBook.class, read(1)).setup().get();
		assertEquals("第二章 故障", firstLine(reader));
		tap(reader, 0.9f, 0.9f); // 章末再往后翻
		assertEquals("第三章 信号", firstLine(reader));
		tap(reader, 0.1f, 0.9f); // 章首再往前翻
		assertEquals("第二章 故障", firstLine(reader));
	}

	@Test
	public void chapterFilesInGbkAndUtf16AreRead() throws Exception {
		String[] charsets = { "GBK", "UTF-16LE" };
		for (int i = 0; i < 2; i++) {
			// Overwrites chapters 17502 and 17503. Java's "UTF-16LE" writes no byte order mark, so
			// the reader must still get "第3章" from the bare bytes.
			FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "aldavel/175/" + (17502 + i) + ".txt"));
			out.write(("第" + (i + 2) + "章\r\n正文\r\n").getBytes(charsets[i]));
			out.close();
		}
		ActivityReadBook reader = Robolectric.buildActivity(ActivityReadBook.class, read(1)).setup().get();
		assertEquals("第2章", firstLine(reader));
		tap(reader, 0.9f, 0.9f);
		assertEquals("第3章", firstLine(reader));
	}

	@Test
	public void bookmarkFromTheMenuReopensThatPlaceFromTheMarkTab() throws Exception {
		ActivityReadBook reader = Robolectric.buildActivity(ActivityReadBook.class, read(0)).setup().get();
		tap(reader, 0.9f, 0.9f); // 第一章第二页
		String line = firstLine(reader);
		// The progress must be above 0, so reopening the bookmark cannot pass just by landing on
		// the chapter start.
		int place = factory(reader).getProgress();
		assertTrue(place > 0);
		tap(reader, 0.5f, 0.5f); // 中间：菜单
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.iv_mark).performClick();
		assertEquals(1, new BookMarkDao(app).queryAll(175, userId).size());

		Intent marks = new Intent(app, ActivityDM.class).putExtra("book_id", 175).putExtra("tab", ActivityDM.FRAGMENT_MARK);
		ActivityDM dm = Robolectric.buildActivity(ActivityDM.class, marks).setup().get();
		ListView lv_mark = (ListView) dm.findViewById(R.id.lv_mark);
		// A null view is passed, so the mark list may use only the position.
		lv_mark.performItemClick(null, 0, 0);
		// The mark tab starts the reader. That started intent is built here to check that the same
		// place comes back.
		ActivityReadBook again = Robolectric.buildActivity(ActivityReadBook.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(place, factory(again).getProgress());
		assertEquals(line, firstLine(again));
	}

	@Test
	public void directoryTabOpensTheTappedChapter() throws Exception {
		UserBuy buy = new UserBuy();
		buy.setUser_id(userId);
		buy.setBook_id(175);
		// The purchase list must be matched by whole chapter id, so chapter 4 still counts as
		// unbought.
		buy.setPay_detail("117504"); // 不是第四章 17504
		new UserBuyDao(app).addBuyData(buy);
		Intent directory = new Intent(app, ActivityDM.class).putExtra("book_id", 175).putExtra("tab", ActivityDM.FRAGMENT_DIRECTORY);
		ActivityDM dm = Robolectric.buildActivity(ActivityDM.class, directory).setup().get();
		ListView lv_directory = (ListView) dm.findViewById(R.id.lv_directory);
		// Position 3 is the fourth chapter, the paid one.
		assertEquals(View.VISIBLE, lv_directory.getAdapter().getView(3, null, lv_directory).findViewById(R.id.tv_vip).getVisibility());
		lv_directory.performItemClick(null, 2, 2);
		// Runs the finish and the start that the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dm.isFinishing());
		ActivityReadBook reader = Robolectric.buildActivity(ActivityReadBook.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("第三章 信号", firstLine(reader));
	}

	@Test
	public void leavingSavesHistoryAndShelfChapterAndHistoryCanBeCleared() throws Exception {
		ActivityController<ActivityReadBook> controller = Robolectric.buildActivity(ActivityReadBook.class, read(1)).setup();
		tap(controller.get(), 0.9f, 0.9f);
		// History and shelf data are written on the way out, so the whole pause, stop, destroy
		// chain is driven.
		controller.pause().stop().destroy();
		List<HistoryBookBean> history = new HistoryBookDao(app).queryAll(userId);
		assertEquals(1, history.size());
		// current_chapter counts from 0: reading started at 1 and one tap turned into the third
		// chapter, 17503.
		assertEquals(2, history.get(0).getCurrent_chapter());
		assertEquals(17503, history.get(0).getChapter_id());
		BookBeanDao bookDao = new BookBeanDao(app);
		assertEquals(2, bookDao.selectCurrentChapter(175, userId));
		assertEquals(1, bookDao.isBookAtShelf(userId, 175)); // 读过的书在书架上
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent change = broadcasts.get(broadcasts.size() - 1);
		assertEquals("cn.aldavel.android.bookdbchange.action", change.getAction());
		// end_order is the one-based order of that same third chapter, 3.
		assertEquals(3, change.getIntExtra("end_order", -1));
		assertTrue(change.getBooleanExtra("isAdd", false));

		ActivityReadHistory page = Robolectric.buildActivity(ActivityReadHistory.class).setup().get();
		ListView lv_history = (ListView) page.findViewById(R.id.lv_history);
		// The "clean all" row is a footer, so it is left out of the count.
		assertEquals(1, lv_history.getCount() - lv_history.getFooterViewsCount());
		lv_history.performItemClick(null, 0, 0); // 从读到的地方接着读
		ActivityReadBook again = Robolectric.buildActivity(ActivityReadBook.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("第三章 信号", firstLine(again));
		page.findViewById(R.id.btn_clean_all).performClick();
		Wait.until("history cleared", () -> lv_history.getCount() == lv_history.getFooterViewsCount());
		assertTrue(new HistoryBookDao(app).queryAll(userId).isEmpty());
	}

	/** 用户 uid 书架上的书 bookId 与它的一条阅读记录 */
	private void historyOf(String uid, int bookId, String title) {
		BookBean book = new BookBean();
		book.setBook_id(bookId);
		book.setUser_id(uid);
		book.setTitle(title);
		new BookBeanDao(app).savaBookByUser(book);
		HistoryBookBean history = new HistoryBookBean();
		history.setBook_id(bookId);
		history.setUser_id(uid);
		history.setChapter_name("第一章");
		new HistoryBookDao(app).addToHistory(history);
	}

	@Test
	public void historyFooterRowOpensNothingAndTheListFollowsUserChanges() throws Exception {
		historyOf(userId, 175, "星河远航");
		ActivityReadHistory page = Robolectric.buildActivity(ActivityReadHistory.class).setup().get();
		ListView lv_history = (ListView) page.findViewById(R.id.lv_history);
		View clean = page.findViewById(R.id.btn_clean_all);
		// With one history row, position 1 is the footer. Clicking it must start nothing.
		lv_history.performItemClick(null, 1, 0); // 点“清空”按钮那一行（按钮以外）
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		String[] other = BookUser.register(); // 换成另一个用户：列出他的记录
		historyOf(other[0], 18, "山居笔记");
		BookUser.login(app, other);
		// The page reloads for whichever user_id the preferences now hold.
		app.sendBroadcast(new Intent("cn.aldavel.android.change.user"));
		shadowOf(Looper.getMainLooper()).idle();
		View row = lv_history.getAdapter().getView(0, null, lv_history);
		assertEquals("山居笔记", ((TextView) row.findViewById(R.id.tv_book_name)).getText().toString());

		app.getSharedPreferences("book_setting", 0).edit().putString("user_id", "tempUserId").commit(); // 退出登录
		app.sendBroadcast(new Intent("cn.aldavel.android.change.user"));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the footer remains. The empty view shows and the clean button hides.
		assertEquals(lv_history.getFooterViewsCount(), lv_history.getCount());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_no_histroy).getVisibility());
		assertEquals(View.GONE, clean.getVisibility());
	}

	@Test
	public void unboughtChapterOpensThePayPageAndBuyingItThroughTheServerReadsIt() throws Exception {
		UserBuyDao buyDao = new UserBuyDao(app);
		UserBuy buy = new UserBuy();
		buy.setUser_id(userId);
		buy.setBook_id(175);
		buy.setPay_detail("117504"); // 含有 17504 这几个字，但不是这一章
		buyDao.addBuyData(buy);
		ActivityReadBook reader = Robolectric.buildActivity(ActivityReadBook.class, read(2)).setup().get();
		tap(reader, 0.9f, 0.9f);
		// The reader finishes itself when it hands over to the pay page.
		Wait.until("pay page", () -> reader.isFinishing());
		Intent pay = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityPayChapter.class.getName(), pay.getComponent().getClassName());
		// The pay page receives the chapter id 17504 and the zero-based position 3.
		assertEquals(17504, pay.getIntExtra("chapter_id", -1));
		assertEquals(3, pay.getIntExtra("chapter", -1));
		assertTrue(pay.getBooleanExtra("from_read", false));

		ActivityPayChapter payPage = openPayPage(pay);
		Object bridge = shadowOf((WebView) payPage.findViewById(R.id.wv_common)).getJavascriptInterface("bridge");
		Method buySerialChapter = bridge.getClass().getMethod("buySerialChapter", String.class, String.class, String.class, String.class);
		buySerialChapter.setAccessible(true);
		buySerialChapter.invoke(bridge, "175", "17504", "0", "4"); // 订购页上第 4 章
		// Wrapping the comma-separated list in commas matches whole ids only, so "117504" does not
		// count.
		Wait.until("purchase saved", () -> ("," + buyDao.findBuyDetail(userId, 175) + ",").contains(",17504,"));
		ActivityReadBook bought = Robolectric.buildActivity(ActivityReadBook.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("第四章 光", firstLine(bought));
	}

	/** 用户 1002（服务器上余额 5 书币）的书 bid 开着自动购买 */
	private String[] lowBalanceUser(int bid, int full) {
		// The balance of 5 is below the 12 that a chapter of book 175 costs in the test above.
		String[] poor = { "1002", "13800000002", "654321" };
		BookUser.login(app, poor);
		BookBean book = new BookBean();
		book.setBook_id(bid);
		book.setUser_id(poor[0]);
		book.setFull(full);
		new BookBeanDao(app).savaBookByUser(book);
		return poor;
	}

	private static void autoBuyOn(UserBuyDao buyDao, String uid) {
		UserBuy buy = new UserBuy(); // 订购页勾过“自动购买后续章节”
		buy.setUser_id(uid);
		buy.setBook_id(175);
		// Nothing bought yet; only auto_buy is set.
		buy.setPay_detail("");
		buy.setAuto_buy(1);
		buyDao.addBuyData(buy);
	}

	@Test
	public void autoBuyBuysTheNextVipChapterFromTheServerOrOpensThePayPageWhenRefused() throws Exception {
		UserBuyDao buyDao = new UserBuyDao(app);
		autoBuyOn(buyDao, userId);
		int before = BookUser.balance(user);
		ActivityReadBook reader = Robolectric.buildActivity(ActivityReadBook.class, read(2)).setup().get();
		tap(reader, 0.9f, 0.9f); // 翻进付费的第四章
		// This text differs from the local file for 17504, so it proves the chapter came from the
		// server.
		Wait.until("bought chapter from the server", () -> firstLine(reader).startsWith("那颗星终于亮到可以在白天看见"));
		// The server charged 12 for the chapter.
		assertEquals(before - 12, BookUser.balance(user));
		// The empty purchase detail becomes exactly the one bought id.
		assertEquals("17504", buyDao.findBuyDetail(userId, 175));
		assertFalse(reader.isFinishing());

		String[] poor = lowBalanceUser(175, 0);
		autoBuyOn(buyDao, poor[0]);
		// This user has 5, not 12, so auto-buy is refused and the reader goes to the pay page.
		// Neither the balance nor the detail changes.
		ActivityReadBook refused = Robolectric.buildActivity(ActivityReadBook.class, read(2)).setup().get();
		tap(refused, 0.9f, 0.9f);
		Wait.until("pay page", () -> refused.isFinishing());
		assertEquals(ActivityPayChapter.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(5, BookUser.balance(poor));
		assertEquals("", buyDao.findBuyDetail(poor[0], 175));
	}

	@Test
	public void refusedFinishedBookChapterShowsTheMessageAndClosesTheWait() throws Exception {
		lowBalanceUser(101, 1);
		Intent pay = new Intent(app, ActivityPayChapter.class).putExtra("book_id", 101).putExtra("chapter_id", 10105)
				.putExtra("chapter", 4).putExtra("from_read", true);
		ActivityPayChapter payPage = openPayPage(pay);
		Object bridge = shadowOf((WebView) payPage.findViewById(R.id.wv_common)).getJavascriptInterface("bridge");
		Method buyFullChapter = bridge.getClass().getMethod("buyFullChapter", String.class, String.class, String.class, String.class);
		buyFullChapter.setAccessible(true);
		buyFullChapter.invoke(bridge, "101", "10105", "0", "5");
		// The wait dialog shows synchronously, before the server answers. It must be dismissed
		// when the refusal arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // 购买中,请稍候...
		Wait.until("message", () -> "余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void storeBookGetsItsDirectoryAndChapterFromTheServerIntoTheBookCache() throws Exception {
		// No chapters of book 201 were set up locally, and no chapter extra is given.
		ActivityReadBook reader = Robolectric.buildActivity(ActivityReadBook.class,
				new Intent(app, ActivityReadBook.class).putExtra("book_id", 201)).setup().get();
		Wait.until("chapter text from the server", () -> factory(reader).getBookLength() > 0);
		assertTrue(firstLine(reader).startsWith("崔九在大理寺抄了十年卷宗"));
		// The directory fetched from the server is stored, with 20101 first.
		assertEquals(20101, new ChapterBeanDao(app).queryAll(201).get(0).getChapter_id());
		File cached = new File(Environment.getExternalStorageDirectory(), "aldavel/201/20101.txt");
		assertTrue(cached.exists());
		FileUtil.deltetCacheBook("201", app); // 删除书籍时清掉的正是这个目录
		assertFalse(cached.exists());
	}

	@Test
	public void alipayUnpaidAnswerChangesNothing() throws Exception {
		Intent pay = new Intent(app, ActivityPayChapter.class).putExtra("book_id", 175).putExtra("chapter_id", 17504)
				.putExtra("chapter", 3).putExtra("from_read", true);
		ActivityPayChapter payPage = openPayPage(pay);
		Object bridge = shadowOf((WebView) payPage.findViewById(R.id.wv_common)).getJavascriptInterface("bridge");
		Method mobilePay = bridge.getClass().getMethod("mobilePay", String.class, String.class, String.class, String.class);
		mobilePay.setAccessible(true);
		AliPay.setPaid(false);
		// Drains earlier work first, so the broadcast count taken next is a clean baseline.
		shadowOf(Looper.getMainLooper()).idle();
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		mobilePay.invoke(bridge, "YY1", "5.00", "550", userId);
		// Polls for up to 10 s until the payment thread posts to the main looper. A timeout still
		// falls through to the checks.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) { // 等支付线程把结果交给主线程
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size()); // 没有 activity_login_reload
		// An unpaid answer records no purchase.
		assertEquals("", new UserBuyDao(app).findBuyDetail(userId, 175));
	}
}
