/*
 * Shows the logged-in user's books in a grid where the user can tick books and delete them. data
 * backs the grid and is reloaded from BookBeanDao by refresh on every resume, sorted according to
 * the saved bookSort. choiceList holds the ticked books, and setChoicedelete keeps the select-all
 * and delete button labels in step with its size. Deleting removes the books from data and, for a
 * logged-in user, removes each book's cached file, database row, bookmarks and history, then
 * broadcasts a book database change and finishes.
 */
package cn.aldavel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.adapter.BookManageAdapter;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.BookMarkDao;
import cn.aldavel.android.dao.HistoryBookDao;
import cn.aldavel.android.utils.FileUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 管理书籍界面，提供图书的删除功能
 */
public class ActivityManageBook extends BaseActivity implements View.OnClickListener {

	// 图书Adapter
	private BookManageAdapter adapter;

	// 按钮声明
	private Button btn_quit, btn_all, btn_delete_choice;

	// 图片声明
	private ImageView iv_choice_no, iv_choice_yes;

	// 声明网格布局，显示所有图书信息
	private GridView gv_manage;

	// 声明上下文
	private Context context;

	// 数据源
	private ArrayList<BookBean> data;

	// sharepreference
	private SharedPreferences sp;

	// 是否全选
	private boolean isShowDelete;

	private Intent intent;
	// 选择的图书集
	private ArrayList<BookBean> choiceList;

	// 声明数据库封装类
	private BookMarkDao markDao;
	private HistoryBookDao hisDao;
	private BookBeanDao bookDao;
	// 声明图书id,用于图书的删除
	private int book_id;

