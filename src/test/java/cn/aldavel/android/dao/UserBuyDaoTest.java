package cn.aldavel.android.dao;

import static org.junit.Assert.assertEquals;

import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.UserBuy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserBuyDaoTest {

	private UserBuyDao dao;

	@Before
	public void setUp() {
		Wait.freshDatabase();
		dao = new UserBuyDao(RuntimeEnvironment.getApplication());
	}

	/**
	 * updateAndSaveBuyData both inserts new rows and merges into an existing row for the same user
	 * and book.
	 */
	private void buy(String userId, int bookId, String cids, int autoBuy) {
		UserBuy bean = new UserBuy();
		bean.setUser_id(userId);
		bean.setBook_id(bookId);
		bean.setPay_detail(cids);
		bean.setAuto_buy(autoBuy);
		dao.updateAndSaveBuyData(bean);
	}

	@Test
	public void purchasesAreKeptPerUserAndBook() {
		buy("u1", 5, "11,12", 1);
		buy("u2", 5, "13", 1);
		buy("u1", 5, "11,12,14", 1); // 同一本书再买：改写原记录
		// The result holds each chapter id once, and u2's purchase of the same book stays
		// separate.
		assertEquals("11,12,14", dao.findBuyDetail("u1", 5));
		assertEquals("13", dao.findBuyDetail("u2", 5));
		// A book with no purchases gives an empty string, not null.
		assertEquals("", dao.findBuyDetail("u1", 6));
	}

	@Test
	public void cancellingAutoBuyClearsItLocally() {
		buy("u1", 5, "11", 1);
		buy("u2", 5, "11", 1);
		// The auto-buy value is passed as the string "-1" and read back as the int -1, for this
		// user and book only.
		dao.updateAutoBuy("-1", "u1", 5); // 设置页取消自动购买
		assertEquals(-1, dao.queryUserAutoBuy(5, "u1"));
		assertEquals(1, dao.queryUserAutoBuy(5, "u2"));
	}

	@Test
	public void laterPurchaseAddsToEarlierOnes() {
		buy("u1", 5, "11", 1);
		// A later purchase with auto_buy 0 keeps the earlier 1; clearing it is done through
		// updateAutoBuy.
		buy("u1", 5, "12", 0); // 买 N 章：不带自动购买
		assertEquals("11,12", dao.findBuyDetail("u1", 5));
		assertEquals(1, dao.queryUserAutoBuy(5, "u1"));
	}
}
