/*
 * Runs a WebView page where a reader buys chapters or whole books and tops up the account, and
 * carries out the page's requests through a JavaScript object registered as "bridge".
 * loadViewLayout reads the device MAC, the stored user id, username and password and the intent
 * extras, and init then uses them to build the first page address. Each server request sends one
 * of two identities: if the username or password still holds its default, it sends the DES-encoded
 * MAC and a hash derived from it; otherwise it sends the DES-encoded username and password. A
 * successful purchase broadcasts "activity_login_reload", saves the purchase through UserBuyDao
 * and opens ActivityReadBook, while an order id from the page leads through getOrder and mobilePay
 * to Alipay. The fields intent, buyBean and pd are shared and overwritten by every callback that
 * uses them.
 */
package cn.aldavel.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPayChapter extends BaseActivity implements AdListener,
		View.OnClickListener {
	/**
	 * The activity itself, set in loadViewLayout and used for toasts, DAOs, the progress dialog
	 * and analytics calls.
	 */
	private Context context;
	/**
	 * One client shared by every bridge request; its callbacks update the UI directly.
	 */
	private HttpUtils httpUtils;
	private WebView wv_pay_chapter;
	private WebSettings settings;
	/**
	 * The "book_setting" preferences, which hold user_id, username and password; missing keys fall
	 * back to the temp defaults that mark a visitor who is not logged in.
	 */
	private SharedPreferences sp;
	/**
	 * Stores purchase records built from successful server replies.
	 */
	private UserBuyDao buyDao;
	private BookBeanDao bookDao;
	/**
	 * Loaded in loadViewLayout only when a book id was passed and a real user id exists; init
	 * reads getFull() from it to choose between the serial-book and full-book purchase pages.
	 */
	private BookBean book;
	/**
	 * Reused for broadcast intents and for activity-start intents alike, so each use replaces the
	 * last one.
	 */
	private Intent intent;
	private IntentFilter mFilter;
	private RelativeLayout rl_load;
	private CustomProgressDialog pd;
	/**
	 * Rebuilt from scratch for each successful purchase before it is handed to buyDao.
	 */
	private UserBuy buyBean;
	/**
	 * Stays "tempUserName" when no login is stored, and that value selects the device-based
	 * identity in every request.
	 */
	private String username;
	/**
	 * mac is the raw device MAC; md5MacSub is the MD5 of the last six characters of the MAC's MD5;
	 * pwd defaults to "tempPwd" when no login is stored.
	 */
	private String mac, user_id, pwd, md5Mac, md5MacSub;
	/**
	 * The what code of the message that carries the Alipay result string back to mHandler.
	 */
	private static final int RQF_PAY = 1;
	/**
	 * -1 means the extra was not supplied; order keeps the last order id parsed in getOrder.
	 */
	private int chapter_id = -1, book_id = -1, position = -1, order = -1;
	/**
	 * True when the activity was opened from the reader, so leaving it reopens ActivityReadBook
	 * for the same book.
	 */
	private boolean from_read;
	/**
	 * Created and given this activity as listener; all four listener callbacks are empty.
	 */
	private OfferWallAd offerAd;
	private TextView tv_title;
	private ImageView iv_back;

	@Override
	protected void loadViewLayout() {
		// Reads the identity and the intent extras here, so init and the bridge methods find them
		// filled in.
		super.loadViewLayout();
		setContentView(R.layout.webview_paychapter);
		context = this;
		sp = getSharedPreferences("book_setting",
				Context.MODE_PRIVATE);
		// The constructor argument 5000 is the xUtils connection timeout in milliseconds.
		httpUtils = new HttpUtils(5000);
		mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mReceiver, mFilter);// 注册网络监听器
		buyDao = new UserBuyDao(context);
		bookDao = new BookBeanDao(context);
		offerAd = new OfferWallAd(this);
		mac = CommonUtils.getMacAddress(context);
		user_id = sp.getString("user_id", "tempUserId");
		// A MAC reported as twelve zeros is treated as a network fault: a toast is shown and the
		// activity closes, so nothing below runs and the identity fields stay null.
		if (mac != null && mac.equals("000000000000")) {
			Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The MAC is hashed, the last six characters of that hash are kept, and those six are
			// hashed again; for a 32-character digest, substring(26, 32) keeps indexes 26 to 31.
			md5Mac = MD5Utils.getMD5Str(mac);
			md5MacSub = md5Mac.substring(md5Mac.length() - 6, md5Mac.length());
			md5MacSub = MD5Utils.getMD5Str(md5MacSub);
			pwd = sp.getString("password", "tempPwd");
			username = sp.getString("username", "tempUserName");

			// The book record is loaded only when a book id arrives, and only for a stored user,
			// because findOne looks it up by book id and user id together.
			book_id = getIntent().getIntExtra("book_id", -1);
			if (book_id != -1) {
				// Without a stored user id the book lookup can't run, so the activity shows a
				// toast and closes instead of opening an order page.
				if (user_id.equals("tempUserId")) { // 没有用户就没有书的记录，订购页无从打开
					Toast.makeText(context, "登录不成功,请稍候...", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					book = bookDao.findOne(book_id, user_id);
				}
			}
			// The "chapter" extra is kept as given; page addresses send it plus one and purchase
			// callbacks subtract one, so extra 4 goes out as pos=5 and the page's "5" brings the
			// reader back to chapter 4.
			chapter_id = getIntent().getIntExtra("chapter_id", -1);
			position = getIntent().getIntExtra("chapter", -1);
			// Read regardless of the book id, since backFront and onBackPressed check it on every
			// exit.
			from_read = getIntent().getBooleanExtra(
					"from_read", false);
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		// The purchase page is shown in the layout's shared wv_common WebView.
		wv_pay_chapter = (WebView) findViewById(R.id.wv_common);
		// A loading overlay, shown when a page starts and hidden when it finishes or fails.
		rl_load = (RelativeLayout) findViewById(R.id.rl_load);

		// The title is switched in onPageFinished according to the page loaded.
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
	}

	@Override
	protected void setListener() {
		super.setListener();
		// Registers the ad listener, whose callbacks are empty.
		offerAd.setAdListener(this);
		// The back image is handled in onClick, which closes the activity without the from_read
		// handling of onBackPressed.
		iv_back.setOnClickListener(this);
	}

	// 网络状态监听器
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the connectivity action is registered in mFilter, so this check passes for
			// every broadcast that arrives.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// The result of the check isn't stored here; any effect happens inside
				// CommonUtils.
				CommonUtils.isNetAvailable(context);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in loadViewLayout; without it the activity would leak its
		// receiver.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void init() {
		// Loads the first page, which needs book_id, chapter_id, position and the identity fields
		// read in loadViewLayout.
		super.init();
		try {
			// If either credential still holds its default, the visitor is treated as not logged
			// in and the device identity is sent.
			if (username.equals("tempUserName") || pwd.equals("tempPwd")) { // 未登录
				// Both a book id and a chapter id are required; without them no page is loaded and
				// the WebView stays blank.
				if (book_id != -1 && chapter_id != -1) {
					// getFull() 0 selects the serial-book chapter page; any value other than 0 or
					// 1 loads nothing.
					if (book.getFull() == 0) {
						// Sends the book id, the chapter id, the one-based position (position + 1)
						// and autobuy=0, with the DES-encoded MAC and MAC hash URL-encoded as the
						// identity.
						initWebView(
								wv_pay_chapter,
								"http://api.bookshop.example/buybook/buyChapterForSerialBook/?bid="
										+ book_id
										+ "&cid="
										+ chapter_id
										+ "&pos="
										+ (position + 1)
										+ "&autobuy=0&mark_addr="
										+ URLEncoder.encode(DES.encode(
												"DES_KEY_PLACEHOLDER", mac))
										+ "&encry_mark="
										+ URLEncoder.encode(DES.encode(
												"DES_KEY_PLACEHOLDER", md5MacSub)));
					}
					// getFull() 1 selects the full-book chapter page, with the same parameters as
					// the serial case.
					if (book.getFull() == 1) {
						initWebView(
								wv_pay_chapter,
								"http://api.bookshop.example/buybook/buychapterForFullBook/?bid="
										+ book_id
										+ "&cid="
										+ chapter_id
										+ "&pos="
										+ (position + 1)
										+ "&autobuy=0&mark_addr="
										+ URLEncoder.encode(DES.encode(
												"DES_KEY_PLACEHOLDER", mac))
										+ "&encry_mark="
										+ URLEncoder.encode(DES.encode(
												"DES_KEY_PLACEHOLDER", md5MacSub)));
					}
				}
			} else { // 已登录
				// Logged-in branch: same page choice, but the DES-encoded username and password
				// identify the user.
				if (book_id != -1 && chapter_id != -1) {
					// Serial-book chapter page for a logged-in user.
					if (book.getFull() == 0) {
						initWebView(
								wv_pay_chapter,
								"http://api.bookshop.example/buybook/buyChapterForSerialBook/?bid="
										+ book_id
										+ "&cid="
										+ chapter_id
										+ "&pos="
										+ (position + 1)
										+ "&autobuy=0&username="
										+ URLEncoder.encode(DES
												.encode("DES_KEY_PLACEHOLDER", username))
										+ "&password="
										+ URLEncoder.encode(DES
												.encode("DES_KEY_PLACEHOLDER", pwd)));
					}
					// Full-book chapter page for a logged-in user.
					if (book.getFull() == 1) {
						initWebView(
								wv_pay_chapter,
								"http://api.bookshop.example/buybook/buychapterForFullBook/?bid="
										+ book_id
										+ "&cid="
										+ chapter_id
										+ "&pos="
										+ (position + 1)
										+ "&autobuy=0&username="
										+ URLEncoder.encode(DES
												.encode("DES_KEY_PLACEHOLDER", username))
										+ "&password="
										+ URLEncoder.encode(DES
												.encode("DES_KEY_PLACEHOLDER", pwd)));
					}
				}
			}
		} catch (Exception e) {
			// Any exception while building the address is only printed, so the page simply stays
			// unloaded.
			e.printStackTrace();
		}
	}

	/**
	 * Created as a field, so it is bound to the thread that builds the activity; bridge methods
	 * post work to it, and the Alipay thread sends its result to it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Result wraps the raw string returned by AliPay.pay, and it is built before the
			// switch for every message that arrives.
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
				// Only a result text equal to "操作成功" triggers the reload broadcast; a null result
				// or any other text leaves the other screens as they were.
				if (result.getResult()!=null && result.getResult().equals("操作成功")) {
					intent = new Intent(
							"activity_login_reload");
					// Other screens that listen for "activity_login_reload" are told to refresh
					// after a successful payment.
					sendBroadcast(intent);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the Umeng session begun in onResume.
		MobclickAgent.onPause(this);
	}

	/**
	 * Sets up the WebView, registers the bridge object and page callbacks, and only then loads the
	 * address, so the first page can already call the bridge.
	 */
	private void initWebView(WebView webview, String url) {
		// Kept in a field, though only this method uses it.
		settings = webview.getSettings();
		// 可使用JS
		settings.setJavaScriptEnabled(true);
		// 设置渲染优先级为高
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The page needs DOM storage and the application cache in addition to JavaScript.
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		// 设置缓存路径
		String cachePath = this.getApplicationContext()
				.getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(cachePath);
		// LOAD_DEFAULT uses cached resources when valid and otherwise fetches from the network.
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 8 * 1024 * 1024 gives an application cache limit of 8388608 bytes.
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		// Progress updates are ignored; only the cache quota callback does work.
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}

			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// When the quota is reached it is raised to twice the space requested; a page that
				// needs 1 MB gets a 2 MB quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});
		// Public methods of this object become callable from page JavaScript as bridge.methodName.
		// The WebView calls them on its own background thread, which is why buyFullAll,
		// buySerialNum, openShowOffers and smsPay post their work to mHandler.
		webview.addJavascriptInterface(new Object() {

			/**
			 * 完本章节购买
			 * 
			 * @param book_id
			 * @param chapter_id
			 * @param autobuy
			 * @param position
			 */
			public void buyFullChapter(String book_id, String chapter_id,
					String autobuy, String position) {
				// Any earlier dialog is replaced; the success, status-0, JSON-error and
				// HTTP-failure paths each call hideProgress.
				showProgress("购买中,请稍候...");
				try {
					// Same login test as init, evaluated again on every call.
					if (username.equals("tempUserName")
							|| pwd.equals("tempPwd")) { // 未登录购买
						// Buys one chapter of a full book, sending the page's book id, chapter id
						// and autobuy flag with app_request=1 and the device identity.
						httpUtils
								.send(HttpRequest.HttpMethod.GET,
										"http://api.bookshop.example/buybook/buychapterForFullBook/?bid="
												+ book_id
												+ "&cid="
												+ chapter_id
												+ "&app_request=1&autobuy="
												+ autobuy
												+ "&mark_addr="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER", mac))
												+ "&encry_mark="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER",
																md5MacSub)),
										new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												// Logs the raw reply at error level under the tag
												// "responseInfo".
												Log.e("responseInfo", responseInfo.result);
												try {
													JSONObject object = new JSONObject(
															responseInfo.result);
													String status = object
															.getString("status");
													String msg = object
															.getString("msg");
													// status 1 means success and status 0 means refusal;
													// in both cases the server's msg is shown, and any
													// other status takes neither branch.
													if (Integer
															.parseInt(status) == 1) {
														// A reply missing uid, bid, cids or autobuy makes
														// getString throw JSONException, which the catch
														// below turns into a hidden dialog.
														String uid = object
																.getString("uid");
														String bid = object
																.getString("bid");
														String cids = object
																.getString("cids");
														String autobuy = object
																.getString("autobuy");
														// Other screens are told to reload before the
														// purchase is stored locally.
														intent = new Intent(
																"activity_login_reload");
														sendBroadcast(intent);
														// cids is stored as received in pay_detail, while
														// bid and autobuy are parsed to ints; a non-numeric
														// value throws NumberFormatException rather than
														// JSONException.
														buyBean = new UserBuy();
														buyBean.setPay_detail(cids);
														buyBean.setBook_id(Integer
																.parseInt(bid));
														buyBean.setAuto_buy(Integer
																.parseInt(autobuy));
														buyBean.setUser_id(uid);
														// Saves the new purchase record through UserBuyDao.
														buyDao.updateAndSaveBuyData(buyBean);
														// Opens the reader at the page's position minus one;
														// a position of "5" returns the reader to chapter
														// index 4.
														intent = new Intent(
																ActivityPayChapter.this,
																ActivityReadBook.class);
														intent.putExtra(
																"book_id",
																Integer.parseInt(bid));
														intent.putExtra(
																"chapter",
																Integer.parseInt(position) - 1);
														startActivity(intent);
														// After the reader is started, the WebView goes back
														// one page if it has history; otherwise this
														// activity closes.
														if (wv_pay_chapter
																.canGoBack()) {
															wv_pay_chapter
																	.goBack();
														} else {
															finish();
														}
														hideProgress();
														Toast.makeText(context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													} else if (Integer
															.parseInt(status) == 0) {
														hideProgress();
														Toast.makeText(context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (JSONException e) {
													// getMessage() may be null for a JSONException, and
													// Log.e is passed whatever it returns.
													Log.e("JSONException", e.getMessage());
													e.printStackTrace();
													hideProgress();
												}
											}

											// Network or HTTP errors show the generic
											// buy_failure_retry text, not the server message.
											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												hideProgress();
												Toast.makeText(
														context,
														R.string.buy_failure_retry,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
					} else { // 已登录购买
						// Logged-in variant with the same reply handling; only the identity
						// parameters differ.
						httpUtils
								.send(HttpRequest.HttpMethod.GET,
										"http://api.bookshop.example/buybook/buychapterForFullBook/?bid="
												+ book_id
												+ "&cid="
												+ chapter_id
												+ "&app_request=1&autobuy="
												+ autobuy
												+ "&username="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER",
																username))
												+ "&password="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER", pwd)),
										new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												// Logs the raw reply under the tag "responseInfo",
												// as in the visitor branch.
												Log.e("responseInfo", responseInfo.result);
												try {
													JSONObject object = new JSONObject(
															responseInfo.result);
													String status = object
															.getString("status");
													String msg = object
															.getString("msg");
													// Same status handling as the visitor branch: 1
													// stores the purchase and opens the reader, 0 shows
													// msg.
													if (Integer
															.parseInt(status) == 1) {
														String uid = object
																.getString("uid");
														String bid = object
																.getString("bid");
														String cids = object
																.getString("cids");
														String autobuy = object
																.getString("autobuy");
														// Broadcast sent before the local save, as in the
														// visitor branch.
														intent = new Intent(
																"activity_login_reload");
														sendBroadcast(intent);
														buyBean = new UserBuy();
														buyBean.setPay_detail(cids);
														buyBean.setBook_id(Integer
																.parseInt(bid));
														buyBean.setAuto_buy(Integer
																.parseInt(autobuy));
														buyBean.setUser_id(uid);
														buyDao.updateAndSaveBuyData(buyBean);
														// The reader opens at position minus one, matching
														// the plus one that init added to the address.
														intent = new Intent(
																ActivityPayChapter.this,
																ActivityReadBook.class);
														intent.putExtra(
																"book_id",
																Integer.parseInt(bid));
														intent.putExtra(
																"chapter",
																Integer.parseInt(position) - 1);
														startActivity(intent);
														// Steps back in the WebView when possible, otherwise
														// closes the activity.
														if (wv_pay_chapter
																.canGoBack()) {
															wv_pay_chapter
																	.goBack();
														} else {
															finish();
														}
														hideProgress();
														Toast.makeText(context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													} else if (Integer
															.parseInt(status) == 0) {
														hideProgress();
														Toast.makeText(context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (JSONException e) {
													Log.e("JSONException", e.getMessage());
													e.printStackTrace();
													hideProgress();
												}
											}

											// HTTP failure: dialog hidden and generic retry text
											// shown.
											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												hideProgress();
												Toast.makeText(
														context,
														R.string.buy_failure_retry,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
					}
				} catch (Exception e) {
					// Catches only exceptions thrown while building and sending the request; the
					// callbacks run later and handle their own errors.
					Log.e("JSONException", e.getMessage());
					hideProgress();
				}
			}

			/**
			 * 已完本购买全本
			 * 
			 * @param bid
			 */
			public void buyFullAll(String bid) {
				// Posted to mHandler so that the dialog and the request start on the main thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Buys every chapter of a finished book; only the book id comes from the
						// page.
						showProgress("购买中,请稍候...");
						try {
							// Login test selects which identity parameters are appended.
							if (username.equals("tempUserName")
									|| pwd.equals("tempPwd")) { // 未登录
								// The whole-book request carries no chapter id, autobuy flag or
								// app_request parameter.
								httpUtils
										.send(HttpRequest.HttpMethod.GET,
												"http://api.bookshop.example/buybook/buyAllChaptersForFullBook/?bid="
														+ bid
														+ "&mark_addr="
														+ URLEncoder.encode(DES
																.encode("DES_KEY_PLACEHOLDER",
																		mac))
														+ "&encry_mark="
														+ URLEncoder.encode(DES
																.encode("DES_KEY_PLACEHOLDER",
																		md5MacSub)),
												new RequestCallBack<String>() {

													@Override
													public void onSuccess(
															ResponseInfo<String> responseInfo) {
														try {
															JSONObject object = new JSONObject(
																	responseInfo.result);
															String status = object
																	.getString("status");
															String msg = object
																	.getString("msg");
															// Status 1 stores the purchase; status 0 shows the
															// server msg.
															if (Integer
																	.parseInt(status) == 1) {
																// These locals hide the activity's user_id and
																// book_id fields inside this callback, so the values
																// come from the reply.
																String user_id = object
																		.getString("uid");
																String book_id = object
																		.getString("bid");
																String cids = object
																		.getString("cids");
																intent = new Intent(
																		"activity_login_reload");
																// Other screens are told to reload.
																sendBroadcast(intent);
																buyBean = new UserBuy();
																buyBean.setPay_detail(cids);
																buyBean.setBook_id(Integer
																		.parseInt(book_id));
																// auto_buy is set to -1 for whole-book purchases,
																// since the reply carries no autobuy value.
																buyBean.setAuto_buy(-1);
																buyBean.setUser_id(user_id);
																buyDao.updateAndSaveBuyData(buyBean);
																// Here the toast and hideProgress come before the
																// reader is started.
																Toast.makeText(
																		context,
																		msg,
																		Toast.LENGTH_SHORT)
																		.show();
																hideProgress();
																// No "chapter" extra is passed, so the reader
																// chooses its own starting chapter.
																intent = new Intent(
																		context,
																		ActivityReadBook.class);
																intent.putExtra(
																		"book_id",
																		Integer.parseInt(book_id));
																startActivity(intent);
																// WebView history is popped if there is any;
																// otherwise the activity finishes.
																if (wv_pay_chapter
																		.canGoBack()) {
																	wv_pay_chapter
																			.goBack();
																} else {
																	finish();
																}
															} else if (Integer
																	.parseInt(status) == 0) {
																hideProgress();
																Toast.makeText(
																		context,
																		msg,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														} catch (JSONException e) {
															// Malformed replies only hide the dialog, with no
															// message shown to the user.
															e.printStackTrace();
															hideProgress();
														}
													}

													// HTTP failure shows the generic retry text.
													@Override
													public void onFailure(
															HttpException error,
															String msg) {
														hideProgress();
														Toast.makeText(
																context,
																R.string.buy_failure_retry,
																Toast.LENGTH_SHORT)
																.show();
													}
												});
							} else { // 已登录
								// Logged-in whole-book purchase; only the identity parameters
								// differ from the branch above.
								httpUtils
										.send(HttpRequest.HttpMethod.GET,
												"http://api.bookshop.example/buybook/buyAllChaptersForFullBook/?bid="
														+ bid
														+ "&username="
														+ URLEncoder.encode(DES
																.encode("DES_KEY_PLACEHOLDER",
																		username))
														+ "&password="
														+ URLEncoder.encode(DES
																.encode("DES_KEY_PLACEHOLDER",
																		pwd)),
												new RequestCallBack<String>() {

													@Override
													public void onSuccess(
															ResponseInfo<String> responseInfo) {
														try {
															JSONObject object = new JSONObject(
																	responseInfo.result);
															String status = object
																	.getString("status");
															String msg = object
																	.getString("msg");
															// Same status handling as the visitor branch.
															if (Integer
																	.parseInt(status) == 1) {
																String user_id = object
																		.getString("uid");
																String book_id = object
																		.getString("bid");
																String cids = object
																		.getString("cids");
																intent = new Intent(
																		"activity_login_reload");
																sendBroadcast(intent);
																buyBean = new UserBuy();
																buyBean.setPay_detail(cids);
																buyBean.setBook_id(Integer
																		.parseInt(book_id));
																// Whole-book purchases store -1 as auto_buy here as
																// well.
																buyBean.setAuto_buy(-1);
																buyBean.setUser_id(user_id);
																buyDao.updateAndSaveBuyData(buyBean);

																Toast.makeText(
																		context,
																		msg,
																		Toast.LENGTH_SHORT)
																		.show();
																hideProgress();
																// The reader opens with only the book id.
																intent = new Intent(
																		context,
																		ActivityReadBook.class);
																intent.putExtra(
																		"book_id",
																		Integer.parseInt(book_id));
																startActivity(intent);
																// Goes back in the WebView or finishes.
																if (wv_pay_chapter
																		.canGoBack()) {
																	wv_pay_chapter
																			.goBack();
																} else {
																	finish();
																}
															} else if (Integer
																	.parseInt(status) == 0) {
																hideProgress();
																Toast.makeText(
																		context,
																		msg,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														} catch (JSONException e) {
															// A parse failure hides the dialog silently.
															e.printStackTrace();
															hideProgress();
														}
													}

													// HTTP failure shows the generic retry text.
													@Override
													public void onFailure(
															HttpException error,
															String msg) {
														hideProgress();
														Toast.makeText(
																context,
																R.string.buy_failure_retry,
																Toast.LENGTH_SHORT)
																.show();
													}
												});
							}
						} catch (Exception e) {
							// Exceptions thrown while building the request only close the dialog.
							hideProgress();
						}
					}
				});
			}

			/**
			 * 剩余章节购买
			 * 
			 * @param bid
			 */
			public void buyFullSurplus(String bid) {
				// Buys the remaining unbought chapters of a finished book; this method runs
				// directly on the bridge thread without posting.
				showProgress("购买中,请稍后...");
				try {
					// Login test chooses the identity parameters.
					if (username.equals("tempUserName")
							|| pwd.equals("tempPwd")) { // 未登录购买
						// Sends only the book id and the device identity.
						httpUtils
								.send(HttpRequest.HttpMethod.GET,
										"http://api.bookshop.example/buybook/buySurplusChaptersForFullBook/?bid="
												+ bid
												+ "&mark_addr="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER", mac))
												+ "&encry_mark="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER",
																md5MacSub)),
										new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												try {
													JSONObject object = new JSONObject(
															responseInfo.result);
													String status = object
															.getString("status");
													String msg = object
															.getString("msg");
													// Status 1 stores the purchase; status 0 shows two
													// toasts in turn, the generic retry text and then
													// the server msg.
													if (Integer
															.parseInt(status) == 1) {
														String user_id = object
																.getString("uid");
														String book_id = object
																.getString("bid");
														String cids = object
																.getString("cids");
														// Other screens are told to reload.
														intent = new Intent(
																"activity_login_reload");
														sendBroadcast(intent);
														buyBean = new UserBuy();
														buyBean.setPay_detail(cids);
														buyBean.setBook_id(Integer
																.parseInt(book_id));
														// As with whole-book purchases, auto_buy is recorded
														// as -1.
														buyBean.setAuto_buy(-1);
														buyBean.setUser_id(user_id);
														buyDao.updateAndSaveBuyData(buyBean);

														Toast.makeText(
																context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
														// Unlike buyFullAll, the WebView goes back or the
														// activity finishes before the reader is started.
														if (wv_pay_chapter
																.canGoBack()) {
															wv_pay_chapter
																	.goBack();
														} else {
															finish();
														}
														hideProgress();
														// The reader opens with only the book id.
														intent = new Intent(
																context,
																ActivityReadBook.class);
														intent.putExtra(
																"book_id",
																Integer.parseInt(book_id));
														startActivity(intent);
													} else if (Integer
															.parseInt(status) == 0) {
														// The generic failure toast is queued first, so the
														// server message appears after it.
														hideProgress();
														Toast.makeText(
																context,
																R.string.buy_failure_retry,
																Toast.LENGTH_SHORT)
																.show();
														Toast.makeText(
																context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (JSONException e) {
													// A malformed reply only hides the dialog.
													e.printStackTrace();
													hideProgress();
												}
											}

											// HTTP failure shows the generic retry text.
											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												hideProgress();
												Toast.makeText(
														context,
														R.string.buy_failure_retry,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
					} else { // 已登录用户购买
						// Logged-in variant of the surplus purchase.
						httpUtils
								.send(HttpRequest.HttpMethod.GET,
										"http://api.bookshop.example/buybook/buySurplusChaptersForFullBook/?bid="
												+ bid
												+ "&username="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER",
																username))
												+ "&password="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER", pwd)),
										new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												try {
													JSONObject object = new JSONObject(
															responseInfo.result);
													String status = object
															.getString("status");
													String msg = object
															.getString("msg");
													// Same status handling as the visitor branch.
													if (Integer
															.parseInt(status) == 1) {
														String user_id = object
																.getString("uid");
														String book_id = object
																.getString("bid");
														String cids = object
																.getString("cids");
														intent = new Intent(
																"activity_login_reload");
														sendBroadcast(intent);
														buyBean = new UserBuy();
														buyBean.setPay_detail(cids);
														buyBean.setBook_id(Integer
																.parseInt(book_id));
														// auto_buy -1, as in the visitor branch.
														buyBean.setAuto_buy(-1);
														buyBean.setUser_id(user_id);
														buyDao.updateAndSaveBuyData(buyBean);

														Toast.makeText(
																context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
														// The WebView goes back or the activity finishes
														// before the reader is started.
														if (wv_pay_chapter
																.canGoBack()) {
															wv_pay_chapter
																	.goBack();
														} else {
															finish();
														}
														hideProgress();
														intent = new Intent(
																context,
																ActivityReadBook.class);
														intent.putExtra(
																"book_id",
																Integer.parseInt(book_id));
														startActivity(intent);
													} else if (Integer
															.parseInt(status) == 0) {
														// Two toasts: the generic retry text, then the
														// server's msg.
														hideProgress();
														Toast.makeText(
																context,
																R.string.buy_failure_retry,
																Toast.LENGTH_SHORT)
																.show();
														Toast.makeText(
																context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (JSONException e) {
													// A parse error hides the dialog without any
													// message.
													hideProgress();
													e.printStackTrace();
												}
											}

											// HTTP failure shows the generic retry text.
											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												hideProgress();
												Toast.makeText(
														context,
														R.string.buy_failure_retry,
														Toast.LENGTH_SHORT)
														.show();
											}
										});

					}
				} catch (Exception e) {
					// Exceptions while building the request only hide the dialog.
					hideProgress();
				}
			}

			/**
			 * 连载章节购买
			 * 
			 * @param book_id
			 * @param chapter_id
			 * @param autobuy
			 * @param position
			 */
			public void buySerialChapter(String book_id, String chapter_id,
					String autobuy, String position) {
				// Buys one chapter of a serial book; apart from the endpoint, this mirrors
				// buyFullChapter, without the response logging.
				showProgress("购买中,请稍候...");
				try {
					// Login test chooses between the device identity and the account identity.
					if (username.equals("tempUserName")
							|| pwd.equals("tempPwd")) { // 未登录
						// 验证购买章节
						httpUtils
								.send(HttpRequest.HttpMethod.GET,
										"http://api.bookshop.example/buybook/buyChapterForSerialBook/?bid="
												+ book_id
												+ "&cid="
												+ chapter_id
												+ "&app_request=1&autobuy="
												+ autobuy
												+ "&mark_addr="
												+ URLEncoder.encode(DES.encode(
														"DES_KEY_PLACEHOLDER", mac))
												+ "&encry_mark="
												+ URLEncoder.encode(DES.encode(
														"DES_KEY_PLACEHOLDER", md5MacSub)),
										new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												try {
													JSONObject object = new JSONObject(
															responseInfo.result);
													String status = object
															.getString("status");
													String msg = object
															.getString("msg");
													// Status 1 stores the purchase and opens the reader;
													// status 0 shows msg; other values do neither.
													if (Integer
															.parseInt(status) == 1) {
														// A missing field throws JSONException and ends in
														// the catch below.
														String uid = object
																.getString("uid");
														String bid = object
																.getString("bid");
														String cids = object
																.getString("cids");
														String autobuy = object
																.getString("autobuy");
														// Other screens are told to reload.
														intent = new Intent(
																"activity_login_reload");
														sendBroadcast(intent);
														buyBean = new UserBuy();
														buyBean.setPay_detail(cids);
														buyBean.setBook_id(Integer
																.parseInt(bid));
														// autobuy is taken from the reply, not from the page
														// argument, so the server's value is what gets
														// stored.
														buyBean.setAuto_buy(Integer
																.parseInt(autobuy));
														buyBean.setUser_id(uid);
														buyDao.updateAndSaveBuyData(buyBean);

														// The reader opens at position minus one.
														intent = new Intent(
																ActivityPayChapter.this,
																ActivityReadBook.class);
														intent.putExtra(
																"book_id",
																Integer.parseInt(bid));
														intent.putExtra(
																"chapter",
																Integer.parseInt(position) - 1);
														startActivity(intent);
														// WebView history is popped if there is any,
														// otherwise the activity finishes.
														if (wv_pay_chapter
																.canGoBack()) {
															wv_pay_chapter
																	.goBack();
														} else {
															finish();
														}

														hideProgress();
														Toast.makeText(context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													} else if (Integer
															.parseInt(status) == 0) {
														hideProgress();
														Toast.makeText(context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (JSONException e) {
													// A parse error hides the dialog with no message.
													e.printStackTrace();
													hideProgress();
												}
											}

											// HTTP failure shows the generic retry text.
											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												hideProgress();
												Toast.makeText(
														context,
														R.string.buy_failure_retry,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
					} else { // 已登录
						// Logged-in variant with the same reply handling.
						httpUtils
								.send(HttpRequest.HttpMethod.GET,
										"http://api.bookshop.example/buybook/buyChapterForSerialBook/?bid="
												+ book_id
												+ "&cid="
												+ chapter_id
												+ "&app_request=1&autobuy="
												+ autobuy
												+ "&username="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER",
																username))
												+ "&password="
												+ URLEncoder.encode(DES
														.encode("DES_KEY_PLACEHOLDER", pwd)),
										new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												try {
													JSONObject object = new JSONObject(
															responseInfo.result);
													String status = object
															.getString("status");
													String msg = object
															.getString("msg");
													// Same status handling as the visitor branch.
													if (Integer
															.parseInt(status) == 1) {
														String uid = object
																.getString("uid");
														String bid = object
																.getString("bid");
														String cids = object
																.getString("cids");
														String autobuy = object
																.getString("autobuy");
														intent = new Intent(
																"activity_login_reload");
														sendBroadcast(intent);
														buyBean = new UserBuy();
														buyBean.setPay_detail(cids);
														buyBean.setBook_id(Integer
																.parseInt(bid));
														// The stored auto_buy again comes from the reply.
														buyBean.setAuto_buy(Integer
																.parseInt(autobuy));
														buyBean.setUser_id(uid);
														buyDao.updateAndSaveBuyData(buyBean);

														// The reader opens at position minus one.
														intent = new Intent(
																ActivityPayChapter.this,
																ActivityReadBook.class);
														intent.putExtra(
																"book_id",
																Integer.parseInt(bid));
														intent.putExtra(
																"chapter",
																Integer.parseInt(position) - 1);
														startActivity(intent);
														// Goes back in the WebView or finishes.
														if (wv_pay_chapter
																.canGoBack()) {
															wv_pay_chapter
																	.goBack();
														} else {
															finish();
														}
														hideProgress();
														Toast.makeText(context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													} else if (Integer
															.parseInt(status) == 0) {
														hideProgress();
														Toast.makeText(context,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (JSONException e) {
													// A parse error hides the dialog.
													e.printStackTrace();
													hideProgress();
												}
											}

											// HTTP failure shows the generic retry text.
											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												hideProgress();
												Toast.makeText(
														context,
														R.string.buy_failure_retry,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
					}
				} catch (Exception e) {
					// Exceptions while building the request only hide the dialog.
					hideProgress();
				}
			}

			/**
			 * 根据连载选择章节数购买
			 * 
			 * @param bid
			 * @param cid
			 * @param num
			 * @param position
			 */
			public void buySerialNum(String bid, String cid, String num,
					String position) {
				// Posted to the main thread; buys num chapters of a serial book, starting from
				// chapter cid.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The dialog is shown on the main thread because this runs inside the
						// posted Runnable.
						showProgress("购买中,请稍候...");
						try {
							// Login test chooses the identity parameters.
							if (username.equals("tempUserName")
									|| pwd.equals("tempPwd")) { // 未登录
								// Sends the book id, the starting chapter id, the count and
								// app_request=1.
								httpUtils
										.send(HttpRequest.HttpMethod.GET,
												"http://api.bookshop.example/buybook/buySurplusChaptersForSerialBook/?bid="
														+ bid
														+ "&cid="
														+ cid
														+ "&num="
														+ num
														+ "&app_request=1&mark_addr="
														+ URLEncoder.encode(DES
																.encode("DES_KEY_PLACEHOLDER",
																		mac))
														+ "&encry_mark="
														+ URLEncoder.encode(DES
																.encode("DES_KEY_PLACEHOLDER",
																		md5MacSub)),
												new RequestCallBack<String>() {

													@Override
													public void onSuccess(
															ResponseInfo<String> responseInfo) {
														try {
															JSONObject object = new JSONObject(
																	responseInfo.result);
															String status = object
																	.getString("status");
															String msg = object
																	.getString("msg");
															// Status 1 stores the purchase and opens the reader;
															// status 0 shows msg.
															if (Integer
																	.parseInt(status) == 1) {
																// These locals hide the activity's user_id and
																// book_id fields inside this callback.
																String user_id = object
																		.getString("uid");
																String book_id = object
																		.getString("bid");
																String cids = object
																		.getString("cids");
																intent = new Intent(
																		"activity_login_reload");
																sendBroadcast(intent);
																// Neither the reply nor this code supplies an
																// autobuy value, so setAuto_buy is not called on
																// this record.
																buyBean = new UserBuy();
																buyBean.setPay_detail(cids);
																buyBean.setBook_id(Integer
																		.parseInt(book_id));
																buyBean.setUser_id(user_id);
																buyDao.updateAndSaveBuyData(buyBean);

																Toast.makeText(
																		context,
																		msg,
																		Toast.LENGTH_SHORT)
																		.show();
																// The dialog is hidden before the reader starts.
																hideProgress();
																intent = new Intent(
																		context,
																		ActivityReadBook.class);
																intent.putExtra(
																		"book_id",
																		Integer.parseInt(book_id));
																// The reader opens at position minus one, like the
																// single-chapter purchases.
																intent.putExtra(
																		"chapter",
																		Integer.parseInt(position) - 1);
																startActivity(intent);
																// Goes back in the WebView or finishes.
																if (wv_pay_chapter
																		.canGoBack()) {
																	wv_pay_chapter
																			.goBack();
																} else {
																	finish();
																}
															} else if (Integer
																	.parseInt(status) == 0) {
																hideProgress();
																Toast.makeText(
																		context,
																		msg,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														} catch (JSONException e) {
															// Logs getMessage() under "jsonexception", then
															// hides the dialog.
															Log.e("jsonexception", e.getMessage());
															e.printStackTrace();
															hideProgress();
														}
													}

													// HTTP failure shows the generic retry text.
													@Override
													public void onFailure(
															HttpException error,
															String msg) {
														hideProgress();
														Toast.makeText(
																context,
																R.string.buy_failure_retry,
																Toast.LENGTH_SHORT)
																.show();
													}
												});
							} else { // 已登录
								// Logged-in variant of the multi-chapter purchase.
								httpUtils
										.send(HttpRequest.HttpMethod.GET,
												"http://api.bookshop.example/buybook/buySurplusChaptersForSerialBook/?bid="
														+ bid
														+ "&cid="
														+ cid
														+ "&num="
														+ num
														+ "&app_request=1&username="
														+ URLEncoder.encode(DES
																.encode("DES_KEY_PLACEHOLDER",
																		username))
														+ "&password="
														+ URLEncoder.encode(DES
																.encode("DES_KEY_PLACEHOLDER",
																		pwd)),
												new RequestCallBack<String>() {

													@Override
													public void onSuccess(
															ResponseInfo<String> responseInfo) {
														try {
															JSONObject object = new JSONObject(
																	responseInfo.result);
															String status = object
																	.getString("status");
															String msg = object
																	.getString("msg");
															// Same status handling as the visitor branch.
															if (Integer
																	.parseInt(status) == 1) {
																String user_id = object
																		.getString("uid");
																String book_id = object
																		.getString("bid");
																String cids = object
																		.getString("cids");
																intent = new Intent(
																		"activity_login_reload");
																sendBroadcast(intent);
																buyBean = new UserBuy();
																buyBean.setPay_detail(cids);
																buyBean.setBook_id(Integer
																		.parseInt(book_id));
																// auto_buy is not set here either.
																buyBean.setUser_id(user_id);
																buyDao.updateAndSaveBuyData(buyBean);

																Toast.makeText(
																		context,
																		msg,
																		Toast.LENGTH_SHORT)
																		.show();
																hideProgress();
																intent = new Intent(
																		context,
																		ActivityReadBook.class);
																intent.putExtra(
																		"book_id",
																		Integer.parseInt(book_id));
																// The reader again receives position minus one.
																intent.putExtra(
																		"chapter",
																		Integer.parseInt(position) - 1);
																startActivity(intent);
																// Goes back in the WebView or finishes.
																if (wv_pay_chapter
																		.canGoBack()) {
																	wv_pay_chapter
																			.goBack();
																} else {
																	finish();
																}
															} else if (Integer
																	.parseInt(status) == 0) {
																hideProgress();
																Toast.makeText(
																		context,
																		msg,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														} catch (JSONException e) {
															// Logs getMessage() and hides the dialog.
															Log.e("jsonexception", e.getMessage());
															e.printStackTrace();
															hideProgress();
														}
													}

													// HTTP failure shows the generic retry text.
													@Override
													public void onFailure(
															HttpException error,
															String msg) {
														hideProgress();
														Toast.makeText(
																context,
																R.string.buy_failure_retry,
																Toast.LENGTH_SHORT)
																.show();
													}
												});
							}
						} catch (Exception e) {
							// Exceptions while building the request are logged and the dialog is
							// hidden.
							Log.e("Exception", e.getMessage());
							hideProgress();
						}
					}
				});

			}

			// Lets the page leave the recharge screen; on any other page the call does nothing.
			public void backHome() {
				if (wv_pay_chapter != null) {
					// Matches the recharge address with contains, so query strings and deeper
					// paths also match.
					if (wv_pay_chapter.getUrl().contains(
							"http://api.bookshop.example/pay/recharge")) {
						wv_pay_chapter.goBack();
					}
				}
			}

			// Lets the page ask to leave, with the same from_read rule as onBackPressed.
			public void backFront() {
				// From the reader, the reader is reopened for the activity's own book_id field,
				// not for a value from the page.
				if (from_read) {
					intent = new Intent(getApplicationContext(),
							ActivityReadBook.class);
					intent.putExtra("book_id", book_id);
					startActivity(intent);
					finish();
				} else {
					// Otherwise the WebView goes back one page, or the activity closes when there
					// is no history.
					if (wv_pay_chapter != null && wv_pay_chapter.canGoBack()) {
						wv_pay_chapter.goBack();
					} else {
						finish();
					}
				}
			}

			// Opens the offers wall for a stored user; with only the temp user id nothing happens.
			public void openShowOffers() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (user_id.equals("tempUserId")) {
						} else {
							// 积分墙
							OffersWallUtils.startOffersWall(context, user_id,
									true);
						}
					}
				});
			}

			// Checks the fee sent by the page; for a stored user it records only a Umeng event,
			// and it starts no payment.
			public void smsPay(String feeStr) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// An empty or null fee string shows a toast; 1 is the value of
						// Toast.LENGTH_LONG.
						if (TextUtils.isEmpty(feeStr)) {
							Toast.makeText(ActivityPayChapter.this, "金额不正确", 1)
									.show();
						} else {
							// The temp user id takes the empty branch, so visitors get no event
							// recorded.
							if (user_id.equals("tempUserId")) {
							} else {
								MobclickAgent.onEvent(context,
										"pay_open_sms_click");
							}
						}
					}
				});
			}

			// Turns an order id from the page into a server-side order number and then starts
			// Alipay through mobilePay.
			public void getOrder(String orderStr) {
				showProgress("正在生成订单,请稍候...");
				// The id is parsed before the try block, so a non-numeric string throws out of
				// this method.
				order = Integer.parseInt(orderStr);
				try {
					// Only a positive id sends a request.
					if (order > 0) {
						// Login test chooses the identity parameters.
						if (username.equals("tempUserName")
								|| pwd.equals("tempPwd")) {
							httpUtils
									.send(HttpRequest.HttpMethod.GET,
											"http://api.bookshop.example/pay/makeOrderNo/?id="
													+ order
													+ "&mark_addr="
													+ URLEncoder.encode(DES
															.encode("DES_KEY_PLACEHOLDER",
																	mac))
													+ "&encry_mark="
													+ URLEncoder.encode(DES
															.encode("DES_KEY_PLACEHOLDER",
																	md5MacSub)),
											new RequestCallBack<String>() {

												@Override
												public void onSuccess(
														ResponseInfo<String> responseInfo) {
													try {
														JSONObject object = new JSONObject(
																responseInfo.result);
														String status = object
																.getString("status");
														// Status 1 carries user_id, order_no, quantity and
														// total_fee; these key names differ from the uid and
														// bid used by the purchase replies.
														if (Integer
																.parseInt(status) == 1) {
															hideProgress();
															String uid = object
																	.getString("user_id");
															String order_no = object
																	.getString("order_no");
															String count = object
																	.getString("quantity");
															String total_fee = object
																	.getString("total_fee");
															Toast.makeText(
																	context,
																	"订单已生成",
																	Toast.LENGTH_SHORT)
																	.show();
															// Arguments are passed in the order order number,
															// total fee, quantity, user id, matching mobilePay's
															// parameters.
															mobilePay(order_no,
																	total_fee,
																	count, uid);
														} else if (Integer
																.parseInt(status) == 0) {
															// Status 0 shows the server msg, read only in this
															// branch.
															hideProgress();
															String msg = object
																	.getString("msg");
															Toast.makeText(
																	context,
																	msg,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													} catch (JSONException e) {
														// A malformed reply shows the order-failure toast.
														e.printStackTrace();
														hideProgress();
														Toast.makeText(
																context,
																"订单生成失败",
																Toast.LENGTH_SHORT)
																.show();
													}
												}

												@Override
												public void onFailure(
														HttpException err,
														String msg) {
													hideProgress();
													// The toast joins the exception code and the message
													// directly; code 404 with "Not Found" gives "404Not
													// Found".
													Toast.makeText(
															context,
															new StringBuilder(
																	String.valueOf(err
																			.getExceptionCode()))
																	.append(msg)
																	.toString(),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
						} else {
							// Logged-in variant of order creation.
							httpUtils
									.send(HttpRequest.HttpMethod.GET,
											"http://api.bookshop.example/pay/makeOrderNo/?id="
													+ order
													+ "&username="
													+ URLEncoder.encode(DES
															.encode("DES_KEY_PLACEHOLDER",
																	username))
													+ "&password="
													+ URLEncoder.encode(DES
															.encode("DES_KEY_PLACEHOLDER",
																	pwd)),
											new RequestCallBack<String>() {

												@Override
												public void onSuccess(
														ResponseInfo<String> responseInfo) {
													try {
														JSONObject object = new JSONObject(
																responseInfo.result);
														String status = object
																.getString("status");
														// Same status handling as the visitor branch.
														if (Integer
																.parseInt(status) == 1) {
															hideProgress();
															String uid = object
																	.getString("user_id");
															String order_no = object
																	.getString("order_no");
															String count = object
																	.getString("quantity");
															String total_fee = object
																	.getString("total_fee");
															Toast.makeText(
																	context,
																	"订单已生成",
																	Toast.LENGTH_SHORT)
																	.show();
															// The same four reply values go to mobilePay.
															mobilePay(order_no,
																	total_fee,
																	count, uid);
														} else if (Integer
																.parseInt(status) == 0) {
															// Status 0 shows the server msg.
															hideProgress();
															String msg = object
																	.getString("msg");
															Toast.makeText(
																	context,
																	msg,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													} catch (JSONException e) {
														// A malformed reply shows the order-failure toast.
														e.printStackTrace();
														hideProgress();
														Toast.makeText(
																context,
																"订单生成失败",
																Toast.LENGTH_SHORT)
																.show();
													}
												}

												@Override
												public void onFailure(
														HttpException err,
														String msg) {
													// HTTP failure shows the exception code joined with
													// the message.
													hideProgress();
													Toast.makeText(
															context,
															new StringBuilder(
																	String.valueOf(err
																			.getExceptionCode()))
																	.append(msg)
																	.toString(),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
						}
					}
				} catch (Exception e) {
					// Exceptions while building the request are only printed.
					e.printStackTrace();
				}

			}

			/**
			 * 支付宝支付
			 * 
			 * @param OutTradeNo
			 * @param total
			 * @param number
			 * @param user_id
			 */
			public void mobilePay(String OutTradeNo, String total,
					String number, String user_id) {
				// Payment starts only when the order's user id equals the stored one; a visitor
				// with no stored id matches only an order whose user id is "tempUserId".
				if (sp.getString("user_id", "tempUserId").equals(
						user_id)) {
					// Records a Umeng event before the payment starts.
					MobclickAgent.onEvent(context, "pay_open_alipay_click");
					// PayUtils builds the order string that AliPay.pay receives.
					final String orderInfo = PayUtils.mobilePay(OutTradeNo,
							total, number, user_id);
					// AliPay.pay does not return until the payment flow ends, so it runs on its
					// own thread and keeps the main thread free.
					Thread payThread = new Thread() {
						public void run() {
							AliPay alipay = new AliPay(ActivityPayChapter.this,
									mHandler);
							String result = alipay.pay(orderInfo);
							// The result string travels to mHandler as an RQF_PAY message, so the
							// reload broadcast is sent from the main thread.
							Message msg = Message.obtain();
							msg.what = RQF_PAY;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					};
					payThread.start();
				} else {
					// A mismatched user id shows a toast asking the user to log in again, and no
					// payment starts.
					Toast.makeText(context, "请重新登录...", Toast.LENGTH_SHORT).show();
				}
			}

		}, "bridge");

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shows the overlay for every page load, including loads that come from history
				// steps.
				rl_load.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the navigation when offline; returning false lets the
				// WebView load the address itself.
				boolean result = false;
				if (!NetworkUtils.isNetworkConnected(context)) {
					Toast.makeText(context, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
					result = true;
				}
				return result;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The overlay is hidden first; the title then depends on the address just loaded.
				rl_load.setVisibility(View.GONE);
				if (url.contains("http://api.bookshop.example/pay/payShow")) {
					tv_title.setText("充值");
				}
				// Both checks run; if an address matched both, this title would be the one kept.
				if (url.contains("http://api.bookshop.example/buybook/")) {
					tv_title.setText("订购");
				}
			}

			@Override
			public void onReceivedError(WebView view, int error,
					String description, String failingUrl) {
				// Hides the overlay so a failed load does not leave it showing.
				rl_load.setVisibility(View.GONE);
			}
		});
		// Loaded last, so the bridge and the clients above are already in place for this page.
		webview.loadUrl(url);
	}

	private void showProgress(String message) {
		// Any dialog already present is dismissed so that only one is ever referenced.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new CustomProgressDialog(context, message);
		// Not cancelable, so the back key cannot close the dialog while a request is running.
		pd.setCancelable(false);
		pd.show();
	}

	private void hideProgress() {
		// A dialog that exists but is not showing is kept as it is.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Hides the overlay before deciding where the back key leads.
		if (rl_load.getVisibility() == View.VISIBLE) {
			rl_load.setVisibility(View.GONE);
		}
		// On the recharge page, back steps the WebView back instead of leaving; getUrl is
		// null-checked first, unlike in backHome.
		if (wv_pay_chapter != null && wv_pay_chapter.getUrl() != null
				&& wv_pay_chapter.getUrl().contains(
						"http://api.bookshop.example/pay/recharge")) {
			wv_pay_chapter.goBack();
		} else if (from_read) {
			intent = new Intent(getApplicationContext(), ActivityReadBook.class);
			intent.putExtra("book_id", book_id);
			startActivity(intent);
			finish();
		} else {
			// In any other case the activity closes, without stepping through WebView history.
			finish();
		}
	}

	/**
	 * Ad callbacks required by AdListener; all four do nothing.
	 */
	@Override
	public void onDismissScreen() {

	}

	@Override
	public void onFailedToReceiveAd(PBException exception) {
	}

	@Override
	public void onPresentScreen() {
	}

	@Override
	public void onReceiveAd() {

	}

	@Override
	public void onClick(View v) {
		// Only the back image is handled; it closes the activity directly, whatever page or
		// from_read value is current.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
}
