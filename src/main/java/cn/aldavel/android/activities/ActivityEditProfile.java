/*
 * Hosts a WebView for the account's profile and account pages on the bookreader API and links
 * those pages to native features. Pages call a JavaScript object registered as "bridge". Each
 * bridge method posts its work to mHandler, where it saves credentials, sends broadcasts, opens
 * the camera, gallery, date picker or gender popup, or shows progress. Native results go back to
 * the page as "javascript:" URLs. Every in-site load gets login or device parameters from
 * getNoRootUrl, and each load arms a timer that marks a timeout if the page has not finished in
 * time.
 */
package cn.aldavel.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebStorage.QuotaUpdater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.utils.UploadUtil;
import cn.aldavel.android.view.CustomProgressDialog;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善用户信息类
 */
public class ActivityEditProfile extends BaseActivity implements OnClickListener {

	/**
	 * Id passed to showDialog; onCreateDialog maps it to the date picker.
	 */
	static final int DATE_DIALOG_ID = 3;
	/**
	 * PHOTO_ZOOM, TAKE_PHOTO and PHOTO_RESULT are request codes that onActivityResult uses to tell
	 * the gallery pick (0), camera shot (1) and crop result (2) apart, so the three must stay
	 * distinct.
	 */
	private static final int PHOTO_ZOOM = 0; // 相册
	private static final int PHOTO_RESULT = 2;// 结果
	private static final String IMAGE_UNSPECIFIED = "image/*";
	private static final int TAKE_PHOTO = 1;// 拍照
	/**
	 * Used only as Message.what for mHandler, so it never meets the request codes above.
	 */
	private static final int TIMEOUT = 1;// 连接超时标识

	private WebView wv_edit;
	private RelativeLayout rl_load, rl_root;
	private TextView tv_title, tv_load;
	private ImageView iv_back;
	private Button btn_finish, btn_refresh;
	private RelativeLayout rl_load_page;
	private Context context;
	private String mac, md5Mac, md5MacSub;
	/**
	 * When nothing is stored, these hold the "temp..." defaults read in init; getNoRootUrl and
	 * UploadFileTask compare against those exact strings to choose credential or device
	 * parameters.
	 */
	private String user_id, username, pwd;
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;

	private PopupWindow sexPop;// 选择性别弹出窗
	private View vw_head, vw_foot;
	private CheckBox cb_man, cb_woman;
	private LinearLayout ll_man, ll_woman;// 添加性别

	private Intent intent;
	private Timer timer;
	/**
	 * Milliseconds, so 25000 gives a page 25 seconds before the timeout message is posted.
	 */
	private long timeout = 25000;
	private TimerTask timerTask;
	/**
	 * isBirthDay is set by a gender choice so the page's next changeBaseUpdate sends a reload
	 * broadcast. isTimeOut and isError are set elsewhere and cleared by the next onPageFinished.
	 * isflag gates onDateSet.
	 */
	private boolean isBirthDay = false, isTimeOut = false, isflag = true,
			isError = false;
	private CustomProgressDialog pd;
	private WebSettings settings;
	private String imageName;
	private ProgressBar pb_load;
	private int mYear, mMonth, mDay;

