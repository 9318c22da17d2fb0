package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.bean.HistoryBookBean;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.HistoryBookDao;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application, SharedPreferences and the database the DAOs and the
 * activity share.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityManageBookTest {

	private static final String UID = "1001";

	@Before
	public void setUp() {
		Wait.freshDatabase();
	}

	@Test
	public void deletesTheChosenBooksWithTheirHistory() {
		Application app = RuntimeEnvironment.getApplication();
		// Sets the current user before the activity is built, so the grid lists UID's books.
		app.getSharedPreferences("book_setting", Context.MODE_PRIVATE).edit().putString("user_id", UID)
				.putString("username", "13800000001").putString("password", "123456").commit();
		BookBeanDao bookDao = new BookBeanDao(app);
		HistoryBookDao hisDao = new HistoryBookDao(app);
		for (int bookId : new int[] { 101, 175, 18 }) {
			BookBean bean = new BookBean();
			bean.setBook_id(bookId);
			bean.setTitle("b" + bookId);
			bean.setIs_read(1);
			bean.setUser_id(UID);
			bookDao.savaBookByUser(bean);
			HistoryBookBean history = new HistoryBookBean();
			history.setBook_id(bookId);
			history.setUser_id(UID);
			hisDao.addToHistory(history);
		}
		ActivityManageBook manage = Robolectric.buildActivity(ActivityManageBook.class).setup().get();
		GridView grid = (GridView) manage.findViewById(R.id.gr_manage);
		// performItemClick needs a view for each position, so the views come straight from the
		// adapter.
		View[] items = new View[3];
		for (int i = 0; i < items.length; i++) {
			items[i] = grid.getAdapter().getView(i, null, grid);
		}
		// Positions index the prebuilt views. Item 1 is chosen and then unchosen, so only
		// positions 0 and 2 stay chosen.
		for (int position : new int[] { 0, 2, 1, 1 }) { // 第二本选上又取消
			grid.performItemClick(items[position], position, position);
		}
		// The kept book is read from the grid's position 1 because the grid sets its own order,
		// which need not be the insert order 101, 175, 18.
		int keep = ((BookBean) grid.getAdapter().getItem(1)).getBook_id();
		manage.findViewById(R.id.btn_delete_choice).performClick();

		ArrayList<BookBean> left = bookDao.findAllOrderByName(UID);
		assertEquals(1, left.size());
		assertEquals(keep, left.get(0).getBook_id());
		// History rows go with their books: three were saved and one is left.
		assertEquals(1, hisDao.queryAll(UID).size());
		assertEquals("cn.aldavel.android.bookdbchange.action", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(manage.isFinishing());
	}
}
