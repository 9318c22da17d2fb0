/*
 * Shows the category detail page (type=1) for the book_id in the host activity's intent inside a
 * web view, and opens ActivityBookDetail when a book-detail link is tapped. initWebView configures
 * the view and starts the load. The web view client, a Timer and mHandler then share isTimeOut,
 * isError, timer and timerTask to run the loading overlay: onPageStarted shows the overlay and
 * arms a timer, the timer posts TIMEOUT to mHandler, which stops an unfinished load, and
 * onPageFinished reads the flags to hide the overlay or leave the refresh button showing.
 * Scrolling to the exact bottom asks the page for more items through a JavaScript call.
 */
package cn.aldavel.android.fragment;

import android.annotation.SuppressLint;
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

@SuppressLint("ValidFragment")
public class FragmentUpdate extends Fragment implements View.OnClickListener{

	private View mView;
	private MyWebView wv_update;
	private RelativeLayout rl_load;
	private RelativeLayout rl_load_page;
	private Button btn_refresh;
	private TextView tv_load;
	private Context mContext;
	private Intent intent;
	private WebSettings settings;
	private String[] parts;
	/**
	 * -1 means no id was received, and onCreateView then loads nothing. It is overwritten with the
	 * id of any book-detail link the user taps.
	 */
	private int book_id = -1;
	private Timer timer;
	private TimerTask timerTask;
	private static final int TIMEOUT = 1;
	/**
	 * Milliseconds onPageStarted waits before mHandler checks whether the page is still loading.
	 */
	private long timeout = 25000;
	/**
	 * Set by mHandler when it stops a stalled load. onPageFinished reads it to show the refresh
	 * button, then clears it.
	 */
	private boolean isTimeOut = false; 
	/**
	 * Set by onReceivedError so that the next onPageFinished keeps the overlay visible instead of
	 * hiding it. It is cleared there.
	 */
	private boolean isError = false; 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is what the toasts, the network check and the cache directory
		// use.
		mContext = activity.getApplicationContext();
		book_id = (Integer) activity.getIntent().getSerializableExtra("book_id");
	}
	@Override  
	public void onResume() {  
	    super.onResume();  
	    MobclickAgent.onPageStart("MainScreen"); //统计页面，"MainScreen"为页面名称，可自定义
	}  
	@Override  
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPageEnd("MainScreen"); 
	} 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.webview_muw, container,false);
		wv_update = (MyWebView) mView.findViewById(R.id.wv_common);
		rl_load = (RelativeLayout) mView.findViewById(R.id.rl_load);
		rl_load_page = (RelativeLayout) mView.findViewById(R.id.rl_load_page);
		btn_refresh = (Button) mView.findViewById(R.id.btn_refresh);
		tv_load = (TextView) mView.findViewById(R.id.tv_load);
		btn_refresh.setOnClickListener(this);
		// Without an id, initWebView never runs, so no clients are installed and the overlay and
		// timeout logic stay idle.
		if(book_id !=-1){
			initWebView(wv_update, "http://api.bookstore.example/category/detail/?type=1&id="+book_id);
		}
		wv_update.setOnCustomScroolChangeListener(new MyWebView.ScrollInterface() {
			@Override
			public void onSChanged(int l, int t, int oldl, int oldt) {
				// Content height is in CSS pixels, so it is multiplied by the scale before it is
				// compared with the view's height plus its scroll offset.
				float webViewContentHeight=wv_update.getContentHeight()*wv_update.getScale(); //webview内容的高度  
				float webViewCurrentHeight=(wv_update.getHeight()+wv_update.getScrollY());//当前webview的高度  
				int dif = (int) (webViewContentHeight-webViewCurrentHeight);
				// Only an exact bottom triggers this. For example, content 1000 × 1.5 = 1500
				// against height 800 + scrollY 700 = 1500 gives dif 0. The int cast truncates, so
				// 1500.6 against 1500 also counts.
				if(dif==0){
					if(NetworkUtils.isNetworkConnected(mContext)){
						wv_update.loadUrl("javascript:getMorelist()");
					}else{
						Toast.makeText(mContext, R.string.network_fail, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		return mView;
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(WebView webview, String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高渲染的优先级
		settings.setDomStorageEnabled(true);
		// DOM storage and the app cache let the page keep data between loads. The cache is kept in
		// a private app directory and capped at 8 MB.
		settings.setAppCacheEnabled(true);
		// 设置缓存路径和大小(8*1024*1024, 即8M)
		String appCachePath = mContext.getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(appCachePath);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 自适应缓存
		settings.setAppCacheMaxSize(8 * 1024 * 1024); // 扩大缓存
		// Exposed to page scripts as "bridge". Its methods are called off the UI thread, so each
		// one posts a Runnable to mHandler. The Runnable in fillTitle does nothing.
		webview.addJavascriptInterface(new Object() {
			public void popupMessage(final String msg) {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			public void fillTitle(final String title) {
				mHandler.post(new Runnable() {
					public void run() {
					}
				});
			}
		}, "bridge");
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice what the page asked for, so a 4 MB request raises the quota to 8
				// MB.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}
		});
		
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Returning true keeps the web view from loading the URL itself, and false lets it
				// navigate in place. When offline, it shows a toast and returns true, so nothing
				// loads.
				if(NetworkUtils.isNetworkConnected(mContext)){
					if (url != null
							&& url.contains("http://api.bookstore.example/book/detail/?id=")) {
						// The id is the text after the last '='. For example,
						// "…/book/detail/?id=42" gives 42. parseInt throws if that text is not a
						// number.
						parts = url.split("=");
						book_id = Integer.parseInt(parts[parts.length - 1]);
						intent = new Intent(mContext, ActivityBookDetail.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
					} else {
						return false;
					}
				}else{
					Toast.makeText(mContext, R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				rl_load_page.setVisibility(View.VISIBLE);
				// Each page start replaces the timer, so only the newest load is timed.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside run makes the timeout fire once. The message carries
                        // it over to mHandler's thread, where the view can be touched.
                        timerTask.cancel();
                        timer.cancel();
                        timer.purge();
                        Message msg = Message.obtain();  
                        msg.what = TIMEOUT;  
                        mHandler.sendMessage(msg);  
                    }
                };
                // 在timeout毫秒后执行tt定义的任务
                timer.schedule(timerTask, timeout, 1);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				rl_load.setVisibility(View.GONE);
				// A load stopped by mHandler still ends here, and the flag is what tells the
				// timeout case apart from a normal finish.
				if(isTimeOut){
					rl_load_page.setVisibility(View.VISIBLE);
					tv_load.setVisibility(View.GONE);
					btn_refresh.setVisibility(View.VISIBLE);
					isTimeOut = false;
				}else{
					if(isError){
						rl_load_page.setVisibility(View.VISIBLE);
						isError = false;
					}else{
					rl_load_page.setVisibility(View.GONE);
					}
				}
				// Relies on onPageStarted having run for this load, because that is where
				// timerTask and timer are created.
				timerTask.cancel();
                timer.cancel();
                timer.purge();
				
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				isError = true;
				Toast.makeText(mContext, "加载失败,请刷新重试", Toast.LENGTH_SHORT).show();
				rl_load_page.setVisibility(View.VISIBLE);
				tv_load.setVisibility(View.GONE);
				btn_refresh.setVisibility(View.VISIBLE);
			}
		});

		webview.loadUrl(url);
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. It receives TIMEOUT messages
	 * and the bridge's Runnables.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT:
				// A page that reached progress 100 before the timer fired is left alone.
				if (wv_update.getProgress() < 100) {
					isTimeOut = true;
					wv_update.stopLoading(); // 停止加载当前页面
					Toast.makeText(mContext, "连接超时,请稍候重试", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending timeout so that no TIMEOUT message arrives after the fragment is
		// destroyed.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			// Reloading fires onPageStarted again, which re-arms the timer. The loading text
			// replaces the button until the page finishes or fails.
			wv_update.reload();
			btn_refresh.setVisibility(View.GONE);
			tv_load.setVisibility(View.VISIBLE);
			break;
		}
	}
}
