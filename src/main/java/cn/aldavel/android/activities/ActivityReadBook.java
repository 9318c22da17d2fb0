package cn.aldavel.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.bean.BookMark;
import cn.aldavel.android.bean.ChapterBean;
import cn.aldavel.android.bean.HistoryBookBean;
import cn.aldavel.android.bean.UserBuy;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.BookMarkDao;
import cn.aldavel.android.dao.ChapterBeanDao;
import cn.aldavel.android.dao.HistoryBookDao;
import cn.aldavel.android.dao.UserBuyDao;
import cn.aldavel.android.page.BookPageFactory;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读
 * <p>
 * 章节文件：&lt;sdcard&gt;/aldavel/&lt;book_id&gt;/&lt;chapter_id&gt;.txt（纯文本，编码由 BookPageFactory 判断）。
 * 内置的书（101、175、18）由 assets/books.zip 解压在这里；书城的书本地没有的章节从书城服务器下载到同一目录，
 * 删除书籍时 FileUtil.deltetCacheBook 删除的就是这个目录。
 * <p>
 * 参数：book_id；chapter（从0开始）；book_mark（书签，含书号、章节、位置）；
 * is_read（true 或 1：从读过的地方打开，即阅读历史记下的章节和位置）。
 * 都没有时从书架记下的当前章节开始。
 */
