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
			List<FeedBack> temp = dbUtils.findAll(Selector.from(FeedBack.class)
					.where("user_id", "=", user_id).limit(5));
			if (temp != null && temp.size() > 0) {
				for (int i = 0; i < temp.size(); i++) {
					FeedBack bean = temp.get(i);
					String reply_content = bean.getReply();
					if (reply_content != null && !reply_content.equals("")
							&& !reply_content.equals("null")) {
						
						FeedBack bean_question_0 = new FeedBack();
						bean_question_0.setState(0);
						bean_question_0.setCommit_time(bean.getCommit_time());
						bean_question_0.setReply_time(bean.getReply_time());
						bean_question_0.setReply(reply_content);
						bean_question_0.setContent(bean.getContent());
						bean_question_0.setUser_id(bean.getUser_id());
						list.add(bean_question_0);

						FeedBack bean_answer_1 = new FeedBack();
						bean_answer_1.setState(1);
						bean_answer_1.setCommit_time(bean.getCommit_time());
						bean_answer_1.setReply_time(bean.getReply_time());
						bean_answer_1.setReply(reply_content);
						bean_answer_1.setContent(bean.getContent());
						bean_answer_1.setUser_id(bean.getUser_id());
						list.add(bean_answer_1);

					} else {
						FeedBack bean_question_0 = new FeedBack();
						bean_question_0.setState(0);
						bean_question_0.setCommit_time(bean.getCommit_time());
						bean_question_0.setReply_time(bean.getReply_time());
						bean_question_0.setReply(reply_content);
						bean_question_0.setContent(bean.getContent());
						bean_question_0.setUser_id(bean.getUser_id());
						list.add(bean_question_0);
					}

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
			List<FeedBack> temp = dbUtils.findAll(Selector.from(FeedBack.class)
					.where("user_id", "=", user_id));
			if (temp != null)
				dbUtils.deleteAll(temp);
		} catch (DbException e) {
			e.printStackTrace();

		}
	}

}
