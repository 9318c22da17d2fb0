/*
 * Shows the current user's saved books in a grid and lets the user open, inspect, sort and delete
 * them. Books come from the book DAO into the shared list `data`, which the adapter renders.
 * getBookSortData refills that list in the stored sort order and appends a null placeholder at the
 * last grid position. A broadcast receiver reloads the list when the book database or the user
 * changes, and each load is followed by isHasBookUpdate, which asks a server which unfinished
 * books have new chapters and passes the matching ids to the adapter. The isCleanUp flag switches
 * to a manage mode: refresh reloads without the placeholder, taps toggle entries in choiceList,
 * and a confirmation dialog deletes those books with their cache, bookmarks and history. Three
 * popups (manage menu, sort menu, per-book detail menu) route their clicks back through onClick.
 */
package cn.aldavel.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.adapter.BookManageAdapter;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.BookMarkDao;
import cn.aldavel.android.dao.HistoryBookDao;
import cn.aldavel.android.utils.FileUtil;
import cn.aldavel.android.utils.NetworkUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的藏书
 * 
 */

public class ActivityBookShelf extends BaseActivity implements View.OnClickListener {
	/**
	 * Sort rule read from preferences, either "readTime" or "bookName" (default "readTime");
	 * getFullSortPop uses the last value read to mark the current option.
	 */
	private String bookSort;
	private SharedPreferences sp;
	private ImageView iv_pop;
	private TextView tv_pop;// iv_pop 上的字
	private BookMarkDao markDao;
	private HistoryBookDao hisDao;
	private Context context;
	private BookManageAdapter adapter;
	/**
	 * Grid model shared with the adapter. In normal mode it ends with a null placeholder; in
	 * manage mode, after refresh, it holds only real books. isHasBookUpdate skips null entries for
	 * this reason.
	 */
	private ArrayList<BookBean> data;
	private GridView grid;
	private Intent intent;
	private BookBeanDao bookDao;
	private RelativeLayout rl_top;
	private TextView tv_manage_shelf, tv_book_sort;
	private CheckBox cb_choice;
	private Button btn_all, btn_ok, btn_cancle;
	private Button btn_delete_choice;
	private TextView tv_book_name, tv_read_time;
	private RelativeLayout rl_book_name, rl_read_time;
	private ImageView iv_read_time, iv_book_name;
	private ImageView iv_sort_tip;
	private PopupWindow pop;// 管理藏书 下拉菜单
	private PopupWindow sortPop;// 书籍分类菜单
	/**
	 * Books ticked in manage mode; setChoicedelete compares its size with data.size() to label the
	 * select-all and delete buttons.
	 */
	private ArrayList<BookBean> choiceList;
	/**
	 * Read from preferences in getBookSortData; the value "tempUserId" marks a user who is not
	 * logged in, for whom nothing is loaded or deleted.
	 */
	private String user_id;
	private RelativeLayout rl_delete_book, rl_book_mark, rl_book_directory, rl_book_intro;
	private TextView tv_bookname;
	private View vw_detail_head, vw_detail_foot;
	private PopupWindow detailPop;
	/**
	 * Book targeted by the detail popup's intro, directory, bookmark and delete rows; set on long
	 * press and also overwritten inside the batch delete loop.
	 */
	private int book_id;
	private LinearLayout ll_btn_operation;
	private boolean isCleanUp;// 是否进入藏书管理
	private View vw_head, vw_foot;
	private AlertDialog dialog;
	private LinearLayout ll_root;
	/**
	 * updateBookStr holds the chapter query, "id:chapters" pairs joined by "|"; updateBookIds
	 * collects "#id#" markers for books the server reports as updated. Both are reset on each
	 * check.
	 */
	private String updateBookStr = "", updateBookIds = "";

	private HttpUtils httpUtils;

	private RelativeLayout rl_broadcast;
	private TextView tv_broadcast;
	/**
	 * Banner target, filled from the broadcast response; it stays -1 until the response arrives,
	 * and the click handler acts only on type 1 or 2.
	 */
	private int broadCastId = -1;
	private int type = -1;
	/**
	 * Used as the x offset when dropping the manage menu below the top bar.
	 */
	private int screenWidth;

