package cn.aldavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.aldavel.android.activities.ActivityBookShelf;
import cn.aldavel.android.activities.ActivityCityBook;
import cn.aldavel.android.activities.ActivityLogin;
import cn.aldavel.android.activities.ActivitySearchBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The stub server starts and the database is reset before anything opens them.
		StubServer.start();
		Wait.freshDatabase();
		app = RuntimeEnvironment.getApplication();
		// External storage is mounted before the ad service and main activity start, so whatever
		// they check sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Wait.adService(); // 书城、我的页面里的广告
		main = Robolectric.setupActivity(MainActivity.class);
	}

	/** 容器里显示着的那个标签页 */
	private Activity shown() {
		ViewGroup container = (ViewGroup) main.findViewById(R.id.container);
		Activity shown = null;
		for (String id : new String[] { "books", "login", "bookshelf", "search" }) {
			Activity tab = main.getLocalActivityManager().getActivity(id);
			if (tab != null && tab.getWindow().getDecorView().getParent() == container
					&& tab.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
				// At most one tab may be attached and visible at a time. null is returned when
				// none is.
				assertEquals(null, shown);
				shown = tab;
			}
		}
		return shown;
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// Idling the main looper runs work posted by the click before the assertions read the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 四个标签按钮各显示自己的页面；没有用户时书架提示正在登录 */
	@Test
	public void tabButtonsShowTheirScreensShelfWaitsForTheUser() {
		assertTrue(shown() instanceof ActivityCityBook);
		click(R.id.rl_me_btn);
		assertTrue(shown() instanceof ActivityLogin);
		click(R.id.rl_search);
		assertTrue(shown() instanceof ActivitySearchBook);
		click(R.id.rl_shelf_btn);
		// With no user_id, the shelf button only shows a toast and the current tab stays.
		assertEquals("正在登录中,请稍候！", ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof ActivitySearchBook);
		// Mode 0 is MODE_PRIVATE, and the user_id value only needs to be present.
		app.getSharedPreferences("book_setting", 0).edit().putString("user_id", "1001").commit();
		click(R.id.rl_shelf_btn);
		assertTrue(shown() instanceof ActivityBookShelf);
		click(R.id.rl_city_btn);
		assertTrue(shown() instanceof ActivityCityBook);
	}

	/** 返回键：别的标签页回到书城；书城上按两次退出 */
	@Test
	public void backGoesToTheCityThenTwiceFinishes() {
		click(R.id.rl_search);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shown() instanceof ActivityCityBook);
		assertFalse(main.isFinishing());
		// The second back press on the city tab only warns. The third one finishes.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出鱼阅", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	/** 别的页面发的 toSearch / toCity 广播切换标签页 */
	@Test
	public void toSearchAndToCityBroadcastsSwitchTabs() {
		app.sendBroadcast(new Intent(MainActivity.TOSEARCH));
		// Broadcasts reach receivers through the main looper, so it must be idled first.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof ActivitySearchBook);
		app.sendBroadcast(new Intent(MainActivity.TOCITY));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof ActivityCityBook);
	}
}
