/*
 * Looks up the newest app version for the version passed in the "version" extra and fills the
 * version, size and description views from the server's JSON reply. The update button hands the
 * version and file name to ServiceUpdateVersion and closes the screen. A second path,
 * checkNewVersion, fetches an XML description over HttpURLConnection on a worker thread, parses it
 * with UpdateInfoParser into updateInfo, and reports the outcome to the main-thread handler
 * through the four message codes. Two helpers read the installed version name and code from the
 * PackageManager.
 */
package cn.aldavel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.UpdateInfo;
import cn.aldavel.android.services.ServiceUpdateVersion;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.utils.UpdateInfoParser;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ActivityUpdateVersion extends BaseActivity implements
		View.OnClickListener {
	
	private Button btn_update;
	private TextView tv_new_version;
	private TextView tv_new_version_size;
	private TextView tv_new_version_description;
	private Button btn_back;
	private HttpUtils httpUtils;
	private String newVersion;
	private String downLoadFileName;
	private Context context;
	/**
	 * msg.what codes set by checkNewVersion and matched in handler.
	 */
	protected static final int URL_ERROR = 1;
	protected static final int NETWORK_ERROR = 2;
	protected static final int XML_PARSE_ERROR = 3;
	protected static final int PARSE_SUCCESS = 4;
	private Intent intent;
	private UpdateInfo updateInfo;
	private String oldVersion;
	/**
	 * Two-decimal pattern: 1.5 formats as "1.50" and 3 as "3.00".
	 */
	DecimalFormat df = new DecimalFormat("#0.00");
	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		context = this;
		setContentView(R.layout.activity_update_version);
		httpUtils = new HttpUtils();
		// May be null when the extra is missing; init then makes no request.
		oldVersion = getIntent().getStringExtra("version");
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		btn_update = (Button) findViewById(R.id.btn_update);
		btn_back = (Button) findViewById(R.id.btn_back);
		tv_new_version = (TextView) findViewById(R.id.tv_new_version);
		tv_new_version_size = (TextView) findViewById(R.id.tv_new_version_size);
		tv_new_version_description = (TextView) findViewById(R.id.tv_new_version_description);
		
	}

	@Override
	protected void setListener() {
		super.setListener();
		btn_update.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	@Override
	protected void init() {
		super.init();
		// Without a current version no request is sent, newVersion stays null, and the update
		// button does nothing.
		if (oldVersion != null && !oldVersion.equals("")) {
			getNewVersionData("http://api.aldavel.cn/version/queryLastVersion/?version=" + oldVersion);
		}
	}
	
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

	private void getNewVersionData(String url) {
		httpUtils.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject jsonObject;
						try {
							// Each key is read with getString, which throws if the key is missing.
							// If "file_name" is missing, newVersion is already set but
							// downLoadFileName stays null, so the update button still does nothing
							// and the views are not updated.
							jsonObject = new JSONObject(responseInfo.result);
							newVersion = jsonObject.getString("version");
							downLoadFileName = jsonObject.getString("file_name");
							String apk_size = jsonObject.getString("apk_size");
							String title = jsonObject.getString("title");
							String description = jsonObject.getString("description");
							tv_new_version.setText("版本号:" + newVersion);
							tv_new_version_size.setText("大小:" + apk_size);
							// The description is rendered as HTML markup.
							tv_new_version_description.setText(Html.fromHtml(description));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A toast appears only when the device is offline; other request failures
						// show nothing.
						if (!NetworkUtils.isNetworkConnected(context)) {
							Toast.makeText(context, "网络连接不给力,请重试...",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update:
			// Both values come only from a successful reply, so before one arrives the button has
			// no effect.
			if (newVersion != null && !newVersion.equals("")
					&& downLoadFileName != null && !downLoadFileName.equals("")) {
				
				intent = new Intent(context, ServiceUpdateVersion.class);
				intent.putExtra("newVersion", newVersion);
				intent.putExtra("downLoadFileName", downLoadFileName);
				startService(intent);
				// The download continues in ServiceUpdateVersion after this screen closes.
				finish();
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void checkNewVersion(final String serverurl) {
		new Thread() {
			public void run() {
				// what starts at 0, so a reply other than 200 reaches the handler's default branch
				// and shows nothing.
				Message msg = Message.obtain();
				
				try {
					URL url = new URL(serverurl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					// Sets only a 5000 ms connect timeout; no read timeout is set.
					conn.setConnectTimeout(5000);
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						// 服务端需要返回一个xml文件，所以需要拿到数据流
						InputStream is = conn.getInputStream();
						updateInfo = UpdateInfoParser.getUpdateInfo(is);
						msg.what = PARSE_SUCCESS;
					}
				} catch (MalformedURLException e) {
					msg.what = URL_ERROR;
					e.printStackTrace();
				} catch (IOException e) {
					msg.what = NETWORK_ERROR;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					msg.what = XML_PARSE_ERROR;
					e.printStackTrace();
				} finally {
					// The finally block sends exactly one message per run, whatever the outcome.
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Runs on the main thread; updateInfo is written by the worker before the message is sent, so
	 * it is set when PARSE_SUCCESS arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PARSE_SUCCESS:
				Log.e("SUEECSS", updateInfo.toString());
				break;
			case URL_ERROR:
				Toast.makeText(context, "URL错误.", Toast.LENGTH_LONG).show();
				break;
			case XML_PARSE_ERROR:
				Toast.makeText(getApplicationContext(), "解析xml文件失败",
						Toast.LENGTH_LONG).show();
				break;
			case NETWORK_ERROR:
				Toast.makeText(context, "网络连接错误.请检查网络", Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		};
	};
	
	
	private String getAppVersion() {
		PackageManager pm = getPackageManager();
		// Stays empty if the package lookup fails.
		String versionName = "";
		try {
			PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}


	/**
	 * @return 返回版本号
	 */
	private int getAppVersionCode() {
		PackageManager pm = getPackageManager();
		// Falls back to 0 if the package lookup fails.
		int versionCode = 0;
		try {
			PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	


}
