package cn.aldavel.android.dao;

import android.content.Context;

import cn.aldavel.android.bean.ChapterBean;
import cn.aldavel.android.databases.DbHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class ChapterBeanDao {

	private DbUtils dbUtils;

	public ChapterBeanDao(Context context) {
		dbUtils = DbHelper.getDbUtils(context);
	}

	/**
	 * 保存一本书的章节目录
	 */
	public void saveChapter(ArrayList<ChapterBean> chapters) {
		try {
			for (ChapterBean chapter : chapters) {
				dbUtils.save(chapter);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 一本书的章节目录，按章节顺序
	 */
	public ArrayList<ChapterBean> queryAll(int book_id) {
		ArrayList<ChapterBean> list = new ArrayList<ChapterBean>();
		try {
			List<ChapterBean> found = dbUtils.findAll(Selector.from(ChapterBean.class).where("book_id", "=", book_id).orderBy("order"));
			if (found != null)
				list.addAll(found);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 删除一本书的全部章节
	 */
	public void deleteChaptersById(int book_id) {
		try {
			dbUtils.delete(ChapterBean.class, WhereBuilder.b("book_id", "=", book_id));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
