/*
 * Hosts the account settings web page in a WebView and exposes a JavaScript bridge named bridge,
 * through which the page drives native actions: switching or binding accounts, clearing image and
 * web caches, cancelling automatic chapter purchases, checking for updates and opening or closing
 * a progress dialog. Credentials are read from the book_setting preferences in init and appended,
 * DES-encoded, to every same-host link the page follows; bridge calls that switch accounts write
 * them back and broadcast the change. Bridge methods post their work to mHandler so that views are
 * touched on the main thread. A Timer armed in onPageStarted and cancelled in onPageFinished
 * reports slow loads through the same handler, and onPageFinished then chooses between showing the
 * page, a refresh button or the loading overlay.
 */
package cn.aldavel.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.dao.UserBuyDao;
import cn.aldavel.android.services.ServiceUpdateVersion;
import cn.aldavel.android.services.ServiceUserBuy;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.FileUtil;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.view.CustomProgressDialog;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettings extends BaseActivity implements OnClickListener {

	private Context context;
	private RelativeLayout rl_load;
	private WebView wv_settings;
	private Button btn_finish, btn_refresh;
	private ImageView iv_back;
	private TextView tv_title;
	private RelativeLayout rl_load_page;
	private WebSettings settings;
	private Intent intent;
	/**
	 * Credentials and device identifiers used to build request queries; the temp placeholder
	 * values read from preferences mark a guest with no stored account.
	 */
	private String user_id, pwd, username, mac, md5Mac, md5MacSub;
	private ProgressBar pb_load;
	
	/**
	 * Load timeout in milliseconds: 1000*1000/40 evaluates to 25000, so a page still loading 25
	 * seconds after onPageStarted is reported as timed out.
	 */
	private long timeout = 1000*1000/40;
	private Timer timer;
	private TimerTask timerTask;
	private static final int TIMEOUT = 1;
	private UserBuyDao buyDao;
	private HttpUtils httpUtils;
	private PopupWindow growPop;
	private View vw_head;
	private View vw_foot;
	private TextView tv_new_version;
	private TextView tv_new_version_size;
	private TextView tv_new_version_description;
	private Button btn_update;
	private Button btn_back;
	private String newVersion;
	private String compel_update;
	private String description;
	private String apk_size;
	/**
	 * Set by the TIMEOUT handler and cleared by the next onPageFinished, which then shows the
	 * refresh button instead of hiding the overlay.
	 */
	private boolean isTimeOut = false;
	private String downLoadFileName;
	private RelativeLayout rl_root;
	private SharedPreferences sp;
	private TextView tv_load;
	private Editor edit;
	/**
	 * Single progress dialog shared by showProgress and hideProgress; at most one is referenced at
	 * a time, because showProgress dismisses any previous one first.
	 */
	private CustomProgressDialog pd;
	/**
	 * Set in onReceivedError and cleared in onPageFinished, keeping the loading overlay with its
	 * refresh button on screen after a failed load.
	 */
	private boolean isError = false;

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.webview_special);
		context = this;
		// Holds user_id, username and password; init reads them, and the bridge methods changeUser
		// and changeBase overwrite them.
		sp = getSharedPreferences("book_setting", Context.MODE_PRIVATE);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		wv_settings = (WebView) findViewById(R.id.wv_special);
		rl_load = (RelativeLayout) findViewById(R.id.rl_load);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		rl_load.setVisibility(View.GONE);
		btn_finish = (Button) findViewById(R.id.btn_finish);
		rl_load_page = (RelativeLayout) findViewById(R.id.rl_load_page);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		pb_load = (ProgressBar) findViewById(R.id.pb_load);
		tv_load = (TextView) findViewById(R.id.tv_load);
		rl_root = (RelativeLayout) findViewById(R.id.rl_root);
	}

	/**
	 * Relies on loadViewLayout and findViewById having run first, since it reads context, sp and
	 * wv_settings. Missing preferences fall back to the temp placeholder values, which
	 * getNoRootUrl and autoBuyCancle treat as no logged-in account.
	 */
	protected void init() {
		super.init();
		mac = CommonUtils.getMacAddress(context);
		md5Mac = MD5Utils.getMD5Str(mac);
		// Guest mark: the MD5 of the last six characters of md5Mac, sent as encry_mark next to the
		// encoded MAC in guest requests.
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(md5Mac.length() - 6,
		md5Mac.length()));
		user_id = sp.getString("user_id", "tempUserId");
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");
		// HTTP client constructed with a 3000 ms timeout, shared by autoBuyCancle and
		// getNewVersionData.
		httpUtils = new HttpUtils(3000);
		buyDao = new UserBuyDao(context);
		// The query from getNoRootUrl carries the credentials, and the app version is appended
		// after it.
		initWebView(wv_settings,
				"http://api.bookapp.example/member/setings"+ getNoRootUrl()+"&version="+getAppVersion());
	}

	@Override
	protected void setListener() {
		super.setListener();
		iv_back.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
	}

	/**
	 * Builds the authentication query appended to page URLs. Only when both username and password
	 * differ from their placeholders are they sent, each DES-encoded and then URL-encoded;
	 * otherwise the device MAC and md5MacSub are sent the same way. An all-zero MAC gets a toast
	 * instead, and that case, like any encoding exception, falls through to an empty string, so
	 * the URL then carries no credentials.
	 */
	private String getNoRootUrl() {
		try {
			if (!username.equals("tempUserName")&& !pwd.equals("tempPwd")) {
				return "/?username="+ URLEncoder.encode(DES.encode("YOUR_KEY", username)) + "&password="+ URLEncoder.encode(DES.encode("YOUR_KEY", pwd));
			} else {
				if (mac != null && mac.equals("000000000000")) {
					Toast.makeText(context, "无效的设备地址", Toast.LENGTH_SHORT).show();
				} else {
					return "/?mark_addr=" + URLEncoder.encode(DES.encode("YOUR_KEY", mac)) + "&encry_mark="+ URLEncoder.encode(DES.encode("YOUR_KEY",md5MacSub));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so the analytics agent can track the
		// session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(final WebView webview, String url) {
		settings = webview.getSettings();

		// JavaScript must be on because the page calls back into the app through the bridge object
		// registered below.
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(RenderPriority.HIGH);

		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		
		// The app cache lives in an app-private directory and is capped at 1024*1024*8 bytes, 8
		// MB, until onReachedMaxAppCacheSize raises the quota.
		String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(appCachePath);
		
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheMaxSize(1024 * 1024 * 8);

		// Bridge object exposed to page scripts as window.bridge. The WebView calls its methods
		// off the main thread, so most of them post their work to mHandler before touching views,
		// preferences or dialogs.
		webview.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void cleanSDImage() {
				String fileDirString = null;
				File diskCacheDir = null;

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					fileDirString = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + File.separatorChar;
					fileDirString += "aldavel" + File.separatorChar + "img"
							+ File.separatorChar;
					diskCacheDir = new File(fileDirString);
				} else {
					return;
				}
				if (diskCacheDir != null) {
					if (diskCacheDir.exists() && diskCacheDir.isDirectory()) {
						// Only the top level is removed: File.delete fails on non-empty
						// subdirectories, so those stay in place.
						for (File item : diskCacheDir.listFiles()) {
							item.delete();
						}
					}
				}
			}

			// Status 1 with a non-empty uid replaces the stored account, broadcasts change_user
			// true, starts ServiceUserBuy and closes the screen. The message is shown for status 1
			// or 0, and other status values do nothing; for example, status "1" with uid "" only
			// shows msg.
			@JavascriptInterface
			public void changeUser(final String status, final String uid,
					final String user_name, final String pass_word,
					final String msg) {
				mHandler.post(new Runnable() {
					public void run() {
						if (Integer.parseInt(status) == 1) {
							if (uid != null && !(uid.equals(""))) {
								user_id = uid;
								username = user_name;
								pwd = pass_word;
								edit = sp.edit();
								edit.putString("user_id", uid);
								edit.putString("username", user_name);
								edit.putString("password", pass_word);
								edit.commit();
								intent = new Intent("cn.aldavel.android.change.user");
								intent.putExtra("change_user", true);
								sendBroadcast(intent);
								intent = new Intent(context,ServiceUserBuy.class);
								startService(intent);
								finish();
							}
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						} else if (Integer.parseInt(status) == 0) {
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}

					}
				});
			}

			// Like changeUser, but the broadcast flag and navigation depend on the current page.
			// On the bind page it sends change_user true and steps back; on the forgot-password
			// page it sends false and finishes; on any other page it sends false and steps back.
			// Whenever there is no history to step back through, the screen finishes instead.
			@JavascriptInterface
			public void changeBase(final String status, final String uid,
					final String user_name, final String pass_word,
					final String msg) {
				mHandler.post(new Runnable() {
					public void run() {
						if (Integer.parseInt(status) == 1) {
							if (uid != null && !(uid.equals(""))) {
								// The URL of the page that made the call decides below which
								// broadcast and navigation follow.
								String url = wv_settings.getUrl();
								user_id = uid;
								username = user_name;
								pwd = pass_word;
								edit = sp.edit();
								edit.putString("user_id", uid);
								edit.putString("username", user_name);
								edit.putString("password", pass_word);
								edit.commit();
								if (url.contains("http://api.bookapp.example/account/bind")) {
									intent = new Intent("cn.aldavel.android.change.user");
									intent.putExtra("change_user", true);
									sendBroadcast(intent);
									if (wv_settings.canGoBack()) {
										wv_settings.goBack();
									} else {
										finish();
									}
								} else if (url.contains("http://api.bookapp.example/account/forgotPassword")) {
									intent = new Intent("cn.aldavel.android.change.user");
									intent.putExtra("change_user", false);
									sendBroadcast(intent);
									finish();
								} else {
									intent = new Intent("cn.aldavel.android.change.user");
									intent.putExtra("change_user", false);
									sendBroadcast(intent);
									if (wv_settings.canGoBack()) {
										wv_settings.goBack();
									} else {
										finish();
									}
								}
							}
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						} else if (Integer.parseInt(status) == 0) {
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}

					}
				});
			}
			// Shows msg for status 1 or 0. With status 1 on the cancel-auto-buy page it also steps
			// back in history, doing nothing when there is no history.
			@JavascriptInterface
			public void changeBaseUpdate(final String status,final String msg) {
				mHandler.post(new Runnable() {
					public void run() {
						if (Integer.parseInt(status) == 1) {
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							if (wv_settings.getUrl().contains("http://api.bookapp.example/buybook/cancelAutoBuyChapter")) {
								if (wv_settings.canGoBack()) {
									wv_settings.goBack();
								}
							}
						}
						if (Integer.parseInt(status) == 0) {
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}
						
					}
				});
			}

			@JavascriptInterface
			public void cleanCache() {
				mHandler.post(new Runnable() {
					public void run() {
						String fileDirString = Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ File.separatorChar;
						fileDirString += "aldavel" + File.separatorChar + "img"
								+ File.separatorChar;
						File diskCacheDir = new File(fileDirString);
						if (FileUtil.getSize(diskCacheDir) > 0.00) {
							cleanSDImage();
							CommonUtils.cleanWebViewCache(context);
							Toast.makeText(context, "缓存删除完毕!", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "暂无缓存可清理", Toast.LENGTH_SHORT).show();
						}
						MobclickAgent.onEvent(context, "set_clean_cache_click");
					}
				});
			}

			@JavascriptInterface
			public void alertMsg(final String msg) {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			// Shows the waiting dialog first; getNewVersionData hides it whether the request
			// succeeds or fails.
			@JavascriptInterface
			public void updateVersion() {
				mHandler.post(new Runnable() {
					public void run() {
						showProgress();
						getNewVersionData("http://api.bookapp.example/version/queryLastVersion/?version="+ getAppVersion());
					}
				});
			}

			@JavascriptInterface
			public void toFeedBack() {
				mHandler.post(new Runnable() {
					public void run() {
						MobclickAgent.onEvent(context, "set_feed_back_click");
						intent = new Intent(ActivitySettings.this,ActivityFeedBack.class);
						startActivity(intent);
					}
				});
			}

			// Loads the bundled about page; onPageFinished then injects the app version into it
			// through fillVer.
			@JavascriptInterface
			public void openAbout() {
				mHandler.post(new Runnable() {
					public void run() {
						wv_settings.loadUrl("file:///android_asset/version2/html/about.htm");
						MobclickAgent.onEvent(context, "set_about_click");
					}
				});
			}

			@JavascriptInterface
			public void autoBuyCancle(final String bids) {
				mHandler.post(new Runnable() {
					public void run() {
						showProgress("取消中...");
						try {
							String url="";
							if(username.equals("tempUserName")||pwd.equals("tempPwd")){
								url = "http://api.bookapp.example/buybook/cancelAutoBuyChapter/?bids="+ bids+ "&app_request=1&mark_addr="+ URLEncoder.encode(DES.encode("YOUR_KEY",mac))+ "&encry_mark="+ URLEncoder.encode(DES.encode("YOUR_KEY", md5MacSub));
							}else{
								url = "http://api.bookapp.example/buybook/cancelAutoBuyChapter/?bids=" + bids
											+ "&app_request=1&username="
											+ URLEncoder.encode(DES.encode("YOUR_KEY", username))
											+ "&password="
											+ URLEncoder.encode(DES.encode("YOUR_KEY", pwd));
								}
							// On status 1 the bids from the server are split on '#', and each id
							// is given auto-buy value -1 for the returned uid in the local
							// database. For example, "12#34" updates books 12 and 34; then the
							// dialog closes and the page steps back.
							httpUtils.send(HttpMethod.GET, url,
									new RequestCallBack<String>() {

										public void onSuccess(
												ResponseInfo<String> responseInfo) {

											try {
												JSONObject object = new JSONObject(
														responseInfo.result);
												String status = object.getString("status");
												String msg = object.getString("msg");
												if (Integer.parseInt(status) == 1) {
													String book_ids = object.getString("bids");
													String uid = object.getString("uid");
													String[] ids=book_ids.split("#");
													for(String bid:ids){
														buyDao.updateAutoBuy("-1",uid , Integer.parseInt(bid));
													}
													hideProgress();
													if (wv_settings != null && wv_settings.canGoBack()) {
														wv_settings.goBack();
													}
													Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
												} else if (Integer.parseInt(status) == 0) {
													Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
												}
											} catch (JSONException e) {
												hideProgress();
												Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
											}
										}

										public void onFailure(
												HttpException error, String msg) {
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
											hideProgress();
										}
									});
						} catch (Exception e) {
							hideProgress();
						}

					}
				});

			}

			// The two overloads let the page open the dialog with its own text or with the default
			// text; each call replaces any dialog already shown.
			@JavascriptInterface
			public void openLoading(final String message) {
				mHandler.post(new Runnable() {
					public void run() {
						showProgress(message);
					}
				});
			}

			@JavascriptInterface
			public void openLoading() {
				mHandler.post(new Runnable() {
					public void run() {
						showProgress();
					}
				});
			}

			@JavascriptInterface
			public void closeLoading() {
				mHandler.post(new Runnable() {
					public void run() {
						hideProgress();
					}
				});
			}
			// Lets the page control the Finish button: status 1 shows it and any other number
			// hides it. onPageStarted hides it again on every page except cancel-auto-buy.
			@JavascriptInterface
			public void isButtonShow(final String status) {
				mHandler.post(new Runnable() {
					public void run() {
						if (Integer.parseInt(status) == 1) {
							btn_finish.setVisibility(View.VISIBLE);
						} else {
							btn_finish.setVisibility(View.GONE);
						}
					}
				});
			}
		}, "bridge");
		
		// On key down, the hardware back key walks the WebView history and finishes the screen
		// once the history is exhausted. That event is consumed, while key up and other keys pass
		// through.
		webview.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode,
					KeyEvent event) {
				boolean handled = false;
				switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (wv_settings.canGoBack()) {
							wv_settings.goBack();
						} else {
							finish();
						}
						handled = true;
					}
				}
				return handled;
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			// Offline, it shows only a toast and returns false, so the WebView goes on to load the
			// URL itself. Online, links on the API host or bundled assets are reloaded with the
			// credential query from getNoRootUrl appended, and every other link is handed to an
			// external app through ACTION_VIEW.
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				boolean handled = false;
				if (NetworkUtils.isNetworkConnected(context)) {
					if ("api.bookapp.example".equals(Uri.parse(url).getHost())
							|| url.startsWith("file:///android_asset")) {
						webview.loadUrl(url + getNoRootUrl());
						handled = true;
					} else { // 外站链接交给系统浏览器打开，不带鉴权参数，也不在带js接口的网页里载入
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						handled = true;
					}
				} else {
					Toast.makeText(context, R.string.network_fail,Toast.LENGTH_SHORT).show();
				}
				return handled;
			}

			// 网页开始加载的时候。
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// Titles are chosen by URL substring; if several match, the last match wins.
				rl_load_page.setVisibility(View.VISIBLE);
				if (url.contains("http://api.bookapp.example/member/setings")) {
					tv_title.setText("设置");
				}
				if (url.contains("http://api.bookapp.example/account/bind")) {
					tv_title.setText("绑定手机号");

				}
				if (url.contains("http://api.bookapp.example/buybook/cancelAutoBuyChapter")) {
					tv_title.setText("取消自动购买");

				}
				if (url.contains("http://api.bookapp.example/account/loginSys")) {
					tv_title.setText("切换账号");

				}
				if (url.contains("http://api.bookapp.example/account/forgotPassword")) {
					tv_title.setText("忘记密码");

				}
				if (url.contains("http://api.bookapp.example/account/register")) {
					tv_title.setText("注册");

				}
				if (url.contains("http://api.bookapp.example/account/newBindMobile")) {
					tv_title.setText("更换绑定");

				}
				if (url.contains("file:///android_asset/version2/html/about.htm")) {
					tv_title.setText("关于");

				}

				// Hidden on every page but cancel-auto-buy; the page can still show it through
				// isButtonShow.
				if (!url.contains("http://api.bookapp.example/buybook/cancelAutoBuyChapter")) {
					btn_finish.setVisibility(View.GONE);
				}
				// Reports a timeout if the page is still loading once the delay has passed
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				// The task cancels itself and its timer on its first run, so despite the 1 ms
				// period passed to schedule it fires once, 25000 ms after the start. The handler
				// then checks whether the page is really still loading.
				timerTask = new TimerTask() {
					public void run() {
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

			// 网页加载完毕的时候。
			public void onPageFinished(WebView view, String url) {
				// Chooses the overlay state from the flags: after a timeout it shows only the
				// refresh button, after an error it stays as onReceivedError left it, and
				// otherwise it is hidden. Each flag is reset here so the next load starts clean.
				if(isTimeOut){
					rl_load_page.setVisibility(View.VISIBLE);
					tv_load.setVisibility(View.GONE);
					pb_load.setVisibility(View.GONE);
					btn_refresh.setVisibility(View.VISIBLE);
					isTimeOut = false;
				}else if (isError) {
					rl_load_page.setVisibility(View.VISIBLE);
					isError = false;
				}else{
					rl_load_page.setVisibility(View.GONE);
				}
				// Stops the timeout still pending for this load.
				timerTask.cancel();
				timer.cancel();
				timer.purge();
				// Repeats the title choice from onPageStarted, with a reworded bind title, and
				// sends an analytics event for the bind, cancel-auto-buy and switch-account pages.
				if (url.contains("http://api.bookapp.example/member/setings")) {
					tv_title.setText("设置");
				}
				if (url.contains("http://api.bookapp.example/account/bind")) {
					tv_title.setText("手机号绑定");
					MobclickAgent.onEvent(context, "set_bind_phone_click");
				}
				if (url.contains("http://api.bookapp.example/buybook/cancelAutoBuyChapter")) {
					tv_title.setText("取消自动购买");
					MobclickAgent.onEvent(context, "set_auto_buy_click");
				}
				if (url.contains("http://api.bookapp.example/account/loginSys")) {
					tv_title.setText("切换账号");
					MobclickAgent.onEvent(context, "set_change_account_click");

				}
				if (url.contains("http://api.bookapp.example/account/forgotPassword")) {
					tv_title.setText("忘记密码");
				}
				if (url.contains("http://api.bookapp.example/account/register")) {
					tv_title.setText("注册");
				}
				if (url.contains("http://api.bookapp.example/account/newBindMobile")) {
					tv_title.setText("更换绑定");

				}
				if (url.contains("file:///android_asset/version2/html/about.htm")) {
					// Calls the fillVer script on the about page with the versionName from
					// getAppVersion, which is empty if the lookup failed.
					wv_settings.loadUrl("javascript:fillVer('"+ getAppVersion() + "')");
					tv_title.setText("关于");
				}
			}

			// 网页加载错误的时候。
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				// Switches the overlay straight to the refresh button and sets isError so that
				// onPageFinished keeps the overlay visible.
				super.onReceivedError(view, errorCode, description, failingUrl);
				isError = true;
				Toast.makeText(context, "加载失败,请刷新重试", Toast.LENGTH_SHORT).show();
				rl_load_page.setVisibility(View.VISIBLE);
				tv_load.setVisibility(View.GONE);
				pb_load.setVisibility(View.GONE);
				btn_refresh.setVisibility(View.VISIBLE);
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the requested space whenever the app cache reaches its quota; for
				// example, 3 MB needed raises the quota to 6 MB.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});

		webview.loadUrl(url);

	}
	/**
	 * Created when the activity is constructed, so its messages and posted Runnables run on the
	 * main thread; the bridge, the HTTP callbacks and the load timer all go through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT:
				// getProgress runs from 0 to 100, so a page that reached 100 in the meantime is
				// left alone. isTimeOut makes the next onPageFinished show the refresh button.
				if (wv_settings.getProgress() < 100) { // 超时时网页仍未载完
					isTimeOut = true;
					wv_settings.stopLoading();
					Toast.makeText(context, "连接超时,请稍候重试", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	/**
	 * Returns the versionName of this package, or an empty string if the package lookup fails.
	 */
	private String getAppVersion() {
		String appVersion = "";

		PackageManager packager = getPackageManager();

		PackageInfo info;
		String packageName = getPackageName();
		try {
			info = packager.getPackageInfo(packageName, 0);
			appVersion = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return appVersion;
	}

	/**
	 * The back icon mirrors the hardware back key. Finish runs the saveAutoBuy script, but only on
	 * the cancel-auto-buy page. Refresh reloads the page and swaps the refresh button back for the
	 * spinner and text.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			if (wv_settings.canGoBack()) {
				wv_settings.goBack();
			} else {
				finish();
			}
			break;
		case R.id.btn_finish:
			if (wv_settings.getUrl().contains(
					"http://api.bookapp.example/buybook/cancelAutoBuyChapter")) {
				wv_settings.loadUrl("javascript:saveAutoBuy()");
			}
			break;
		case R.id.btn_refresh:
			wv_settings.reload();
			btn_refresh.setVisibility(View.GONE);
			pb_load.setVisibility(View.VISIBLE);
			tv_load.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Expects a JSON object with version, apk_size, description, file_name and compel_update; a
	 * missing key throws JSONException, which only hides the dialog. compel_update 0 shows the
	 * popup, 1 forces the update, and any other value shows nothing.
	 */
	private void getNewVersionData(String url) {
		httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {

			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject object = new JSONObject(responseInfo.result);
					newVersion = object.getString("version");
					apk_size = object.getString("apk_size");
					description = object.getString("description");
					downLoadFileName = object.getString("file_name");
					compel_update = object.getString("compel_update");
					if (Integer.parseInt(compel_update) == 0) {
						getFullGrowPop(false);
					}
					if (Integer.parseInt(compel_update) == 1) {
						getFullGrowPop(true);
					}
					hideProgress();
				} catch (JSONException e) {
					e.printStackTrace();
					hideProgress();
				}
			}

			public void onFailure(HttpException error, String msg) {
				hideProgress();
				Toast.makeText(context, "获取新版本数据失败，请稍候重试！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * With compel true on Wi-Fi, ServiceUpdateVersion starts straight away with newVersion and
	 * downLoadFileName; in every other case the user is asked through the popup.
	 */
	private void getFullGrowPop(boolean compel) {
		if (compel) {
			if (CommonUtils.isWifiActive(context)) {

				intent = new Intent(getApplicationContext(),
						ServiceUpdateVersion.class);
				intent.putExtra("newVersion", newVersion);
				intent.putExtra("downLoadFileName", downLoadFileName);
				startService(intent);
			} else {
				getUpdateGradePop();
			}
		} else {
			getUpdateGradePop();
		}
	}

	@SuppressWarnings("deprecation")
	private void getUpdateGradePop() {
		View view = View.inflate(getApplicationContext(),R.layout.activity_update_version, null);
		vw_head = view.findViewById(R.id.vw_head);
		vw_foot = view.findViewById(R.id.vw_foot);
		tv_new_version = (TextView) view.findViewById(R.id.tv_new_version);
		tv_new_version_size = (TextView) view.findViewById(R.id.tv_new_version_size);
		tv_new_version_description = (TextView) view.findViewById(R.id.tv_new_version_description);
		tv_new_version.setText("版本号:"+newVersion);
		tv_new_version_size.setText("大小:"+apk_size);
		tv_new_version_description.setText(Html.fromHtml(description));
		btn_update = (Button) view.findViewById(R.id.btn_update);
		btn_back = (Button) view.findViewById(R.id.btn_back);

		btn_update.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				growPop.dismiss();
				intent = new Intent(getApplicationContext(),ServiceUpdateVersion.class);
				intent.putExtra("newVersion", newVersion);
				intent.putExtra("downLoadFileName", downLoadFileName);
				startService(intent);
			}
		});
		vw_head.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				growPop.dismiss();
			}
		});
		vw_foot.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				growPop.dismiss();
			}
		});
		btn_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				growPop.dismiss();
			}
		});
		
		growPop = new PopupWindow(view, LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		growPop.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.bg_trans_black));
		// The popup takes focus and outside touches, so key events reach the listener on its view
		// below.
		growPop.setOutsideTouchable(true);
		growPop.update();
		growPop.setTouchable(true);
		growPop.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// The menu key closes the popup and drops the reference to it; other keys are not
		// consumed.
		view.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (growPop.isShowing()) {
						growPop.dismiss();
						growPop = null;
						flag = true;
					}
				}
				return flag;
			}
		});
		growPop.showAtLocation(rl_root, Gravity.TOP, 0, 0);
	}

	/**
	 * Cancels any pending load timer so that no TIMEOUT message reaches the handler after the
	 * activity is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		if(timer!=null){
			if(timerTask!=null){
				timerTask.cancel();
			}
			timer.cancel();
			timer.purge();
		}		
	}
	/**
	 * Dismisses and replaces any current dialog; the new one can be cancelled by the back key or
	 * an outside tap.
	 */
	private void showProgress(String message) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new CustomProgressDialog(context, message);
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(true);
		pd.show();
	}

	private void showProgress() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new CustomProgressDialog(context, "请稍候...");
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(true);
		pd.show();
	}

	/**
	 * Only a dialog that is showing is dismissed and dropped; one the user cancelled keeps its
	 * reference until the next showProgress replaces it.
	 */
	private void hideProgress() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}

	}

}
