package cn.aldavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import server.StubServer;

/**
 * 启动命令（README「Start」）：mvn -q test-compile exec:java -Dexec.mainClass=cn.aldavel.android.StartApp
 * <p>
 * 启动本机替身服务（设好代理），在 Robolectric 里打开 manifest 的启动页，让欢迎页的计时走完，跟着应用打开的页面走，
 * 打印应用显示的页面上的文字，并把页面存成 target/screen.png。Robolectric 的应用目录每次都是新的临时目录，
 * 所以应用的状态（shared_prefs、databases、SD 卡上的 aldavel 目录）和书城替身服务的数据在两次运行之间存放在 target/app-state：
 * 第一次运行是首次启动（引导页），之后的运行直接进主页面。删掉 target/app-state（或 mvn clean）就回到首次启动。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartApp {

	private static final File STATE = new File("target/app-state");

	public static void main(String[] args) {
		// Running through JUnitCore lets RobolectricTestRunner set up the Android environment. The
		// exit code is 0 only when the run passes.
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		STATE.mkdirs();
		// Set before StubServer.start so the server reads the saved data.
		System.setProperty("stub.state", new File(STATE, "books.json").getPath()); // 书城替身服务的数据也留到下次
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Wait.adService(); // 设备上广告 SDK 绑定的下载服务

		String[] kept = { "shared_prefs", "databases" };
		for (String dir : kept) {
			// Saved state is copied in before the launch activity starts, so it reads the previous
			// run's data. On a first run nothing exists and nothing is copied.
			copy(new File(STATE, dir), new File(app.getDataDir(), dir));
		}
		copy(new File(STATE, "sdcard/aldavel"), new File(Environment.getExternalStorageDirectory(), "aldavel"));

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = start(intent);
		run(3000); // 欢迎页的 3 秒
		// Follow each finishing activity to the one it started, giving every new page 2 seconds.
		while (activity.isFinishing()) {
			intent = shadowOf(activity).getNextStartedActivity();
			activity = start(intent);
			run(2000);
		}
		if (activity.getClass().getSimpleName().equals("ActivityGuide")) {
			// 引导页在后台导入内置书的章节目录
			while (!app.getSharedPreferences("book_setting", 0).getBoolean("chapter_ready", false)) {
				run(100);
			}
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getName());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("png: target/screen.png");

		Wait.freshDatabase(); // 关闭数据库再保存
		for (String dir : kept) {
			copy(new File(app.getDataDir(), dir), new File(STATE, dir));
		}
		copy(new File(Environment.getExternalStorageDirectory(), "aldavel"), new File(STATE, "sdcard/aldavel"));
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The launch intent names its component, so getComponent() is set here.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 主线程照常运行 ms 毫秒（后台线程的回调、计时器） */
	private static void run(long ms) throws InterruptedException {
		// The loop works in 50 ms steps: 3000 ms gives 60 steps, and 120 ms rounds up to 3 steps
		// (150 ms). The main looper clock advances while background threads get real time.
		for (long i = 0; i < ms; i += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** 页面上显示着的文字（网页显示它的地址） */
	private static void print(View view) {
		// Hidden views and their children are skipped. Only ViewGroups that are neither TextView
		// nor WebView are walked into.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println("  [web] " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void copy(File from, File to) throws IOException {
		// A missing source does nothing. Files present only at the destination are kept, not
		// deleted.
		if (from.isDirectory()) {
			to.mkdirs();
			for (File file : from.listFiles()) {
				copy(file, new File(to, file.getName()));
			}
		} else if (from.exists()) {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