	/**
	 * Read in init; while it equals tempUserId, refresh loads nothing and deletion touches only
	 * the on-screen list.
	 */
	private String user_id;
	// 图书排序方式
	private String bookSort;

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		// 设置为无标题界面
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manage_book);
		// 分别得到上下文对象、数据库封装对象、数据源、选择集合、sharepreference
		context = this;
		bookDao = new BookBeanDao(context);
		markDao = new BookMarkDao(context);
		hisDao = new HistoryBookDao(context);
		data = new ArrayList<>();
		choiceList = new ArrayList<>();
		sp = getSharedPreferences("book_setting", Context.MODE_PRIVATE);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		btn_quit = (Button) findViewById(R.id.btn_quit);
		gv_manage = (GridView) findViewById(R.id.gr_manage);
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_delete_choice = (Button) findViewById(R.id.btn_delete_choice);
		// 图书网格适配器
		adapter = new BookManageAdapter(data, context);
		gv_manage.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
		// 页面统计
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 根据选择的图书更新全选按钮和删除按钮
	 */
	private void setChoicedelete() {
		// 当选择的条目为空的时候
		if (choiceList.size() == 0) {
			// With nothing chosen the button reads 删除所选(0) and is greyed; the select-all label is
			// left unchanged.
			btn_delete_choice.setText("删除所选(" + 0 + ")");
			btn_delete_choice.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.select_button_gray));
		}
		// 当点击选择的数据不为空，且不是全部数据
		if (choiceList.size() != 0 && choiceList.size() != data.size()) {
			// For example, 2 chosen out of 5 gives the label 全选 and 删除所选(2), and leaves select-all
			// mode.
			isShowDelete = false;
			btn_all.setText("全选");
			btn_delete_choice.setText("删除所选(" + choiceList.size() + ")");
			btn_delete_choice.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.delete_select_button));
		}
		// 当点击后选中数据和原来数据相等,且容器大于0
		if (choiceList.size() == data.size() && data.size() > 0) {
			isShowDelete = true;
			btn_all.setText("取消全选");
			btn_delete_choice.setText("删除所选(" + choiceList.size() + ")");
			btn_delete_choice.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.delete_select_button));
		}
	}

	@Override
	protected void setListener() {
		super.setListener();
		btn_quit.setOnClickListener(this);
		btn_all.setOnClickListener(this);
		btn_delete_choice.setOnClickListener(this);
		// 条目选择
		gv_manage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 条目里的选择框（网格条目只有 cb_choice）
				CheckBox cb_choice = (CheckBox) view.findViewById(R.id.cb_choice);
				// Tapping a ticked item unticks it and removes it from choiceList; tapping an
				// unticked item shows the checkbox, ticks it and adds it, and then the buttons are
				// updated either way.
				if (cb_choice.isChecked()) {
					cb_choice.setChecked(false);
					choiceList.remove(data.get(position));
					setChoicedelete();
				} else {
					cb_choice.setVisibility(View.VISIBLE);
					cb_choice.setChecked(true);
					choiceList.add(data.get(position));
					setChoicedelete();
				}
			}
		});
	}

	@Override
	protected void init() {
		super.init();
		user_id = sp.getString("user_id", "tempUserId");
		adapter.notifyDataSetChanged();
	}

	/**
	 * 当改变页面可见时候应该执行的刷新
	 */
	private void refresh() {
		// With the sentinel user, or a bookSort other than readTime and bookName, data is left
		// unchanged.
		if (user_id != null && !user_id.equals("tempUserId")) {
			// 当登陆用户不为空的时候，显示书籍
			bookSort = sp.getString("bookSort", "readTime");
			if (bookSort != null && bookSort.equals("readTime")) {
				data.clear();
				data.addAll(bookDao.findAllOrderByReadTime(user_id));
				adapter.notifyDataSetChanged();
			} else if (bookSort != null && bookSort.equals("bookName")) {
				data.clear();
				data.addAll(bookDao.findAllOrderByName(user_id));
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_quit:
			finish();
			break;
		// 全选
		case R.id.btn_all:
			if (isShowDelete) {
				isShowDelete = false;
				adapter.setIsShowDelete(false);
				// Removing the list from itself empties choiceList.
				choiceList.removeAll(choiceList);
				setChoicedelete();
				btn_all.setText("全选");
			} else {
				if (data.size() > 0) {
					isShowDelete = true;
					adapter.setIsShowDelete(true);
					if (choiceList.size() > 0) {
						choiceList.removeAll(choiceList);
					}
					// choiceList is emptied first, so addAll leaves exactly the current books with
					// no duplicates.
					choiceList.addAll(data);
					setChoicedelete();
					btn_all.setText("取消全选");
				}
			}
			break;
		case R.id.btn_delete_choice:
			// 当点击删除书集不为空
			if (choiceList.size() != 0) {
				// 删除数据
				data.removeAll(choiceList);
				// 当删除完毕，处理状态
				if (data.size() == 0) {
					isShowDelete = false;
					btn_all.setText("全选");
				}
				// 当用户为登录用户，删除本地数据库响应数据
				if (user_id != null && !user_id.equals("tempUserId")) {
					for (int i = 0; i < choiceList.size(); i++) {
						book_id = choiceList.get(i).getBook_id();
						// 删除缓存html文件
						FileUtil.deltetCacheBook(book_id + "", context);
						// 删除bookBean数据库中信息
						boolean result = bookDao.deleteOneBook(book_id, user_id);
						// Bookmarks and history are deleted only when the book row was deleted; a
						// toast is shown for each book.
						if (result) {
							// 删除记录成功
							// 删除数据库中书签信息
							markDao.deleteMarkById(book_id, user_id);
							// 删除数据库中历史记录信息
							hisDao.deleteHistoryRecordById(book_id,user_id);
							Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(context, "删除失败",
									Toast.LENGTH_SHORT).show();
						}
					}
					choiceList.removeAll(choiceList);
					setChoicedelete();
					adapter.setIsShowDelete(false);
					// Other screens listening for this action can reload their book lists; the
					// activity then closes.
					intent = new Intent("cn.aldavel.android.bookdbchange.action");
					sendBroadcast(intent);
					finish();
				}
			}
			break;
		}
	}

	/**
	 * 返回键处理事件
	 */
	@Override
	public void onBackPressed() {
		// Back closes the screen without changing the selection or any stored data.
		finish();
	};

}
