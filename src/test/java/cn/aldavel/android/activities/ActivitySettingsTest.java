package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.bean.UserBuy;
import cn.aldavel.android.dao.UserBuyDao;
import cn.aldavel.android.services.ServiceUpdateVersion;
import cn.aldavel.android.services.ServiceUserBuy;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

	private Application app;
	private ActivitySettings settings;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Wait.freshDatabase();
		// Mounts external storage so the image cache and APK paths under it can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Logs in as 1001 before the activity is built, because the credentials are appended to
		// links.
		app.getSharedPreferences("book_setting", 0).edit().putString("user_id", "1001").putString("username", "13800000001")
				.putString("password", "123456").commit();
		settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		webView = (WebView) settings.findViewById(R.id.wv_special);
	}

	@After
	public void tearDown() throws Exception {
		// Releases the ad client after each test so it does not carry into later tests.
		Wait.releaseAdClient();
	}

	/** 像设置页的 JS 那样调用桥 */
	private void bridge(String name, String... args) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("bridge");
		// Every public method with this name and argument count is called, and all arguments are
		// strings.
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				method.invoke(bridge, (Object[]) args);
			}
		}
	}

	/** 设置页里的链接：app 拦下后带上鉴权参数载入 */
	private String open(String url) {
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		// Credentials are appended as "/?username=..." directly after the link.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(url + "/?username="));
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	@Test
	public void switchAccountLogsInAnotherUserAndReloadsTheMePage() throws Exception {
		Wait.adService();
		// The login activity holds the Me page WebView. It must exist before the switch so that it
		// receives the reload.
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		final WebView me = (WebView) login.findViewById(R.id.wv_common);

		// 切换账号页的表单：以 app_request=1 提交，结果交给 changeUser
		String page = open("http://api.bookapp.example/account/loginSys");
		// Inserting app_request=1 first makes the server answer in JSON. The test passes that
		// answer to changeUser the way the page's script does.
		JSONObject r = new JSONObject(new String(get(page.replace("/?", "/?app_request=1&") + "&mobile=13800000002&pwd=654321"), "UTF-8"));
		bridge("changeUser", r.getString("status"), r.getString("uid"), r.getString("username"), r.getString("password"), r.getString("msg"));

		// The Me page counts as filled when its loaded URL carries 1002's nickname in JSON.
		Wait.until("Me page filled for 1002", () -> shadowOf(me).getLastLoadedUrl().contains("\"nickname\":\"夜读人\""));
		assertEquals("1002", app.getSharedPreferences("book_setting", 0).getString("user_id", null));
		// A switch starts ServiceUserBuy for the new user.
		assertTrue(shadowOf(app).getAllStartedServices().stream()
				.anyMatch(intent -> new ComponentName(app, ServiceUserBuy.class).equals(intent.getComponent())));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void cleanCacheEmptiesTheImageFolder() throws Exception {
		File img = new File(Environment.getExternalStorageDirectory(), "aldavel/img");
		img.mkdirs();
		Files.write(new File(img, "cover_101").toPath(), new byte[2048]);
		bridge("cleanCache");
		// Cleaning runs asynchronously, so the test waits for the folder to be empty.
		Wait.until("cleaned", () -> img.listFiles().length == 0);
		assertEquals("缓存删除完毕!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionCheckOffersTheNewVersionAndItIsDownloaded() throws Exception {
		bridge("updateVersion");
		Wait.until("update popup", () -> shadowOf(app).getLatestPopupWindow() != null);
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("版本号:1.0.2150", ((TextView) popup.findViewById(R.id.tv_new_version)).getText().toString());
		popup.findViewById(R.id.btn_update).performClick();

		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ServiceUpdateVersion.class.getName(), intent.getComponent().getClassName());
		// Runs the IntentService's work directly on the test thread.
		Robolectric.buildIntentService(ServiceUpdateVersion.class, intent).create().handleIntent();
		// The file name carries the version from the check: aldavel_<version>.apk.
		File apk = new File(Environment.getExternalStorageDirectory(), "aldavel/aldavel_1.0.2150.apk");
		ZipFile zip = new ZipFile(apk); // 替身发的安装包里记着版本说明
		assertTrue(new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes(), "UTF-8").contains("1.0.2150"));
		zip.close();
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		Intent install = shadowOf(app).getNextStartedActivity();
		// The install intent points at that file with the APK MIME type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancellingAutoBuyUpdatesTheLocalPurchase() throws Exception {
		UserBuyDao dao = new UserBuyDao(app);
		UserBuy buy = new UserBuy();
		buy.setUser_id("1001");
		buy.setBook_id(201);
		buy.setPay_detail("20103");
		buy.setAuto_buy(1);
		dao.addBuyData(buy);

		open("http://api.bookapp.example/buybook/cancelAutoBuyChapter");
		settings.findViewById(R.id.btn_finish).performClick();
		// The finish button only asks the page to save. The page's later callback is made by hand
		// just below.
		assertEquals("javascript:saveAutoBuy()", shadowOf(webView).getLastLoadedUrl());
		bridge("autoBuyCancle", "201");
		// -1 once the local auto-buy is off.
		Wait.until("auto-buy cancelled", () -> dao.queryUserAutoBuy(201, "1001") == -1);
	}

	@Test
	public void linkToAnotherHostGetsNoCredentials() throws Exception {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String setings = shadowOf(webView).getLastLoadedUrl();
		// 外站的链接，地址里带着设置页的地址
		String share = "http://www.example.com/share?url=http://api.bookapp.example/member/setings";
		// The settings address sits only in the query. The check must go by host, so no
		// credentials are added.
		assertTrue(client.shouldOverrideUrlLoading(webView, share));
		assertEquals(setings, shadowOf(webView).getLastLoadedUrl()); // 不带鉴权参数、不在带桥的网页里载入外站
		Intent view = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(share), view.getData());
		// Links on the app's own host still get the credentials afterwards.
		open("http://api.bookapp.example/account/bind");
	}

	@Test
	public void pageStartedTwiceLeavesNoTimerRunning() throws Exception {
		Wait.pageStartedTwiceLeavesNoTimer(webView, shadowOf(webView).getLastLoadedUrl());
	}
}
