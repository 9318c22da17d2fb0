/*
 * Hosts a web-based book search in a WebView. Native controls and the page work together: the
 * search box sends queries into the page's searchByWord function, and the page calls back through
 * a JavaScript object named "bridge" to show or hide a loading dialog, show toasts, or fill the
 * box. MyWebViewClient sends links that are not on the API host to an external viewer and turns
 * book-detail links into an ActivityBookDetail launch. The rl_load overlay follows page start and
 * finish, and a load error swaps in wv_load_error. The isClick flag records that the page is
 * showing results, so that back first asks the page to go back.
 */
package cn.aldavel.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.view.CustomProgressDialog;

import com.umeng.analytics.MobclickAgent;

public class ActivitySearchBook extends BaseActivity implements View.OnClickListener {
	private Button btn_delete;
	private EditText et_search;
	private ImageView iv_search;
	private Intent intent;
	private WebView wv_search;
	private WebSettings settings;

	private WebView wv_load_error;
	private RelativeLayout rl_load;

	private Context context;
	private CustomProgressDialog pd;
	private LinearLayout ll_root;

	private IntentFilter mFilter;
	/**
	 * Pieces of a book-detail URL after splitting on '='.
	 */
	private String[] urlParts;

	/**
	 * Stays -1 until a book-detail link has been parsed.
	 */
	private int book_id = -1;
	/**
	 * Set after a search or a page-driven fillWord; onBackPressed reads and clears it.
	 */
	private boolean isClick = false;

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.activity_search);
		context = this;
		mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Registered as soon as the layout loads and unregistered in onDestroy.
		context.registerReceiver(mReceiver, mFilter);
	};

	@Override
	protected void findViewById() {
		super.findViewById();
		wv_search = (WebView) findViewById(R.id.wv_common);
		wv_load_error = (WebView) findViewById(R.id.wv_load_error);
		rl_load = (RelativeLayout) findViewById(R.id.rl_load);
		ll_root = (LinearLayout) findViewById(R.id.rl_root);
		et_search = (EditText) findViewById(R.id.et_search);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		iv_search = (ImageView) findViewById(R.id.iv_search);
	}

	@Override
	protected void setListener() {
		super.setListener();
		btn_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button is shown only while the box has text.
				if (s.length() > 0) {
					btn_delete.setVisibility(View.VISIBLE);
				} else {
					btn_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	};

	@Override
	protected void init() {
		super.init();
		// Shows the overlay before the first load; onPageStarted shows it again on each later
		// navigation.
		showProgress();
		initWebView(wv_search, "http://api.aldavel.cn/book/search");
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

	private void initWebView(WebView webview, String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDomStorageEnabled(true);
		// The page cache lives in the app's private "cache" directory with a limit of 8 * 1024 *
		// 1024 = 8,388,608 bytes.
		settings.setAppCacheEnabled(true);
		String appCachePath = getApplicationContext().getDir("cache",
				Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(appCachePath);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheMaxSize(1024 * 1024 * 8);

		// The platform calls interface methods on a WebView background thread, so each one posts
		// its UI work to mHandler. On newer platform versions only @JavascriptInterface methods
		// are reachable from the page, as window.bridge.
		webview.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void openLoading(final String message) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showDialogProgress(message);
					}
				});
			}

			@JavascriptInterface
			public void openLoading() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showDialogProgress();
					}
				});
			}

			@JavascriptInterface
			public void closeLoading() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideDialogProgress();
					}
				});
			}

			@JavascriptInterface
			public void msgAlert(final String msg) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@JavascriptInterface
			public void fillWord(final String word) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						et_search.setText(word);
						// Marks the results state so that back returns the page as well as
						// clearing the box.
						isClick = true;
						Spannable spanText = et_search.getText();
						// Puts the cursor after the filled text; for "abc" it lands at index 3.
						Selection.setSelection(spanText, word.length());
						et_search.requestFocus();
					}
				});
			}
		}, "bridge");

		webview.setWebViewClient(new MyWebViewClient() {

		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the requested size; a 10 MB request is given a 20 MB quota.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}

		});
		webview.loadUrl(url);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means the app handled the URL; false lets the WebView load it itself.
			boolean override = false;
			// The host must match exactly; a null URL skips both branches and loads normally.
			if (url != null && !"api.aldavel.cn".equals(Uri.parse(url).getHost())) { // 外站链接交给系统浏览器打开，不在带js接口的网页里载入
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				override = true;
			} else if (url != null && url.contains("http://api.aldavel.cn/book/detail/?id=")) {
				// The book id is the text after the last '='. For example, a link ending in
				// "?id=42" gives 42. That segment must be all digits or parseInt throws.
				urlParts = url.split("=");
				book_id = Integer.parseInt(urlParts[urlParts.length - 1]);
				intent = new Intent(context, ActivityBookDetail.class);
				intent.putExtra("book_id", book_id);
				startActivity(intent);
				override = true;
			}
			return override;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			hideProgress();
			// A failed load hides the search page and shows the error page in its place.
			wv_search.setVisibility(View.GONE);
			wv_load_error.setVisibility(View.VISIBLE);
		}

	}

	private void showProgress() {
		// Both overlay helpers check the current state first, so repeated calls have no further
		// effect.
		if (rl_load.getVisibility() == View.GONE) {
			rl_load.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress() {
		if (rl_load.getVisibility() == View.VISIBLE) {
			rl_load.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		wv_search.clearFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		if (wv_search != null) {
			// Detaches the WebView from the layout and drops its child views before destroy().
			ll_root.removeView(wv_search);
			wv_search.removeAllViews();
			wv_search.destroy();
		}
	}

	/**
	 * This empty Handler is bound to the main thread and is used only to post the bridge's
	 * runnables there.
	 */
	private Handler mHandler = new Handler() {
	};

	@Override
	public void onBackPressed() {
		// Inside a results state, back clears the box and calls the page's goBack(). Otherwise it
		// sends the toCity broadcast. Neither branch finishes the activity.
		if (isClick) {
			isClick = false;
			et_search.setText("");
			wv_search.loadUrl("javascript:goBack()");
		} else {
			intent = new Intent("cn.aldavel.android.toCity");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_search:
			if (NetworkUtils.isNetworkConnected(context)) {
				// Trimmed, so input made only of spaces counts as empty and shows the toast.
				String word = et_search.getText().toString().trim();
				hidSoftInput();
				if (word != null && !word.equals("")) {
					isClick = true;
					// escape the word so it stays inside the JS string literal
					String jsWord = word.replace("\\", "\\\\").replace("'", "\\'");
					wv_search.loadUrl("javascript:searchByWord('" + jsWord + "')");
				} else {
					Toast.makeText(context, "搜索内容为空", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.network_fail,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_delete:
			et_search.setText("");
			break;

		default:
			break;
		}
	}

	private void showDialogProgress(String message) {
		// Any earlier dialog is dismissed first so that only one is ever shown.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new CustomProgressDialog(context, message);
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(true);
		pd.show();
	}

	private void showDialogProgress() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new CustomProgressDialog(context, "请稍候...");
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(true);
		pd.show();
	}

	private void hideDialogProgress() {
		// Dismisses only a dialog that is still showing; one the user already cancelled stays
		// referenced until the next show replaces it.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}

	private void hidSoftInput() {
		// peekDecorView returns null before the window has a decor view, and then the keyboard is
		// left alone.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Each connectivity change is handed to CommonUtils.isNetAvailable.
				CommonUtils.isNetAvailable(context);
			}
		}
	};
}
