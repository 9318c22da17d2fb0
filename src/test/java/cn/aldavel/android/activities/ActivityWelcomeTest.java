package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import cn.aldavel.android.MainActivity;
import cn.aldavel.android.Wait;
import cn.aldavel.android.services.ServiceUserBuy;
import cn.aldavel.android.utils.DES;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityWelcomeTest {

	/**
	 * Every test starts with an empty database and mounted external storage. The second test
	 * unmounts storage itself.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Wait.freshDatabase();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** 首次启动：注册设备、记下账号、解压内置书，3 秒后进引导页；再次启动不再注册和解压，直接进主页面 */
	@Test
	public void firstStartRegistersAndUnzipsOnceThenGuideLaterMain() throws Exception {
		// Registration writes into the "book_setting" preferences in the background, so the test
		// polls until user_id appears.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", 0);
		ActivityWelcome welcome = Robolectric.setupActivity(ActivityWelcome.class);
		Wait.until("registration", () -> sp.contains("user_id"));
		// 记下的账号在书城服务器上登录就是这个用户
		HttpURLConnection connection = (HttpURLConnection) new URL("http://api.bookapp.example/member/center/?username="
				+ URLEncoder.encode(DES.encode("CHANGEME", sp.getString("username", "")), "UTF-8") + "&password="
				+ URLEncoder.encode(DES.encode("CHANGEME", sp.getString("password", "")), "UTF-8")).openConnection();
		// The stored username and password are DES-encoded and then URL-encoded for the login. The
		// id the server returns must equal the stored user_id.
		JSONObject center = new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
		assertEquals(sp.getString("user_id", ""), center.getJSONObject("user").getString("id"));
		assertEquals(ServiceUserBuy.class.getName(), shadowOf(welcome).getNextStartedService().getComponent().getClassName());
		// The first chapter of the built-in book must already be unzipped to external storage.
		File chapter = new File(Environment.getExternalStorageDirectory(), "aldavel/101/10101.txt");
		assertTrue(new String(Files.readAllBytes(chapter.toPath()), "UTF-8").startsWith("阿川拖着行李箱"));

		// The guide opens only after the 3-second delay, so the main looper clock is moved forward
		// by exactly that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ActivityGuide.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// The chapter is deleted so the next start shows whether the book would be unzipped a
		// second time.
		chapter.delete();
		ActivityWelcome again = Robolectric.setupActivity(ActivityWelcome.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(chapter.exists());
		// A second start must not start ServiceUserBuy. It goes to MainActivity instead of the
		// guide.
		assertEquals(null, shadowOf(again).getNextStartedService());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** 没有 SD 卡时首次启动不崩溃，照样 3 秒后进引导页；有了 SD 卡再启动时解压内置书 */
	@Test
	public void firstStartWithoutSdCardOpensTheGuideAndUnzipsLater() throws Exception {
		// With storage unmounted, the first start must still reach the guide on time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ActivityWelcome welcome = Robolectric.setupActivity(ActivityWelcome.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ActivityGuide.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		File chapter = new File(Environment.getExternalStorageDirectory(), "aldavel/101/10101.txt");
		chapter.delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupActivity(ActivityWelcome.class);
		// There is no wait before this check, so the unzip must finish during activity setup.
		assertTrue(chapter.exists());
	}
}
