/*
 * Shows one book's detail page in a WebView and lets the page's JavaScript call back into this
 * activity through an object registered as "bridge". That object saves book data, opens the
 * reader, adds books to the shelf, and sends purchase and order requests. init reads the stored
 * login and the device MAC, then initWebView configures the view and loads the detail page for the
 * book_id passed in the intent. The WebViewClient adds login parameters to in-site links, sets the
 * title from the URL and runs a timeout timer for each page. Purchase callbacks record the bought
 * chapters through UserBuyDao and open ActivityReadBook, and a registered receiver keeps the
 * page's shelf mark and chapter highlight in step with database changes.
 */
package cn.aldavel.android.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.alipay.Result;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.bean.UserBuy;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.UserBuyDao;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.utils.OffersWallUtils;
import cn.aldavel.android.utils.PayUtils;
import cn.aldavel.android.view.CustomProgressDialog;

import com.alipay.android.app.sdk.AliPay;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalvatia.ads.OfferWallAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AdListener so it can be the listener of offerAd, and OnClickListener for the back and
 * refresh buttons.
 */
public class ActivityBookDetail extends BaseActivity implements AdListener,
		View.OnClickListener {
	private WebView wv_detail;
	private TextView tv_title;
	private ImageView iv_back;
	private RelativeLayout rl_load_page;

	/**
	 * Detail page URL, built in init from book_id; it stays empty when there is no valid book or
	 * no network.
	 */
	private String url = "";
	/**
	 * -1 means no book. init sets it from the intent, onPageFinished replaces it with the id
	 * parsed from a detail URL, and readFromChapter overwrites it.
	 */
	private int book_id = -1;
	/**
	 * Holds "tempUserId" when nobody is logged in, and every user-only branch below compares
	 * against that value.
	 */
	private String user_id;
	private Context context;
	/**
	 * A single Intent field, reused for broadcasts and activity starts from many callbacks, so
	 * each use assigns a new Intent before sending it.
	 */
	private Intent intent;
	private SharedPreferences sp;
	private HttpUtils httpUtils;
	private CustomProgressDialog pd;
	private WebSettings settings;
	private UserBuyDao buyDao;
	private UserBuy buyBean;
	private BookBeanDao bookDao;
	private OfferWallAd offerAd;
	private Timer timer;
	private TimerTask timerTask;
	private Button btn_refresh;
	/**
	 * Filled in onPageFinished by splitting the detail URL on "=".
	 */
	private String[] urlParts; // 处理url分割字符串的数组
	/**
	 * Becomes true only after giveBookData has saved the book for a logged-in user, and
	 * startReading ignores taps until then.
	 */
	private boolean isReadyBookData = false; // 获取内容准备是否完成

	/**
	 * This action is registered in loadViewLayout, but the receiver does nothing when it arrives.
	 */
	public final static String BOOK_DETIL_RELOAD = "cn.aldavel.android.reload";
	private IntentFilter intentFilter;

	// 定义变量
	private String mac; // mac地址
	/**
	 * MD5 of the raw MAC; only its last six characters are used further.
	 */
	private String md5Mac; // 加密后mac地址
	/**
	 * For a 32-character MD5 hex string, substring(26, 32) takes the last six characters, and that
	 * six-character string is hashed again.
	 */
	private String md5MacSub; // 加密后并且截取后mac地址
	/**
	 * Defaults to "tempUserName". If either this or pwd still holds its default, requests send
	 * device parameters instead of account parameters.
	 */
	private String username; // 用户名
	private String pwd; // 密码

	private ProgressBar pb_load;
	private TextView tv_load;

	// 阅读进度定位
	private int start_order, end_order; // 阅读进度的第一个章节id,和阅读进度要更改的下一章节id

	/**
	 * Set by getOrder from the number the page passes in, and sent as the id to the order-number
	 * request.
	 */
	private int order = -1; // 充值获取的订单

	/**
	 * Milliseconds after onPageStarted before the TIMEOUT message is posted.
	 */
	private long timeout = 25000; // 定义网页加载超时时间
	/**
	 * Set by the TIMEOUT handler and read and cleared by onPageFinished, which then shows the
	 * refresh button.
	 */
	private boolean isTimeOut = false; // 是否超时
	/**
	 * Set by onReceivedError and cleared by the next onPageFinished, which keeps the overlay
	 * visible in that case.
	 */
	private boolean isError = false; // 是否出现其他错误

	/**
	 * Message codes for mHandler: RQF_PAY carries the pay result string, and TIMEOUT is sent by
	 * the page timer.
	 */
	private static final int RQF_PAY = 1;
	private static final int TIMEOUT = 2;

	// 支付宝支付结果和加载超时处理
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Result result = new Result((String) msg.obj);

			switch (msg.what) {
			case RQF_PAY:
				String resultInfo;
				// The login-reload broadcast is sent only when the pay result equals the success
				// text; other results are dropped.
				if (result.getResult() != null) {
					resultInfo = result.getResult();
					if (resultInfo.equals("操作成功")) {
						intent = new Intent("activity_login_reload");
						sendBroadcast(intent);
					}
				}
				break;
			case TIMEOUT:
				// getProgress below 100 means the page is still loading; if it finished before the
				// timer fired, the message does nothing.
				if (wv_detail.getProgress() < 100) { // 超时时网页仍未载完
					// The flag is set before stopLoading so that onPageFinished for this page
					// shows the refresh button instead of hiding the overlay.
					isTimeOut = true;
					wv_detail.stopLoading();
					Toast.makeText(context, "连接超时,请稍候重试", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.wv_detail);
		context = this;

		//基本设置
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		// The constructor argument is the connection timeout in milliseconds (10 s) for every
		// purchase and order request below.
		httpUtils = new HttpUtils(10000);
		bookDao = new BookBeanDao(context);
		buyDao = new UserBuyDao(context);
		offerAd = new OfferWallAd(this);

		// 注册广播
		intentFilter = new IntentFilter();
		intentFilter.addAction(BOOK_DETIL_RELOAD);
		intentFilter.addAction("cn.aldavel.android.bookdbchange.action");
		// Paired with unregisterReceiver in onDestroy. Both actions are handled in mReceiver.
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		wv_detail = (WebView) findViewById(R.id.wv_detail);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		rl_load_page = (RelativeLayout) findViewById(R.id.rl_load_page);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		tv_load = (TextView) findViewById(R.id.tv_load);
		pb_load = (ProgressBar) findViewById(R.id.pb_load);
	}

	// 友盟统计
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void setListener() {
		super.setListener();
		offerAd.setAdListener(this);
		iv_back.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
	}

	@Override
	protected void init() {
		super.init();
		// The caller must put an Integer extra named "book_id"; a missing extra would be null and
		// fail on unboxing.
		book_id = (Integer) getIntent().getSerializableExtra("book_id");
		// 获取加密的mac地址,用于非注册用户登录
		mac = CommonUtils.getMacAddress(context);
		md5Mac = MD5Utils.getMD5Str(mac); // 获取加密后的mac地址
		md5MacSub = MD5Utils
				.getMD5Str(md5Mac.substring(md5Mac.length() - 6, md5Mac.length())); // 截取最后6位

		// 获取用户信息判断是否登录
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");
		user_id = sp.getString("user_id", "tempUserId");

		// A MAC of all zeros is rejected before any device parameters are built from it.
		if (mac.equals("000000000000")) {
			Toast.makeText(context, "无效的设备地址", Toast.LENGTH_SHORT).show();
			finish();
		}

		if (user_id.equals("tempUserId")) {
			Toast.makeText(context, "登录不成功,请稍候...", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The page is loaded only with a valid book id and a connection; otherwise the WebView
			// stays blank.
			if (book_id != -1) {
				if (NetworkUtils.isNetworkConnected(context)) {
					url = "http://api.bookstore.example/book/detail/?id=" + book_id;
					initWebView(wv_detail, url); // 初始化webview
				}
			}
		}
	}

	/**
	 * 获取用户或非用户登录后需要在连接尾添加的字符串
	 * 
	 * @return
	 */
	private String getNoRootUrl() {
		// Returns a query suffix that starts with "&". For a guest it carries mark_addr and
		// encry_mark from the MAC; for an account it carries username and password. Each value is
		// DES-encoded with the same key and then URL-encoded. It returns "" for an invalid MAC or
		// when encoding throws.
		String paraUrl = "";
		try {

			// 判断是用户还是非用户登录
			if (username.equals("tempUserName") || pwd.equals("tempPwd")) {
				// 非用户登录,判断mac地址是否正确
				if (mac != null && mac.equals("000000000000")) {
					paraUrl += "";
					Toast.makeText(context, "无效的设备地址", Toast.LENGTH_SHORT)
							.show();
				} else {

					paraUrl += "&mark_addr="
							+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
							+ "&encry_mark="
							+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER",
									md5MacSub));
				}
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

	/**
	 * Configures the view, registers the "bridge" object, and installs key, WebView and Chrome
	 * clients before loading url, so the first page is handled by all of them.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(final WebView webview, final String url) {
		// 获取webview的设置
		settings = webview.getSettings();
		// 设置支持JavaScript
		settings.setJavaScriptEnabled(true);
		// 在必须使用到JavaScript代码的时候,将渲染值设置为最高
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// 开启DomStorage缓存
		settings.setDomStorageEnabled(true);
		// 开启缓存
		settings.setAppCacheEnabled(true);
		// 获取缓存路径
		String cacheDirPath = getApplicationContext().getDir("cache",
				Context.MODE_PRIVATE).getPath();
		// 设置缓存路径
		settings.setAppCachePath(cacheDirPath);
		// 设置加载模式
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 设置缓存大小,这个只是一个上限,当缓存达到这个上限后，将自动清除
		settings.setAppCacheMaxSize(1024 * 1024 * 8);

		// 将Java接口注入网页JavaScript上下文（url和js是桥梁，使url调用js）
		webview.addJavascriptInterface(new Object() {

			/**
			 * js调用java代码，把bookBean中的book传递过来
			 * 
			 * @param jsonStr
			 */
			public void giveBookData(final String jsonStr) {
				// 内容赋给book对象
				mHandler.post(new Runnable() {
					// Runs on mHandler's thread because bridge methods are called from the
					// WebView's JavaScript thread, not the UI thread.
					@Override
					public void run() {
						try {
							BookBean book = new BookBean();
							// Expects {"book": {...}} with numbers sent as strings. For example,
							// "id":"12" gives book_id 12.
							JSONObject jsObject = new JSONObject(jsonStr);
							JSONObject js = jsObject.getJSONObject("book");
							book.setBook_id(Integer.parseInt(js.getString("id")));
							// The server sends the text "null" for a missing category, so cate_id
							// is left unset in that case. The same applies to "full" below.
							if (!js.getString("cate_id").equals("null")) {
								book.setCate_id(Integer.parseInt(js.getString("cate_id")));
							}
							book.setCate_name(js.getString("cate_name"));
							book.setAuthor_id(Integer.parseInt(js.getString("author_id")));
							book.setAuthor_name(js.getString("author_name"));
							book.setTitle(js.getString("title"));
							// The JSON keys differ from the bean names: aldavel_cover goes to
							// cover, from goes to source, and chapters goes to chapter_count.
							book.setCover(js.getString("aldavel_cover"));
							book.setIntro(js.getString("intro"));
							if (js.getString("full") != null && !js.getString("full").equals("null")) {
								book.setFull(Integer.parseInt(js.getString("full")));
							}
							book.setPush_time(js.getString("push_time"));
							book.setSize(Integer.parseInt(js.getString("size")));
							book.setSource(js.getString("from"));
							book.setChapter_count(Integer.parseInt(js.getString("chapters")));

							// Guests' books are not stored, and isReadyBookData stays false for
							// them, so startReading does nothing for a guest.
							if (!user_id.equals("tempUserId")) { // 只保存登录用户的书籍
								book.setUser_id(user_id);
								bookDao.savaBookByUser(book);
								// 开始阅读按钮,如果bean类为空，则因为网络慢，要继续加载网页
								isReadyBookData = true;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});

			}

			/**
			 * 开始阅读 书籍数据已保存到数据库时才打开阅读器
			 * 
			 * @param bid
			 */
			public void startReading(final String bid) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A tap that arrives before giveBookData has finished is ignored, because
						// the reader loads the book from the database.
						if (isReadyBookData) {
							MobclickAgent.onEvent(context,
									"book_detail_start_reading_click");
							intent = new Intent(context,
									ActivityReadBook.class);
							intent.putExtra("book_id", Integer.parseInt(bid));
							startActivity(intent);
						}
					}
				});

			}

			/**
			 * JS网页上的目录点击事件，传递要阅读的章节
			 * 
			 * @param id
			 */
			public void readFromChapter(final String id, final String position) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// id is a book id and position is a one-based chapter number. Both must be
						// non-empty, or a toast asks the user to retry.
						if (id != null && !id.equals("") && position != null
								&& !position.equals("")) {
							book_id = Integer.parseInt(id);
							intent = new Intent(getApplicationContext(),
									ActivityReadBook.class);
							intent.putExtra("book_id", book_id);
							// The page is told to move the highlight from the old position to the
							// new one, so this must run before start_order is overwritten.
							// Example: start_order 2 and position "5" give change_state('3','5'),
							// then start_order becomes 4 and the reader gets chapter 4.
							wv_detail.loadUrl("javascript:change_state('"
									+ (start_order + 1) + "','" + position
									+ "')");
							start_order = Integer.parseInt(position) - 1;
							intent.putExtra("chapter", Integer.parseInt(position) - 1);
							startActivity(intent);
						} else {
							Toast.makeText(context, "获取内容失败,请稍候重试！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			/**
			 * 书籍加入到书架中
			 * 
			 * @param bid
			 */
			public void addBookToShelf(final String bid) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!user_id.equals("tempUserId")) { // 将书籍加入到书架中
							MobclickAgent.onEvent(context, "book_detail_add_shelf_click");
							// State 1 marks the book as being on the shelf for this user.
							bookDao.updateBookReadState(Integer.parseInt(bid),
									user_id, 1);
							Toast.makeText(context, "成功加入书架", Toast.LENGTH_SHORT).show();
							// 刷新列表
							intent = new Intent("cn.aldavel.android.bookdbchange.action");
							sendBroadcast(intent);
							// 修改页面字体,显示为蓝色
							wv_detail.loadUrl("javascript:showBookToShelf('1')");
						}
					}
				});
			}

			/**
			 * 免费章节广告按钮
			 */
			public void openShowOffers() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Guests get no offer wall, because it is keyed by user_id.
						if (!user_id.equals("tempUserId")) { // 是用户
							OffersWallUtils.startOffersWall(context, user_id, true);
						}
					}
				});
			}

			/**
			 * 支付处理
			 * 
			 * @param feeStr
			 */
			public void smsPay(String feeStr) {
				final String fee = feeStr;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 检查金额
						if (TextUtils.isEmpty(fee)) {
							// An empty amount stops here with a toast.
							Toast.makeText(ActivityBookDetail.this, "金额不正确",
									Toast.LENGTH_LONG).show();
							return;
						}
						if (!user_id.equals("tempUserId")) { // 是用户

						}
					}
				});
			}

			/**
			 * 免费书籍购买全章节
			 * 
			 * @param chapter_id
			 *            购买的章节
			 * @param autobuy
			 *            自动购买后续章节
			 * @param position
			 *            购买后进入阅读器的阅读位置
			 */
			public void buyFullChapter(String book_id, String chapter_id,
					String autobuy, final String position) {

				// This method and the next few build the same kind of URL. Book, chapter and
				// autobuy go in plain, followed by either device or account parameters, encoded as
				// in getNoRootUrl. The request uses GET through the shared HttpUtils.
				final String bid = book_id;
				String cid = chapter_id;
				String autoBuy = autobuy;
				showProgress("购买中,请稍候...");
				try {
					String burl = "";
					if (username.equals("tempUserName")
							|| pwd.equals("tempPwd")) { // 非用户购买
						burl = "http://api.bookstore.example/" + "buybook/buychapterForFullBook/"
								+ "?bid=" + bid + "&cid="
								+ cid + "&app_request=1&autobuy=" + autoBuy
								+ "&mark_addr="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
								+ "&encry_mark="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
					} else { // 正常用户
						burl = "http://api.bookstore.example/" + "buybook/buychapterForFullBook/"
								+ "?bid=" + bid + "&cid="
								+ cid + "&app_request=1&autobuy=" + autoBuy
								+ "&username="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
								+ "&password="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
					}
					httpUtils.send(HttpRequest.HttpMethod.GET, burl, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							// These locals shadow the outer bid, so the book id used below is the
							// one the server returned.
							String code, msg, bid, uid, autoNum, id;
							try {
								// The reply carries status and msg. On status 1 it also carries
								// uid, bid, the comma-separated bought chapter ids in cids, and
								// autobuy.
								JSONObject jsono = new JSONObject(response.result);
								code = jsono.getString("status");
								msg = jsono.getString("msg");

								if (Integer.parseInt(code) == 1) {
									uid = jsono.getString("uid");
									bid = jsono.getString("bid");
									id = jsono.getString("cids");
									// id存储的是cid的集合用“,”隔开，cids这个字段格式：cids:“1,2,3,4,5”  代表1 2 3 4 5 5个章节id
									autoNum = jsono.getString("autobuy");

									// The broadcast goes out before the purchase is saved locally,
									// and other receivers of it run afterwards on their own.
									intent = new Intent("activity_login_reload");
									sendBroadcast(intent);

									//更新用户的购买历史表
									buyBean = new UserBuy();
									buyBean.setPay_detail(id);
									buyBean.setBook_id(Integer.parseInt(bid));
									buyBean.setAuto_buy(Integer.parseInt(autoNum));
									buyBean.setUser_id(uid);
									// pay_detail stores the raw cids string, for example "1,2,3",
									// and the DAO merges it with the user's earlier purchases of
									// this book.
									buyDao.updateAndSaveBuyData(buyBean);

									intent = new Intent(ActivityBookDetail.this,
											ActivityReadBook.class);
									intent.putExtra("book_id", Integer.parseInt(bid));
									// position is one-based and the reader expects a zero-based
									// chapter, so "3" becomes 2.
									intent.putExtra("chapter",
											Integer.parseInt(position) - 1);
									startActivity(intent);
									// Leaves the purchase page in history, so coming back from the
									// reader shows the page the purchase was started from.
									if (wv_detail.canGoBack()) {
										wv_detail.goBack();
									}
									hideProgress();

									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								} else if (Integer.parseInt(code) == 0) {
									hideProgress();
									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								hideProgress();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							hideProgress();
							Toast.makeText(context, R.string.buy_failure_retry, Toast.LENGTH_SHORT).show();
						}

					});
				} catch (Exception e) {
					hideProgress();
				}
			}

			/**
			 * 免费书籍的整书购买
			 * 
			 * @param bid
			 *            要购买的书籍id
			 */
			public void buyFullAll(final String bid) {
				// Unlike buyFullChapter, this work is posted to mHandler, so showProgress and the
				// request start on the handler's thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						String book_id = bid;

						showProgress("购买中,请稍候...");
						try {

							String burl = "";
							if (username.equals("tempUserName")
									|| pwd.equals("tempPwd")) { // 非用户购买
								// A whole-book purchase sends only the book id, with no chapter or
								// autobuy.
								burl = "http://api.bookstore.example/" + "buybook/buyAllChaptersForFullBook/"
										+ "?bid=" + book_id + "&mark_addr="
										+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
										+ "&encry_mark="
										+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
							} else { // 正常用户
								burl = "http://api.bookstore.example/" + "buybook/buyAllChaptersForFullBook/"
										+ "?bid=" + book_id + "&username="
										+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
										+ "&password="
										+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
							}

							httpUtils.send(HttpRequest.HttpMethod.GET, burl, new RequestCallBack<String>() {

								@Override
								public void onSuccess(ResponseInfo<String> response) {
									String code, msg, bid, uid, autoNum, id;
									try {
										JSONObject jsono = new JSONObject(response.result);
										code = jsono.getString("status");
										msg = jsono.getString("msg");

										if (Integer.parseInt(code) == 1) {
											uid = jsono.getString("uid");
											bid = jsono.getString("bid");
											id = jsono.getString("cids");
											//id存储的是cid的集合用“,”隔开，cids这个字段格式：cids:“1,2,3,4,5”  代表1 2 3 4 5 5个章节id.

											intent = new Intent("activity_login_reload");
											sendBroadcast(intent);

											//更新用户的购买历史表
											buyBean = new UserBuy();
											buyBean.setPay_detail(id);
											buyBean.setBook_id(Integer.parseInt(bid));
											// -1 is stored as the autobuy value for whole-book
											// purchases; buyFullSurplus below does the same.
											buyBean.setAuto_buy(-1);
											buyBean.setUser_id(uid);
											buyDao.updateAndSaveBuyData(buyBean);

											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
											hideProgress();
											// No chapter extra is passed, so the reader picks its
											// own starting position.
											intent = new Intent(context,
													ActivityReadBook.class);
											intent.putExtra("book_id",
													Integer.parseInt(bid));
											startActivity(intent);

											if (wv_detail.canGoBack()) {
												wv_detail.goBack();
											}

										} else if (Integer.parseInt(code) == 0) {
											hideProgress();
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										hideProgress();
									}

								}

								@Override
								public void onFailure(HttpException error, String msg) {
									hideProgress();
									Toast.makeText(context, R.string.buy_failure_retry, Toast.LENGTH_SHORT).show();
								}

							});
						} catch (Exception e) {
							hideProgress();
						}

					}
				});
			}

			/**
			 * 免费章节的整书购买(包月)
			 * 
			 * @param bid
			 */
			public void buyFullSurplus(String bid) {
				// Requests the remaining chapters of a free book, builds the URL like buyFullAll,
				// and calls the same kind of endpoint.
				String book_id = bid;

				showProgress("购买中,请稍后...");
				try {
					String burl = "";
					if (username.equals("tempUserName")
							|| pwd.equals("tempPwd")) { // 非用户购买
						burl = "http://api.bookstore.example/" + "buybook/buySurplusChaptersForFullBook/"
								+ "?bid=" + book_id + "&mark_addr="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
								+ "&encry_mark="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
					} else { // 正常用户
						burl = "http://api.bookstore.example/" + "buybook/buySurplusChaptersForFullBook/"
								+ "?bid=" + book_id + "&username="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
								+ "&password="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
					}
					httpUtils.send(HttpRequest.HttpMethod.GET, burl, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							String code, msg, bid, uid, autoNum, id;
							try {
								JSONObject jsono = new JSONObject(response.result);
								code = jsono.getString("status");
								msg = jsono.getString("msg");

								if (Integer.parseInt(code) == 1) { // 成功
									uid = jsono.getString("uid");
									bid = jsono.getString("bid");
									id = jsono.getString("cids");
									//id存储的是cid的集合用“,”隔开，cids这个字段格式：cids:“1,2,3,4,5”  代表1 2 3 4 5 5个章节id
									autoNum = "-1";

									intent = new Intent("activity_login_reload");
									sendBroadcast(intent);

									//更新用户的购买历史表
									buyBean = new UserBuy();
									buyBean.setPay_detail(id);
									buyBean.setBook_id(Integer.parseInt(bid));
									buyBean.setAuto_buy(Integer.parseInt(autoNum));
									buyBean.setUser_id(uid);
									buyDao.updateAndSaveBuyData(buyBean);

									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
									if (wv_detail.canGoBack()) {
										wv_detail.goBack();
									}
									hideProgress();

									intent = new Intent(context,
											ActivityReadBook.class);
									intent.putExtra("book_id",
											Integer.parseInt(bid));
									startActivity(intent);

								} else if (Integer.parseInt(code) == 0) { // 失败
									hideProgress();
									// On status 0 two toasts are queued, the generic failure text
									// and then the server's msg.
									Toast.makeText(context, R.string.buy_failure_retry, Toast.LENGTH_SHORT).show();
									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								hideProgress();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							hideProgress();
							Toast.makeText(context, R.string.buy_failure_retry, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					hideProgress();
				}
			}

			/**
			 * 收费书籍单章节购买
			 * 
			 * @param chapter_id
			 * @param autobuy
			 */
			public void buySerialChapter(String book_id, String chapter_id,
					String autobuy, final String position) {
				// Single chapter of a paid book; the request and the handling of the reply match
				// buyFullChapter, including the one-based position.
				showProgress("购买中,请稍候...");
				try {
					String burl = "";
					if (username.equals("tempUserName")
							|| pwd.equals("tempPwd")) { // 非用户购买
						burl = "http://api.bookstore.example/" + "buybook/buyChapterForSerialBook/"
								+ "?bid=" + book_id + "&cid="
								+ chapter_id + "&app_request=1&autobuy=" + autobuy
								+ "&mark_addr="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
								+ "&encry_mark="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
					} else {
						burl = "http://api.bookstore.example/" + "buybook/buyChapterForSerialBook/"
								+ "?bid=" + book_id + "&cid="
								+ chapter_id + "&app_request=1&autobuy=" + autobuy
								+ "&username="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
								+ "&password="
								+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
					}
					httpUtils.send(HttpRequest.HttpMethod.GET, burl, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							String code, msg, bid, uid, autoNum, id;
							try {
								JSONObject jsono = new JSONObject(response.result);
								code = jsono.getString("status");
								msg = jsono.getString("msg");

								if (Integer.parseInt(code) == 1) {
									uid = jsono.getString("uid");
									bid = jsono.getString("bid");
									id = jsono.getString("cids");
									//id存储的是cid的集合用“,”隔开，cids这个字段格式：cids:“1,2,3,4,5”  代表1 2 3 4 5 5个章节id
									autoNum = jsono.getString("autobuy");

									intent = new Intent("activity_login_reload");
									sendBroadcast(intent);

									//更新用户的购买历史表
									buyBean = new UserBuy();
									buyBean.setPay_detail(id);
									buyBean.setBook_id(Integer.parseInt(bid));
									buyBean.setAuto_buy(Integer.parseInt(autoNum));
									buyBean.setUser_id(uid);
									buyDao.updateAndSaveBuyData(buyBean);

									intent = new Intent(ActivityBookDetail.this,
											ActivityReadBook.class);
									intent.putExtra("book_id", Integer.parseInt(bid));
									intent.putExtra("chapter",
											Integer.parseInt(position) - 1);

									startActivity(intent);
									if (wv_detail.canGoBack()) {
										wv_detail.goBack();
									}
									hideProgress();
									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

								} else if (Integer.parseInt(code) == 0) {
									hideProgress();
									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								hideProgress();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							hideProgress();
							Toast.makeText(context, R.string.buy_failure_retry, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					hideProgress();
				}
			}

			/**
			 * 收费书籍的余下章节全部购买 和 包月 都使用的是该请求链接
			 * 
			 * @param bid
			 *            要购买的书籍id
			 * @param num
			 *            购买的数量
			 */
			public void buySerialNum(String bid, String cid, String num, final String position) {
				// Copied to final locals so the posted Runnable can read them.
				final String book_id = bid;
				final String chapter = cid;
				final String number = num;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						showProgress("购买中,请稍候...");
						try {

							String burl = "";
							if (username.equals("tempUserName")
									|| pwd.equals("tempPwd")) { // 非用户购买
								// num is sent as the number of chapters to buy, counting from cid.
								burl = "http://api.bookstore.example/" + "buybook/buySurplusChaptersForSerialBook/"
										+ "?bid=" + book_id + "&cid="
										+ chapter + "&num=" + number
										+ "&app_request=1&mark_addr="
										+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
										+ "&encry_mark="
										+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
							} else { // 正常用户
								burl = "http://api.bookstore.example/" + "buybook/buySurplusChaptersForSerialBook/"
										+ "?bid=" + book_id + "&cid="
										+ chapter + "&num="
										+ number + "&app_request=1&username="
										+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
										+ "&password="
										+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
							}

							httpUtils.send(HttpRequest.HttpMethod.GET, burl, new RequestCallBack<String>() {

								@Override
								public void onSuccess(ResponseInfo<String> response) {
									String code, msg, bid, uid, id;
									try {
										JSONObject jsono = new JSONObject(response.result);
										code = jsono.getString("status");
										msg = jsono.getString("msg");
										if (Integer.parseInt(code) == 1) { // 成功
											uid = jsono.getString("uid");
											bid = jsono.getString("bid");
											id = jsono.getString("cids");
											//id存储的是cid的集合用“,”隔开，cids这个字段格式：cids:“1,2,3,4,5”  代表1 2 3 4 5 5个章节id

											intent = new Intent("activity_login_reload");
											sendBroadcast(intent);

											//更新用户的购买历史表
											buyBean = new UserBuy();
											buyBean.setPay_detail(id);
											buyBean.setBook_id(Integer.parseInt(bid));
											// auto_buy is not set here, so the bean keeps whatever
											// default UserBuy gives it.
											buyBean.setUser_id(uid);
											buyDao.updateAndSaveBuyData(buyBean);

											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
											hideProgress();
											intent = new Intent(context, ActivityReadBook.class);
											intent.putExtra("book_id", Integer.parseInt(bid));
											intent.putExtra("chapter", Integer.parseInt(position) - 1);
											startActivity(intent);
											if (wv_detail.canGoBack()) {
												wv_detail.goBack();
											}

										} else if (Integer.parseInt(code) == 0) { // 失败
											hideProgress();
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										hideProgress();
									}

								}

								@Override
								public void onFailure(HttpException error, String msg) {
									hideProgress();
									Toast.makeText(context, R.string.buy_failure_retry, Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							hideProgress();
						}

					}
				});
			}

			/**
			 * 获取订单号
			 */
			public void getOrder(String str) {
				showProgress("正在生成订单,请稍候...");
				// str must be an integer; only values above 0 send a request.
				order = Integer.parseInt(str);
				if (order > 0) {
					try {
						String furl = null;
						if (username.equals("tempUserName")
								|| pwd.equals("tempPwd")) { // 非用户购买
							furl = "http://api.bookstore.example/" + "pay/makeOrderNo/" + "?id="
									+ order + "&mark_addr="
									+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
									+ "&encry_mark="
									+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
						} else {
							furl = "http://api.bookstore.example/" + "pay/makeOrderNo/" + "?id="
									+ order + "&username="
									+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
									+ "&password="
									+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
						}

						httpUtils.send(HttpRequest.HttpMethod.GET, furl, new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String code, total_fee, order_no, quantity, uid;
								try {
									JSONObject jsonO = new JSONObject(response.result);
									code = jsonO.getString("status");

									// On status 1 the reply gives user_id, order_no, quantity and
									// total_fee, which go straight to mobilePay.
									if (Integer.parseInt(code) == 1) { // 订单生成成功
										hideProgress();
										uid = jsonO.getString("user_id");
										order_no = jsonO.getString("order_no");
										quantity = jsonO.getString("quantity");
										total_fee = jsonO.getString("total_fee");

										Toast.makeText(
												ActivityBookDetail.this,
												"订单已生成",
												Toast.LENGTH_SHORT).show();
										mobilePay(order_no, total_fee,
												quantity, uid);

									} else if (Integer.parseInt(code) == 0) { // 订单生成失败
										hideProgress();
										String msg = jsonO.getString("msg");
										Toast.makeText(
												ActivityBookDetail.this,
												msg,
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e2) {
									e2.printStackTrace();
									hideProgress();
									Toast.makeText(
											ActivityBookDetail.this,
											"订单生成失败,请重试",
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								hideProgress();
								// Shows the library's exception code followed by the failure
								// message.
								Toast.makeText(
										ActivityBookDetail.this,
										error.getExceptionCode() + msg,
										Toast.LENGTH_SHORT).show();
							}

						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			/**
			 * 支付宝支付 只有登录用户才允许用支付宝进行支付，传递user_id,判断是否是本人，如果不是则提示登录
			 */
			public void mobilePay(String OutTradeNo, String total,
					String number, String user_id) {
				// Pays only when the stored user_id matches the user_id the server put on the
				// order. A guest's stored id is the default marker and does not match a real id,
				// so guests get the login prompt.
				if (sp.getString("user_id", "tempUserId").equals(user_id)) {
					MobclickAgent.onEvent(context, "pay_open_alipay_click");
					// PayUtils turns the order fields into the order string the AliPay SDK
					// expects.
					final String orderInfo = PayUtils.mobilePay(OutTradeNo,
							total, number, user_id);
					// alipay.pay blocks until the payment flow ends, so it runs on a new thread
					// and hands its result back to mHandler as an RQF_PAY message.
					new Thread() {
						@Override
						public void run() {
							// 构造AliPay对象
							AliPay alipay = new AliPay(ActivityBookDetail.this,
									mHandler);
							// 调用支付接口
							String result = alipay.pay(orderInfo);

							Message msg = Message.obtain();
							msg.what = RQF_PAY;
							msg.obj = result;
							mHandler.sendMessage(msg);

						}
					}.start();
				} else { // 如果是非用户登录的，提示登录
					Toast.makeText(context, "请重新登录...", Toast.LENGTH_SHORT).show();
				}
			}

		}, "bridge"); // 添加js调用接口

		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back moves through the WebView history first; when there is none, returning
				// false lets the activity handle the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& webview.canGoBack()) {
					webview.goBack();
					return true;
				}
				return false;
			};
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The loading overlay stays up until onPageFinished decides whether to hide it.
				rl_load_page.setVisibility(View.VISIBLE);
				if (url.contains("http://api.bookstore.example/pay/payShow")) {
					tv_title.setText("充值");
				}
				if (url.contains("http://api.bookstore.example/buybook/")) {
					tv_title.setText("订购");
				}
				if (url.contains("http://api.bookstore.example/book/detail/?id=")) {
					tv_title.setText("书籍详情");
				}
				if (url.contains("http://api.bookstore.example/book/chapterList/?bid=")) {
					tv_title.setText("章节目录");
				}

				// 超时监听(用于测试wifi掉线时)
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// The first run cancels its own timer, so the 1 ms period never repeats.
						// The task fires once, timeout ms after the page starts.
						timerTask.cancel();
						timer.cancel();
						timer.purge();
						Message msg = Message.obtain();
						msg.what = TIMEOUT;
						mHandler.sendMessage(msg);
					}
				};
				timer.schedule(timerTask, timeout, 1);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isOverLoad = false;

				// Returning true stops the WebView from loading the link itself. Without a
				// connection every link is blocked with a toast.
				if (NetworkUtils.isNetworkConnected(context)) {
					if (!"api.bookstore.example".equals(Uri.parse(url).getHost())) { // 外站链接交给系统浏览器打开，不带登录参数，也不在带js接口的网页里载入
						// Links to other hosts open in the system browser, so they never get the
						// login suffix or the bridge object.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						isOverLoad = true;
					} else if (!url.contains("http://api.bookstore.example/book/detail/?id=")
							&& !url.contains("http://api.bookstore.example/pay/payShow")) { // 不是详情页和充值页时，加上登录参数重新加载
						// In-site pages other than the detail page and the recharge page are
						// reloaded with the login suffix. loadUrl does not pass through this
						// method again, so the suffix is added once.
						wv_detail.loadUrl(url + getNoRootUrl());
						isOverLoad = true;
					}
				} else {
					Toast.makeText(context, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
					isOverLoad = true;
				}
				// false is returned for the detail and recharge pages, so the WebView loads them
				// as they are.
				return isOverLoad;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Overlay rule: after a timeout the overlay shows only the refresh button, after
				// an error it stays as onReceivedError left it, and otherwise it is hidden.
				if (isTimeOut) {
					rl_load_page.setVisibility(View.VISIBLE); // 如果超过时间，显示
					tv_load.setVisibility(View.GONE);
					pb_load.setVisibility(View.GONE);
					btn_refresh.setVisibility(View.VISIBLE);
					isTimeOut = false;
				} else if (isError) {
					rl_load_page.setVisibility(View.VISIBLE);
					isError = false;
				} else {
					rl_load_page.setVisibility(View.GONE); // 正常页面的加载要隐藏
				}

				// 停用计时器
				timerTask.cancel();
				timer.cancel();
				timer.purge();

				if (url.contains("http://api.bookstore.example/book/detail/?id=")) {
					tv_title.setText("书籍详情");
					// javaJs交互
					urlParts = url.split("=");
					book_id = Integer.parseInt(urlParts[urlParts.length - 1]);
					if (!user_id.equals("tempUserId") && book_id != -1) { // 登录用户查询书籍在数据库中的状态
						// Tells the page whether this user already has the book on the shelf,
						// using the value from bookDao.
						wv_detail.loadUrl("javascript:showBookToShelf("
								+ bookDao.isBookAtShelf(user_id, book_id)
								+ ")");
					}

				}
				if (url.contains("http://api.bookstore.example/book/chapterList/?bid=")) {
					tv_title.setText("章节目录");
					// 阅读进度定位
					start_order = bookDao.selectCurrentChapter(book_id, user_id);
					wv_detail.loadUrl("javascript:change_state('"
							+ (start_order + 1) + "','0')");
					MobclickAgent.onEvent(context, "open_book_directory");
				}
				if (url.contains("http://api.bookstore.example/pay/payShow")) {
					tv_title.setText("充值");
				}
				if (url.contains("http://api.bookstore.example/buybook/")) {
					tv_title.setText("订购");
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// onPageFinished still follows an error, and this flag keeps the overlay and
				// refresh button visible there.
				isError = true; // 是错误页面
				Toast.makeText(context, "加载失败,请刷新重试", Toast.LENGTH_SHORT).show();
				rl_load_page.setVisibility(View.VISIBLE); // 显示刷新按钮
				tv_load.setVisibility(View.GONE);
				pb_load.setVisibility(View.GONE);
				btn_refresh.setVisibility(View.VISIBLE);
			}

		});
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
			}

			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the storage requested each time the app cache limit is reached.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}

		});

		webview.loadUrl(url);
	}

	// 广播接受者
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This action is accepted, but nothing is done for it.
			if (intent.getAction().equals(BOOK_DETIL_RELOAD)) {
			}
			if (intent.getAction()
					.equals("cn.aldavel.android.bookdbchange.action")) { // 数据库数据改变后动态加载
				if (wv_detail.getUrl().contains("http://api.bookstore.example/book/detail/?id=")) { // 判断是否是书籍详情界面
					// Only broadcasts that carry isAdd=true mark the book as shelved on the detail
					// page.
					if (intent.getBooleanExtra("isAdd", false)) {
						wv_detail.loadUrl("javascript:showBookToShelf('" + 1
								+ "')");
					}
				}
				if (wv_detail.getUrl().contains("http://api.bookstore.example/book/chapterList/?bid=")) { // 判断是否是目录列表界面
					//接收返回值
					end_order = intent.getIntExtra("end_order", -1);
					wv_detail.loadUrl("javascript:change_state('"
							+ (start_order + 1)
							+ "','"
							+ end_order
							+ "')");
					end_order = 0;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 解除广播
		unregisterReceiver(mReceiver);
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	public void onDismissScreen() {

	}

	@Override
	public void onFailedToReceiveAd(PBException exception) {
		// Only the failure callback does anything; it logs the ad error code.
		Log.e("PBException", exception.getErrorCode() + "");

	}

	@Override
	public void onPresentScreen() {

	}

	@Override
	public void onReceiveAd() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Back steps through WebView history first and closes the activity when there is
			// nothing left.
			if (wv_detail.canGoBack()) {
				wv_detail.goBack();
			} else {
				finish();
			}
			break;
		case R.id.btn_refresh:
			// Reloads the current page and swaps the refresh button for the progress views until
			// the next onPageFinished.
			wv_detail.reload();
			btn_refresh.setVisibility(View.GONE);
			pb_load.setVisibility(View.VISIBLE);
			tv_load.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示进度
	 * 
	 * @param text
	 */
	private void showProgress(String text) {
		// Dismisses any existing dialog first, so at most one dialog is referenced. The new one
		// cannot be cancelled, so the user waits for the request callback.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new CustomProgressDialog(context, text);
		pd.setCancelable(false);
		pd.show();
	}

	/**
	 * 隐藏进度
	 */
	private void hideProgress() {
		// pd is cleared only when the dialog is showing; a dialog that is no longer showing keeps
		// its reference until the next showProgress.
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
		}
	}

}
