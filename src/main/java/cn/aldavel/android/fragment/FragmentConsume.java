/*
 * Shows an expense-detail web page in a WebView, building its query from credentials saved in the
 * book_setting preferences or, when none are stored, from the device MAC address. onAttach reads
 * the MAC, username and password and derives two MD5 values; onCreateView then calls getNoRootUrl,
 * which DES-encodes and URL-encodes them into the query, and initWebView loads the resulting
 * address. The page can call fillTitle through the bridge object to broadcast a new title for the
 * action bar.
 */
package cn.aldavel.android.fragment;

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

public class FragmentConsume extends Fragment
{

	/** 填充好的视图对象 */
	private View mView;
	/** Fragment的上下文 */
	private Context mContext;
	/** Fragment面板的控件 */
	private WebView wv_consume;
	/** 跳转意图 */
	private Intent intent;
	/** 进度条布局 */
	private RelativeLayout rl_load;
	/** 加载书本的id */
	private int book_id = -1;
	/** WebView的设置对象 */
	private WebSettings settings;
	/** url的分离的不同部分 */
	private String[] urlParts;
	private SharedPreferences sp;
	private String mac;
	/**
	 * md5MacSub is the MD5 of the last six characters of md5Mac's hex string.
	 */
	private String md5Mac, pwd, username, md5MacSub;

	private Handler mHandler = new Handler()
	{
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mContext = activity.getApplicationContext();
		sp = mContext.getSharedPreferences("book_setting",
				Context.MODE_PRIVATE);
		// 获取mac地址
		mac = CommonUtils.getMacAddress(mContext);
		// 对mac地址取md5
		md5Mac = MD5Utils.getMD5Str(mac);
		// 对md5加密的mac地址取后六位，再取md5
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(md5Mac.length() - 6,
				md5Mac.length()));
		// These defaults act as sentinels: getNoRootUrl treats either default as meaning no stored
		// login and switches to the MAC-based query.
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");
	}

	@Override
	public void onResume()
	{
		super.onResume();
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
		wv_consume = (WebView) mView.findViewById(R.id.wv_classify);
		// 加载进度条布局
		rl_load = (RelativeLayout) mView.findViewById(R.id.rl_load);
		// 拼接消费明细页面地址
		String cacheUrl = "http://api.bookapp.example/fortunelog/expenseDetail"
				+ getNoRootUrl();
		// When getNoRootUrl rejects the MAC or hits an exception, the base address is loaded with
		// no query.
		initWebView(wv_consume, cacheUrl);

		return mView;
	}

	private String getNoRootUrl()
	{
		try
		{
			// Credentials are used only when both username and password differ from their
			// defaults; if either one is a default, the MAC path is taken.
			if (!(username.equals("tempUserName") || pwd.equals("tempPwd")))
			{
				/* 加密后的用户名及密码 */
				return "/?username=" + URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username)) + "&password="
						+ URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
			} else
			{
				// For this MAC value a toast is shown and the method falls through to return an
				// empty query.
				if (mac != null && mac.equals("000000000000"))
				{
					Toast.makeText(mContext, "无效的设备地址", Toast.LENGTH_SHORT).show();
				} else
				{
					return "/?mark_addr=" + URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
							+ "&encry_mark="
							+ URLEncoder
									.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
				}
			}
		} catch (Exception e)
		{
			// Any encoding exception is logged, and an empty query is returned.
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 设置WebView的相关属性
	 * 
	 * @param webview
	 *            需要设置的WebView对象
	 * @param url
	 *            初始化时需要加载的url
	 */
	private void initWebView(WebView webview, String url)
	{

		// 获取WebView的设置属性对象
		settings = webview.getSettings();
		// 设置WebView支持js交互
		settings.setJavaScriptEnabled(true);
		// 允许渲染优先
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 启用H5数据存储API
		settings.setDomStorageEnabled(true);
		// 启用应用程序缓存
		settings.setAppCacheEnabled(true);
		// 设置缓存路径
		final String appCachePath = mContext.getDir("cache",
				Context.MODE_PRIVATE).getPath();
		// The cache lives under a directory in the app's private storage.
		settings.setAppCachePath(appCachePath);
		// 加载资源使用默认缓存模式
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 缓存总大小8M
		settings.setAppCacheMaxSize(1024 * 1024 * 8);

		// 当javascript调用本地方法的对象绑定
		webview.addJavascriptInterface(new Object()
		{
			// Page JavaScript calls this on the bridge thread, so the broadcast is posted through
			// mHandler and sent from that handler's thread instead.
			public void fillTitle(final String title)
			{
				// 通过广播发送WebView页面的Title，用于修改Actionbar标题
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Receivers of this action read the new title from the "title" extra.
						intent = new Intent("cn.aldavel.android.change.title");
						intent.putExtra("title", title);
						mContext.sendBroadcast(intent);
					}
				});

			}
		}, "bridge");

		// 设置WebView的客户端
		webview.setWebChromeClient(new WebChromeClient()
		{
			// 设置缓存的容量,重新设置容量大小
			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, WebStorage.QuotaUpdater quotaUpdater)
			{
				// Grants twice the requested size; e.g. a 10 MB requirement raises the quota to 20
				// MB, above the 8 MB set in initWebView.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}
		});
		// 设置WebView的客户端
		webview.setWebViewClient(new WebViewClient()
		{
			
			// 重写WebViewClient加载页面的处理
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Online, false is returned so the WebView navigates within itself; offline,
				// returning true cancels the navigation after the toast.
				boolean isCovered = false;
				// 判断当前网络是否可用
				if (!NetworkUtils.isNetworkConnected(mContext))
				{
					Toast.makeText(mContext, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
					isCovered = true;
				}
				return isCovered;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// 开始加载网页时显示进度条
				rl_load.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// 网页加载完毕时，隐藏进度条
				rl_load.setVisibility(View.GONE);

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

	@Override
	public void onDestroy()
	{
		// Unlike FragmentClassify, this fragment registers no receiver, so there is nothing to
		// unregister here.
		super.onDestroy();
	}

}
