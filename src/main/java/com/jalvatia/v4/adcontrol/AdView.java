package com.jalvatia.v4.adcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.response.AdData;
import com.jalvatia.response.AdResponse;

/**
 * 广告容器：在 WebView 里显示广告页面，把页面的动作作为 AD_* 消息交给广告控制。
 * 页面用 jalvatia://动作?参数 的链接发出动作：
 * download?url=&report=  下载应用；more?start=&end=&callback=&report=  加载更多；
 * apps?apps=&callback=  查询本地应用状态；install?pkg=  安装已下载的应用；
 * task?params=&callback=  取积分墙任务；predown  安装预下载的应用；close  关闭广告。
 * 其它链接在容器内打开（记一次点击）。
 *
 */
public class AdView extends FrameLayout implements TimeoutListener {
	/** 8 积分墙、应用推荐（带浏览工具栏）；7 预下载广告；6 悬浮；5 插屏；1 横幅 */
	final int mode;
	final Activity activity;
	final Handler handler;
	final WebView webView;
	final LinearLayout panel;
	final ProgressBar loadingView;
	final TextView errorView;
	BrowserToolbar toolbar = null;
	CountdownTextView countdown = null;
	PreDownloadData preDownloadAd = null;
	boolean pageLoaded = false;
	int displayTime = -1;
	int closeMode = -1;
	int orientation = 0;
	int floatPosition = Gravity.CENTER;

	public AdView(Activity activity, int mode, Handler handler) {
		super(activity);
		this.activity = activity;
		this.mode = mode;
		this.handler = handler;

		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PageClient());
		loadingView = new ProgressBar(activity);
		errorView = new TextView(activity);
		errorView.setText("加载失败，请检查网络后重试");
		errorView.setGravity(Gravity.CENTER);
		errorView.setVisibility(View.GONE);

