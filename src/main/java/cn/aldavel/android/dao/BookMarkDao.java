package cn.aldavel.android.dao;

import android.content.Context;

import cn.aldavel.android.bean.BookMark;
import cn.aldavel.android.databases.DbHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class BookMarkDao {

	private DbUtils dbUtils;

	public BookMarkDao(Context context) {
		dbUtils = DbHelper.getDbUtils(context);
	}

	/**
	 * 一本书的全部书签，新加的在前
	 */
	public ArrayList<BookMark> queryAll(int book_id, String user_id) {
		ArrayList<BookMark> list = new ArrayList<BookMark>();
		try {
			List<BookMark> found = dbUtils.findAll(Selector.from(BookMark.class).where("book_id", "=", book_id)
					.and("user_id", "=", user_id).orderBy("addTime", true));
			if (found != null)
				list.addAll(found);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void addMark(BookMark mark) {
		try {
			dbUtils.save(mark);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除所有用户在这本书上的书签
	 */
	public void deleteMarkById(int book_id) {
		try {
			dbUtils.delete(BookMark.class, WhereBuilder.b("book_id", "=", book_id));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteMarkById(int book_id, String user_id) {
		try {
			dbUtils.delete(BookMark.class, WhereBuilder.b("book_id", "=", book_id).and("user_id", "=", user_id));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
