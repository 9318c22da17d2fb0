/*
 * Runs the splash screen: loadViewLayout sets up MobclickAgent analytics, may wipe the
 * "book_setting" preferences once, starts a background cleanup, and, when no user is stored, asks
 * the server for a user record keyed by the device MAC. init then unpacks books.zip to external
 * storage once and holds the splash for at least three seconds before opening MainActivity or
 * ActivityGuide. The SharedPreferences field sp is shared by every step, and init reads it, so it
 * depends on loadViewLayout having assigned it. The time field carries the unzip duration from
 * unZip into init's delay.
 */
package cn.aldavel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.aldavel.android.MainActivity;
import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.BookMarkDao;
import cn.aldavel.android.dao.ChapterBeanDao;
import cn.aldavel.android.services.ServiceUserBuy;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.FileUtil;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.utils.UnZipUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWelcome extends BaseActivity {
	protected static final String TAG = "ActivityWelcome";

	/**
	 * Milliseconds: unZip stores how long unpacking took, and init turns that into the remaining
	 * splash delay.
	 */
	private long time = 0;
	
	private String user_id;
	private String mac;
	private String md5Mac;
	private String md5MacSub;
	private String url;
	private HttpUtils httpUtils;
	private Context context;
	
	private SharedPreferences sp;
	
	
	private Intent intent;
	
	
	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		context = ActivityWelcome.this;
		setContentView(R.layout.activity_splash);
		// 友盟统计设置   
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(false);

		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		//应用版本不是1.0.2140时，首次运行清空设置
		if(!getAppVersion().equals("1.0.2140")){
			if(sp.getBoolean("clear", true))
				initSharedPreferences();
		}
		
		// "delete256" becomes false only after the cleanup thread has actually deleted the book
		// row, so the cleanup is retried on each launch until it succeeds.
		if(sp.getBoolean("delete256", true))
			deleteBook256();

		// 5000 is passed as the timeout in milliseconds.
		httpUtils = new HttpUtils(5000);

		mac = CommonUtils.getMacAddress(context);	//地址
		md5Mac = MD5Utils.getMD5Str(mac);	//地址加密
		// Takes the MD5 of the last six hex characters of the MAC's MD5 and sends it as encry_mark
		// next to the encoded MAC.
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(md5Mac.length()-6, md5Mac.length()));
		
		user_id = sp.getString("user_id", "tempUserId");
		// "tempUserId" is the default when nothing is stored, so only a device without a saved
		// user contacts the server. An all-zero MAC is refused with a toast and no request is
		// sent.
		if(user_id.equals("tempUserId")){
			if (mac.equals("000000000000")) {
				Toast.makeText(context, "无效的设备地址", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Both values are DES-encoded with the same key and then URL-encoded, and the
					// channel comes from the UMENG_CHANNEL entry. Any exception while building the
					// URL skips the request.
					url = "http://api.bookapp.example/member/getUser/?mark_addr="
							+ URLEncoder.encode(DES.encode("CHANGEME",mac))
							+ "&encry_mark="
							+ URLEncoder.encode(DES.encode("CHANGEME",md5MacSub))
							+ "&channel="
							+ FileUtil.getChannelCode(context, "UMENG_CHANNEL");
					
					getUserIdFromNet(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
		}	
	}

	private void initSharedPreferences() {
		sp.edit().clear().commit();
		sp.edit().putBoolean("clear", false).commit();
	}
	
	private void getUserIdFromNet(String url) {
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			// Failures are ignored, so user_id stays "tempUserId" and the lookup repeats on the
			// next launch.
			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// If id, mobile or password is missing, a JSONException is thrown before any
				// write, so none of the three values is stored and ServiceUserBuy is not started.
				try {
					JSONObject object = new JSONObject(response.result);
					String uid = object.getString("id");
					
					String mobile = object.getString("mobile");
					String password = object.getString("password");
					
					sp.edit().putString("user_id", uid).commit();
					sp.edit().putString("username", mobile).commit();
					sp.edit().putString("password", password).commit();
					
					// 启动用户购买信息离线数据服务
					intent = new Intent(context, ServiceUserBuy.class);
					startService(intent);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns an empty string if the package lookup fails, and loadViewLayout treats that as a
	 * different version.
	 */
	private String getAppVersion() {
		String appVersion = "";
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(),
					0);
			appVersion = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(this);
	}

	/**
	 * 将assets目录下的压缩文件解压到SD卡
	 * 
	 * @param filename
	 *            压缩包的名称
	 */

	private void unZip(String filename) {
		// Unpacks only once: "isUnZip" is set true only after UnZipUtils succeeds. With no mounted
		// storage, or on an IOException, it stays false and the next launch tries again.
		long start = System.currentTimeMillis();
		if (!sp.getBoolean("isUnZip", false) && getSDPath() != null) { // 没有sd卡时不解压,下次启动再解压
			String targetPath = getSDPath() + File.separatorChar + "aldavel";
			try {
				UnZipUtils.unZip(context, filename, targetPath);
				sp.edit().putBoolean("isUnZip", true).commit();
				time = System.currentTimeMillis() - start;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Whether or not anything was unpacked, time ends up as the time elapsed since start.
		time = System.currentTimeMillis() - start;
	}

	@Override
	protected void init() {
		super.init();
		// 解压书籍
		unZip("books.zip");
		

		// 判断是否解压了三千多毫秒
		if (time <= 3000) {
			time = 3000 - time;
		} else {
			time = 0;
		}
		// 补足3秒后页面显示
		new Handler() {
			/**
			 * 接收消息 handleMessage 延迟结束后得到通知
			 */
			public void handleMessage(Message msg) {
				 
				// "frist_start" is false only on the first launch, which marks it true and shows
				// ActivityGuide; every later launch goes to MainActivity. The splash finishes in
				// both cases.
				if (sp.getBoolean("frist_start", false)) {// 不是第一次启动
					// 创建意图
					Intent intent = new Intent(ActivityWelcome.this,
							MainActivity.class);
					// 激活Activity
					startActivity(intent);

					finish();
				} else {// 是第一次启动
					sp.edit().putBoolean("frist_start", true).commit();
					startActivity(new Intent(ActivityWelcome.this,
							ActivityGuide.class));
					finish();
				}
			}
		}.sendEmptyMessageDelayed(0, time);
	}

	/**
	 * 取得Sdcard路径
	 * 
	 * @return sdcard路径,没有sd卡时为null
	 */

	public String getSDPath() {
		File sdDir = null;
		// Returns null unless the external storage state is MEDIA_MOUNTED.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取根目录
		}
		return sdDir == null ? null : sdDir.toString();

	}

	private void deleteBook256() {
		// The DAO work runs off the UI thread. Marks, chapters, cached files and the preference
		// flag are removed only when deleteOneBook reports that a row was deleted.
		new Thread(){
			public void run() {
				BookBeanDao bookDao = new BookBeanDao(context);
				BookMarkDao markDao = new BookMarkDao(context);
				ChapterBeanDao chapterDao = new ChapterBeanDao(context);
				boolean deleted = bookDao.deleteOneBook(256);
				if(deleted){
					markDao.deleteMarkById(256);
					chapterDao.deleteChaptersById(256);
					initDeletePreferences();
					//删除缓存
					FileUtil.deltetCacheBook("256", context);
				}
			};
		}.start();
	}

	private void initDeletePreferences() {
		sp.edit().putBoolean("delete256", false).commit();
	}

}
