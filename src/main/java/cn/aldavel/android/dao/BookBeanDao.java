package cn.aldavel.android.dao;

import android.content.Context;

import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.databases.DbHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class BookBeanDao {

	private DbUtils dbUtils;

	public BookBeanDao(Context context) {
		dbUtils = DbHelper.getDbUtils(context);
	}

	/**
	 * 保存用户的书籍，已有记录则更新书籍信息（不改书架状态和阅读进度）
	 */
	public void savaBookByUser(BookBean bean) {
		try {
			BookBean book = findBook(bean.getBook_id(), bean.getUser_id());
			if (book == null) {
				bean.setRead_time(System.currentTimeMillis());
				dbUtils.save(bean);
			} else {
				bean.setId(book.getId());
				dbUtils.update(bean, "cate_id", "cate_name", "author_id", "author_name", "title", "cover",
						"intro", "full", "push_time", "size", "source", "chapter_count");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 书架上的书，最近阅读的在前
	 */
	public ArrayList<BookBean> findAllOrderByReadTime(String user_id) {
		return findShelf(Selector.from(BookBean.class).where("user_id", "=", user_id).and("is_read", "=", 1)
				.orderBy("read_time", true));
	}

	/**
	 * 书架上的书，按书名排序
	 */
	public ArrayList<BookBean> findAllOrderByName(String user_id) {
		return findShelf(Selector.from(BookBean.class).where("user_id", "=", user_id).and("is_read", "=", 1)
				.orderBy("title"));
	}

	private ArrayList<BookBean> findShelf(Selector selector) {
		ArrayList<BookBean> list = new ArrayList<BookBean>();
		try {
			List<BookBean> found = dbUtils.findAll(selector);
			if (found != null)
				list.addAll(found);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 设置书架状态，1 为在书架上
	 */
	public void updateBookReadState(int book_id, String user_id, int is_read) {
		try {
			BookBean book = findBook(book_id, user_id);
			if (book != null) {
				book.setIs_read(is_read);
				dbUtils.update(book, "is_read");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记下读到的章节（从 0 起）与阅读时间
	 */
	public void updateCurrentChapter(int book_id, String user_id, int chapter) {
		try {
			BookBean book = findBook(book_id, user_id);
			if (book != null) {
				book.setChapter(chapter);
				book.setRead_time(System.currentTimeMillis());
				dbUtils.update(book, "chapter", "read_time");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 书是否在用户的书架上：1 在，0 不在
	 */
	public int isBookAtShelf(String user_id, int book_id) {
		BookBean book = findOne(book_id, user_id);
		return book != null && book.getIs_read() == 1 ? 1 : 0;
	}

	/**
	 * 当前读到的章节（从 0 起）
	 */
	public int selectCurrentChapter(int book_id, String user_id) {
		BookBean book = findOne(book_id, user_id);
		return book == null ? 0 : book.getChapter();
	}

	public int selectChapterCount(int book_id, String user_id) {
		BookBean book = findOne(book_id, user_id);
		return book == null ? 0 : book.getChapter_count();
	}

	public BookBean findOne(int book_id, String user_id) {
		try {
			return findBook(book_id, user_id);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}

	private BookBean findBook(int book_id, String user_id) throws DbException {
		return dbUtils.findFirst(Selector.from(BookBean.class).where("book_id", "=", book_id).and("user_id", "=", user_id));
	}

	/**
	 * 删除所有用户的这本书
	 */
	public boolean deleteOneBook(int book_id) {
		try {
			dbUtils.delete(BookBean.class, WhereBuilder.b("book_id", "=", book_id));
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean deleteOneBook(int book_id, String user_id) {
		try {
			dbUtils.delete(BookBean.class, WhereBuilder.b("book_id", "=", book_id).and("user_id", "=", user_id));
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
}
