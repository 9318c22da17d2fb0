package cn.aldavel.android.dao;

import static org.junit.Assert.assertEquals;

import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.FeedBack;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedBackDaoTest {

	private FeedBackDao dao;

	@Before
	public void setUp() {
		Wait.freshDatabase();
		dao = new FeedBackDao(RuntimeEnvironment.getApplication());
	}

	private void feedBack(String userId, String content, String reply) {
		FeedBack bean = new FeedBack();
		bean.setUser_id(userId);
		bean.setContent(content);
		bean.setReply(reply);
		// All entries share one commit time.
		bean.setCommit_time(1000L);
		dao.saveFeedData(bean);
	}

	@Test
	public void answeredFeedBackShowsAsQuestionAndReply() {
		feedBack("u1", "q1", "a1");
		// The literal string "null" as the reply marks feedback that has no answer.
		feedBack("u1", "q2", "null");
		feedBack("u2", "q3", "a3");
		// An answered entry gives two rows: the question (state 0) and then the reply (state 1).
		// An unanswered entry gives only its question, so u1 has 3 rows.
		ArrayList<FeedBack> list = dao.queryFeedBack("u1");
		assertEquals(3, list.size());
		assertEquals(0, list.get(0).getState());
		assertEquals(1, list.get(1).getState());
		assertEquals("a1", list.get(1).getReply());
		assertEquals("q2", list.get(2).getContent());

		dao.deleteById("u1"); // 换成服务端的回复前先清空
		assertEquals(0, dao.queryFeedBack("u1").size());
		// u2's single answered entry still shows as 2 rows.
		assertEquals(2, dao.queryFeedBack("u2").size());
	}
}