	private IntentFilter intentFilter;

	/**
	 * Both registered actions take the same reload path: reload the list, then recheck for chapter
	 * updates.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 接到此广播说明书籍数据库已经变化
			if (intent.getAction().equals("cn.aldavel.android.bookdbchange.action")) {
				getBookSortData();
				isHasBookUpdate();
			}
			if (intent.getAction().equals("cn.aldavel.android.change.user")) {
				getBookSortData();
				isHasBookUpdate();
			}
			// 藏书管理中：重新载入的书籍仍按管理状态显示
			if (isCleanUp) {
				// getBookSortData has just appended the placeholder and hidden the delete marks,
				// so this call rebuilds the list through refresh and empties choiceList.
				readyCleanBookData();
			}
		}

	};

	/**
	 * 准备假数据
	 * 
	 * @param user_id
	 */
	private void readyBuildData(String user_id) {

		// Seeds the shelf from a JSON array in the asset buildBData.txt; each numeric field
		// arrives as a string and is converted with Integer.parseInt.
		String buildData = FileUtil.readTextFromAssert(context, "buildBData.txt");
		try {
			JSONArray array = new JSONArray(buildData);
			for (int i = 0; i < array.length(); i++) {
				BookBean bookBean = new BookBean();
				JSONObject obj = array.getJSONObject(i);
				bookBean.setBook_id(Integer.parseInt(obj.getString("id")));
				// A literal "null" string for cate_id leaves the bean's category id unset instead
				// of parsing it.
				if (!obj.getString("cate_id").equals("null")) {
					bookBean.setCate_id(Integer.parseInt(obj.getString("cate_id")));
				}
				bookBean.setCate_name(obj.getString("cate_name"));
				bookBean.setAuthor_id(Integer.parseInt(obj.getString("author_id")));
				bookBean.setAuthor_name(obj.getString("author_name"));
				bookBean.setTitle(obj.getString("title"));
				bookBean.setCover(obj.getString("aldavel_cover"));
				bookBean.setIntro(obj.getString("intro"));
				bookBean.setFull(Integer.parseInt(obj.getString("full")));
				bookBean.setPush_time(obj.getString("push_time"));
				bookBean.setSize(Integer.parseInt(obj.getString("size")));
				bookBean.setSource(obj.getString("from"));
				bookBean.setChapter_count(Integer.parseInt(obj.getString("chapters")));
				// Seeded books are marked as read and tied to the given user before being saved.
				bookBean.setIs_read(1);
				bookBean.setUser_id(user_id);
				bookDao.savaBookByUser(bookBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取书籍分类数据
	 */
	private void getBookSortData() {
		// Defaults to "tempUserId" when no user is stored.
		user_id = sp.getString("user_id", "tempUserId");
		if (!user_id.equals("tempUserId")) {
			// The key is user_id + "frist", so seeding from assets happens once per user id; the
			// flag is committed only after readyBuildData returns.
			boolean isFrist = sp.getBoolean(user_id + "frist", true);
			if (isFrist) {
				readyBuildData(user_id);
				sp.edit().putBoolean(user_id + "frist", false).commit();
			}

			bookSort = sp.getString("bookSort", "readTime");
			if (bookSort.equals("readTime")) {
				data.clear();
				ArrayList<BookBean> readTimeData = bookDao.findAllOrderByReadTime(user_id);
				data.addAll(readTimeData);
				BookBean addBook = null;
				// The null entry fills the last grid position: onItemClick treats a tap there as a
				// request to broadcast toCity, and a long press there is ignored.
				data.add(addBook);
				// Normal mode hides the delete marks.
				adapter.setIsShowDelete(false);
				adapter.notifyDataSetChanged();
			} else if (bookSort.equals("bookName")) {
				data.clear();
				ArrayList<BookBean> nameData = bookDao.findAllOrderByName(user_id);
				data.addAll(nameData);
				BookBean addBook = null;
				data.add(addBook);
				adapter.setIsShowDelete(false);
				adapter.notifyDataSetChanged();
			}
		} else if (user_id.equals("tempUserId")) {
			// A guest sees only the placeholder.
			data.clear();
			BookBean bookBean = null;
			data.add(bookBean);
			adapter.setIsShowDelete(false);
			adapter.notifyDataSetChanged();
		}
	}

	private enum Mode {
		Book_Normal, Book_Sort, Book_Clean
	}

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.activity_book_shelve);
		context = this;
		// The "book_setting" file holds user_id, the sort rule, the sort-hint flag and the
		// per-user seeding flags.
		sp = getSharedPreferences("book_setting", Context.MODE_PRIVATE);
		bookDao = new BookBeanDao(context);
		markDao = new BookMarkDao(context);
		hisDao = new HistoryBookDao(context);
		data = new ArrayList<BookBean>();
		choiceList = new ArrayList<BookBean>();
		// In xUtils this constructor argument is the connection timeout in milliseconds.
		httpUtils = new HttpUtils(3000);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		iv_pop = (ImageView) findViewById(R.id.iv_pop);
		tv_pop = (TextView) findViewById(R.id.tv_pop);
		grid = (GridView) findViewById(R.id.grid);
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
		iv_sort_tip = (ImageView) findViewById(R.id.iv_sort_tip);
		ll_btn_operation = (LinearLayout) findViewById(R.id.ll_btn_operation);
		btn_delete_choice = (Button) findViewById(R.id.btn_delete_choice);
		btn_all = (Button) findViewById(R.id.btn_all);
		tv_broadcast = (TextView) findViewById(R.id.tv_broadcast);
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		rl_broadcast = (RelativeLayout) findViewById(R.id.rl_broadcast);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports page resume and pause to the Umeng analytics agent in pairs.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void init() {
		super.init();
		// The sort hint arrow appears only while the flag is unset; the flag is cleared at once,
		// and tapping iv_pop hides the arrow.
		if (sp.getBoolean("sort_tip", true)) {
			iv_sort_tip.setVisibility(View.VISIBLE);
			sp.edit().putBoolean("sort_tip", false).commit();
		}
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The adapter keeps the same list object, so later in-place edits to data need only
		// notifyDataSetChanged.
		adapter = new BookManageAdapter(data, context);
		grid.setAdapter(adapter);
		intentFilter = new IntentFilter();
		intentFilter.addAction("cn.aldavel.android.bookdbchange.action");
		intentFilter.addAction("cn.aldavel.android.change.user");
		// Unregistered in onDestroy.
		registerReceiver(mReceiver, intentFilter);
		// The adapter must exist before this call, because getBookSortData notifies it.
		getBookSortData();

		// Asynchronous; the banner appears only if the response carries text.
		isBroadCast("http://api.bookapp.example/broadcast/bookrack");

		// Runs after getBookSortData so the update check sees the freshly loaded books.
		isHasBookUpdate();
	}

	/**
	 * Builds the chapter query from books whose full flag is not 1 and sends it. Example:
	 * unfinished book 12 with 30 chapters and book 40 with 5 give "12:30|40:5|", which is trimmed
	 * to "12:30|40:5". If every book is finished, or the list holds only the placeholder, no
	 * request is sent.
	 */
	private void isHasBookUpdate() {
		// 每次初始化时要重置为空
		updateBookIds = "";
		updateBookStr = "";
		// Clears update marks immediately, so stale marks disappear before the asynchronous answer
		// arrives.
		adapter.setUpdateBookIds(updateBookIds);

		for (BookBean bookBean : data) {
			if (bookBean != null) {
				if (bookBean.getFull() != 1) {
					updateBookStr += bookBean.getBook_id() + ":" + bookBean.getChapter_count() + "|";
				}
			}
		}
		// 去除最后一个“|”
		if (updateBookStr != null && !updateBookStr.equals("")) {
			updateBookStr = updateBookStr.substring(0, updateBookStr.length() - 1);
			isShelfBookUpdate(updateBookStr);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init.
		unregisterReceiver(mReceiver);
	};

	@Override
	protected void setListener() {
		super.setListener();
		grid.setOnItemClickListener(new OnItemClickListener() {
			/**
			 * item 响应
			 * 
			 * 已进入藏书管理模式 则下面按钮改变为可用状态 可点击界面上的checkbox 改变其点击状态并记录是否选中 否则 grid中的图书均为正常
			 * 点击列表的最后一个item 可跳转到城市书库
			 */
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!isCleanUp) {

					// position + 1 == data.size() selects the final slot. With 3 books, data has 4
					// entries, so position 3 broadcasts toCity and positions 0 to 2 open the
					// reader with that book's id.
					if (data.size() == position + 1) {
						intent = new Intent("cn.aldavel.android.toCity");
						sendBroadcast(intent);
					} else {
						intent = new Intent(context, ActivityReadBook.class);
						intent.putExtra("book_id", data.get(position).getBook_id());
						startActivity(intent);
					}
				} else {
					// In manage mode the tile's own checkbox is toggled directly, the book is
					// added to or removed from choiceList, and the button labels are updated.
					cb_choice = (CheckBox) view.findViewById(R.id.cb_choice);
					if (cb_choice.isChecked()) {
						cb_choice.setChecked(false);
						choiceList.remove(data.get(position));
						setChoicedelete();
					} else {
						cb_choice.setChecked(true);
						choiceList.add(data.get(position));
						setChoicedelete();
					}
				}
			}
		});

		grid.setOnItemLongClickListener(new OnItemLongClickListener() {
			/**
			 * 长按可获取图书全本详细信息
			 */
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Acts only in normal mode and never on the placeholder slot; book_id is stored
				// for the detail popup's actions.
				if (!isCleanUp) {
					if (data.size() != position + 1) {
						book_id = data.get(position).getBook_id();
						getFullDetailPop(data.get(position).getTitle());
					}
				}
				// Returning true consumes the long press, so the click listener does not fire as
				// well.
				return true;
			}
		});

		rl_broadcast.setOnClickListener(this);
		iv_pop.setOnClickListener(this);
		btn_all.setOnClickListener(this);
		btn_delete_choice.setOnClickListener(this);
	}

	/**
	 * 判断点击删除按钮是否可以点击
	 */
	private void setChoicedelete() {
		// Example: with 5 books and 2 ticked, the second branch shows "删除所选(2)" on the active
		// background. With all 5 ticked, the third branch also relabels select-all to "取消全选". When
		// both sizes are 0, only the first branch applies.
		if (choiceList.size() == 0) {
			btn_all.setText("全选");
			btn_delete_choice.setText("删除所选(0)");
			btn_delete_choice.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.select_button_gray));
		}