	/**
	 * Built as a field of the activity, so its no-arg constructor binds it to the main looper and
	 * every posted Runnable runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT:
				// Acts only while the page is unfinished; isTimeOut makes onPageFinished show the
				// refresh button instead of hiding the loading panel.
				if (wv_edit.getProgress() < 100) { // 超时时网页仍未载完
					isTimeOut = true;
					wv_edit.stopLoading();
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
		context = this;
		setContentView(R.layout.webview_edit_profile);
		// init reads user_id, username and password from this file, and changeBase writes them
		// back.
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		// Seeds the date picker with today's date until the user picks one.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		wv_edit = (WebView) findViewById(R.id.wv_common);
		rl_load = (RelativeLayout) findViewById(R.id.rl_load);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_finish = (Button) findViewById(R.id.btn_finish);
		rl_load_page = (RelativeLayout) findViewById(R.id.rl_load_page);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		tv_load = (TextView) findViewById(R.id.tv_load);
		rl_root = (RelativeLayout) findViewById(R.id.rl_root);
		pb_load = (ProgressBar) findViewById(R.id.pb_load);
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
	}

	@Override
	protected void setListener() {
		super.setListener();
		iv_back.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
	}

	@Override
	protected void init() {
		super.init();
		mac = CommonUtils.getMacAddress(context);
		md5Mac = MD5Utils.getMD5Str(mac);
		// md5MacSub is the MD5 of the last six characters of md5Mac; for a 32-character hash that
		// is substring(26, 32).
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(md5Mac.length() - 6,
				md5Mac.length()));
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");
		user_id = sp.getString("user_id", "tempUserId");
		// Needs sp and context from loadViewLayout and wv_edit from findViewById to be set
		// already.
		initWebView(wv_edit, "http://api.bookreader.example/member/basic"
				+ getNoRootUrl());
	}

	/**
	 * 初始化WebView
	 * 
	 * @param webview
	 * @param url
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(final WebView webview, String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		String appCachePath = getApplicationContext().getDir("cache",
				Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(appCachePath);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认,尝试从缓存中读取
		// Sets an 8 MB (8 * 1024 * 1024 bytes) app cache limit; the chrome client below can raise
		// it.
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, QuotaUpdater quotaUpdater) {
				// Grants twice the requested size, e.g. a request for 10 MB sets the quota to 20
				// MB.
				quotaUpdater.updateQuota(requiredStorage * 2);// 扩大一倍会进行缓存.
			}
		});
		webview.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes only the ACTION_DOWN of the back key, which goes back in the page
				// history or closes the activity; every other key event returns false.
				boolean isKey = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					if (webview.canGoBack()) {
						webview.goBack();
					} else {
						finish();
					}
					isKey = true;
				}
				return isKey;
			}
		});
		// WebView calls these methods on its own JavaScript thread, not the UI thread, so each one
		// posts its work to mHandler before touching views.
		webview.addJavascriptInterface(new Object() {
			public void changeBase(final String status, final String uid,
					final String user_name, final String pass_word,
					final String msg) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						// Status "1" means success and "0" means failure; any other number shows
						// nothing.
						if (Integer.parseInt(status) == 1) {
							// Stored credentials change only when the page sends a non-empty uid;
							// a success without a uid just shows the message.
							if (uid != null && !uid.equals("")) {
								// The URL is read before any goBack, so the branch depends on the
								// page that made the call.
								String url = wv_edit.getUrl();
								user_id = uid;
								username = user_name;
								pwd = pass_word;
								edit = sp.edit();
								edit.putString("user_id", uid);
								edit.putString("username", user_name);
								edit.putString("password", pass_word);
								edit.commit();
								// Bind page: broadcast change_user true and step back.
								// Forgot-password page: broadcast false and close. Any other page:
								// broadcast false, then step back or close.
								if (url.contains("http://api.bookreader.example/account/bind")) {
									intent = new Intent(
											"cn.aldavel.android.change.user");
									intent.putExtra("change_user",
											true);
									sendBroadcast(intent);
									if (wv_edit.canGoBack()) {
										wv_edit.goBack();
									}
								} else if (url
										.contains("http://api.bookreader.example/account/forgotPassword")) {
									intent = new Intent(
											"cn.aldavel.android.change.user");
									intent.putExtra("change_user",
											false);
									sendBroadcast(intent);
									finish();
								} else {
									intent = new Intent(
											"cn.aldavel.android.change.user");
									intent.putExtra("change_user",
											false);
									sendBroadcast(intent);
									if (wv_edit.canGoBack()) {
										wv_edit.goBack();
									} else {
										finish();
									}
								}
							}

							Toast.makeText(context, msg, Toast.LENGTH_SHORT)
									.show();
						} else if (Integer.parseInt(status) == 0) {
							// Only the failure branch hides the progress dialog.
							hideProgress();
							Toast.makeText(context, msg, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
			}

			public void takePhoto() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Without mounted external storage the request is silently ignored.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							// onActivityResult rebuilds the same path from imageName, so the
							// camera writes userIcon.jpg at the root of external storage.
							imageName = "userIcon.jpg";
							intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											imageName)));
							startActivityForResult(intent, TAKE_PHOTO);
						}
					}
				});
			}

			public void selectImage() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						intent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType(IMAGE_UNSPECIFIED);
						startActivityForResult(intent, PHOTO_ZOOM);
					}
				});
			}

			public void setBirthday() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Resets the gate so the next onDateSet pushes the chosen date into the
						// page.
						isflag = true; // 每次选生日都把选中的日期传给网页
						showDialog(DATE_DIALOG_ID);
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

			public void changeBaseUpdate(final String status, final String msg) {

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						// On success, the current URL decides the follow-up: the QQ page steps
						// back, the nickname page steps back and broadcasts a reload, and the face
						// page broadcasts a reload only if it could step back.
						if (Integer.parseInt(status) == 1) {
							if (wv_edit.getUrl().contains(
									"http://api.bookreader.example/member/qq")) {
								if (wv_edit.canGoBack()) {
									wv_edit.goBack();
								}
							}
							if (wv_edit.getUrl().contains(
									"http://api.bookreader.example/member/nickname")) {
								if (wv_edit.canGoBack()) {
									wv_edit.goBack();
								}
								intent = new Intent(
										"activity_login_reload");
								sendBroadcast(intent);
							}
							if (wv_edit.getUrl().contains(
									"http://api.bookreader.example/member/face")) {
								if (wv_edit.canGoBack()) {
									wv_edit.goBack();
									intent = new Intent(
											"activity_login_reload");
									sendBroadcast(intent);
								}
							}
							// isBirthDay is set when a gender is chosen in onClick, so saving a
							// gender also triggers a reload broadcast.
							if (isBirthDay) {
								intent = new Intent(
										"activity_login_reload");
								sendBroadcast(intent);
								isBirthDay = false;
							}
							Toast.makeText(context, msg, Toast.LENGTH_SHORT)
									.show();
						}
						if (Integer.parseInt(status) == 0) {
							Toast.makeText(context, msg, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
			}

			// gender is the page's current value as "0", "1" or "2"; showSetSexPop parses it.
			public void setUserSex(final String gender) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showSetSexPop(gender);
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
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every check runs, so if a URL matches several paths the last match sets the
				// title.
				if (url.contains("http://api.bookreader.example/member/basic")) {
					tv_title.setText("编辑资料");
				}
				if (url.contains("http://api.bookreader.example/member/face")) {
					tv_title.setText("头像修改");
				}
				if (url.contains("http://api.bookreader.example/member/qq")) {
					tv_title.setText("QQ修改");
				}
				if (url.contains("http://api.bookreader.example/member/birthday")) {
					tv_title.setText("生日修改");
				}
				if (url.contains("http://api.bookreader.example/member/nickname")) {
					tv_title.setText("昵称修改");
				}
				if (url.contains("http://api.bookreader.example/account/setPwd")) {
					tv_title.setText("设置密码");
				}
				if (url.contains("http://api.bookreader.example/account/updPwd")) {
					tv_title.setText("修改密码");
				}
				if (url.contains("http://api.bookreader.example/account/newBindMobile")) {
					tv_title.setText("更换手机号");
				}
				if (url.contains("http://api.bookreader.example/account/bind")) {
					tv_title.setText("绑定手机号");
				}
				if (url.contains("http://api.bookreader.example/account/forgotPassword")) {
					tv_title.setText("忘记密码");
				}
				rl_load_page.setVisibility(View.VISIBLE);
				// The finish button is hidden for every page but QQ and nickname; onPageFinished
				// shows it again for those two.
				if (!url.contains("http://api.bookreader.example/member/qq")
						&& !url.contains("http://api.bookreader.example/member/nickname")) {
					btn_finish.setVisibility(View.GONE);
				}
				// Cancels the previous load's timer, so only one timeout is pending at a time.
				if (timer != null) {
					timer.cancel();
				}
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
				// The task cancels its own timer on its first run, so it fires once, after timeout
				// milliseconds.
				timer.schedule(timerTask, timeout, 1);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Always returns true, so the WebView never follows a link by itself; in-site URLs
				// are reloaded here with parameters appended, and with no network only a toast is
				// shown.
				if (NetworkUtils.isNetworkConnected(context)) {
					if (!"api.bookreader.example".equals(Uri.parse(url).getHost())) { // 外站链接交给系统浏览器打开，不带登录参数，也不在带js接口的网页里载入
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} else if (url.contains("http://api.bookreader.example/account/forgotPassword")) {
						// getNoRootUrl starts with "/?", so ".../account/forgotPassword" becomes
						// ".../account/forgotPassword/?username=...&fillmobile=1".
						wv_edit.loadUrl(url + getNoRootUrl() + "&fillmobile=1");
					} else {
						wv_edit.loadUrl(url + getNoRootUrl());
					}
				} else {
					Toast.makeText(context, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				rl_load.setVisibility(View.GONE);

				// A timeout takes precedence over a load error; each flag is cleared once it has
				// been handled.
				if (isTimeOut) {
					rl_load_page.setVisibility(View.VISIBLE);
					tv_load.setVisibility(View.GONE);
					pb_load.setVisibility(View.GONE);
					btn_refresh.setVisibility(View.VISIBLE);
					isTimeOut = false;
				} else {
					if (isError) {
						rl_load_page.setVisibility(View.VISIBLE);
						isError = false;
					} else {
						rl_load_page.setVisibility(View.GONE);
					}
				}

				// Stops this load's timeout so no late TIMEOUT message is posted.
				timerTask.cancel();
				timer.cancel();
				timer.purge();

				if (url.contains("http://api.bookreader.example/member/basic")) {
					tv_title.setText("编辑资料");
				}
				if (url.contains("http://api.bookreader.example/member/face")) {
					tv_title.setText("头像修改");
				}
				if (url.contains("http://api.bookreader.example/member/qq")) {
					// Shows the finish button on the two pages that save through saveData().
					btn_finish.setVisibility(View.VISIBLE);
					tv_title.setText("QQ修改");
				}
				if (url.contains("http://api.bookreader.example/member/birthday")) {
					tv_title.setText("生日修改");
				}
				if (url.contains("http://api.bookreader.example/member/nickname")) {
					btn_finish.setVisibility(View.VISIBLE);
					tv_title.setText("昵称修改");
				}
				if (url.contains("http://api.bookreader.example/account/setPwd")) {
					tv_title.setText("设置密码");
				}
				if (url.contains("http://api.bookreader.example/account/updPwd")) {
					tv_title.setText("修改密码");
				}
				if (url.contains("http://api.bookreader.example/account/newBindMobile")) {
					tv_title.setText("更换手机号");
				}
				if (url.contains("http://api.bookreader.example/account/bind")) {
					tv_title.setText("绑定手机号");
				}
				if (url.contains("http://api.bookreader.example/account/forgotPassword")) {
					tv_title.setText("忘记密码");
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Remembered so the next onPageFinished keeps the error panel visible instead of
				// hiding it.
				isError = true;
				rl_load_page.setVisibility(View.VISIBLE);
				Toast.makeText(context, "加载失败,请刷新重试", Toast.LENGTH_SHORT).show();
				tv_load.setVisibility(View.GONE);
				pb_load.setVisibility(View.GONE);
				btn_refresh.setVisibility(View.VISIBLE);
			}
		});
		webview.loadUrl(url);
	}

	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		// With showDialog this runs only on the first use of an id; later calls reuse that dialog,
		// which keeps its last picked date.
		Dialog tempDialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			tempDialog = new DatePickerDialog(this, mDateSetListener, mYear,
					mMonth, mDay);
			break;
		default:
			break;
		}
		return tempDialog;
	}

	// 日期控件的事件
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// isflag alternates: when true the date is sent and the flag cleared, and when false
			// the flag is only set back to true. setBirthday sets it to true before each dialog,
			// so one pick sends one date.
			if (isflag) {
				wv_edit.loadUrl("javascript:setBirthday('" + updateDisplay()
						+ "')");
				isflag = false;
			} else {
				isflag = true;
			}
		}
	};

	/**
	 * mMonth is zero-based, so it is shifted by one and zero-padded below 10, while the day is not
	 * padded: mMonth 2 and mDay 5 give "yyyy-03-5".
	 */
	private String updateDisplay() {
		if ((mMonth + 1) < 10 && mMonth >= 0) {
			return (mYear + "-0" + (mMonth + 1) + "-" + mDay);
		} else {
			return (mYear + "-" + (mMonth + 1) + "-" + mDay);
		}
	}

