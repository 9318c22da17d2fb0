/*
 * Shows a site page in a WebView: the phone-binding page, or the share page when the "share" extra
 * is true. The page URL carries either the stored username and password or the device MAC marks,
 * each DES-encoded and URL-encoded. Page script calls a Java object named "bridge" to save a new
 * login, show toasts, open the share chooser and show or hide a progress dialog; each call is
 * posted to mHandler. Every page start arms a 25 s Timer whose TIMEOUT message stops an unfinished
 * load. onPageFinished reads the timeout and error flags to show either the page or a refresh
 * panel.
 */
package cn.aldavel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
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
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.view.CustomProgressDialog;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityBindPhone extends BaseActivity implements View.OnClickListener {

	private Button btn_refresh;
	private Context context;
	private TextView tv_title;
	private ImageView iv_back;
	private SharedPreferences sp;
	private String user_id;
	private String pwd;
	private String username;
	private SharedPreferences.Editor edit;
	private String mac;
	private String md5Mac;
	private String md5MacSub;
	private RelativeLayout rl_load_page;
	private Timer timer;
	private WebSettings settings;
	/**
	 * Message code the load timer sends to mHandler.
	 */
	private static final int TIMEOUT = 0x02;
	private TimerTask timerTask;
	/**
	 * Milliseconds a page may load before the TIMEOUT message is sent.
	 */
	private long timeout = 25000;
	/**
	 * Set by the timeout handler and by onReceivedError, and read and cleared in onPageFinished to
	 * choose what the load panel shows.
	 */
	private boolean isTimeOut = false;
	private boolean isError = false;
	private CustomProgressDialog pd;
	/**
	 * Chooses the share page when true, otherwise the bind page.
	 */
	private boolean share;
	private Intent intent;

	private TextView tv_load;

	private ProgressBar pb_load;

	/**
	 * Built on the main thread, so the timer thread and the bridge methods post here to touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			new Result((String) msg.obj);
			switch (msg.what) {
			case TIMEOUT:
				if (wv_bind.getProgress() < 100) { // 超时时网页仍未载完
					// The flag tells onPageFinished to show the refresh button instead of hiding
					// the panel.
					isTimeOut = true;
					wv_bind.stopLoading();
					Toast.makeText(context, "连接超时,请稍候重试", Toast.LENGTH_SHORT).show();
				}
				break;

			}

		}

	};
	private WebView wv_bind;

	protected void loadViewLayout() {
		super.loadViewLayout();
		context = this;
		setContentView(R.layout.webview_special);
		sp = getSharedPreferences("book_setting", Context.MODE_PRIVATE);
		share = getIntent().getBooleanExtra("share", false);
	}

	protected void findViewById() {
		super.findViewById();
		wv_bind = (WebView) findViewById(R.id.wv_special);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		rl_load_page = (RelativeLayout) findViewById(R.id.rl_load_page);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		tv_load = (TextView) findViewById(R.id.tv_load);
		pb_load = (ProgressBar) findViewById(R.id.pb_load);

	}

	protected void init() {
		super.init();

		// Uses context and sp from loadViewLayout and wv_bind from findViewById, so those must
		// have run first.
		mac = CommonUtils.getMacAddress(context);

		md5Mac = MD5Utils.getMD5Str(mac);
		// md5Mac is a hex digest. For a 32-character digest, substring(26, 32) keeps its last six
		// characters, and md5MacSub is the MD5 of those six.
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(md5Mac.length() - 6,
				md5Mac.length()));

		// The "temp…" defaults mark values not yet stored; getNoRootUrl tests for them.
		user_id = sp.getString("user_id", "tempUserId");
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");

		if (share) {
			initWebView(wv_bind, "http://api.bookhub.example" + "/share/link"
					+ getNoRootUrl());
		} else {
			initWebView(wv_bind, "http://api.bookhub.example" + "/account/bind"
					+ getNoRootUrl());
		}

	}

	@Override
	protected void setListener() {
		super.setListener();

		iv_back.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
	}

	/**
	 * webView 中不带root页面时拼接的url
	 */
	private String getNoRootUrl() {
		try {
			// Stored credentials win. Otherwise the MAC marks are sent unless mac equals the
			// twelve-zero literal, in which case only a toast is shown.
			if (!username.equals("tempUserName") && !pwd.equals("tempPwd")) {
				return "/?username="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
						+ "&password="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
			} else if (mac == null || !mac.equals("000000000000")) {
				return "/?mark_addr="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
						+ "&encry_mark="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
			} else {
				Toast.makeText(context, "无效的设备地址", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after the toast case or an encoding exception, so the page is then loaded with
		// only its bare path.
		return "";
	}

	private void initWebView(WebView webview, String url) {
		settings = webview.getSettings();
		// JavaScript must be on for the page to call the "bridge" object.
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		String dir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(dir);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 1024 * 1024 * 8 = 8 MB initial app-cache limit.
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		webview.addJavascriptInterface(new Object() {
			public void changeBase(final String status, final String uid,
					final String user_name, final String pass_word,
					final String msg) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Status 1 with a non-empty uid saves the new login to the fields and to
						// "book_setting", then broadcasts a user change. Status 1 and 0 both toast
						// msg; any other status does nothing.
						if (Integer.parseInt(status) == 1) {
							if (uid != null && !uid.equals("")) {
								user_id = uid;
								username = user_name;
								pwd = pass_word;
								edit = sp.edit();
								edit.putString("user_id", uid);
								edit.putString("username", user_name);
								edit.putString("password", pass_word);
								edit.commit();
								// change_user is true when the login came from the bind page and
								// false from any other page.
								if (wv_bind.getUrl().contains(
										"http://api.bookhub.example" + "/account/bind")) {
									intent = new Intent(
											"cn.aldavel.android.change.user");
									intent.putExtra("change_user",
											true);
									sendBroadcast(intent);
								} else {
									intent = new Intent(
											"cn.aldavel.android.change.user");
									intent.putExtra("change_user",
											false);
									sendBroadcast(intent);
								}
								// The activity closes only when the WebView has no history to go
								// back to.
								if (!wv_bind.canGoBack()) {
									finish();
								}

							}
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						} else if (Integer.parseInt(status) == 0) {
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}
					}
				});

			}

			public void alertMsg(final String msg) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});

			}

			public void share(final String content) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
						intent.putExtra(Intent.EXTRA_TEXT, content);
						startActivity(Intent.createChooser(intent, getTitle()));
					}
				});
			}

			public void openLoading(final String message) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showProgress(message);
					}
				});

			}

			public void openLoading() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showProgress();
					}
				});
			}

			public void closeLoading() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
					}
				});
			}
		}, "bridge");
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the needed space, for example 3 MB needed gives a 6 MB quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);

			}
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				rl_load_page.setVisibility(View.VISIBLE);
				if (timer != null) {
					timer.cancel();
				}
				// The previous timer is cancelled first, so only one timeout is pending per load.
				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						timerTask.cancel();
						timer.cancel();
						timer.purge();
						Message msg = Message.obtain();
						msg.what = TIMEOUT;
						mHandler.sendMessage(msg);
					}
				};
				// The first run comes after 25000 ms. The task cancels its timer on that run, so
				// the 1 ms period never repeats.
				timer.schedule(timerTask, timeout, 1);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!"api.bookhub.example".equals(Uri.parse(url).getHost())) { // 外站链接交给系统浏览器打开，不在带js接口的网页里载入
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				// Same-host links load in this WebView, where the bridge stays available.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// A timeout shows the refresh button. An error keeps the panel that
				// onReceivedError set up. A normal finish hides the panel.
				if (isTimeOut) {
					rl_load_page.setVisibility(View.VISIBLE);
					tv_load.setVisibility(View.GONE);
					pb_load.setVisibility(View.GONE);
					btn_refresh.setVisibility(View.VISIBLE);
					isTimeOut = false;
				} else if (isError) {
					rl_load_page.setVisibility(View.VISIBLE);
					isError = false;
				} else {
					rl_load_page.setVisibility(View.GONE);
				}
				// Cancelling here keeps a late TIMEOUT from stopping a page that has already
				// finished.
				timerTask.cancel();
				timer.cancel();
				timer.purge();
				// The title is set from the finished URL, so it follows navigation between the two
				// pages.
				if (url.contains("http://api.bookhub.example" + "/account/bind")) {
					tv_title.setText("手机号绑定");

				}
				if (url.contains("http://api.bookhub.example" + "/share/link")) {
					tv_title.setText("分享");

				}

			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The flag stops onPageFinished from hiding the refresh panel shown here.
				isError = true;
				Toast.makeText(context, "加载失败,请刷新重试", Toast.LENGTH_SHORT).show();
				rl_load_page.setVisibility(View.VISIBLE);
				tv_load.setVisibility(View.GONE);
				pb_load.setVisibility(View.GONE);
				btn_refresh.setVisibility(View.VISIBLE);
			};

		});
		webview.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending timer so no TIMEOUT message is posted after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_refresh:
			// Swaps the refresh button back to the spinner and text; the next onPageStarted
			// re-arms the timeout.
			wv_bind.reload();
			btn_refresh.setVisibility(View.GONE);
			pb_load.setVisibility(View.VISIBLE);
			tv_load.setVisibility(View.VISIBLE);
			break;

		}
	}

	private void showProgress(String message) {
		// Any open dialog is dismissed first, so pd only ever refers to one dialog.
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

	private void hideProgress() {
		// A dialog that is no longer showing is left as it is; the next showProgress dismisses and
		// replaces it.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}

}
