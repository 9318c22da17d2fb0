/*
 * Shows a local HTML page in a WebView as the user's personal center and fills it with account
 * data fetched from the server. After the layout is built, init reads the MAC address and saved
 * credentials, then loads the asset page. Each time a page finishes loading, getBasePersonData
 * requests the member center URL, using the query built by getNoRootUrl, and passes the JSON reply
 * to the page's controlFill script. A broadcast receiver repeats that request when the network
 * comes back, on a theme reload and on an account switch; the changeUser flag, shared with the
 * HTTP callbacks, decides whether a progress dialog is closed and a toast is shown. Links clicked
 * in the page open native activities, and a JavaScript bridge lets the page start the offer wall
 * or the recommendation screen.
 */
package cn.aldavel.android.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.utils.OffersWallUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalvatia.ads.MoreGameAd;
import com.jalvatia.ads.OfferWallAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：登录界面
 * 1、登录方式：首次登录会先验证设备加密信息；
 * 2、当webView加载finish的时候会加载用户数据；
 */
public class ActivityLogin extends BaseActivity implements View.OnClickListener,
		AdListener {
	// 主webView载体
	private WebView wv_login;
	// 提示框
	private ProgressDialog pd;
	// 开关
	private boolean changeUser = false;
	// 主题改版跳到刷新广播登录界面
	public static final String LOGIN_RELOAD = "activity_login_reload";
	/**
	 * Holds the three actions mReceiver listens for; it is registered in loadViewLayout and
	 * released in onDestroy.
	 */
	private IntentFilter mFilter;
    // 切换帐号
	public static final String CHANGE_USER = "cn.aldavel.android.change.user";
	// 首次网络广播标记
    private boolean isFrist = true;
	// 用户信息
	private String user_id;
	/**
	 * md5Mac is the MD5 of mac, and md5MacSub is the MD5 of the last six characters of md5Mac;
	 * getNoRootUrl sends mac and md5MacSub when no saved username and password exist.
	 */
	private String mac, md5Mac, md5MacSub, pwd, username;
	// 上下文
	private Context context;
	// sharepreference
	private SharedPreferences sp;
	// 计算运行网址的字符串数组
	private String[] urlParts;
	// 网址连接切换的intent
	private Intent intent;
	// 设置按钮
	private ImageView iv_set;
	// 主线程处理
	private Handler mHandler = new Handler() {
	};

	// 积分墙
	private OfferWallAd offerAd;

	// 更多游戏
	private MoreGameAd gameAd;

	// 网络请求
	private HttpUtils httpUtils;

	// webView加载动画
	private RelativeLayout rl_load;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registerReceiver call from loadViewLayout, so broadcasts stop reaching this
		// activity once it is destroyed.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		context = this;
		setContentView(R.layout.activity_login);
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		// The argument is the connection timeout in milliseconds, shared by every request made in
		// getBasePersonData.
		httpUtils = new HttpUtils(5000);

		offerAd = new OfferWallAd(this);
		gameAd = new MoreGameAd(this);

		mFilter = new IntentFilter();
		mFilter.addAction(CHANGE_USER);
		mFilter.addAction(LOGIN_RELOAD);
		mFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity broadcasts can arrive right after registering; the receiver ignores the
		// first one through isFrist, because onPageFinished already requests the data.
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		// 个人中心网站
		wv_login = (WebView) findViewById(R.id.wv_common);
		rl_load = (RelativeLayout) findViewById(R.id.rl_load);
		iv_set = (ImageView) findViewById(R.id.iv_set);
	}

	@Override
	protected void setListener() {
		super.setListener();
		offerAd.setAdListener(this);
		gameAd.setAdListener(this);
		iv_set.setOnClickListener(this);
	}

	@Override
	protected void init() {
		super.init();
		// substring needs md5Mac to be at least six characters long; for a 32-character hash it
		// takes characters 26 to 31.
		mac = CommonUtils.getMacAddress(context);
		md5Mac = MD5Utils.getMD5Str(mac);
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(
						md5Mac.length() - 6, md5Mac.length()));
		// Keys that were never saved fall back to the temp* sentinels, which the bridge methods
		// and getNoRootUrl compare against to tell whether a user is logged in.
		user_id = sp.getString("user_id", "tempUserId");
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");
		String url_path = "file:///android_asset/version2/html/center.htm";
		// 初始化webView
		initWebView(wv_login, url_path);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 设置统计
		MobclickAgent.onPause(this);
	}

	private WebSettings settings;

	private int book_id;

	/**
	 * 初始化WebView
	 * 
	 * @param webview
	 * @param url
	 */
	@SuppressLint("JavascriptInterface")
	private void initWebView(final WebView webview, String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		// 启用H5webStorage
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});

		webview.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Consumes only a back key-down. It steps back through the WebView history, or,
				// when there is none, broadcasts toCity so the main screen changes. Every other
				// event returns false and passes through.
				boolean canBack = true;
				// 判断按下的按键是不是返回按键
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					if (wv_login.canGoBack()) {
						// 跳到上一个网页
						wv_login.goBack();
					} else {
						// 广播到主界面，改变主界面
						intent = new Intent("cn.aldavel.android.toCity");
						sendBroadcast(intent);
					}
				} else {
					canBack = false;
				}
				return canBack;
			}
		});
		// 实现js和webview的交互,传入回调类和一个随便的string对应js 的java对象
		webview.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void openShowOffers() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Does nothing while user_id is still the tempUserId sentinel.
						if (!user_id.equals("tempUserId")) {
							OffersWallUtils.startOffersWall(context, user_id,
									true);
						}
					}
				});
			}

			@JavascriptInterface
			public void recApplication() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (!user_id.equals("tempUserId")) {
							// Checks the network only after confirming a real user_id; without a
							// connection the user sees a toast instead of the screen.
							if (NetworkUtils.isNetworkConnected(context)) {
								context.startActivity(new Intent(context,
										ActivityRecommend.class));
							} else {
								Toast.makeText(context, R.string.network_fail,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}

		}, "bridge");
		// 拦截网页中的链接，跳转到对应的界面
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL. Known server paths are
				// matched without regard to case, because both sides are upper-cased, and open the
				// matching activity. Any other URL returns false and loads in the page. With no
				// network it shows a toast and returns true, so nothing loads.
				boolean canRequest = true;
				// 先判断网络是否连接
				if (NetworkUtils.isNetworkConnected(context)) {
					// webview 到活动切换链接处理
					if (url != null
							&& url.toUpperCase().contains(
									("http://api.bookapp.example/book/detail/?id=")
											.toUpperCase())) {
						// For detail/?id=42&from=x, splitting on & gives two parts, and the id is
						// the text after the last = in the first part, 42. Without an &, the id is
						// the text after the last = in the whole URL.
						urlParts = url.split("&");
						if (urlParts.length >= 2) {
							String[] bookids = urlParts[0].split("=");
							// 获取book_id
							book_id = Integer.parseInt(bookids[bookids.length - 1]);
						} else {
							urlParts = url.split("=");
							book_id = Integer.parseInt(urlParts[urlParts.length - 1]);
						}
						// 详情页面
						MobclickAgent.onEvent(context, "me_to_guess_lick");
						intent = new Intent(context, ActivityBookDetail.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
					} else if (url != null
							&& url.toUpperCase().contains(
									("http://api.bookapp.example/member/basic")
											.toUpperCase())) {
						// 编辑个人信息
						MobclickAgent.onEvent(context, "me_to_change_icon");
						intent = new Intent(context, ActivityEditProfile.class);
						startActivity(intent);
					} else if (url != null
							&& url.toUpperCase().contains(
									("http://api.bookapp.example/fortunelog/expenseDetail")
											.toUpperCase())) {
						// 个人账户
						MobclickAgent.onEvent(context, "me_to_my_account");
						intent = new Intent(context,
								ActivityConsumeAward.class);
						startActivity(intent);
					} else if (url != null
							&& url.toUpperCase().contains(
									("http://api.bookapp.example/pay/payShow")
											.toUpperCase())) {
						// 充值页面
						MobclickAgent.onEvent(context, "me_to_pay_page");
						intent = new Intent(context, ActivityPay.class);
						startActivity(intent);
					} else if (url != null
							&& url.toUpperCase().contains(
									("http://api.bookapp.example/account/bind")
											.toUpperCase())) {
						// 绑定手机
						MobclickAgent.onEvent(context, "me_to_bind_phone");
						intent = new Intent(context, ActivityBindPhone.class);
						startActivity(intent);
					} else if (url != null
							&& url.toUpperCase().contains(
									("http://api.bookapp.example/share/link")
											.toUpperCase())) {
						// 推荐好友
						MobclickAgent.onEvent(context, "me_to_share_friend");
						// The share link also opens ActivityBindPhone, with the share extra set to
						// true.
						intent = new Intent(context, ActivityBindPhone.class);
						intent.putExtra("share", true);
						startActivity(intent);
					} else {
						canRequest = false;
					}
				} else {
					Toast.makeText(context, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
				}
				return canRequest;
			}

			/**
			 * 当加载主界面时候，显示加载动画
			 */
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shows the loading overlay; onPageFinished and onReceivedError hide it again.
				rl_load.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 取消加载动画
				rl_load.setVisibility(View.GONE);
				// 向网络请求个人信息数据
				getBasePersonData("http://api.bookapp.example/member/center"
						+ getNoRootUrl());
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Hides the overlay so a failed load does not leave the animation on screen.
				rl_load.setVisibility(View.GONE);
			}
		});
		// 加载html文件
		webview.loadUrl(url);
	}

	/**
	 * 获取没有根节点的链接形式,包含userName和密码或设备信息
	 * 
	 * @return
	 */
	private String getNoRootUrl() {
		// Saved username and password take priority. Otherwise the MAC and md5MacSub are sent.
		// Each value is DES encoded and then URL encoded. With neither available it shows a toast
		// and returns an empty string, and it also returns an empty string when encoding throws.
		try {
			// 已有登录帐号和密码
			if (!username.equals("tempUserName") && !pwd.equals("tempPwd")) {
				return "/?" + "username="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER",
								username))
						+ "&password="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
			}
			// Used only when a MAC was read and it is not the string of twelve zeros.
			if (mac != null && !mac.equals("000000000000")) {
				return "/?" + "mark_addr="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
						+ "&encry_mark="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
			}
			Toast.makeText(context, "无效的设备地址", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 请求网络数据
	 * 
	 * @param url
	 */
	private void getBasePersonData(String url) {
		// Sends a GET request. Only the switch-user broadcast sets changeUser; while it is true,
		// either result shows a toast, clears the flag and closes the progress dialog.
		httpUtils.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (changeUser) {
							Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT)
									.show();
							changeUser = false;
							// 隐藏对话框
							hideProgress();
						}
						// 请求成功后返回json数据，交给js处理
						try {
							// Parsing the body into a JSONObject before embedding it means that a
							// body which is not a JSON object throws here, and nothing is passed
							// to the page.
							String result = "controlFill(" + new JSONObject(responseInfo.result).toString()
									+ ")";
							wv_login.loadUrl("javascript:" + result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (changeUser) {
							Toast.makeText(context, "登录失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
							changeUser = false;
							// 隐藏对话框
							hideProgress();
						}
					}
				});
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every branch runs only when the network is available; otherwise the broadcast is
			// ignored.
			String actionString = intent.getAction();
			if (actionString
					.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 网络广播
				if (CommonUtils.isNetAvailable(context)) {
					// 登录界面重新开始和网络恢复时执行不一样
					if (isFrist) {
						// 首次广播不执行网络请求
						isFrist = false;
					} else {
						// The current time is appended so that each request URL is different.
						getBasePersonData("http://api.bookapp.example/member/center"
         				+ getNoRootUrl() + "&time=" + System.currentTimeMillis());
					}
				}
			}
			// 切换用户广播
			if (actionString.equals(CHANGE_USER)) {
				if (CommonUtils.isNetAvailable(context)) {
					// If change_user is false, only the saved username and password are re-read
					// and no request is sent. If it is true, the MAC, both hashes and all saved
					// credentials are re-read, and a request with logout=1 is sent while the
					// progress dialog is shown.
					changeUser = intent.getBooleanExtra("change_user", false);
					if (changeUser) {
						// 弹出提示框
						showProgress("切换中,请稍候...");
						// 首先更改开关
						changeUser = true;
						// 每次登录后都去重新获取userName和pwd
						mac = CommonUtils.getMacAddress(context);
						md5Mac = MD5Utils.getMD5Str(mac);
						md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(
								md5Mac.length() - 6, md5Mac.length()));
						user_id = sp.getString("user_id", "tempUserId");
						pwd = sp.getString("password", "tempPwd");
						username = sp.getString("username", "tempUserName");
						getBasePersonData("http://api.bookapp.example/member/center"
								+ getNoRootUrl() + "&logout=1");
					} else {
						// 重新赋值
						pwd = sp.getString("password", "tempPwd");
						username = sp.getString("username", "tempUserName");
					}
				}
			}
			
			// 改版主题广播
			if (actionString.equals(LOGIN_RELOAD)) {
				// A theme reload re-requests the data the same way a network recovery does.
				if (CommonUtils.isNetAvailable(context)) {
						// 重新请求数据
						getBasePersonData("http://api.bookapp.example/member/center"
								+ getNoRootUrl() + "&time=" + System.currentTimeMillis());
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_set:
			// The settings screen opens only with a network connection; otherwise a toast is
			// shown.
			if (NetworkUtils.isNetworkConnected(context)) {
				MobclickAgent.onEvent(context, "me_to_set_page");
				intent = new Intent(context, ActivitySettings.class);
				startActivity(intent);
			} else {
				Toast.makeText(context, R.string.network_fail,
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 显示加载框
	 */
	private void showProgress(String note) {
		// Dismisses any dialog still open before creating a new one, so at most one is shown at a
		// time.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new ProgressDialog(context);
		pd.setMessage(note);
		// The back key can close the dialog, but a touch outside it cannot.
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}

	/**
	 * 隐藏加载框
	 */
	private void hideProgress() {
		// Clears pd only when a dialog is showing, so a later showProgress starts fresh.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}

	// 积分墙回调
	@Override
	public void onDismissScreen() {

	}

	@Override
	public void onFailedToReceiveAd(PBException exception) {
		// Only logs the ad SDK's error code; the other ad callbacks do nothing.
		Log.e("PBException", exception.getErrorCode() + "");
	}

	@Override
	public void onPresentScreen() {

	}

	@Override
	public void onReceiveAd() {

	}

}