		FrameLayout page = new FrameLayout(activity);
		page.addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		page.addView(loadingView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		page.addView(errorView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.addView(page, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
		if (mode == 8) {
			toolbar = new BrowserToolbar(activity);
			OnClickListener buttons = new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case 301: webView.goBack(); break;
					case 302: webView.goForward(); break;
					case 303: webView.reload(); break;
					case 304:
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
						AdView.this.activity.startActivity(Intent.createChooser(share, null));
						break;
					case 305: AdView.this.handler.sendEmptyMessage(AdBase.AD_DISMISS); break;
					}
				}
			};
			toolbar.getBackButton().setOnClickListener(buttons);
			toolbar.getForwardButton().setOnClickListener(buttons);
			toolbar.getRefreshButton().setOnClickListener(buttons);
			toolbar.getShareButton().setOnClickListener(buttons);
			toolbar.getCloseButton().setOnClickListener(buttons);
			panel.addView(toolbar);
		}
		addView(panel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点到广告外面：closeMode 为 1 时关闭
				if (closeMode == 1) {
					AdView.this.handler.sendEmptyMessage(AdBase.AD_DISMISS);
				}
			}
		});
	}

	private class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (toolbar != null) {
				toolbar.getBackButton().setEnabled(view.canGoBack());
				toolbar.getForwardButton().setEnabled(view.canGoForward());
			}
			if (!pageLoaded) {
				pageLoaded = true;
				handler.obtainMessage(AdBase.AD_ON_PAGE_FINISH, url).sendToTarget();
			} else {
				post(new ViewHideRunnable(AdView.this));
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if (!"jalvatia".equals(uri.getScheme())) {
				handler.obtainMessage(AdBase.AD_ON_CLICK, url).sendToTarget();
				loadingView.setVisibility(View.VISIBLE);
				return false;
			}
			String action = uri.getHost();
			if ("download".equals(action)) {
				handler.obtainMessage(AdBase.AD_DOWNLOAD_APP, url).sendToTarget();
			} else if ("more".equals(action)) {
				handler.obtainMessage(AdBase.AD_LOAD_MORE, url).sendToTarget();
			} else if ("apps".equals(action)) {
				handler.obtainMessage(AdBase.AD_ASSCOCIATE_WITH_LOCAL_APPS, url).sendToTarget();
			} else if ("install".equals(action)) {
				handler.obtainMessage(AdBase.AD_INSTALL_DOWNLOADED_APP, url).sendToTarget();
			} else if ("task".equals(action)) {
				handler.obtainMessage(AdBase.AD_OFFER_WALL_GET_TASK_DETAIL, url).sendToTarget();
			} else if ("predown".equals(action)) {
				handler.obtainMessage(AdBase.AD_INSTALL_PREDOWN_APP, preDownloadAd).sendToTarget();
			} else if ("close".equals(action)) {
				handler.sendEmptyMessage(AdBase.AD_DISMISS);
			}
			return true;
		}
	}

	/**
	 * 显示请求到的广告页面
	 */
	public void loadResponse(AdResponse response) {
		AdData[] datas = response.getDatas();
		if (datas == null || datas.length == 0) {
			showError();
			return;
		}
		String html = TextUtils.isEmpty(datas[0].getBody()) ? datas[0].getAdMarkup() : datas[0].getBody();
		pageLoaded = false;
		webView.loadDataWithBaseURL(TextUtils.isEmpty(response.getDomain()) ? null : response.getDomain(),
				html, "text/html", "utf-8", null);
	}

	/**
	 * 显示预下载的广告：点击后安装已下载好的应用
	 */
	public void setPreDownloadAd(PreDownloadData data) {
		preDownloadAd = data;
		pageLoaded = false;
		webView.loadDataWithBaseURL(null, "<a href=\"jalvatia://predown\"><img src=\"" + data.getRemoteImage()
				+ "\" width=\"100%\"/></a>", "text/html", "utf-8", null);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void loadJavascript(String script) {
		webView.loadUrl(script);
	}

	public void callJavascript(String script) {
		webView.loadUrl(script);
	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	public void showError() {
		loadingView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		loadingView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}

	/**
	 * 以悬浮窗的方式显示在 activity 上
	 * @param scale 占屏幕的比例
	 * @param showLoading 是否显示加载中
	 */
	public void showInActivity(Activity activity, double scale, boolean showLoading) {
		detach();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		panel.setLayoutParams(new FrameLayout.LayoutParams((int) (dm.widthPixels * scale),
				(int) (dm.heightPixels * scale), floatPosition));
		setBackgroundColor(scale < 1 ? 0x80000000 : 0);
		if (orientation == 1) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation == 2) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		activity.addContentView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		onShown(showLoading);
	}

	/**
	 * 显示在调用者的 ViewGroup 里
	 * @param showLoading 是否显示加载中
	 */
	public void showInGroup(ViewGroup group, boolean showLoading) {
		detach();
		panel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		group.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		onShown(showLoading);
	}

	private void onShown(boolean showLoading) {
		loadingView.setVisibility(showLoading ? View.VISIBLE : View.GONE);
		errorView.setVisibility(View.GONE);
		if (displayTime > 0 && countdown == null) {
			countdown = new CountdownTextView(activity);
			countdown.setTime(displayTime);
			countdown.setOnTimeoutListener(this);
			addView(countdown, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			countdown.startTimer();
		}
	}

	private void detach() {
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/** 显示时间到了，关闭插屏 */
	@Override
	public void onTimeout() {
		handler.sendEmptyMessage(AdBase.AD_DISMISS_INTERSTITAL_AD);
	}

	public void close() {
		if (countdown != null) {
			countdown.stopTimer();
			removeView(countdown);
			countdown = null;
		}
		if (orientation != 0) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		detach();
	}

	public void release() {
		close();
		webView.destroy();
	}

	/** 显示秒数，到时自动关闭 */
	public void setDisplayTime(int seconds) {
		displayTime = seconds;
	}

	/** 1：点到广告外面时关闭 */
	public void setCloseMode(int mode) {
		closeMode = mode;
	}

	/** 显示时的横竖屏：1 竖屏，2 横屏，0 不限 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/** 悬浮窗的位置（Gravity） */
	public void setFloatPosition(int position) {
		floatPosition = position;
	}
}