	/**
	 * Builds a suffix starting "/?" that is appended straight to a page URL. It carries
	 * DES-encoded, URL-encoded credentials when real ones are stored, or the device MAC and
	 * md5MacSub otherwise. It returns "" for the rejected MAC value or on any exception, leaving
	 * the URL unchanged.
	 */
	private String getNoRootUrl() {
		try {
			if (!username.equals("tempUserName") && !pwd.equals("tempPwd")) {
				return "/?username="
						+ URLEncoder.encode(DES.encode("CHANGEME", username))
						+ "&password="
						+ URLEncoder.encode(DES.encode("CHANGEME", pwd));
			} else {
				if (mac != null && mac.equals("000000000000")) {
					Toast.makeText(context, "无效的设备地址", Toast.LENGTH_SHORT)
							.show();
				} else {
					return "/?mark_addr="
							+ URLEncoder.encode(DES.encode("CHANGEME", mac))
							+ "&encry_mark="
							+ URLEncoder.encode(DES.encode("CHANGEME",
									md5MacSub));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending timeout so it cannot post to the handler after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks, shots and crops do nothing. Gallery and camera results go on to
		// cropping, and the crop result is saved and uploaded.
		if (resultCode == RESULT_OK) {
			if (requestCode == PHOTO_ZOOM) {
				Uri uri = data.getData();
				photoZoom(uri);
			}
			if (requestCode == TAKE_PHOTO) {
				File picture = new File(Environment
						.getExternalStorageDirectory() + "/" + imageName);
				photoZoom(Uri.fromFile(picture));
			}
			if (requestCode == PHOTO_RESULT) {
				Bundle extras = data.getExtras();
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
						if (extras != null) {
							// The crop returns its bitmap in the "data" extra because photoZoom
							// sets return-data to true.
							Bitmap photo = extras.getParcelable("data");
						FileOutputStream fos = null;
						// 存储路径
						String path = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ File.separatorChar
								+ "aldavel"
								+ File.separatorChar + "userIcon/";
						File file = new File(path);
						file.mkdirs();// 创建文件夹
						// The file name is the MD5 of a fixed word, so each upload overwrites the
						// same file.
						String fileName = path + MD5Utils.getMD5Str("avatar")
								+ ".jpg";
						try {
							fos = new FileOutputStream(fileName);
							photo.compress(Bitmap.CompressFormat.JPEG, 100,
									fos);
							UploadFileTask uploadFileTask = new UploadFileTask(
									ActivityEditProfile.this);
							uploadFileTask.execute(fileName);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						Toast.makeText(context, R.string.choice_pic_noeffect,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, R.string.sdcard_exception,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Asks the system crop activity for a square (1:1) 130 by 130 image returned inline, with face
	 * detection off; the result arrives under PHOTO_RESULT.
	 */
	public void photoZoom(Uri uri) {
		intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 130);
		intent.putExtra("outputY", 130);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_RESULT);
	}

	/**
	 * 弹出选择性别框
	 * 
	 * @param gender
	 */
	private void showSetSexPop(String gender) {
		// Inflates a new popup on every call; the fields keep references to the latest views for
		// onClick.
		View view = View.inflate(context, R.layout.user_sex, null);
		vw_head = view.findViewById(R.id.vw_head);
		vw_foot = view.findViewById(R.id.vw_foot);
		ll_man = (LinearLayout) view.findViewById(R.id.ll_man);
		ll_woman = (LinearLayout) view.findViewById(R.id.ll_woman);
		cb_man = (CheckBox) view.findViewById(R.id.cb_man);
		cb_woman = (CheckBox) view.findViewById(R.id.cb_woman);
		ll_man.setOnClickListener(this);
		ll_woman.setOnClickListener(this);
		vw_head.setOnClickListener(this);
		vw_foot.setOnClickListener(this);
		// "0" clears both boxes, "1" checks man and "2" checks woman; any other number leaves the
		// layout's default states.
		if (Integer.parseInt(gender) == 0) {
			cb_man.setChecked(false);
			cb_woman.setChecked(false);
		}
		if (Integer.parseInt(gender) == 1) {
			cb_man.setChecked(true);
			cb_woman.setChecked(false);
		}
		if (Integer.parseInt(gender) == 2) {
			cb_woman.setChecked(true);
			cb_man.setChecked(false);
		}
		// Full-screen and focusable; taps on vw_head or vw_foot close it through onClick.
		sexPop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		sexPop.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.bg_trans_black));
		sexPop.setOutsideTouchable(true);
		sexPop.update();
		sexPop.setTouchable(true);
		sexPop.setFocusable(true);

		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isPop = false;
				// Only the menu key closes the popup here; other keys are passed on.
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& sexPop.isShowing()) {
					sexPop.dismiss();
					sexPop = null;
					isPop = true;
				}
				return isPop;
			}
		});
		sexPop.showAtLocation(rl_root, Gravity.TOP, 0, 0);
	}

	/**
	 * 关闭popupwidow
	 */
	private void closeSexPop() {
		// Dismissing also drops the reference, so the next showSetSexPop builds a new popup.
		if (sexPop.isShowing()) {
			sexPop.dismiss();
			sexPop = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vw_head:
			closeSexPop();
			break;
		case R.id.vw_foot:
			closeSexPop();
			break;
		case R.id.iv_back:
			if (wv_edit.canGoBack()) {
				wv_edit.goBack();
			} else {
				finish();
			}
			break;
		case R.id.btn_finish:
			// Asks the QQ or nickname page to save; the page answers through the bridge's
			// changeBaseUpdate.
			if (wv_edit.getUrl().contains("http://api.bookreader.example/member/qq")) {
				wv_edit.loadUrl("javascript:saveData()");
			}
			if (wv_edit.getUrl().contains("http://api.bookreader.example/member/nickname")) {
				wv_edit.loadUrl("javascript:saveData()");
			}
			break;
		case R.id.btn_refresh:
			// Restores the loading indicators that the error and timeout paths hid, and hides the
			// refresh button until the reload reports again.
			wv_edit.reload();
			btn_refresh.setVisibility(View.GONE);
			pb_load.setVisibility(View.VISIBLE);
			tv_load.setVisibility(View.VISIBLE);
			break;
		case R.id.ll_man:
			// Acts only when the choice changes; tapping the option already checked does nothing.
			if (!cb_man.isChecked()) {
				cb_man.setChecked(true);
				cb_woman.setChecked(false);
				closeSexPop();
				isBirthDay = true;
				wv_edit.loadUrl("javascript:setGender('" + 1 + "')");
			}
			break;
		case R.id.ll_woman:
			if (!cb_woman.isChecked()) {
				cb_woman.setChecked(true);
				cb_man.setChecked(false);
				closeSexPop();
				isBirthDay = true;
				wv_edit.loadUrl("javascript:setGender('" + 2 + "')");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dismisses any open dialog first, so at most one progress dialog shows; the user can cancel
	 * it by back or an outside tap.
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
	 * Clears pd only when it was showing; a dialog the user already cancelled is left in pd and
	 * replaced by the next showProgress.
	 */
	private void hideProgress() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * 异步上传头像
	 */
	private class UploadFileTask extends AsyncTask<String, Void, String> {

		/**
		 * Created and shown in the constructor and dismissed in onPostExecute.
		 */
		private ProgressDialog pdialog;
		Activity context = null;

		public UploadFileTask(Activity ctx) {
			context = ctx;
			pdialog = ProgressDialog.show(context, "正在加载...", "图像正在上传中,请稍候...");

		}

		@Override
		protected String doInBackground(String... params) {
			// Picks credential or device parameters with the same rule as getNoRootUrl. Any
			// exception is swallowed and leaves result as "", which onPostExecute reports as a
			// timeout.
			File file = new File(params[0]);
			String result = "";
			try {
				if (!username.equals("tempUserName")
						&& !pwd.equals("tempPwd")) {
					result = UploadUtil.uploadFile(
							file,
							"http://api.bookreader.example"
									+ "/member/face/"
									+ "?username="
									+ URLEncoder.encode(DES.encode("CHANGEME",
											username))
									+ "&password="
									+ URLEncoder.encode(DES.encode("CHANGEME",
											pwd)), context);
				} else {
					result = UploadUtil.uploadFile(
							file,
							"http://api.bookreader.example"
									+ "/member/face/"
									+ "?mark_addr="
									+ URLEncoder
											.encode(DES.encode("CHANGEME", mac))
									+ "&encry_mark="
									+ URLEncoder.encode(DES.encode("CHANGEME",
											md5MacSub)), context);

				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			pdialog.dismiss();
			// Parses status and msg from the JSON reply and always shows msg. Status 1 broadcasts
			// a reload and steps back, but only when the WebView has history. Unparsable JSON only
			// logs the exception.
			if (result != null && !result.equals("")) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					String status = jsonObj.getString("status");
					String msg = jsonObj.getString("msg");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					if (Integer.parseInt(status) == 1) {
						if (wv_edit != null && wv_edit.canGoBack()) {
							intent = new Intent(
									"activity_login_reload");
							sendBroadcast(intent);
							wv_edit.goBack();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// An empty result means the upload failed or threw; a null result shows nothing.
				if (result != null && result.equals("")) {
					Toast.makeText(context, "连接超时请重试...", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

}