		if (choiceList.size() != 0 && choiceList.size() != data.size()) {
			btn_all.setText("全选");
			btn_delete_choice.setText("删除所选(" + choiceList.size() + ")");
			btn_delete_choice.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.delete_select_button));
		}
		if (choiceList.size() == data.size() && data.size() > 0) {
			btn_all.setText("取消全选");
			btn_delete_choice.setText("删除所选(" + choiceList.size() + ")");
			btn_delete_choice.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.delete_select_button));
		}
	}

	@Override
	public void onClick(View v) {
		// One handler for the page, the delete dialog and all three popups; each popup
		// re-registers this listener when it is built, so its view ids arrive here.
		switch (v.getId()) {
		case R.id.vw_head:// 关闭分类listpop
			closeSortPop();
			break;
		case R.id.rl_book_intro:// 查看书籍全书简介
			closeDetailPop();
			if (NetworkUtils.isNetworkConnected(context)) {
				intent = new Intent(this, ActivityBookDetail.class);
				intent.putExtra("book_id", book_id);
				startActivity(intent);
			} else {
				Toast.makeText(context, R.string.network_fail, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rl_book_directory:// 查看书籍全书目录
			closeDetailPop();
			startDMCActivity(0);
			break;
		case R.id.rl_book_mark:// 查看书籍全本书签
			closeDetailPop();
			startDMCActivity(1);
			break;
		case R.id.rl_delete_book:// 从书架删除书籍
			closeDetailPop();
			// A guest has no stored books, so nothing is deleted.
			if (user_id == null || user_id.equals("tempUserId")) {
				return;
			} else {
				// The cache file, bookmarks and history are cleared only when the database row was
				// removed.
				boolean deleted = bookDao.deleteOneBook(book_id, user_id);
				if (deleted) {
					FileUtil.deltetCacheBook(book_id + "", context);
					markDao.deleteMarkById(book_id, user_id);
					hisDao.deleteHistoryRecordById(book_id, user_id);
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
					// Reloads the list, then re-applies the existing update marks, because the new
					// list has not been rechecked.
					getBookSortData();
					adapter.setUpdateBookIds(updateBookIds);
				} else {
					Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btn_ok:
			dialog.dismiss();
			// Confirmed batch delete leaves manage mode before anything else.
			isCleanUp = false;
			if (choiceList.size() == 0) {
				return;
			}
			// Ticked books are removed from the grid list before the database is touched.
			data.removeAll(choiceList);
			if (data.size() == 0) {
				btn_all.setText("全选");
			}
			if (user_id != null && !user_id.equals("tempUserId")) {
				for (int i = 0; i < choiceList.size(); i++) {
					book_id = choiceList.get(i).getBook_id();
					// Unlike the single delete, the cache file is removed before the database
					// call, whatever that call returns.
					FileUtil.deltetCacheBook(book_id + "", context);
					boolean deleted = bookDao.deleteOneBook(book_id, user_id);
					if (deleted) {
						markDao.deleteMarkById(book_id, user_id);
						hisDao.deleteHistoryRecordById(book_id, user_id);
						// Shows one toast per book.
						Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
					}
				}
				// Empties the selection and restores the normal toolbar; for a guest these steps
				// are skipped.
				choiceList.removeAll(choiceList);
				ll_btn_operation.setVisibility(View.GONE);
				iv_pop.setVisibility(View.VISIBLE);
				tv_pop.setVisibility(View.VISIBLE);
			}
			// Reloads in normal mode, which re-adds the placeholder.
			getBookSortData();
			adapter.setUpdateBookIds(updateBookIds);
			break;
		case R.id.btn_cancle:
			dialog.dismiss();
			break;
		case R.id.vw_foot:// 关闭分类listpop
			closeSortPop();
			break;
		case R.id.iv_pop:// 展示管理书架下拉菜单
			iv_sort_tip.setVisibility(View.GONE);
			popWindowShow(iv_pop);
			break;

		case R.id.rl_broadcast:// 顶部广告
			MobclickAgent.onEvent(context, "shelf_broadcast_click");
			// Type 1 opens a book detail page; type 2 opens the special shelf, with a flag marking
			// that it was reached from the shelf.
			if (type == 1) {
				intent = new Intent(context, ActivityBookDetail.class);
				intent.putExtra("book_id", broadCastId);
				startActivity(intent);
			}

			if (type == 2) {
				intent = new Intent(context, ActivityBookSpecial.class);
				intent.putExtra("special_shelf", true);
				intent.putExtra("book_id", broadCastId);
				startActivity(intent);
			}
			break;

		case R.id.btn_all:// 全选按钮
			// The button's current label decides the action, so it must match the exact strings
			// set in setChoicedelete.
			if (btn_all.getText().equals("取消全选")) {
				adapter.setIsShowDelete(true);
				adapter.setChoiceCheck(false);
				adapter.notifyDataSetChanged();
				choiceList.clear();
				setChoicedelete();
			} else if (btn_all.getText().equals("全选")) {
				choiceList.clear();
				adapter.setIsShowDelete(true);
				adapter.setChoiceCheck(true);
				adapter.notifyDataSetChanged();
				// Copies every entry of data; in manage mode that list holds only real books.
				choiceList.addAll(data);
				setChoicedelete();
			}
			break;
		case R.id.btn_delete_choice:// 批量删除按钮
			// The dialog opens only when at least one book is ticked.
			if (choiceList.size() != 0) {
				sureDeleteDialog();
			}
			break;

		case R.id.rl_read_time:// 阅读时间排序
			closeSortPop();
			setTextImage(tv_read_time, iv_read_time, tv_book_name, iv_book_name);
			// Persists the rule before reloading, so getBookSortData reads the new value.
			commitBookSortRule("readTime");
			getBookSortData();
			adapter.setUpdateBookIds(updateBookIds);
			break;
		case R.id.rl_book_name:// 书名排序
			closeSortPop();
			setTextImage(tv_book_name, iv_book_name, tv_read_time, iv_read_time);
			commitBookSortRule("bookName");
			getBookSortData();
			adapter.setUpdateBookIds(updateBookIds);
			break;
		case R.id.vw_detail_head:// 关闭书籍全本详细信息框
			closeDetailPop();
			break;
		case R.id.vw_detail_foot:// 关闭书籍全本详细信息框
			closeDetailPop();
			break;
		case R.id.tv_manage_shelf:// 管理藏书
		    // The flag must be set before readyCleanBookData, because the receiver checks it on
		    // later reloads.
		    isCleanUp = true;
			MobclickAgent.onEvent(context, "manage_shelf_click");
			closePopWindow();
			readyCleanBookData();
			break;
		case R.id.tv_book_sort:// 藏书分类
			closePopWindow();
			MobclickAgent.onEvent(context, "book_sort_click");
			getFullSortPop();
			break;
		default:
			break;
		}
	}

	/**
	 * 启动图书全本信息activity
	 * 
	 * @param tab
	 *            根据点击的Item确定进入第页
	 */
	private void startDMCActivity(int tab) {
		// tab 0 opens the directory page and tab 1 the bookmark page, matching the two callers.
		intent = new Intent(this, ActivityDM.class);
		intent.putExtra("book_id", book_id);
		intent.putExtra("tab", tab);
		startActivity(intent);
	}

	/**
	 * commit writes synchronously, so the next read of "bookSort" sees the new rule.
	 */
	private void commitBookSortRule(String rule) {
		sp.edit().putString("bookSort", rule).commit();
	}

	/**
	 * 改变图书排序规则图片 和文字颜色
	 * 
	 * @param chosenText
	 * @param chosenImage
	 * @param otherText
	 * @param otherImage
	 */
	private void setTextImage(TextView chosenText, ImageView chosenImage, TextView otherText, ImageView otherImage) {
		// The chosen option gets the highlight color and radio_yes; the other gets the default
		// color and radio_no.
		int chioce_text_color = context.getResources().getColor(R.color.tv_book_sort_color_choice);
		int choice_icon = R.drawable.radio_yes;
		int default_text_color = context.getResources().getColor(R.color.tv_book_sort_color_default);
		int default_icon = R.drawable.radio_no;
		chosenText.setTextColor(chioce_text_color);
		chosenImage.setImageResource(choice_icon);
		otherText.setTextColor(default_text_color);
		otherImage.setImageResource(default_icon);
	}

	/**
	 * 确认删除书籍 Dialog
	 */
	private void sureDeleteDialog() {
		// Builds a new dialog each time; btn_ok and btn_cancle are rebound to the new view, so
		// onClick dismisses the dialog currently shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.delete_tip, null);
		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_cancle = (Button) view.findViewById(R.id.btn_cancle);
		btn_ok.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
		dialog = builder.create();
		// Zero padding lets the inflated layout fill the dialog.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	/**
	 * 刷新 grid
	 */
	private void refresh() {
		// Manage-mode reload: no placeholder is appended, and delete marks are shown unchecked. A
		// guest returns early and data is left unchanged.
		if (user_id == null || user_id.equals("tempUserId")) {
			return;
		}
		bookSort = sp.getString("bookSort", "readTime");
		if (bookSort != null && bookSort.equals("readTime")) {
			data.clear();
			data.addAll(bookDao.findAllOrderByReadTime(user_id));
			adapter.setIsShowDelete(true);
			adapter.setChoiceCheck(false);
			adapter.notifyDataSetChanged();
		} else if (bookSort != null && bookSort.equals("bookName")) {
			data.clear();
			data.addAll(bookDao.findAllOrderByName(user_id));
			adapter.setIsShowDelete(true);
			adapter.setChoiceCheck(false);
			adapter.notifyDataSetChanged();
		}
		// Labels the buttons from the current choiceList, which readyCleanBookData has already
		// emptied.
		setChoicedelete();
	}

	/**
	 * 准备管理藏书数据
	 */
	private void readyCleanBookData() {
		// Clearing the selection first makes refresh's label update show zero selected; update
		// marks are cleared while managing.
		choiceList.clear();
		adapter.setUpdateBookIds("");
		refresh();
		// Hides the menu button and shows the batch action bar.
		iv_pop.setVisibility(View.GONE);
		tv_pop.setVisibility(View.GONE);
		ll_btn_operation.setVisibility(View.VISIBLE);
	}

	/**
	 * 展示管理书架下拉菜单
	 * 
	 * @param v
	 */
	private void popWindowShow(View v) {
		// The menu view and window are rebuilt on each show.
		View contentView = View.inflate(context, R.layout.shelf_pop, null);
		tv_manage_shelf = (TextView) contentView.findViewById(R.id.tv_manage_shelf);
		tv_book_sort = (TextView) contentView.findViewById(R.id.tv_book_sort);
		tv_manage_shelf.setOnClickListener(this);
		tv_book_sort.setOnClickListener(this);
		pop = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_trans_black));
		pop.setOutsideTouchable(true);
		pop.update();
		pop.setTouchable(true);
		// Focusable so the content view receives key events; the menu key dismisses the popup and
		// drops the reference.
		pop.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (pop.isShowing()) {
						pop.dismiss();
						pop = null;
						result = true;
					}
				}
				return result;
			}
		});
		pop.setAnimationStyle(R.style.mypopwindow_anim_style);
		// Anchored under the top bar, shifted right by the full screen width.
		pop.showAsDropDown(rl_top, screenWidth, 0);
	}

	@Override
	public void onBackPressed() {
		// In manage mode, back leaves manage mode and restores the normal list. Otherwise it
		// broadcasts toCity instead of calling super, so this method does not finish the activity.
		if (isCleanUp) {
            ll_btn_operation.setVisibility(View.GONE);
            iv_pop.setVisibility(View.VISIBLE);
            tv_pop.setVisibility(View.VISIBLE);
            getBookSortData();
            adapter.setChoiceCheck(false);
            adapter.setUpdateBookIds(updateBookIds);
            isCleanUp = false;
		} else {
			intent = new Intent("cn.aldavel.android.toCity");
			sendBroadcast(intent);
		}
	}

	/**
	 * 关闭下拉菜单
	 */
	private void closePopWindow() {
		// Null check needed because the menu may never have been shown, or the menu key already
		// cleared it.
		if (pop != null) {
			if (pop.isShowing()) {
				pop.dismiss();
				pop = null;
			}
		}
	}

	/**
	 * 判断书架中的书籍是否已更新
	 * 
	 * @param updateString
	 */
	private void isShelfBookUpdate(String updateString) {
		// URLEncoder escapes the ':' and '|' separators for the query string.
		String url = "http://api.bookapp.example/push/newChapter/?query_string=" + URLEncoder.encode(updateString);
		httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("is_update", responseInfo.result);
				try {
					JSONArray array = new JSONArray(responseInfo.result);
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						String bid = jsonObject.getString("bid");
						jsonObject.getString("chapters");
						// Each reported id is wrapped in '#'; ids 12 and 40 produce "#12##40#".
						updateBookIds += "#" + bid + "#";

					}
					// Sent once after the whole array is parsed; a JSON error midway leaves the
					// adapter with the marks set before this response.
					adapter.setUpdateBookIds(updateBookIds);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Failures are ignored, and no update marks are shown.
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	/**
	 * 顶部广告
	 * 
	 * @param url
	 */
	private void isBroadCast(String url) {

		// The id and type are stored before the advertisement check, but the banner becomes
		// visible only when the advertisement text is non-empty.
		httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					JSONObject object = new JSONObject(response.result);
					broadCastId = Integer.parseInt(object.getString("id"));
					String advertisement = object.getString("advertisement");
					type = Integer.parseInt(object.getString("type"));
					if (advertisement != null && !advertisement.equals("")) {
						tv_broadcast.setText(advertisement);
						rl_broadcast.setVisibility(View.VISIBLE);
					}

				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});

	}

	/**
	 * 获取书籍分类下拉菜单
	 */
	private void getFullSortPop() {
		// Rebuilt each time; the radio marks follow bookSort as last read from preferences.
		View sort_view = View.inflate(context, R.layout.book_sort, null);
		vw_head = sort_view.findViewById(R.id.vw_head);
		vw_foot = sort_view.findViewById(R.id.vw_foot);
		rl_read_time = (RelativeLayout) sort_view.findViewById(R.id.rl_read_time);
		rl_book_name = (RelativeLayout) sort_view.findViewById(R.id.rl_book_name);
		tv_read_time = (TextView) sort_view.findViewById(R.id.tv_read_time);
		tv_book_name = (TextView) sort_view.findViewById(R.id.tv_book_name);
		iv_read_time = (ImageView) sort_view.findViewById(R.id.iv_read_time);
		iv_book_name = (ImageView) sort_view.findViewById(R.id.iv_book_name);
		vw_head.setOnClickListener(this);
		vw_foot.setOnClickListener(this);
		rl_read_time.setOnClickListener(this);
		rl_book_name.setOnClickListener(this);
		if (bookSort != null && bookSort.equals("readTime")) {
			setTextImage(tv_read_time, iv_read_time, tv_book_name, iv_book_name);
		}
		if (bookSort != null && bookSort.equals("bookName")) {
			setTextImage(tv_book_name, iv_book_name, tv_read_time, iv_read_time);
		}
		// Full-screen window; the vw_head and vw_foot areas outside the options close it through
		// onClick.
		sortPop = new PopupWindow(sort_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		sortPop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_trans_black));
		sortPop.setOutsideTouchable(true);
		sortPop.update();
		sortPop.setTouchable(true);
		sortPop.setFocusable(true);
		sort_view.setFocusableInTouchMode(true);
		sort_view.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (sortPop.isShowing()) {
						sortPop.dismiss();
						sortPop = null;
						result = true;
					}
				}
				return result;
			}
		});
		sortPop.showAtLocation(ll_root, Gravity.TOP, 0, 0);
	}

	/**
	 * 获取书籍全本详细下拉菜单
	 * 
	 * @param name
	 */
	private void getFullDetailPop(String name) {
		// Full-screen per-book menu whose four rows act on the book_id stored by the long press.
		View guid_view = View.inflate(context, R.layout.book_detail_guid, null);

		vw_detail_head = guid_view.findViewById(R.id.vw_detail_head);
		vw_detail_foot = guid_view.findViewById(R.id.vw_detail_foot);
		tv_bookname = (TextView) guid_view.findViewById(R.id.tv_bookname);
		rl_book_intro = (RelativeLayout) guid_view.findViewById(R.id.rl_book_intro);
		rl_book_directory = (RelativeLayout) guid_view.findViewById(R.id.rl_book_directory);
		rl_book_mark = (RelativeLayout) guid_view.findViewById(R.id.rl_book_mark);
		rl_delete_book = (RelativeLayout) guid_view.findViewById(R.id.rl_delete_book);
		vw_detail_head.setOnClickListener(this);
		vw_detail_foot.setOnClickListener(this);
		rl_book_intro.setOnClickListener(this);
		rl_book_directory.setOnClickListener(this);
		rl_book_mark.setOnClickListener(this);
		rl_delete_book.setOnClickListener(this);
		// The title is set only when present.
		if (name != null) {
			tv_bookname.setText(name);
		}
		detailPop = new PopupWindow(guid_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		detailPop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_trans_black));
		detailPop.setOutsideTouchable(true);
		detailPop.update();
		detailPop.setTouchable(true);
		detailPop.setFocusable(true);
		guid_view.setFocusableInTouchMode(true);
		guid_view.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (detailPop.isShowing()) {
						detailPop.dismiss();
						detailPop = null;
						result = true;
					}
				}
				return result;
			}
		});
		detailPop.showAtLocation(ll_root, Gravity.TOP, 0, 0);
	}

	/**
	 * 关闭详细菜单
	 */
	private void closeDetailPop() {
		// Expects detailPop to be non-null, which holds while clicks come from its own view; it is
		// cleared after dismissing.
		if (detailPop.isShowing()) {
			detailPop.dismiss();
			detailPop = null;
		}

	}

	/**
	 * 关闭图书分类菜单
	 */
	private void closeSortPop() {
		// Expects sortPop to be non-null, which holds while clicks come from the sort menu's own
		// view.
		if (sortPop.isShowing()) {
			sortPop.dismiss();
			sortPop = null;
		}
	}
}
