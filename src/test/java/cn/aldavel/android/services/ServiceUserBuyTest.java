package cn.aldavel.android.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.aldavel.android.BookUser;
import cn.aldavel.android.Wait;
import cn.aldavel.android.dao.UserBuyDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceUserBuyTest {

	@Test
	public void restoresPurchasesOnFreshInstall() throws Exception {
		// The database starts empty, so any purchase found afterwards must have come from the
		// server.
		Wait.freshDatabase(); // 新装的应用：本地没有购买记录
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		BookUser.login(app, new String[] { "1001", "13800000001", "123456" }); // 他在书 201 买过章节 20103
		ServiceUserBuy service = Robolectric.buildService(ServiceUserBuy.class).create().startCommand(0, 1).get();
		final UserBuyDao dao = new UserBuyDao(app);
		// Commas are added on both sides so 20103 matches only as a whole chapter id, never as
		// part of a longer one.
		Wait.until("purchases", () -> ("," + dao.findBuyDetail("1001", 201) + ",").contains(",20103,"));
		// After restoring purchases the service must stop itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
