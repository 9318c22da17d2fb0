/*
 * Reads, adds and removes a user's feedback rows in the shared database from DbHelper, and turns
 * stored rows into a display list in which a replied row becomes two entries. Each method catches
 * DbException, prints it and carries on, so callers get an empty or partial list, or no change,
 * instead of an error.
 */
package cn.aldavel.android.dao;

import android.content.Context;

import cn.aldavel.android.bean.FeedBack;
import cn.aldavel.android.databases.DbHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class FeedBackDao {
	private DbUtils dbUtils;

	public FeedBackDao(Context context) {
		dbUtils = DbHelper.getDbUtils(context);
	}

	/**
	 * 查询5条反馈记录，有回复的记录拆成提问和回答两条
	 */
	public ArrayList<FeedBack> queryFeedBack(String user_id) {
		ArrayList<FeedBack> list = new ArrayList<FeedBack>();
		try {
			// No order is given, so the five rows come back in whatever order the query yields
			// them.
			List<FeedBack> found = dbUtils.findAll(Selector.from(FeedBack.class)
					.where("user_id", "=", user_id).limit(5));
			if (found != null && found.size() > 0) {
				for (int i = 0; i < found.size(); i++) {
					FeedBack bean = found.get(i);
					String reply_content = bean.getReply();
					// A reply counts only when it is non-null, non-empty and not the literal text
					// "null". The two entries below copy the same fields and differ only in state:
					// 0 for the question and 1 for the answer.
					if (reply_content != null && !reply_content.equals("")
							&& !reply_content.equals("null")) {
						
						FeedBack question = new FeedBack();
						question.setState(0);
						question.setCommit_time(bean.getCommit_time());
						question.setReply_time(bean.getReply_time());
						question.setReply(reply_content);
						question.setContent(bean.getContent());
						question.setUser_id(bean.getUser_id());
						list.add(question);

						FeedBack answer = new FeedBack();
						answer.setState(1);
						answer.setCommit_time(bean.getCommit_time());
						answer.setReply_time(bean.getReply_time());
						answer.setReply(reply_content);
						answer.setContent(bean.getContent());
						answer.setUser_id(bean.getUser_id());
						list.add(answer);

					} else {
						FeedBack question = new FeedBack();
						question.setState(0);
						question.setCommit_time(bean.getCommit_time());
						question.setReply_time(bean.getReply_time());
						question.setReply(reply_content);
						question.setContent(bean.getContent());
						question.setUser_id(bean.getUser_id());
						list.add(question);
					}

					// This check runs after each row, so the list can grow past five. Rows with no
					// reply, then a reply, a reply and a reply give sizes 1, 3, 5 and 7, and the
					// loop stops at 7.
					if (list.size() > 5) {
						break;
					}
				}
			}

		} catch (DbException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 增加新的反馈
	 */
	public void saveFeedData(FeedBack bean) {
		try {
			dbUtils.save(bean);

		} catch (DbException e) {
			e.printStackTrace();

		}
	}

	/**
	 * 删除该用户的全部反馈
	 * 
	 * @param user_id
	 *            用户id
	 */
	public void deleteById(String user_id) {
		try {
			// Every matching row is loaded first and then deleted as one batch.
			List<FeedBack> found = dbUtils.findAll(Selector.from(FeedBack.class)
					.where("user_id", "=", user_id));
			if (found != null)
				dbUtils.deleteAll(found);
		} catch (DbException e) {
			e.printStackTrace();

		}
	}

}
