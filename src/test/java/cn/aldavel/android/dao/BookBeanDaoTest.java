package cn.aldavel.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.BookBean;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookBeanDaoTest {

	private BookBeanDao dao;

	@Before
	public void setUp() {
		Wait.freshDatabase();
		dao = new BookBeanDao(RuntimeEnvironment.getApplication());
	}

	/**
	 * Sleeps 5 ms so each saved row gets a different save time, which the read-time order depends
	 * on. Every book has 30 chapters.
	 */
	private BookBean book(int bookId, String title, String userId, int isRead) throws InterruptedException {
		Thread.sleep(5); // 保存时间各不相同
		BookBean bean = new BookBean();
		bean.setBook_id(bookId);
		bean.setTitle(title);
		bean.setUser_id(userId);
		bean.setIs_read(isRead);
		bean.setChapter_count(30);
		dao.savaBookByUser(bean);
		return bean;
	}

	private static String titles(ArrayList<BookBean> books) {
		StringBuilder s = new StringBuilder();
		for (BookBean b : books) {
			s.append(b.getTitle());
		}
		return s.toString();
	}

	@Test
	public void shelfHoldsTheUsersShelvedBooksInBothOrders() throws Exception {
		// Only this user's books with is_read 1 are on the shelf. C is excluded because is_read is
		// 0, and D because it belongs to another user.
		book(1, "B", "u1", 1);
		book(2, "A", "u1", 1);
		book(3, "C", "u1", 0); // 只看过详情
		book(4, "D", "u2", 1);
		// Newest first: A was saved after B, so the order is "AB".
		assertEquals("AB", titles(dao.findAllOrderByReadTime("u1")));
		assertEquals("AB", titles(dao.findAllOrderByName("u1")));

		dao.updateBookReadState(3, "u1", 1); // 加入书架
		assertEquals(1, dao.isBookAtShelf("u1", 3));
		// C now leads the read-time order, so shelving a book also refreshes its read time. The
		// name order stays alphabetical.
		assertEquals("CAB", titles(dao.findAllOrderByReadTime("u1")));
		assertEquals("ABC", titles(dao.findAllOrderByName("u1")));
	}

	@Test
	public void savingAgainUpdatesTheBookButKeepsItOnTheShelf() throws Exception {
		book(1, "old", "u1", 1);
		// Saving the same book and user again with is_read 0 replaces the title, but the book
		// stays on the shelf.
		book(1, "new", "u1", 0); // 详情页再次保存书籍信息
		assertEquals("new", titles(dao.findAllOrderByName("u1")));
		assertEquals(30, dao.selectChapterCount(1, "u1"));
	}

	@Test
	public void deleteByUserAndBookOrByBookForAllUsers() throws Exception {
		book(256, "x", "u1", 1);
		book(256, "y", "u2", 1);
		book(7, "z", "u1", 1);
		// The two-argument delete removes one user's copy. The one-argument delete removes the
		// book for all users and leaves other books alone.
		dao.deleteOneBook(256, "u1");
		assertNull(dao.findOne(256, "u1"));
		assertEquals("y", dao.findOne(256, "u2").getTitle());
		dao.deleteOneBook(256);
		assertNull(dao.findOne(256, "u2"));
		assertEquals("z", dao.findOne(7, "u1").getTitle());
	}
}