public class ActivityReadBook extends BaseActivity implements
		BookPageFactory.BookFactoryListener,
		BookPageFactory.OnPopUpWindowCallBack, View.OnClickListener {
	private static final String BOOK_HOST = "http://api.bookstore.example/";
	private Context context;
	private SharedPreferences sp;
	private String user_id, username, pwd, mac, md5MacSub;
	private int book_id = -1;
	private int chapter = -1; // 当前章节，从0开始
	private int progress = 0; // 章节内的字节位置
	private boolean opened; // 已打开章节
	private boolean isAdd; // 这次阅读把书加入了书架
	private BookBean book;
	private ArrayList<ChapterBean> chapters = new ArrayList<ChapterBean>();
	private BookPageFactory pageFactory;
	private FrameLayout mainView;
	private PopupWindow menuPop;
	private View menuView;
	private SeekBar sb_jump_progress;
	private TextView tv_current_tvsize;
	private BookBeanDao bookDao;
	private ChapterBeanDao chapterDao;
	private BookMarkDao markDao;
	private HistoryBookDao hisDao;
	private UserBuyDao buyDao;
	private HttpUtils httpUtils;
	private Intent intent;
	private int[] bookBgs = { R.color.font_bg_1, R.color.font_bg_2,
			R.color.font_bg_3, R.color.font_bg_4, R.color.font_bg_5 };

	// 从目录或书签打开另一处时关闭当前阅读
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.aldavel.android.finish.action")) {
				finish();
			}
		}
	};

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.read_book);
		context = this;
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		user_id = sp.getString("user_id", "tempUserId");
		username = sp.getString("username", "tempUserName");
		pwd = sp.getString("password", "tempPwd");
		mac = CommonUtils.getMacAddress(context);
		String md5Mac = MD5Utils.getMD5Str(mac);
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(md5Mac.length() - 6));
		bookDao = new BookBeanDao(context);
		chapterDao = new ChapterBeanDao(context);
		markDao = new BookMarkDao(context);
		hisDao = new HistoryBookDao(context);
		buyDao = new UserBuyDao(context);
		httpUtils = new HttpUtils(10000);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mainView = (FrameLayout) findViewById(R.id.mainView);
	}

	@Override
	protected void init() {
		super.init();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		pageFactory = new BookPageFactory(context, dm.widthPixels, dm.heightPixels);
		pageFactory.setTextSize(sp.getInt("text_size", pageFactory.getTextSize()));
		pageFactory.setBookBg(bookBg(sp.getInt("book_bg", 0)));
		mainView.addView(pageFactory.getView());
		registerReceiver(mReceiver, new IntentFilter("cn.aldavel.android.finish.action"));

		// 打开的位置
		intent = getIntent();
		BookMark mark = (BookMark) intent.getSerializableExtra("book_mark");
		Object is_read = intent.getExtras() == null ? null : intent.getExtras().get("is_read"); // 有的传 boolean，有的传 int
		if (mark != null) {
			book_id = mark.getBook_id();
			chapter = mark.getChapter();
			progress = mark.getProgress();
		} else {
			book_id = intent.getIntExtra("book_id", -1);
			chapter = intent.getIntExtra("chapter", -1);
		}
		book = bookDao.findOne(book_id, user_id);
		if (chapter < 0 && (Boolean.TRUE.equals(is_read) || Integer.valueOf(1).equals(is_read))) {
			HistoryBookBean history = hisDao.findOne(book_id, user_id);
			if (history != null) {
				chapter = history.getCurrent_chapter();
				progress = history.getProgress();
			}
		}
		if (chapter < 0) {
			chapter = book != null ? book.getChapter() : 0;
		}
		// 读过的书放上书架
		if (book != null && book.getIs_read() != 1) {
			bookDao.updateBookReadState(book_id, user_id, 1);
			isAdd = true;
		}

		chapters = chapterDao.queryAll(book_id);
		if (chapters.size() > 0) {
			openChapter(chapter, progress, false);
		} else { // 书城的书：从服务器取目录
			getChapterList();
		}
	}

	@Override
	protected void setListener() {
		super.setListener();
		pageFactory.setBookPageChangeListener(this);
		pageFactory.setOnPopUpWindowCallBack(this);
	}

	/**
	 * 打开一章
	 * @param pos 章节内的字节位置
	 * @param fromEnd 从章末向前打开（向前翻过章首时）
	 */
	private void openChapter(int index, int pos, boolean fromEnd) {
		if (index < 0 || index >= chapters.size()) {
			return;
		}
		ChapterBean bean = chapters.get(index);
		File file = new File(Environment.getExternalStorageDirectory(), "aldavel/" + book_id + "/" + bean.getChapter_id() + ".txt");
		if (bean.getFree() == 0 && !isBought(bean)) {
			// 本地没有购买记录：本书开了自动购买就先买下；由服务器决定，它只给买过的用户发送正文
			if (buyDao.queryUserAutoBuy(book_id, user_id) == 1) {
				autoBuyChapter(index, file, pos, fromEnd);
			} else {
				downloadChapter(index, file, pos, fromEnd);
			}
		} else if (file.exists()) {
			showChapter(index, file, pos, fromEnd);
		} else {
			downloadChapter(index, file, pos, fromEnd);
		}
	}

	/** 用户的购买记录里有这一章（"0" 表示全部已购） */
	private boolean isBought(ChapterBean bean) {
		String buyDetail = buyDao.findBuyDetail(user_id, book_id);
		return buyDetail != null && (buyDetail.equals("0")
				|| ("," + buyDetail + ",").contains("," + bean.getChapter_id() + ","));
	}

	private void showChapter(int index, File file, int pos, boolean fromEnd) {
		try {
			pageFactory.setChapterCount(chapters.size());
			pageFactory.setCurrentChapter(index);
			String title = book != null ? book.getTitle() : "";
			if (fromEnd) {
				pageFactory.openPreBook(file.getPath(), title, chapters.get(index).getCaption(), (int) file.length());
			} else {
				pageFactory.openBook(file.getPath(), title, chapters.get(index).getCaption(), pos);
			}
			chapter = index;
			opened = true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.obtain_book_content_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/** 未购买的付费章节：去订购页，订购页买好后重新打开阅读 */
	private void toPayChapter(int index) {
		intent = new Intent(context, ActivityPayChapter.class);
		intent.putExtra("book_id", book_id);
		intent.putExtra("chapter_id", chapters.get(index).getChapter_id());
		intent.putExtra("chapter", index);
		intent.putExtra("from_read", true);
		startActivity(intent);
		finish();
	}

	/** 自动购买：像订购页购买连载章节那样买下这一章（自动购买保持开着），记下购买再取正文；被拒（如余额不足）时去订购页 */
	private void autoBuyChapter(final int index, final File file, final int pos, final boolean fromEnd) {
		pageFactory.setClickable(false);
		httpUtils.send(HttpRequest.HttpMethod.GET, "http://api.bookshop.example/buybook/buyChapterForSerialBook/?bid=" + book_id
				+ "&cid=" + chapters.get(index).getChapter_id() + "&app_request=1&autobuy=1" + getNoRootUrl(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						pageFactory.setClickable(true);
						try {
							JSONObject object = new JSONObject(responseInfo.result);
							if (Integer.parseInt(object.getString("status")) != 1) {
								toPayChapter(index);
								return;
							}
							UserBuy buyBean = new UserBuy();
							buyBean.setPay_detail(object.getString("cids"));
							buyBean.setBook_id(book_id);
							buyBean.setAuto_buy(Integer.parseInt(object.getString("autobuy")));
							buyBean.setUser_id(object.getString("uid"));
							buyDao.updateAndSaveBuyData(buyBean);
							sendBroadcast(new Intent("activity_login_reload"));
							Toast.makeText(context, object.getString("msg"), Toast.LENGTH_SHORT).show();
							downloadChapter(index, file, pos, fromEnd);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, R.string.buy_failure_retry, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						pageFactory.setClickable(true);
						Toast.makeText(context, R.string.buy_failure_retry, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/** 从书城服务器取章节正文存入本书目录；付费章节只发给买过的用户 */
	private void downloadChapter(final int index, final File file, final int pos, final boolean fromEnd) {
		pageFactory.setClickable(false);
		httpUtils.send(HttpRequest.HttpMethod.GET, BOOK_HOST + "book/chapter/?bid=" + book_id
				+ "&cid=" + chapters.get(index).getChapter_id() + getNoRootUrl(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						pageFactory.setClickable(true);
						try {
							JSONObject object = new JSONObject(responseInfo.result);
							if (Integer.parseInt(object.getString("status")) != 1) { // 未购买
								toPayChapter(index);
								return;
							}
							file.getParentFile().mkdirs();
							FileOutputStream out = new FileOutputStream(file);
							try {
								out.write(object.getString("content").getBytes("UTF-8"));
								out.close();
							} catch (Exception e) {
								out.close();
								file.delete(); // 没写完整的章节不留下，下次重新下载
								throw e;
							}
							showChapter(index, file, pos, fromEnd);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(context, R.string.obtain_book_content_fail, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						pageFactory.setClickable(true);
						Toast.makeText(context, R.string.obtain_book_content_fail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/** 书城的书第一次阅读：从服务器取目录存入章节表 */
	private void getChapterList() {
		httpUtils.send(HttpRequest.HttpMethod.GET, BOOK_HOST + "book/chapterList/?bid=" + book_id + "&json=1",
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONArray array = new JSONArray(responseInfo.result);
							ArrayList<ChapterBean> beans = new ArrayList<ChapterBean>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								ChapterBean bean = new ChapterBean();
								bean.setBook_id(book_id);
								bean.setChapter_id(Integer.parseInt(object.getString("id")));
								bean.setVolume_caption(object.getString("volume_caption"));
								bean.setCaption(object.getString("caption"));
								bean.setOrder(Integer.parseInt(object.getString("order")));
								bean.setPrice(Integer.parseInt(object.getString("price")));
								bean.setFree(Integer.parseInt(object.getString("free")));
								beans.add(bean);
							}
							chapterDao.saveChapter(beans);
							chapters = beans;
							openChapter(chapter, progress, false);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, R.string.obtain_book_chapter_fail, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, R.string.obtain_book_chapter_fail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/** 用户或设备的认证参数 */
	private String getNoRootUrl() {
		String paraUrl = "";
		try {
			if (username.equals("tempUserName") || pwd.equals("tempPwd")) {
				paraUrl += "&mark_addr="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
						+ "&encry_mark="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
			} else {
				paraUrl += "&username="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
						+ "&password="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paraUrl;
	}

	// 翻过章末：下一章
	@Override
	public void onBookNextPageChange(int currentPosion, String info) {
		if (currentPosion + 1 < chapters.size()) {
			openChapter(currentPosion + 1, 0, false);
		} else {
			Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
		}
	}

	// 翻过章首：上一章的最后一页
	@Override
	public void onBookPrePageChange(int currentPosion, String info) {
		if (currentPosion > 0) {
			openChapter(currentPosion - 1, 0, true);
		} else {
			Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
		}
	}

	// 点击屏幕中间：菜单
	@Override
	public void popupWindow() {
		if (menuPop == null) {
			menuView = getLayoutInflater().inflate(R.layout.read_book_head_pop, null);
			int[] ids = { R.id.iv_back, R.id.iv_mark, R.id.vw_middle,
					R.id.rl_book_directory, R.id.rl_jump, R.id.rl_font, R.id.rl_bg,
					R.id.rl_textsize_minus, R.id.rl_textsize_add,
					R.id.btn_pre_chapter, R.id.btn_next_chapter,
					R.id.vw_font_bg_1, R.id.vw_font_bg_2, R.id.vw_font_bg_3,
					R.id.vw_font_bg_4, R.id.vw_font_bg_5 };
			for (int id : ids) {
				menuView.findViewById(id).setOnClickListener(this);
			}
			tv_current_tvsize = (TextView) menuView.findViewById(R.id.tv_current_tvsize);
			sb_jump_progress = (SeekBar) menuView.findViewById(R.id.sb_jump_progress);
			sb_jump_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					pageFactory.setProgress(seekBar.getProgress());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}
			});
			menuPop = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			menuPop.setBackgroundDrawable(new ColorDrawable(0));
			menuPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					pageFactory.setClickable(true);
				}
			});
		}
		((TextView) menuView.findViewById(R.id.tv_title)).setText(book != null ? book.getTitle() : "");
		((ImageView) menuView.findViewById(R.id.iv_mark)).setImageResource(android.R.drawable.btn_star_big_off);
		tv_current_tvsize.setText(String.valueOf(pageFactory.getTextSize()));
		sb_jump_progress.setMax(pageFactory.getBookLength());
		sb_jump_progress.setProgress(pageFactory.getProgress());
		pageFactory.setClickable(false);
		menuPop.showAtLocation(mainView, Gravity.NO_GRAVITY, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			menuPop.dismiss();
			finish();
			break;
		case R.id.iv_mark: // 添加书签
			if (opened) {
				BookMark mark = new BookMark();
				mark.setBook_id(book_id);
				mark.setUser_id(user_id);
				mark.setChapter(chapter);
				mark.setProgress(pageFactory.getProgress());
				mark.setComment(pageFactory.getCurrentPageText());
				mark.setAddTime(System.currentTimeMillis());
				markDao.addMark(mark);
				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_on);
				Toast.makeText(context, "添加书签成功", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.vw_middle:
			menuPop.dismiss();
			break;
		case R.id.rl_book_directory: // 目录和书签
			menuPop.dismiss();
			intent = new Intent(context, ActivityDM.class);
			intent.putExtra("book_id", book_id);
			intent.putExtra("tab", ActivityDM.FRAGMENT_DIRECTORY);
			startActivity(intent);
			break;
		case R.id.rl_jump:
			showSubMenu(R.id.ll_jump);
			break;
		case R.id.rl_font:
			showSubMenu(R.id.ll_spread_font);
			break;
		case R.id.rl_bg:
			showSubMenu(R.id.ll_spread_background);
			break;
		case R.id.rl_textsize_minus:
			setTextSize(pageFactory.getTextSize() - 2);
			break;
		case R.id.rl_textsize_add:
			setTextSize(pageFactory.getTextSize() + 2);
			break;
		case R.id.btn_pre_chapter:
			menuPop.dismiss();
			openChapter(chapter - 1, 0, false);
			break;
		case R.id.btn_next_chapter:
			menuPop.dismiss();
			openChapter(chapter + 1, 0, false);
			break;
		case R.id.vw_font_bg_1:
		case R.id.vw_font_bg_2:
		case R.id.vw_font_bg_3:
		case R.id.vw_font_bg_4:
		case R.id.vw_font_bg_5:
			int bg = ((ViewGroup) v.getParent()).indexOfChild(v);
			sp.edit().putInt("book_bg", bg).commit();
			pageFactory.setBookBg(bookBg(bg));
			break;
		default:
			break;
		}
	}

	private void showSubMenu(int id) {
		int[] subMenus = { R.id.ll_jump, R.id.ll_spread_font, R.id.ll_spread_background };
		for (int sub : subMenus) {
			View view = menuView.findViewById(sub);
			view.setVisibility(sub == id && view.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
		}
	}

	private void setTextSize(int size) {
		if (size >= 12 && size <= 48) {
			pageFactory.setTextSize(size);
			sp.edit().putInt("text_size", size).commit();
			tv_current_tvsize.setText(String.valueOf(size));
		}
	}

	/** 整屏的背景色图 */
	private Bitmap bookBg(int index) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.RGB_565);
		bitmap.eraseColor(getResources().getColor(bookBgs[index]));
		return bitmap;
	}

	/** 记下阅读位置：阅读历史、书架的当前章节，并通知书架和详情页 */
	private void saveReadPlace() {
		if (!opened) {
			return;
		}
		HistoryBookBean history = new HistoryBookBean();
		history.setBook_id(book_id);
		history.setUser_id(user_id);
		history.setChapter_id(chapters.get(chapter).getChapter_id());
		history.setChapter_name(chapters.get(chapter).getCaption());
		history.setTime(System.currentTimeMillis());
		history.setComment(pageFactory.getCurrentPageText());
		history.setProgress(pageFactory.getProgress());
		history.setCurrent_chapter(chapter);
		hisDao.addToHistory(history);
		bookDao.updateCurrentChapter(book_id, user_id, chapter);

		intent = new Intent("cn.aldavel.android.bookdbchange.action");
		intent.putExtra("end_order", chapter + 1);
		intent.putExtra("isAdd", isAdd);
		sendBroadcast(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		saveReadPlace();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		if (menuPop != null && menuPop.isShowing()) {
			menuPop.dismiss();
		}
		pageFactory.recycle();
	}
}
