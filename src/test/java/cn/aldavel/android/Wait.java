package cn.aldavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * 测试辅助：Robolectric 的主线程 Looper 是暂停的，后台线程（HttpUtils、BitmapUtils、app 自己的 Thread）
 * 投递到主线程的回调要靠测试去执行。until 反复执行主线程队列，直到条件成立，最多 10 秒。
 */
public final class Wait {

	private Wait() {
	}

	/** 执行主线程队列直到 condition 成立；超过 10 秒抛 AssertionError（信息里带 what） */
	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 丢掉 DbHelper 里上一个测试留下的 DbUtils，让本测试用自己应用目录下的新数据库（在 @Before 里调用） */
	public static void freshDatabase() {
		try {
			Field instance = cn.aldavel.android.databases.DbHelper.class.getDeclaredField("instance");
			instance.setAccessible(true);
			Object dbUtils = instance.get(null);
			if (dbUtils != null) {
				Field helper = dbUtils.getClass().getDeclaredField("helper");
				helper.setAccessible(true);
				((android.database.sqlite.SQLiteOpenHelper) helper.get(dbUtils)).close();
			}
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
