/*
 * Shows a local HTML category page in a WebView and fills it with category JSON fetched from a
 * remote index endpoint, caching that JSON in the book_setting preferences along with a start time
 * and a lifetime. After each page load, onPageFinished uses the cache fields to decide whether to
 * fetch fresh data through loadBookClassifyContent or to pass the stored string to the page's
 * controlFill JavaScript function. Taps on book, category or special detail links are intercepted
 * and become activity launches carrying the numeric id. A connectivity receiver, registered in
 * onAttach and unregistered in onDestroy, refetches the data when the network becomes available.
 */
package cn.aldavel.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.activities.ActivityBookDetail;
import cn.aldavel.android.activities.ActivityBookSpecial;
import cn.aldavel.android.activities.ActivityCategoryBook;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.NetworkUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentClassify extends Fragment
{

	/**
	 * Application context taken in onAttach, used for the receiver, preferences, toasts and the
	 * intents started from link taps.
	 */
	private Context mContext;
	private View mView;
	private Intent intent;
	/** WebView内容布局 */
	private WebView wv_classify;

	/** 点击的书本ID */
	private int book_id = -1;
	/** WebView加载过程布局 */
	private RelativeLayout rl_load;

	/**
	 * WebView的系统设置
	 */
	private WebSettings settings;

	/** Fragment动态接收网络广播 */
	private IntentFilter mFilter;

	/** http请求工具（带超时设置） */
	private HttpUtils httpUtils;

	/** 设置是否为第一次加载 */
	private boolean load = true;

	/** 缓存的分类内容 */
	private String classifyContent;

	/** 系统配置文件对象 */
	private SharedPreferences sp;
	/** 编辑系统配置文件 */
	private SharedPreferences.Editor edit;
	/** 分类内容缓存开始时间 */
	private long timestart;
	/** 分类内容缓存有效期 */
	private long lifecycle;
	/** url的分离的不同部分 */
	private String[] urlParts;

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{

		};
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mContext = activity.getApplicationContext();

		// Requests through this instance time out after 5000 ms.
		httpUtils = new HttpUtils(5000);

		// 动态接收网络状态改变
		mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// This registration is paired with the unregister in onDestroy; the first broadcast
		// delivered after registering is absorbed by the load flag in mReceiver.
		mContext.registerReceiver(mReceiver, mFilter);
		// 获取系统配置对象
		sp = mContext.getSharedPreferences("book_setting",
				Context.MODE_PRIVATE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Page tracking started here is ended by the matching call in onPause.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// 加载视图布局
		mView = inflater.inflate(R.layout.webview_classify, container, false);
		// 获取WebView内容布局
		wv_classify = (WebView) mView.findViewById(R.id.wv_classify);
		// 加载进度条布局
		rl_load = (RelativeLayout) mView.findViewById(R.id.rl_load);
		// 加载本地分类页面
		initWebView(wv_classify, "file:///android_asset/version2/html/category_index.htm");

		return mView;
	}

	private void initWebView(WebView webview, String url)
	{

		// The cache mode is chosen once, from connectivity at set-up time, and is not revisited
		// when the network state later changes.
		settings = webview.getSettings();
		// 支持js交互
		settings.setJavaScriptEnabled(true);
		// 设置是否支持缓存机制
		settings.setAppCacheEnabled(true);
		// 设置是否开启DOM存储接口
		settings.setDomStorageEnabled(true);
		// 当网络连接可用时，加载资源默认
		if (NetworkUtils.isNetworkConnected(mContext))
		{
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else
		// 当网络连接不可用时，优先加载缓存资源
		{
			// Offline, cached resources are used even if stale, falling back to the network only
			// when nothing is cached.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		// 当javascript调用本地方法时对象绑定
		webview.addJavascriptInterface(new Object()
		{
		}, "bridge");

		// 设置WebView的客户端
		webview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
			}
		});

		// 设置WebviewClient
		webview.setWebViewClient(new WebViewClient()
		{
			// 加载链接处理
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Starts as true, so when offline the WebView is told the URL was handled and no
				// navigation happens; only an online URL that matches none of the three patterns
				// returns false and lets the WebView load it.
				boolean isCovered = true;
				// 如果当前网络可用，打开网页
				if (NetworkUtils.isNetworkConnected(mContext))
				{
					// 如果action="book_detail"，则跳转到图书详细页面显示
					if (url != null
							&& url.contains("http://api.bookapp.example/book/detail/?id="))
					{
						isCovered = true;
						// The id is the text after the last '=', e.g. a detail URL ending in
						// ?id=42 splits into [..., "42"] and gives 42; a non-numeric tail makes
						// parseInt throw NumberFormatException.
						urlParts = url.split("=");
						book_id = Integer
								.parseInt(urlParts[urlParts.length - 1]);
						intent = new Intent(mContext, ActivityBookDetail.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
						// 如果action="category_detail"，跳转到分类书籍页面显示
					} else if (url != null
							&& url.contains("http://api.bookapp.example/category/detail/?id="))
					{
						// Category and special links reuse book_id and the same "book_id" extra
						// key, so each target activity reads its id under that name.
						isCovered = true;
						urlParts = url.split("=");
						book_id = Integer
								.parseInt(urlParts[urlParts.length - 1]);
						intent = new Intent(mContext,
								ActivityCategoryBook.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
						// 如果action="special_detail"，跳转到专题书籍页面显示
					} else if (url != null
							&& url.contains("http://api.bookapp.example/special/detail/?id="))
					{
						isCovered = true;
						urlParts = url.split("=");
						book_id = Integer
								.parseInt(urlParts[urlParts.length - 1]);
						intent = new Intent(mContext,
								ActivityBookSpecial.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
					} else
					{
						// Unmatched links are left to the WebView to open in place.
						isCovered = false;
					}
					// 否则给出当前网络不可用提示
				} else
				{
					Toast.makeText(mContext, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
				}
				return isCovered;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				/**
				 * 此处调用设置Progressbar相关内容
				 */
				rl_load.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				rl_load.setVisibility(View.GONE);
				// Both fields default to 0, so with nothing stored the age equals the current
				// time, which exceeds a lifetime of 0 and forces a fetch when online; e.g. start
				// 1000, lifetime 500, now 1600 gives 600 > 500, so the cache is expired.
				timestart = sp.getLong("wv_classify_content_cache_start", 0);
				lifecycle = sp.getLong("wv_classify_content_lifetime", 0);
				/*
				 * 缓存过期且网络可用时重新请求分类内容，否则从sharedpreferences中
				 * 获取已缓存的内容赋值给classifyContent.如果classifyContent不为空串，则赋值给网页节点
				 */
				if ((System.currentTimeMillis() - timestart) > lifecycle)
					if (NetworkUtils.isNetworkConnected(mContext))
					{
						// The spinner is shown again because it was just hidden above; both
						// callbacks of loadBookClassifyContent hide it.
						rl_load.setVisibility(View.VISIBLE);
						loadBookClassifyContent("http://api.bookapp.example/category/indexPage/");
					} else
					{
						// Expired but offline: stale cached JSON is still injected rather than
						// leaving the page unfilled.
						classifyContent = sp.getString(
								"wv_classify_content", "");
						if (!classifyContent.equals(""))
						{
							// 调用js中函数
							wv_classify
									.loadUrl("javascript:controlFill("
											+ classifyContent + ")");
						}
					}
				else
				{
					// Cache still valid: the stored JSON is injected with no network request.
					classifyContent = sp.getString("wv_classify_content", "");
					if (!classifyContent.equals(""))
					{
						// 调用js中函数
						wv_classify.loadUrl("javascript:controlFill("
								+ classifyContent + ")");
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				rl_load.setVisibility(View.GONE);
			}
		});
		// 请求url
		webview.loadUrl(url);
	}

	/**
	 * 利用Xutils第三方类库进行网络请求
	 * 
	 * @param url
	 */
	private void loadBookClassifyContent(String url)
	{
		// Called from onPageFinished and from the connectivity receiver; each call issues a new
		// asynchronous GET.
		httpUtils.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>()
				{

					/**
					 * 请求成功，执行该方法
					 */
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						// 隐藏进度条
						rl_load.setVisibility(View.GONE);
						// 从返回的json数据中，获取返回的字符串
						try
						{
							// The page is filled before the cache fields are read, so a response
							// without a cache object still updates the page, but getJSONObject
							// then throws JSONException and the stored cache stays as it was.
							JSONObject json = new JSONObject(
									responseInfo.result);
							// 调用js中的函数
							wv_classify.loadUrl("javascript:controlFill("
									+ json.toString() + ")");
							// 通过cache获取时间戳及有效期
							JSONObject cacheObject = json.getJSONObject("cache");
							String timestamp = cacheObject
									.getString("timestamp");
							// timestamp and lifetime arrive as strings and are parsed to long;
							// onPageFinished later compares them against
							// System.currentTimeMillis().
							String lifetime = cacheObject.getString("lifetime");
							edit = sp.edit();
							// 将网络请求回来的json数据字符串和，以及时间戳等信息存入共享偏好文件中
							edit.putString("wv_classify_content",
									json.toString());
							edit.putLong("wv_classify_content_cache_start",
									Long.parseLong(timestamp));
							edit.putLong("wv_classify_content_lifetime",
									Long.parseLong(lifetime));
							// commit writes synchronously, so the new cache is in place before
							// this callback returns.
							edit.commit();
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					/**
					 * 请求失败，执行该方法
					 */
					@Override
					public void onFailure(HttpException error, String msg)
					{
						// On failure, the last stored JSON is used whether or not it has expired.
						rl_load.setVisibility(View.GONE);
						// 当请求失败时，从共享偏好文件中取出缓存的数据
						classifyContent = sp.getString("wv_classify_content",
								"");
						if (!classifyContent.equals(""))
						{
							// 调用js中函数
							wv_classify
									.loadUrl("javascript:controlFill("
											+ classifyContent +

											")");
						}
					}
				});
	}

	/**
	 * 网络广播监听
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only connectivity-change broadcasts are acted on; other actions are ignored.
			if (intent.getAction().equals(
					"android.net.conn.CONNECTIVITY_CHANGE"))
			{
				// 处理初次启动系统会加载一次网络广播的问题，只会在初次登录时调用
				if (load)
				{
					load = false;
				} else
				{
					// 当网络接通时，用网络加载数据
					if (CommonUtils.isNetAvailable(context))
					{
						// Refetches on every later connectivity change that finds a network,
						// whether or not the cache has expired.
						loadBookClassifyContent("http://api.bookapp.example/category/indexPage/");
					}
				}
			}
		}
	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// 注销网络监听
		mContext.unregisterReceiver(mReceiver);
	}

}
