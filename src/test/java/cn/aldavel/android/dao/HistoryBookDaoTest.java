package cn.aldavel.android.dao;

import static org.junit.Assert.assertEquals;

import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.HistoryBookBean;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryBookDaoTest {

	private HistoryBookDao dao;

	@Before
	public void setUp() {
		Wait.freshDatabase();
		dao = new HistoryBookDao(RuntimeEnvironment.getApplication());
	}

	private void read(int bookId, String userId, String chapter, long time) {
		HistoryBookBean bean = new HistoryBookBean();
		bean.setBook_id(bookId);
		bean.setUser_id(userId);
		bean.setChapter_name(chapter);
		bean.setTime(time);
		dao.addToHistory(bean);
	}

	@Test
	public void historyHoldsOneRowPerBookLatestFirstAtMostTen() {
		// Books 1 to 11 are read at 1 to 11 seconds.
		for (int i = 1; i <= 11; i++) {
			read(i, "u1", "c1", i * 1000L);
		}
		// Reading book 1 again updates its existing row, with the new chapter and time, instead of
		// adding a second row.
		read(1, "u1", "c9", 20000L); // 再读第 1 本：更新原记录
		read(2, "u2", "c1", 30000L);
		// At most ten are returned, latest first: 1, 11, 10 … 3. Book 2, the oldest, is dropped.
		// u2's row does not count toward u1's ten.
		ArrayList<HistoryBookBean> list = dao.queryAll("u1");
		assertEquals(10, list.size());
		assertEquals(1, list.get(0).getBook_id());
		assertEquals("c9", list.get(0).getChapter_name());
		assertEquals(11, list.get(1).getBook_id());
		assertEquals(3, list.get(9).getBook_id());

		dao.deleteHistoryRecordById(1, "u1");
		assertEquals(11, dao.queryAll("u1").get(0).getBook_id());
		// Clearing history only affects the given user.
		dao.deleteAllHistoryRecord("u1");
		assertEquals(0, dao.queryAll("u1").size());
		assertEquals(1, dao.queryAll("u2").size());
	}
}
