/*
 * Shows the payment-detail page in a WebView, identified by the same kind of query parameters as
 * the award page: DES-encoded stored username and password, or device-address values when no login
 * is stored. onAttach reads preferences and derives the address hashes, and onCreateView builds
 * the URL with getNoRootUrl and configures the WebView. Its only bridge method, fillTitle,
 * broadcasts the page title. Navigation is cancelled with a toast while offline, and the loading
 * overlay and WebView visibility follow page start, finish and error events.
 */
package cn.aldavel.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.utils.NetworkUtils;

import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

public class FragmentCharge extends Fragment{

	private Intent intent;
	private WebSettings settings;
	private Context mContext;
	private String username, pwd;
	private View mView;
	private SharedPreferences sp;
	private int book_id = -1;
	private String mac, md5Mac, md5MacSub; 
	private WebView wv_charge;
	private RelativeLayout rl_load;
	private String[] urlParts;

	private Handler mHandler = new Handler() {
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getApplicationContext();
		sp = mContext.getSharedPreferences("book_setting", Context.MODE_PRIVATE);
		mac = CommonUtils.getMacAddress(mContext);
		md5Mac = MD5Utils.getMD5Str(mac);
		// md5MacSub is the MD5 string of md5Mac's last six characters, so md5Mac must be at least
		// six characters long.
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(
				md5Mac.length() - 6, md5Mac.length()));
		// The "temp" defaults mark a missing preference and are compared literally in
		// getNoRootUrl.
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts page timing that onPause ends under the same name, so the calls stay paired.
		MobclickAgent.onPageStart("MainScreen"); //统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.webview_classify, container, false);
		
		wv_charge = (WebView) mView.findViewById(R.id.wv_classify);
		rl_load = (RelativeLayout) mView.findViewById(R.id.rl_load);
		
		// Hidden until onPageFinished, so the loading overlay shows alone during the first load.
		wv_charge.setVisibility(View.GONE);
		initWebView(wv_charge , "http://api.bookapp.example/fortuneLog/payDetail" + getNoRootUrl());

		return mView;
	}

	private String getNoRootUrl(){
		try {
			// Login credentials win when both are stored; otherwise the device address is used. A
			// toast for the fixed address, or any exception, leaves "" and loads the base URL
			// without a query.
			if(!username.equals("tempUserName") && !pwd.equals("tempPwd")){
				return "/?username=" + URLEncoder.encode(DES.encode("YOUR_KEY", username)) + "&password=" + URLEncoder.encode(DES.encode("YOUR_KEY", pwd));
			}else {
				if (mac == null || !mac.equals("000000000000"))
					return "/?mark_addr=" + URLEncoder.encode(DES.encode("YOUR_KEY", mac)) + "&encry_mark=" + URLEncoder.encode(DES.encode("YOUR_KEY", md5MacSub));
				else
					Toast.makeText(mContext, "无效的设备地址", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	//初始化webview
	@SuppressLint("JavascriptInterface")
	private void initWebView(WebView webview,String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDomStorageEnabled(true);

		settings.setAppCacheEnabled(true);
		String appCachePath = mContext.getDir("cache", 0).getPath();
		settings.setAppCachePath(appCachePath);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Application cache capped at 8,388,608 bytes; the chrome client below raises the quota on
		// demand.
		settings.setAppCacheMaxSize(1024*1024*8);    
		
		webview.addJavascriptInterface(new Object() {
			public void fillTitle(final String title) {
				// Page JavaScript calls arrive off the UI thread, so the broadcast of the title is
				// posted to mHandler.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						intent = new Intent("cn.aldavel.android.change.title");
						intent.putExtra("title", title);
						mContext.sendBroadcast(intent);
					}

				});
			}

		}, "bridge");

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Quota becomes twice the requested size, e.g. 2 MB needed gives 4 MB.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}
		});
		
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the navigation while offline; otherwise false lets the
				// WebView load the URL itself.
				if(!NetworkUtils.isNetworkConnected(mContext)){
					Toast.makeText(mContext, R.string.network_fail, Toast.LENGTH_SHORT).show();
					return true;
				}
				return false;
            }
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				rl_load.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				rl_load.setVisibility(View.GONE);
				wv_charge.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode , String description, String failingUrl) {
				// An error hides both the overlay and the WebView until a later page finishes.
				rl_load.setVisibility(View.GONE);
				wv_charge.setVisibility(View.GONE);
			}
			
		});
		
		webview.loadUrl(url);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
