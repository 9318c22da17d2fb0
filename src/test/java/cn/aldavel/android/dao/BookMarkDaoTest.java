package cn.aldavel.android.dao;

import static org.junit.Assert.assertEquals;

import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.BookMark;
import cn.aldavel.android.databases.DbHelper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookMarkDaoTest {

	private BookMarkDao dao;

	@Before
	public void setUp() {
		Wait.freshDatabase();
		dao = new BookMarkDao(RuntimeEnvironment.getApplication());
	}

	/**
	 * Saves directly through DbHelper instead of BookMarkDao, so only the dao's queries and
	 * deletes are tested.
	 */
	private void mark(int bookId, String userId, String comment, long addTime) throws Exception {
		BookMark mark = new BookMark();
		mark.setBook_id(bookId);
		mark.setUser_id(userId);
		mark.setComment(comment);
		mark.setAddTime(addTime);
		DbHelper.getDbUtils(RuntimeEnvironment.getApplication()).save(mark);
	}

	@Test
	public void marksOfOneBookNewestFirstAndDeletedWithTheBook() throws Exception {
		mark(5, "u1", "old", 1000L);
		mark(5, "u1", "new", 2000L);
		mark(5, "u2", "other user", 3000L);
		mark(6, "u1", "other book", 4000L);
		// Only marks matching both book and user are returned, newest addTime first.
		ArrayList<BookMark> marks = dao.queryAll(5, "u1");
		assertEquals(2, marks.size());
		assertEquals("new", marks.get(0).getComment());

		// Deleting with a user removes only that user's marks. Deleting without a user removes the
		// book's marks for everyone and keeps other books' marks.
		dao.deleteMarkById(5, "u1");
		assertEquals(0, dao.queryAll(5, "u1").size());
		assertEquals(1, dao.queryAll(5, "u2").size());
		dao.deleteMarkById(5); // 所有用户
		assertEquals(0, dao.queryAll(5, "u2").size());
		assertEquals(1, dao.queryAll(6, "u1").size());
	}
}
