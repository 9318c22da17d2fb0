package cn.aldavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.engine.JalvaTiaService;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * 测试辅助：Robolectric 的主线程 Looper 是暂停的，后台线程（HttpUtils、BitmapUtils、app 自己的 Thread）
 * 投递到主线程的回调要靠测试去执行。until 反复执行主线程队列，直到条件成立，最多 10 秒。
 */
public final class Wait {

	private Wait() {
	}

	/** 执行主线程队列直到 condition 成立；超过 10 秒抛 AssertionError（信息里带 what） */
	public static void until(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time and is checked only after one drain and one test of the
		// condition, so a condition that is already true returns even after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs everything already posted to the paused main looper. This makes work posted by
			// background threads visible. A condition that is always true uses this to drain the
			// queue exactly once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The short sleep lets background threads post more work instead of spinning.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 网页载完之前又开始一次（重定向），再载完：载入超时的计时器都已停下，没有留下新的 Timer 线程 */
	public static void pageStartedTwiceLeavesNoTimer(WebView webView, String url) {
		// Snapshot taken before the page events, so Timer threads already running are not counted.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		// Only Timer threads created since the snapshot must end. An older live "Timer-" thread
		// does not fail the wait.
		until("timers stopped", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && t.isAlive() && !before.contains(t)));
	}

	/** 丢掉 DbHelper 里上一个测试留下的 DbUtils，让本测试用自己应用目录下的新数据库（在 @Before 里调用） */
	public static void freshDatabase() {
		try {
			Field instance = cn.aldavel.android.databases.DbHelper.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// Null when no earlier test opened the database. In that case only the field is reset.
			Object dbUtils = instance.get(null);
			if (dbUtils != null) {
				// The previous helper is closed before the singleton is dropped, so its database
				// is not left open.
				Field helper = dbUtils.getClass().getDeclaredField("helper");
				helper.setAccessible(true);
				((android.database.sqlite.SQLiteOpenHelper) helper.get(dbUtils)).close();
			}
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * 广告 SDK 绑定下载服务时：Robolectric 不会为 bindService 建立服务，像系统那样建好 JalvaTiaService，把它的 binder 交给绑定者。
	 * 先丢掉上一个测试留下的下载客户端单例，本测试的客户端才会绑定到这个服务（在 @Before 里调用）
	 */
	public static void adService() {
		// Released first, so the new client binds to this test's service and not to the previous
		// test's binder.
		releaseAdClient();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JalvaTiaService.class),
				Robolectric.setupService(JalvaTiaService.class).onBind(new Intent("com.jalvatia.service")));
	}

	/** 广告 SDK 的下载客户端是进程里的单例：不把绑着本测试那个服务的它留给后面的测试（在 @After 里调用） */
	public static void releaseAdClient() {
		try {
			for (String name : new String[] { "instance", "serviceMessenger" }) {
				Field field = JalvaTiaClient.class.getDeclaredField(name);
				field.setAccessible(true);
				// Both static fields must exist on the client. A missing one fails the test with
				// AssertionError.
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
