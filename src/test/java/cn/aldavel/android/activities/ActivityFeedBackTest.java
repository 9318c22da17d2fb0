package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.FeedBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedBackTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Wait.freshDatabase();
		// 已登录的用户 1001，像 ActivityWelcome 那样存在 book_setting
		RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", 0).edit().putString("user_id", "1001")
				.putString("username", "13800000001").putString("password", "123456").commit();
	}

	private ListView open() {
		ActivityFeedBack activity = Robolectric.buildActivity(ActivityFeedBack.class).setup().get();
		return (ListView) activity.findViewById(R.id.lv_feed_back);
	}

	private String content(ListView list, int i) {
		FeedBack feedBack = (FeedBack) list.getAdapter().getItem(i);
		// State 0 is the user's own message. Any other state shows the reply text.
		return feedBack.getState() == 0 ? feedBack.getContent() : feedBack.getReply();
	}

	@Test
	public void listsRepliesAndSendsFeedBackWithAValidContact() {
		final ListView list = open();
		// 两条反馈，其中一条有回复：提问、回复、提问
		Wait.until("replies", () -> list.getAdapter().getCount() == 3);
		assertEquals("能否增加夜间模式？", content(list, 0));
		assertTrue(content(list, 1).startsWith("夜间模式已在新版本"));

		ActivityFeedBack activity = (ActivityFeedBack) list.getContext();
		((EditText) activity.findViewById(R.id.et_content)).setText("希望增加听书功能");
		((EditText) activity.findViewById(R.id.et_contact)).setText("abc");
		activity.findViewById(R.id.btn_submit).performClick();
		// "abc" is not an accepted contact, so the screen stays open.
		assertEquals("您的联系方式无效,请重新输入。", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		((EditText) activity.findViewById(R.id.et_contact)).setText("reader@example.com");
		activity.findViewById(R.id.btn_submit).performClick();
		// A valid email lets the submit go through, and the screen finishes.
		Wait.until("sent", activity::isFinishing);
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());

		// 再打开时从服务器取回的反馈里有这一条
		final ListView again = open();
		Wait.until("new feedback listed", () -> again.getAdapter().getCount() == 4);
		// The new item is listed last, at index 3.
		assertEquals("希望增加听书功能", content(again, 3));
	}
}
