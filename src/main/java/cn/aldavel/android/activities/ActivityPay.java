package cn.aldavel.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.alipay.Result;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.utils.PayUtils;
import cn.aldavel.android.view.CustomProgressDialog;

import com.alipay.android.app.sdk.AliPay;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值页：“我的”页面的充值链接打开，网页列出充值项目，选中后生成订单（getOrder），再用支付宝付款（mobilePay）
 */
public class ActivityPay extends BaseActivity implements View.OnClickListener {
	private Context context;
	private WebView wv_pay;
	private RelativeLayout rl_load;
	private ImageView iv_back;
	private SharedPreferences sp;
	private HttpUtils httpUtils;
	private CustomProgressDialog pd;
	private Intent intent;

	private String mac; // mac地址
	private String md5MacSub; // 加密后并且截取后mac地址
	private String username; // 用户名
	private String pwd; // 密码

	private static final int RQF_PAY = 1;

	// 支付宝支付结果
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RQF_PAY) {
				Result result = new Result((String) msg.obj);
				if ("操作成功".equals(result.getResult())) { // 刷新“我的”页面的余额
					intent = new Intent("activity_login_reload");
					sendBroadcast(intent);
				}
			}
		}
	};

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.webview_common);
		context = this;
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		httpUtils = new HttpUtils(10000);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		wv_pay = (WebView) findViewById(R.id.wv_common);
		rl_load = (RelativeLayout) findViewById(R.id.rl_load);
		iv_back = (ImageView) findViewById(R.id.iv_back);
	}

	@Override
	protected void init() {
		super.init();
		mac = CommonUtils.getMacAddress(context);
		String md5Mac = MD5Utils.getMD5Str(mac);
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(md5Mac.length() - 6, md5Mac.length()));
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");
		initWebView(wv_pay, "http://api.bookapp.example/pay/payShow" + getNoRootUrl());
	}

	@Override
	protected void setListener() {
		super.setListener();
		iv_back.setOnClickListener(this);
	}

	// 友盟统计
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

	/**
	 * 用户或非用户需要在连接尾添加的登录参数
	 */
	private String getNoRootUrl() {
		try {
			if (!username.equals("tempUserName") && !pwd.equals("tempPwd")) {
				return "/?username=" + URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
						+ "&password=" + URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
			} else if (!mac.equals("000000000000")) {
				return "/?mark_addr=" + URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", mac))
						+ "&encry_mark=" + URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", md5MacSub));
			} else {
				Toast.makeText(context, "无效的设备地址", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(WebView webview, String url) {
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		webview.addJavascriptInterface(new Object() {

			/**
			 * 选了充值项目，生成订单
			 */
			public void getOrder(final String str) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						int order = Integer.parseInt(str);
						if (order <= 0) {
							return;
						}
						showProgress("正在生成订单,请稍候...");
						String furl = "http://api.bookapp.example/pay/makeOrderNo" + getNoRootUrl() + "&id=" + order;
						httpUtils.send(HttpRequest.HttpMethod.GET, furl, new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> response) {
								hideProgress();
								try {
									JSONObject jsonO = new JSONObject(response.result);
									if (Integer.parseInt(jsonO.getString("status")) == 1) { // 订单生成成功
										Toast.makeText(context, "订单已生成", Toast.LENGTH_SHORT).show();
										mobilePay(jsonO.getString("order_no"), jsonO.getString("total_fee"),
												jsonO.getString("quantity"), jsonO.getString("user_id"));
									} else {
										Toast.makeText(context, jsonO.getString("msg"), Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(context, "订单生成失败,请重试", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								hideProgress();
								Toast.makeText(context, error.getExceptionCode() + msg, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
			}

			/**
			 * 支付宝支付 只有本人（服务器回答的user_id与本机用户相同）才付款
			 */
			public void mobilePay(String OutTradeNo, String total, String number, String user_id) {
				if (sp.getString("user_id", "tempUserId").equals(user_id)) {
					MobclickAgent.onEvent(context, "pay_open_alipay_click");
					final String orderInfo = PayUtils.mobilePay(OutTradeNo, total, number, user_id);
					new Thread() {
						@Override
						public void run() {
							String result = new AliPay(ActivityPay.this, mHandler).pay(orderInfo);
							Message msg = Message.obtain();
							msg.what = RQF_PAY;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					}.start();
				} else {
					Toast.makeText(context, "请重新登录...", Toast.LENGTH_SHORT).show();
				}
			}

			/**
			 * 网页上的返回
			 */
			public void backHome() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}

		}, "bridge");

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				rl_load.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!NetworkUtils.isNetworkConnected(context)) {
					Toast.makeText(context, R.string.network_fail, Toast.LENGTH_SHORT).show();
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				rl_load.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				rl_load.setVisibility(View.GONE);
				Toast.makeText(context, "加载失败,请刷新重试", Toast.LENGTH_SHORT).show();
			}
		});
		webview.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}

	private void showProgress(String text) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new CustomProgressDialog(context, text);
		pd.setCancelable(false);
		pd.show();
	}

	private void hideProgress() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}
}
