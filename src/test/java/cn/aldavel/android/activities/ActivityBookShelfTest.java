package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.bean.BookMark;
import cn.aldavel.android.bean.HistoryBookBean;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.BookMarkDao;
import cn.aldavel.android.dao.HistoryBookDao;
import cn.aldavel.android.databases.DbHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.BookServer;
import server.StubServer;

/** 书架：注册过的用户（user 1001，如 ActivityWelcome 存下的）打开书架，第一次放上 buildBData.txt 的书（101、175、18） */
@RunWith(RobolectricTestRunner.class)
public class ActivityBookShelfTest {

	private static final String UID = "1001";
	private Application app;
	private BookBeanDao bookDao;
	private ActivityBookShelf shelf;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Wait.freshDatabase();
		app = RuntimeEnvironment.getApplication();
		// Stored credentials make this a registered user, so the first open seeds books 101, 175
		// and 18.
		app.getSharedPreferences("book_setting", Context.MODE_PRIVATE).edit().putString("user_id", UID)
				.putString("username", "13800000001").putString("password", "123456").commit();
		bookDao = new BookBeanDao(app);
	}

	private void start() {
		shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
		grid = (GridView) shelf.findViewById(R.id.grid);
	}

	/** 网格里的书号，末尾的“添加书籍”格写作 + */
	private String ids() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			BookBean bean = (BookBean) grid.getAdapter().getItem(i);
			// A null item is the "add book" cell. Each book id is followed by a space, so "18 101
			// 175 +" means three books and then the cell.
			s.append(bean == null ? "+" : bean.getBook_id() + " ");
		}
		return s.toString();
	}

	private int position(int bookId) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			BookBean bean = (BookBean) grid.getAdapter().getItem(i);
			if (bean != null && bean.getBook_id() == bookId) {
				return i;
			}
		}
		throw new AssertionError("book " + bookId + " not on the shelf: " + ids());
	}

	private View item(int position) {
		// A null convertView gives a new view built from the adapter's current state, not the one
		// on screen.
		return grid.getAdapter().getView(position, null, grid);
	}

	private void tap(int position) {
		grid.performItemClick(item(position), position, position);
	}

	private void longPressMenu(int bookId, int choice) {
		int position = position(bookId);
		// Calls the listener directly. The position is passed as both position and id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, item(position), position, position);
		// The long-press menu is a popup window, so its latest content view holds the choices.
		popup().findViewById(choice).performClick();
	}

	private View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	private Intent nextStarted() {
		return shadowOf(shelf).getNextStartedActivity();
	}

	@Test
	public void seededBooksByReadTimeThenByNameAfterTheSortChoice() throws Exception {
		start();
		// 读过的书更新阅读时间并发出 bookdbchange（阅读页做的）
		long[] times = { 2000, 1000, 3000 };
		int[] books = { 101, 175, 18 };
		for (int i = 0; i < books.length; i++) {
			BookBean bean = bookDao.findOne(books[i], UID);
			bean.setRead_time(times[i]);
			DbHelper.getDbUtils(app).update(bean, "read_time");
		}
		app.sendBroadcast(new Intent("cn.aldavel.android.bookdbchange.action"));
		// The shelf reloads only on the broadcast, so the test waits for the new order.
		Wait.until("reload", () -> ids().equals("18 101 175 +"));

		shelf.findViewById(R.id.iv_pop).performClick();
		popup().findViewById(R.id.tv_book_sort).performClick();
		popup().findViewById(R.id.rl_book_name).performClick();
		assertEquals("18 175 101 +", ids()); // 山居笔记、星河远航、青石镇旧事
		// The chosen sort is kept in book_setting under bookSort.
		assertEquals("bookName", app.getSharedPreferences("book_setting", Context.MODE_PRIVATE).getString("bookSort", ""));
	}

	@Test
	public void bannerFromTheServerOpensTheTopicItNames() {
		start();
		View banner = shelf.findViewById(R.id.rl_broadcast);
		// The banner arrives from the server in the background.
		Wait.until("banner", () -> banner.getVisibility() == View.VISIBLE);
		assertEquals("夏日书单上线，好书免费读", ((TextView) shelf.findViewById(R.id.tv_broadcast)).getText().toString());
		banner.performClick();
		Intent intent = nextStarted();
		assertEquals(ActivityBookSpecial.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("book_id", -1));
		assertTrue(intent.getBooleanExtra("special_shelf", false));
	}

	@Test
	public void noBannerOnTheServerLeavesTheBannerHidden() throws Exception {
		StubServer stub = StubServer.start();
		// 现在没有横幅：id、type 为 null
		stub.register(exchange -> StubServer.send(exchange, 200, "{\"id\":null,\"advertisement\":\"\",\"type\":null}"),
				"api.bookapp.example");
		try {
			start();
			// Collects the HttpUtils threads alive after start(), which includes its requests.
			Set<Thread> requests = new HashSet<Thread>();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("HttpUtils")) {
					requests.add(thread);
				}
			}
			Wait.until("answers", () -> requests.stream().noneMatch(Thread::isAlive));
			// Once the threads end, one drain applies the answers they posted.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, shelf.findViewById(R.id.rl_broadcast).getVisibility());
		} finally {
			BookServer.register(stub);
		}
	}

	@Test
	public void onlyBooksWithNewChaptersOnTheServerAreFlagged() {
		BookBean serial = new BookBean(); // 连载中，加入书架时 3 章，书城现在 5 章
		serial.setBook_id(201);
		serial.setChapter_count(3);
		serial.setIs_read(1);
		serial.setUser_id(UID);
		bookDao.savaBookByUser(serial);
		BookBean local = new BookBean(); // 书号 20 是 201 的一部分
		local.setBook_id(20);
		local.setFull(1);
		local.setIs_read(1);
		local.setUser_id(UID);
		bookDao.savaBookByUser(local);
		start();
		// Book 201 saved 3 chapters and the server has 5, so it is flagged. Book 20 shares a
		// prefix with 201 and must not be flagged.
		Wait.until("flag on 201", () -> item(position(201)).findViewById(R.id.iv_has_update).getVisibility() == View.VISIBLE);
		for (int bookId : new int[] { 20, 101, 175, 18 }) {
			assertEquals("book " + bookId, View.GONE, item(position(bookId)).findViewById(R.id.iv_has_update).getVisibility());
		}
	}

	@Test
	public void tappingABookReadsItAtItsSavedChapter() throws Exception {
		start();
		BookBean bean = bookDao.findOne(18, UID);
		bean.setChapter(2); // 读到第三章
		DbHelper.getDbUtils(app).update(bean, "chapter");
		tap(position(18));
		Intent intent = nextStarted();
		assertEquals(ActivityReadBook.class.getName(), intent.getComponent().getClassName());
		// Builds the reader from the exact intent the shelf started.
		Robolectric.buildActivity(ActivityReadBook.class, intent).setup();
		File dir = new File(Environment.getExternalStorageDirectory(), "aldavel/18");
		// The cache file name is the book id plus a two-digit chapter number. The third chapter of
		// book 18 is 1803.txt, and 1801 is never fetched.
		Wait.until("third chapter", () -> new File(dir, "1803.txt").exists()); // 阅读页从书城取来打开的章节
		assertFalse(new File(dir, "1801.txt").exists());
	}

	@Test
	public void longPressMenuOpensIntroDirectoryAndMarks() {
		start();
		longPressMenu(175, R.id.rl_book_intro);
		Intent intent = nextStarted();
		assertEquals(ActivityBookDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals(175, intent.getIntExtra("book_id", -1));
		for (int tab = 0; tab < 2; tab++) {
			longPressMenu(175, tab == 0 ? R.id.rl_book_directory : R.id.rl_book_mark);
			intent = nextStarted();
			assertEquals(ActivityDM.class.getName(), intent.getComponent().getClassName());
			assertEquals(175, intent.getIntExtra("book_id", -1));
			// Tab 0 is the directory and tab 1 is the bookmarks.
			assertEquals(tab, intent.getIntExtra("tab", -1));
		}
	}

	@Test
	public void longPressDeleteRemovesTheBookWithItsMarksHistoryAndCache() throws Exception {
		start();
		BookMark mark = new BookMark();
		mark.setBook_id(175);
		mark.setUser_id(UID);
		DbHelper.getDbUtils(app).save(mark);
		HistoryBookBean history = new HistoryBookBean();
		history.setBook_id(175);
		history.setUser_id(UID);
		new HistoryBookDao(app).addToHistory(history);
		// The whole aldavel/175 directory is expected to go, not just this file.
		File cache = new File(Environment.getExternalStorageDirectory(), "aldavel/175/17501.txt");
		cache.getParentFile().mkdirs();
		assertTrue(cache.createNewFile());

		longPressMenu(175, R.id.rl_delete_book);
		assertNull(bookDao.findOne(175, UID));
		assertTrue(new BookMarkDao(app).queryAll(175, UID).isEmpty());
		assertTrue(new HistoryBookDao(app).queryAll(UID).isEmpty()); // 阅读历史不再指向没有了的书
		assertFalse(cache.getParentFile().exists());
		assertFalse(ids().contains("175"));
	}

	@Test
	public void manageModeDeletesTheChosenBooks() {
		start();
		shelf.findViewById(R.id.iv_pop).performClick();
		popup().findViewById(R.id.tv_manage_shelf).performClick();
		// Positions 0 and 1 are chosen. The book at position 2 is the one kept.
		int keep = ((BookBean) grid.getAdapter().getItem(2)).getBook_id();
		tap(0);
		tap(1);
		shelf.findViewById(R.id.btn_delete_choice).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Three seeded books minus the two chosen leaves 1.
		assertEquals(1, bookDao.findAllOrderByReadTime(UID).size());
		assertEquals(keep + " +", ids());
	}

	@Test
	public void bookChangeDuringManageModeReloadsTheManageList() {
		start();
		shelf.findViewById(R.id.iv_pop).performClick();
		popup().findViewById(R.id.tv_manage_shelf).performClick();
		app.sendBroadcast(new Intent("cn.aldavel.android.bookdbchange.action")); // 如书城里又加了一本书
		shadowOf(Looper.getMainLooper()).idle();
		// A reload in manage mode has no "add book" cell, and the checkboxes stay shown.
		assertFalse(ids().endsWith("+"));
		assertEquals(View.VISIBLE, item(0).findViewById(R.id.cb_choice).getVisibility());
	}

	@Test
	public void cancellingTheDeleteStaysInManageModeUntilBack() {
		start();
		shelf.findViewById(R.id.iv_pop).performClick();
		popup().findViewById(R.id.tv_manage_shelf).performClick();
		assertEquals(View.GONE, shelf.findViewById(R.id.tv_pop).getVisibility()); // 菜单按钮上的字随按钮藏起
		tap(0);
		shelf.findViewById(R.id.btn_delete_choice).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
		tap(grid.getAdapter().getCount() - 1); // 最后一本书：勾上它，不去书城
		// Two chosen: position 0 and the last book.
		assertEquals("删除所选(2)", ((TextView) shelf.findViewById(R.id.btn_delete_choice)).getText().toString());
		assertNull(nextStarted());
		// No toCity broadcast, since no "add book" cell was tapped.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		shelf.onBackPressed();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.iv_pop).getVisibility());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.tv_pop).getVisibility());
		// The "add book" cell returns after leaving manage mode.
		assertTrue(ids().endsWith("+"));
		// Cancelling the dialog deleted nothing.
		assertEquals(3, bookDao.findAllOrderByReadTime(UID).size());
	}

	@Test
	public void addBookCellGoesToTheCityTab() {
		start();
		assertEquals("添加书籍", ((TextView) item(grid.getAdapter().getCount() - 1).findViewById(R.id.tv_bookname)).getText().toString());
		tap(grid.getAdapter().getCount() - 1);
		// Tapping the cell sends a toCity broadcast instead of starting an activity.
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("cn.aldavel.android.toCity", last.getAction());
	}
}
