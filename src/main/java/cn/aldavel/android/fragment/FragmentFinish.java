/*
 * Shows a paged list of finished books in a WebView that loads a local asset page and fills it by
 * calling the page's controlFill function with JSON. When the page finishes loading, the first
 * batch comes from the network once the stored stamp plus lifetime has passed, and otherwise, or
 * while offline, from JSON kept in the "book_setting" preferences. Later batches are requested
 * when the user scrolls to the exact bottom. The shared start field is the paging offset and grows
 * by each filled batch's list length. isLoading keeps scroll events from starting a second request
 * while one is pending.
 */
package cn.aldavel.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.activities.ActivityBookDetail;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.MyWebView;
import cn.aldavel.android.utils.NetworkUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFinish extends Fragment{
	private MyWebView wv_finish;
	private WebSettings settings;
	
	private Context mContext;
	private IntentFilter mFilter;
	private HttpUtils httpUtils;
	private SharedPreferences sp; 
	private SharedPreferences.Editor edit;
	
	private RelativeLayout rl_load;
	private RelativeLayout rl_load_more;
	
	private Intent intent;
	/**
	 * Holds -1 until a book-detail link is tapped; it then holds the id parsed from that link.
	 */
	private int book_id = -1;
	/**
	 * Set when a response cannot be parsed as expected; after that, scrolling shows "no more"
	 * instead of requesting.
	 */
	boolean isNoData=false;
	boolean isLoading=false;
	private View mView;
	
	private String[] urlParts;
	
    boolean blockLoadingNetworkImage;
    boolean loadFrist=true;
    
	/**
	 * Paging offset sent as the start parameter. Example: two batches of 20 give 40, and 40 % 20
	 * == 0, so loading goes on; a further batch of 13 gives 53, which stops paging.
	 */
	private int start = 0;
	private String finishContent = "";
	private Long finishstamp;
	private Long lifetime;
	
	/**
	 * handleMessage does nothing; the handler is only used to post the JavaScript bridge's work
	 * onto the UI thread, because WebView does not call bridge methods on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Calls CommonUtils.isNetAvailable on each connectivity change; that call is the receiver's
	 * only effect.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 当网络发生变化，判断当前网络状态
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				CommonUtils.isNetAvailable(context);
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The receiver is registered on the application context, so onDestroy must unregister it
		// there.
		mContext = activity.getApplicationContext();
		// 5 * 1000 gives a 5000 ms timeout for the paging requests.
		httpUtils = new HttpUtils(5 * 1000);
		mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mReceiver, mFilter);
		sp = mContext.getSharedPreferences(
				"book_setting", Activity.MODE_PRIVATE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause for page analytics.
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
		 mView=inflater.inflate(R.layout.webview_finish, container, false);
		 wv_finish=(MyWebView) mView.findViewById(R.id.wv_common);
		 rl_load = (RelativeLayout) mView.findViewById(R.id.rl_load);
		 rl_load_more=(RelativeLayout) mView.findViewById(R.id.rl_load_more);
		 wv_finish.setOnCustomScroolChangeListener(new MyWebView.ScrollInterface() {
				
				@Override
				public void onSChanged(int l, int t, int oldl, int oldt) {
					// Content height times scale gives pixels, to compare with the viewport's
					// bottom edge (height plus scroll offset).
					float webViewContentHeight = wv_finish.getContentHeight() * wv_finish.getScale();
					float webViewCurrentHeight = wv_finish.getHeight() + wv_finish.getScrollY();
					// Truncation to int means only a gap of under one pixel counts as the bottom;
					// isLoading drops scrolls while a request is pending.
					if ((int)(webViewContentHeight-webViewCurrentHeight) == 0 && !isLoading) {
						if(NetworkUtils.isNetworkConnected(mContext)){
							// A non-multiple of 20 means the last batch was short, so the server
							// has no more; isNoData covers a failed parse.
							if(start%20==0&&!isNoData){
								rl_load_more.setVisibility(View.VISIBLE);
								String url = "http://api.reader.example/bookstore/finishBook/?start="+start;
								getFinishData(url);
								MobclickAgent.onEvent(mContext, "book_city_finish_load_more");
							}else{
								Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(mContext, R.string.network_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		 
		 // Only the empty asset page is loaded here; data arrives in onPageFinished.
		 initWebView(wv_finish, "file:///android_asset/version2/html/finish_book.htm");
		 
		 return mView;
	 }
	 
	 private void initWebView(WebView webview, String url) {
			settings = webview.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setAppCacheEnabled(true);
			settings.setDomStorageEnabled(true);
			//webview缓存
			if(NetworkUtils.isNetworkConnected(mContext)){
				settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			}else{
				settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}


			/**
			 * 给webview添加JS方法，通过JS来调用原生方法
			 */
			webview.addJavascriptInterface(new Object() {
				// Lets page script show a toast; the work is posted to the UI thread.
				public void popupMessage(final String msg){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();							
						}
					});
				}
				// On success, Java leaves rl_load_more visible, so the page calls this to hide it
				// after filling a batch.
				public void loadMoreFinish() {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							rl_load_more.setVisibility(View.GONE);
						}
					});
				}
			}, "bridge");

			/**
			 * 重写这两个函数，避免游览器在加载页面的时候，进行跳转本地游览器操作
			 */
			webview.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int newProgress) {

				}
			});
			
			webview.setWebViewClient(new WebViewClient() {
				/**
				 * return true ---由应用自己处理该链接
				 */
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Stays true when offline, so the WebView does not follow any link without a
					// network.
					boolean hasResult=true;
					if (NetworkUtils.isNetworkConnected(mContext)) {
						if(url!=null&&url.contains("http://api.reader.example/book/detail/?id=")){
							// The id is the text after the last '=', e.g. "...?id=123" gives 123;
							// a non-numeric tail makes parseInt throw.
							urlParts=url.split("=");
							book_id=Integer.parseInt(urlParts[urlParts.length
									- 1]);
							intent = new Intent(mContext,
									ActivityBookDetail.class);
							intent.putExtra("book_id", book_id);
							startActivity(intent);
							hasResult=true;
						}else{ 
							// False lets the WebView load every other URL itself.
							hasResult=false;
						}
					}else{
						Toast.makeText(mContext, R.string.network_fail, Toast.LENGTH_SHORT).show();
					}
					return hasResult;
				}

				/**
				 * wevbview开始加载页面
				 */
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					rl_load.setVisibility(View.VISIBLE);
				}
				/**
				 * 网页加载完毕
				 */
				public void onPageFinished(WebView view, String url) {
					rl_load.setVisibility(View.GONE);
					// Only the first fill runs here; later pages come from scrolling.
					if(start==0){
						finishstamp = sp.getLong("wv_finish_stamp", 0);
						lifetime = sp.getLong("wv_finish_lifetime", 0);
						// With nothing stored, stamp and lifetime are both 0, so any current time
						// counts as expired and data is fetched.
						if(System.currentTimeMillis()-finishstamp>lifetime){
							if(NetworkUtils.isNetworkConnected(mContext)){
								rl_load.setVisibility(View.VISIBLE);
								String dataUrl = "http://api.reader.example/bookstore/finishBook/?start="+start;
								getFinishData(dataUrl);
							}else{
								// 如果缓存过的页面拿出来使用
								finishContent = sp.getString("wv_finish_content", "");
								if(!finishContent.equals("")){
									try {
										final JSONObject jobj = new JSONObject(finishContent);
										// The raw JSON text becomes the JavaScript argument, so it
										// must be valid script.
										wv_finish.loadUrl("javascript:controlFill("
												+ finishContent + ")");
										JSONArray finishInfo = jobj.getJSONArray("list");
										// Moves the offset past the cached batch so the next
										// scroll asks for the following page.
										start +=finishInfo.length();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}else{
							// 如果缓存过的页面拿出来使用
							finishContent = sp.getString("wv_finish_content", "");
							if(!finishContent.equals("")){
								try {
									final JSONObject jobj = new JSONObject(finishContent);
									wv_finish.loadUrl("javascript:controlFill("
											+ finishContent + ")");
									JSONArray finishInfo = jobj.getJSONArray("list");
									start +=finishInfo.length();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				public void onReceivedError(WebView view,
						int errorCode, String description, String failingUrl) {
					rl_load.setVisibility(View.GONE);
				}
			});

			// 加载页面
			webview.loadUrl(url);
		}
	 
	 @Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(mReceiver);
	}
	
	 /**
	  * Marks a request as pending, then GETs url; the callback fills the page and updates start
	  * and isLoading.
	  */
	 private void getFinishData(String url) {
		isLoading = true;
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				isLoading = false;
				rl_load.setVisibility(View.GONE);
				try {
					JSONObject jobj = new JSONObject(responseInfo.result);
					// The page is filled before the list is read, so a missing "list" still fills
					// it and then sets isNoData.
					wv_finish.loadUrl("javascript:controlFill("
							+ jobj.toString() + ")");
					JSONArray finishInfo = jobj.getJSONArray("list");
					// Only the first page is stored, along with its server-given timestamp and
					// lifetime, which onPageFinished compares with the current time.
					if(start==0){
						JSONObject cache = jobj.getJSONObject("cache");
						edit = sp.edit();
						edit.putString("wv_finish_content", jobj.toString());
						edit.putLong("wv_finish_stamp", Long.parseLong(cache.getString("timestamp")));
						edit.putLong("wv_finish_lifetime", Long.parseLong(cache.getString("lifetime")));
						edit.commit();
					}
					start +=finishInfo.length();
				} catch (JSONException e) {
					e.printStackTrace();
					isNoData=true;
					rl_load.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// start is unchanged, so the next bottom scroll asks for the same page again.
				isLoading = false;
				rl_load_more.setVisibility(View.GONE);
				rl_load.setVisibility(View.GONE);
			}
		});
	}
}
