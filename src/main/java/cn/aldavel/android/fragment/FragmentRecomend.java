/*
 * Shows a recommendation page from a bundled HTML asset in a WebView and fills it with book data
 * by calling the page's JavaScript controlFill function. It also adds a pull-to-refresh header
 * driven by touch events. Data comes from an HTTP GET whose JSON is cached in shared preferences
 * with a server-given start time and lifetime; onPageFinished chooses between that cache and a new
 * request, and request failures fall back to the cache. The touch listener moves the header
 * through the DisplayMode states, entering Refreshing starts the request, and onRefreshFinish
 * resets the header when it ends. Book and special links open native activities, a script bridge
 * hides the loading view or opens an offer wall, and a connectivity receiver refetches when the
 * network returns.
 */
package cn.aldavel.android.fragment;

import android.annotation.SuppressLint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.activities.ActivityBookDetail;
import cn.aldavel.android.activities.ActivityBookSpecial;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.utils.OffersWallUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalvatia.ads.OfferWallAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class FragmentRecomend extends Fragment implements AdListener{
	private WebView wv_recomend;
	private View mView;
	private WebSettings settings;
	private Intent intent;
	private int book_id;
	private Context mContext;
	private HttpUtils httpUtils;
	private RelativeLayout rl_load;
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	private OfferWallAd offerAd;
	private IntentFilter mFilter;
	private String user_id;
	private boolean isRefreshing = false; // 标记当前是否正在刷新
	private boolean load = true; // 第一次进入fragment不进行网络状态判断
	private String recContent = "";
	private String[] urlParts;
	/**
	 * Cleared after the first fill from fresh cache or network, so the set-password broadcast is
	 * sent at most once per fragment instance.
	 */
	private boolean isFrist = true;
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so page time is recorded for each visible period.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The receiver is registered on this application context and unregistered from the same
		// one in onDestroy.
		mContext = activity.getApplicationContext();
		httpUtils = new HttpUtils(5000);
		offerAd = new OfferWallAd(activity);
		// 网络广播过滤器
		mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// 注册网络广播
		mContext.registerReceiver(mReceiver, mFilter);
		sp = mContext.getSharedPreferences("book_setting", Activity.MODE_PRIVATE);
		 // The listener callbacks at the end of the class are empty, so ad events have no effect
		 // here.
		 offerAd.setAdListener(this);
	}
	
	/**
	 * 获取顶部刷新部分各控件
	 */
	private View ic_header;
	private ImageView ivArrow;
	private TextView tvState;
	private int headerViewHeight; // 顶部刷新部分的高度
	private Animation upAnim; // 向上转
	private Animation downAnim; // 向下转
	/**
	 * Must run after mView is inflated; the header is not laid out yet, so it is measured by hand
	 * and hidden by a negative top padding equal to its height, which the touch listener later
	 * shrinks to pull it into view.
	 */
	private void initHeader() {
		ic_header = mView.findViewById(R.id.ic_header);
		ivArrow = (ImageView) mView.findViewById(R.id.iv_listview_header_down_arrow);
		tvState = (TextView) mView.findViewById(R.id.tv_listview_header_state);
		ivArrow.setMinimumWidth(100);
		// 隐藏刷新部分
		measureView(ic_header);
		headerViewHeight = ic_header.getMeasuredHeight();
		ic_header.setPadding(0, -headerViewHeight, 0, 0);
		// 初始化动画
		initAnimation();
	}
	
	/**
	 * 初始化动画效果
	 */
	private void initAnimation() {
		// 向上转
		upAnim = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// The rotations chain: upAnim turns the arrow from 0 to -180 degrees and downAnim from
		// -180 to -360, and fillAfter keeps each end angle so the arrow stays flipped between
		// transitions.
		upAnim.setDuration(500);
		upAnim.setFillAfter(true);
		// 向下转
		downAnim = new RotateAnimation(-180, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		downAnim.setDuration(500);
		downAnim.setFillAfter(true);
	}
	
	/**
	 * 获取刷新部分的宽高
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly; MATCH_PARENT and WRAP_CONTENT are negative,
		// so they fall to UNSPECIFIED and the header reports its natural height.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	/**
	 * 当前刷新状态
	 */
	private DisplayMode currentState = DisplayMode.Pull_Down;
	
	/**
	 * 刷新头显示的状态
	 */
	public static enum DisplayMode {
		Pull_Down, // 下拉刷新
		Release_Refresh, // 松开刷新
		Refreshing; // 正在刷新
	}
	
	/**
	 * 根据列表头部显示的状态对 HeaderView 进行更新
	 */
	private void refreshHeaderViewState() {
		// Called only right after currentState changes, so each animation starts once per
		// transition.
		if (currentState == DisplayMode.Pull_Down) { // 改为下拉刷新状态
			ivArrow.startAnimation(downAnim);
			tvState.setText("下拉刷新");
		} else if (currentState == DisplayMode.Release_Refresh) { // 改为松开刷新状态
			ivArrow.startAnimation(upAnim);
			tvState.setText("松开刷新");
		} else if (currentState == DisplayMode.Refreshing) { // 改为正在刷新状态
			ivArrow.clearAnimation();// 清空动画，才能设置颜色
			ivArrow.setImageResource(R.drawable.rec_load);
			tvState.setText("正在刷新中...");
			// 下拉刷新逻辑的处理
			isRefreshing = true;
			// Entering Refreshing starts the fetch directly; the state stays Refreshing, which
			// blocks further drags, until onRefreshFinish runs from the request callback.
			getRecBookData("http://api.reader.example/bookstore/recIndex/");
			MobclickAgent.onEvent(mContext, "city_pull_down_click");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.webview_recommend, container, false);
		wv_recomend = (WebView) mView.findViewById(R.id.wv_common);
		rl_load = (RelativeLayout) mView.findViewById(R.id.rl_load);
		initHeader();
		// 为wv_recomend加载推荐页面
		initWebView(wv_recomend,"file:///android_asset/version2/html/rec_index.htm");
		
		return mView;
	}
	
	@SuppressLint("JavascriptInterface")
	private void initWebView(final WebView webview,String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true);
		// Cache mode is chosen once at setup: offline, the page is served only from the WebView
		// cache.
		if (NetworkUtils.isNetworkConnected(mContext)) {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
		
		webview.setOnTouchListener(new View.OnTouchListener() {
			private int downY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 判断webView是否在顶部,如果在顶部则允许下拉刷新
				boolean intercept_flag = false;
				// Pull handling applies only while the page is scrolled to its top; elsewhere the
				// listener returns false and the WebView scrolls normally.
				if (webview.getScrollY() == 0) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							downY = (int) event.getY();
							break;
						}
						case MotionEvent.ACTION_UP: {
							downY = -1;
							if (currentState == DisplayMode.Pull_Down) { // 下拉，隐藏刷新布局
								ic_header.setPadding(0, -headerViewHeight, 0, 0);
							} else if (currentState == DisplayMode.Release_Refresh) { // 显示完整刷新布局
								ic_header.setPadding(0, 0, 0, 0);
								currentState = DisplayMode.Refreshing;
								refreshHeaderViewState();
							}
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							if (currentState != DisplayMode.Refreshing) { // 判断当前是否处于正在刷新状态
								int moveY = (int) event.getY();
								int diffY = moveY - downY;
								// Half the drag distance is applied: with a 120 px header,
								// dragging 100 px gives -120+50 = -70 (partly shown, still
								// Pull_Down), and dragging 300 px gives -120+150 = 30, which
								// passes 0 and switches to Release_Refresh.
								int paddingTop = -headerViewHeight + diffY / 2;
								if (paddingTop > -headerViewHeight) { // 说明下拉露出了刷新布局
									if (paddingTop > 0 && currentState == DisplayMode.Pull_Down) {
										currentState = DisplayMode.Release_Refresh;
										refreshHeaderViewState();
									} else if (paddingTop < 0 && currentState == DisplayMode.Release_Refresh) {
										currentState = DisplayMode.Pull_Down;
										refreshHeaderViewState();
									}
									// 刷新布局下拉
									ic_header.setPadding(0, paddingTop, 0, 0);
									// Consuming the move stops the WebView from scrolling while
									// the header is pulled; an upward or zero drag leaves
									// paddingTop at or below the hidden value, and the event
									// passes through.
									intercept_flag = true;
								}
							}
							break;
						}
						default:
							break;
					}
				}
				return intercept_flag;
			}
		});
		
		// Injected into page script as the object named bridge. Its methods are called off the
		// main thread, so each posts its view or activity work to mHandler.
		webview.addJavascriptInterface(new Object() {// 暴露控制接口
			//webview加载完成后隐藏load页面
			public void loadFinish(){
				mHandler.post(new Runnable() {
					public void run() {
						rl_load.setVisibility(View.GONE);
					}
				});
				
			}
			/**
			 * 打开积分墙
			 */
			public void openShowOffers(){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The preference default acts as a no-user marker, so the offer wall opens
						// only once a real user id has been stored.
						user_id = sp.getString("user_id", "tempUserId");
						if(!user_id.equals("tempUserId")){
							OffersWallUtils.startOffersWall(getActivity().getApplicationContext(), user_id, true);
						}
					}
				});
			}
		}, "bridge");
		
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView loading the URL itself. Offline this also
				// happens, with only a toast. Online, URLs that match neither detail pattern
				// return false and load in place.
				boolean flag = true;
				if(NetworkUtils.isNetworkConnected(mContext)){
					if(url!=null&&url.contains("http://api.reader.example/book/detail/?id=")){
						// For a URL ending ?id=42&from=x, the first '&' part split on '=' yields
						// 42; without '&', the whole URL split on '=' yields the text after the
						// last '='.
						urlParts = url.split("&");
						if(urlParts.length>=2){
							//id=42&form_tag=recommend
							String [] spl = urlParts[0].split("=");
							book_id = Integer.parseInt(spl[spl.length-1]);
						}else{
							urlParts = url.split("=");
							book_id = Integer.parseInt(urlParts[urlParts.length-1]);
						}
						intent = new Intent(mContext, ActivityBookDetail.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
						flag = true;
					}else if(url!=null&&url.contains("http://api.reader.example/special/detail/?id=")){
						// Special ids are the text after the last '=' and are passed under the
						// same book_id extra.
						urlParts = url.split("=");
						book_id = Integer.parseInt(urlParts[urlParts.length-1]);
						intent = new Intent(mContext, ActivityBookSpecial.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
						flag = true;
					}
					else {
						flag = false;
					}
				}else{
					Toast.makeText(mContext, R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
				return flag;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The loading overlay shows on each page start and hides on finish, on error, or
				// when the page calls loadFinish.
				rl_load.setVisibility(View.VISIBLE);
			}
			
			private long rectime,reccycle;
			@Override
			public void onPageFinished(WebView view, String url) {
				rl_load.setVisibility(View.GONE);
				if(NetworkUtils.isNetworkConnected(mContext)){
					
						// Start time and lifetime come from the last response's cache object; with
						// nothing stored both default to 0, so the difference is the current time,
						// which exceeds 0 and forces a fetch.
						rectime = sp.getLong("wv_rec_content_cache_start", 0);
						reccycle = sp.getLong("wv_rec_content_lifetime", 0);
						if(System.currentTimeMillis()-rectime>reccycle){
							rl_load.setVisibility(View.VISIBLE);
							getRecBookData("http://api.reader.example/bookstore/recIndex/");
						}else{
							recContent = sp.getString("wv_rec_content", "");
								if(!recContent.equals("")){
									// The cached JSON text is inserted as a literal argument to
									// the page's controlFill function.
									wv_recomend.loadUrl("javascript:controlFill("+recContent+")");
									if(isFrist){
										openSetPwd();
										isFrist = false;
									}
								}
						}
					
				}else{
						// Offline, cached content is shown whatever its age, and no set-password
						// broadcast is sent.
						recContent = sp.getString("wv_rec_content", "");
							if(!recContent.equals("")){
								wv_recomend.loadUrl("javascript:controlFill("+recContent+")");
							}
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				rl_load.setVisibility(View.GONE);
			}
		});
		webview.loadUrl(url);
	}
	
	private void openSetPwd() {
		// Sends a broadcast carrying only an action string, after the first fill of page content.
		intent = new Intent("cn.aldavel.android.showSetPwd");
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 推荐页面数据进行网络请求
	 */
	private void getRecBookData(final String url) {
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				rl_load.setVisibility(View.GONE); // 隐藏提示页面
				// isRefreshing is set only by a pull gesture, so fetches started by the page load
				// or the network receiver skip the header reset and toast.
				if (isRefreshing) {// 下拉刷新成功后的操作
					onRefreshFinish();
					Toast.makeText(mContext, "刷新成功", Toast.LENGTH_SHORT).show();
				}
				try {
					JSONObject object = new JSONObject(response.result);
					// The page is filled before the cache fields are read, so a response without a
					// cache object is still shown but is not saved and does not trigger the
					// set-password broadcast.
					wv_recomend.loadUrl("javascript:controlFill("+object.toString()+")");
					JSONObject cache = object.getJSONObject("cache");
					String timestamp = cache.getString("timestamp");
					String lifetime = cache.getString("lifetime");
					edit = sp.edit();
					edit.putString("wv_rec_content", object.toString());
					edit.putLong("wv_rec_content_cache_start", Long.parseLong(timestamp));
					edit.putLong("wv_rec_content_lifetime", Long.parseLong(lifetime));
					edit.commit();
					if (isFrist) {
						openSetPwd();
						isFrist = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (isRefreshing) {// 下拉刷新失败后的操作
					onRefreshFinish();
					Toast.makeText(mContext, "刷新失败,请稍候重试!",Toast.LENGTH_SHORT).show();
				}
				rl_load.setVisibility(View.GONE);
				// On failure the last cached JSON is shown whatever its age; with none stored, the
				// page is left as it is.
				recContent = sp.getString("wv_rec_content", "");
				if(!recContent.equals("")){
					wv_recomend.loadUrl("javascript:controlFill("+recContent+")");
				}
			}
		});
	}
	
	/**
	 * 刷新结束时更新界面
	 */
	public void onRefreshFinish() {
		// Does nothing unless a pull refresh is active; it hides the header, restores the arrow
		// image that Refreshing replaced, and returns to Pull_Down so dragging works again.
		if (isRefreshing) {
			ic_header.setPadding(0, -headerViewHeight, 0, 0);
			ivArrow.setImageResource(R.drawable.rec_arrow);
			currentState = DisplayMode.Pull_Down;
			isRefreshing = false;
		}
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; it is used only through
	 * post, so handleMessage has nothing to do.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销网络广播
		mContext.unregisterReceiver(mReceiver);
	}
	
	/**
	 * 本频道网络广播
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// CONNECTIVITY_ACTION is sticky, so registering delivers the current state at
				// once; skipping that first delivery avoids a second fetch alongside the initial
				// page load.
				if (load) { // 第一次进入fragment不进行网络状态判断
					load = false;
				} else {
					if (CommonUtils.isNetAvailable(context)) { // 当前有网络连接
						// wv_recomend is null until onCreateView runs, so connectivity changes
						// before the view exists do nothing.
						if (wv_recomend != null) {
							// 刷新页面
							getRecBookData("http://api.reader.example/bookstore/recIndex/");
						}
					}
				}
			}
		}
	};

	@Override
	public void onDismissScreen() {
	}
	@Override
	public void onFailedToReceiveAd(PBException exception) {
	}
	@Override
	public void onPresentScreen() {
	}
	@Override
	public void onReceiveAd() {
	}
}
