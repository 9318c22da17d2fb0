/*
 * Shows a remote category detail page for the book id from the host intent, with a load timeout,
 * an error panel with a refresh button, and a JavaScript bridge. onPageStarted starts a timer that
 * posts TIMEOUT to mHandler after 25000 ms. The handler stops an unfinished load and sets
 * isTimeOut; onReceivedError sets isError. onPageFinished reads those flags to decide whether the
 * panel stays up, then resets them and cancels the timer. Scrolling to the exact bottom calls the
 * page's getMorelist function, and the refresh button reloads the page.
 */
package cn.aldavel.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.activities.ActivityBookDetail;
import cn.aldavel.android.utils.MyWebView;
import cn.aldavel.android.utils.NetworkUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentMood extends Fragment implements
		View.OnClickListener {
	private MyWebView wv_mood;
	private WebSettings settings;
	/**
	 * what code of the message the timer sends to mHandler.
	 */
	private static final int TIMEOUT = 1;
	private Context mContext;
	private Intent intent;

	private View mView;
	private RelativeLayout rl_load, rl_load_page;
	private Button btn_refresh;
	private TextView tv_load;
	private int book_id = -1;
	private String[] urlParts;

	/**
	 * Load deadline in milliseconds, used as the timer delay.
	 */
	private long timeout = 25000;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set by mHandler on timeout, read and cleared by onPageFinished.
	 */
	private boolean isTimeOut = false;
	/**
	 * Set by onReceivedError, read and cleared by onPageFinished.
	 */
	private boolean isError = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT:
				// A page that reached 100% progress by the deadline is left alone.
				if (wv_mood.getProgress() < 100) {
					isTimeOut = true;
					wv_mood.stopLoading();

					Toast.makeText(mContext, "连接超时,请稍候重试", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getApplicationContext();
		// Unboxing a missing book_id extra throws a NullPointerException.
		book_id=(Integer) activity.getIntent().getSerializableExtra("book_id");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.webview_muw, container, false);

		wv_mood =(MyWebView) mView.findViewById(R.id.wv_common);
		rl_load = (RelativeLayout) mView.findViewById(R.id.rl_load);
		rl_load_page = (RelativeLayout) mView.findViewById(R.id.rl_load_page);
		btn_refresh = (Button) mView.findViewById(R.id.btn_refresh);
		tv_load = (TextView) mView.findViewById(R.id.tv_load);
		btn_refresh.setOnClickListener(this);

		// The WebView stays blank unless the intent gave an id other than -1.
		if (book_id != -1)
			initWebView(wv_mood,
					"http://api.reader.example/category/detail/?type=0&id="+ book_id);
		
		wv_mood.setOnCustomScroolChangeListener(new MyWebView.ScrollInterface() {
					@Override
					public void onSChanged(int l, int t, int oldl, int oldt) {
						float webViewContentHeight = wv_mood.getContentHeight()
								* wv_mood.getScale();
						float webViewCurrentHeight = wv_mood.getHeight()
								+ wv_mood.getScrollY();

						// Paging state is kept in the page script; Java only signals each exact
						// bottom hit.
						if ((int) (webViewContentHeight - webViewCurrentHeight) == 0) {
							if (NetworkUtils.isNetworkConnected(mContext)) {
								wv_mood.loadUrl("javascript:getMorelist()");
							} else {
								Toast.makeText(mContext,
										R.string.network_fail,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		return mView;
	}

	private void initWebView(WebView webview, String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		String appCachePath = mContext.getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(appCachePath);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 8 * 1024 * 1024 = 8388608 bytes of app cache.
		settings.setAppCacheMaxSize(8 * 1024 * 1024);

		webview.addJavascriptInterface(new Object() {

			public void fillTitle(final String title) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {

						// Sends the page's title out as a broadcast, with the title as an extra.
						intent = new Intent("cn.aldavel.android.change.title");
						intent.putExtra("title", title);
						mContext.sendBroadcast(intent);

					}
				});
			}

			public void popupMessage(final String msg) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}, "bridge");

		webview.setWebChromeClient(new WebChromeClient() {
			// 扩容WebView缓存
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice what was asked, e.g. 1 MB needed gives a 2 MB quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			/**
			 * return true ---由应用自己处理该链接
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Stays true when offline, so no link is followed.
				boolean isOver = true;
				if (NetworkUtils.isNetworkConnected(mContext)) {
					if(url!=null&&url.contains("http://api.reader.example/book/detail/?id=")){
						urlParts=url.split("=");
						// Takes the id after the last '=', e.g. "...?id=42" gives 42.
						book_id=Integer.parseInt(urlParts[urlParts.length
								- 1]);
						intent = new Intent(mContext,
								ActivityBookDetail.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
						isOver=true;
					}else{
						isOver=false;
					}						
				} else {
					Toast.makeText(mContext, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
				}
				return isOver; 
			}

			/**
			 * wevbview开始加载页面
			 */
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				rl_load_page.setVisibility(View.VISIBLE);
				// Cancels any earlier timer so only one deadline is active.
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
				// The period is 1 ms, but run cancels its own timer, so TIMEOUT is sent once.
				timer.schedule(timerTask, timeout, 1);
			}

			/**
			 * 网页加载完毕
			 */
			public void onPageFinished(WebView view, String url) {
				rl_load.setVisibility(View.GONE);
				// A timeout replaces the loading text with the refresh button.
				if(isTimeOut){
					rl_load_page.setVisibility(View.VISIBLE);
					tv_load.setVisibility(View.GONE);
					btn_refresh.setVisibility(View.VISIBLE);
					isTimeOut=false;
				}else if(isError){
					rl_load_page.setVisibility(View.VISIBLE);
					isError=false;
				}else
					rl_load_page.setVisibility(View.GONE);
				// timerTask was set in onPageStarted, which runs before this.
				timerTask.cancel();
				timer.cancel();
				timer.purge();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// onPageFinished keeps the panel visible while this flag is set.
				isError=true;
				Toast.makeText(mContext, "加载失败,请刷新重试", Toast.LENGTH_SHORT).show();
				rl_load_page.setVisibility(View.VISIBLE);
				tv_load.setVisibility(View.GONE);
				btn_refresh.setVisibility(View.VISIBLE);	
			}
		});

		// 加载页面
		webview.loadUrl(url);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending deadline when the fragment is destroyed.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			// Reloading fires onPageStarted again, so a new timer begins; the loading text
			// replaces the button.
			wv_mood.reload();
			btn_refresh.setVisibility(View.GONE);
			tv_load.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
