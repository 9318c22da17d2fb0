/*
 * Shows a special book-list page in a WebView with an 8 MB app cache. Taps on book detail links
 * open ActivityBookDetail instead of loading in place. Each onPageStarted starts a fresh Timer
 * that posts TIMEOUT to mHandler after 25 seconds, and the handler stops the load if progress is
 * still below 100 and sets isTimeOut. onPageFinished reads isTimeOut and isError to decide whether
 * the reload panel stays up. The refresh button reloads, and onDestroy cancels any pending timer.
 * When the special_shelf extra is true, a button broadcasts the toCity action and closes the
 * screen.
 */
package cn.aldavel.android.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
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
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.utils.NetworkUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 专题书单页面
 */
public class ActivityBookSpecial extends BaseActivity implements OnClickListener {
	private ImageView iv_back;
	private RelativeLayout rl_load;
	private WebView wv_special;
	private WebSettings settings;
	private int book_id = -1;
	private String url = "";
	private TextView tv_title;
	private Intent intent;
	private Context context;
	private Button btn_finish;
	private String[] urlParts;
	private RelativeLayout rl_load_page;
	private Button btn_refresh;
	private TextView tv_load;
	private ProgressBar pb_load;
	/**
	 * TIMEOUT is the message code that mHandler handles. timeout is the delay in milliseconds,
	 * where 25 * 1000 = 25000.
	 */
	private final static int TIMEOUT = 0x01;
	private long timeout = 25 * 1000;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * The handler and onReceivedError set these flags. The next onPageFinished reads them and
	 * clears them.
	 */
	private boolean isTimeOut = false;
	private boolean isError = false;
	private boolean isSpecialShelf = false;
	
	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.webview_special);
		context = this;
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		wv_special = (WebView) findViewById(R.id.wv_special);
		rl_load = (RelativeLayout) findViewById(R.id.rl_load);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_finish = (Button) findViewById(R.id.btn_finish);
		rl_load_page = (RelativeLayout) findViewById(R.id.rl_load_page);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		tv_load = (TextView) findViewById(R.id.tv_load);
		pb_load = (ProgressBar) findViewById(R.id.pb_load);
	}
	
	@Override
	protected void init() {
		super.init();
		isSpecialShelf = getIntent().getBooleanExtra("special_shelf", false);
		if (isSpecialShelf) {
			btn_finish.setVisibility(View.VISIBLE);
			btn_finish.setText("书城");
		}else {
			btn_finish.setVisibility(View.GONE);
		}
		// Unboxing means the book_id extra must be present. A value of -1 leaves the WebView
		// empty.
		book_id = (Integer) getIntent().getSerializableExtra("book_id");
		if (book_id != -1) {
			url = "http://api.bookstore.example/special/detail/?id="+book_id;
			initWebView(wv_special, url);
		}
	}

	@Override
	protected void setListener() {
		super.setListener();
		iv_back.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    //显示调用onResume
	    MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    //显示调用onPause
	    MobclickAgent.onPause(this);
	}

	@SuppressLint("JavascriptInterface")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void initWebView(final WebView webview, String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);//支持JS效果
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		   String appCacheStringPath = getApplicationContext()
                    .getDir("cache", Context.MODE_PRIVATE).getPath();//缓存
		settings.setAppCachePath(appCacheStringPath);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		   // The cache limit is 1024 * 1024 * 8 = 8388608 bytes, and the cache lives in the
		   // app-private "cache" directory.
		   settings.setAppCacheMaxSize(1024 * 1024 * 8);
		webview.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void fillTitle(final String title){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						tv_title.setText(title);
					}
				});
			}
		}, "bridge");
		webview.setWebViewClient(new WebViewClient(){
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When offline, a toast is shown and true blocks the load entirely. When online, a
				// book detail link opens ActivityBookDetail with the id after the last '=' and
				// also returns true. Any other URL returns false, so WebView loads it here.
				boolean shouldOver = true;
				if (NetworkUtils.isNetworkConnected(context)) {
					if (url != null && url.contains("http://api.bookstore.example/book/detail/?id=")) {
						urlParts = url.split("=");
						book_id = Integer.parseInt(urlParts[urlParts.length-1]);
						intent = new Intent(context,ActivityBookDetail.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
					}else {
						shouldOver =  false;
					}
				}else {
					Toast.makeText(context, R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
		        return shouldOver;
		    }
			
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                rl_load_page.setVisibility(View.VISIBLE);
                // A cancelled Timer cannot take new tasks, so each page start cancels the previous
                // countdown and builds a new Timer. That keeps one countdown per load.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// 取消任务，是否加载完由 mHandler 在主线程判断
						timerTask.cancel();
						timer.cancel();
						timer.purge();
						Message msg = Message.obtain();
						msg.what = TIMEOUT;
						mHandler.sendMessage(msg);
					}
				};
				// 25秒没加载完则提示
				timer.schedule(timerTask,timeout, 1);
            }
 
            @Override
            public void onPageFinished(WebView view, String url) {
            	super.onPageFinished(view, url);
            	rl_load.setVisibility(View.GONE);
            	// onPageFinished depends on timer and timerTask already created by onPageStarted.
            	// After a timeout, the reload panel shows only the refresh button. After an error,
            	// it stays visible. Otherwise it is hidden.
            	if (isTimeOut) {
            		rl_load_page.setVisibility(View.VISIBLE);
            		tv_load.setVisibility(View.GONE);
            		btn_refresh.setVisibility(View.VISIBLE);
            		pb_load.setVisibility(View.GONE);
            		isTimeOut = false;
            	}else if (isError) {
            		rl_load_page.setVisibility(View.VISIBLE);
            		isError = false;
				}else {
					rl_load_page.setVisibility(View.GONE);
				}
                // 加载结束，取消定时器
				timerTask.cancel();
				timer.cancel();
				timer.purge();
            }
             
            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                // Setting the flag makes the following onPageFinished keep the error panel visible
                // instead of hiding it.
                isError = true;
                Toast.makeText(context, "加载失败,请刷新重试", Toast.LENGTH_SHORT).show();
                rl_load_page.setVisibility(View.VISIBLE);
                pb_load.setVisibility(View.GONE);
                tv_load.setVisibility(View.GONE);
                btn_refresh.setVisibility(View.VISIBLE);
            }
		});
		 webview.setWebChromeClient(new WebChromeClient() {
             @Override
             public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                 // Each time the cache fills, the quota is raised to twice the requested space.
                 quotaUpdater.updateQuota(spaceNeeded * 2);
             }
         });
		webview.loadUrl(url);
	}
	
	private Handler mHandler = new Handler(){
		 public void handleMessage(android.os.Message msg) {
			 switch (msg.what) {
			case TIMEOUT:
				// A page that reached 100 before the timer fired is left alone.
				if (wv_special.getProgress() < 100) {
					isTimeOut = true;
					wv_special.stopLoading();
				    Toast.makeText(context, "连接超时,请稍候重试", Toast.LENGTH_SHORT).show();
				}
		     break;
			default:
				break;
			}
		 }
	 };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			if (wv_special.canGoBack()) {
				wv_special.goBack();
			}else {
				finish();
			}
			break;
		case R.id.btn_finish:
			intent= new Intent("cn.aldavel.android.toCity");
			sendBroadcast(intent);
			finish();
			break;
		case R.id.btn_refresh:
			// Switches the panel back to its loading look. The reload triggers onPageStarted,
			// which restarts the 25 second countdown.
			wv_special.reload();
			btn_refresh.setVisibility(View.GONE);
    		pb_load.setVisibility(View.VISIBLE);
    		tv_load.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here means no TIMEOUT message reaches the handler after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}
}
