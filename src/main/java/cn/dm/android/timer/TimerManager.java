package cn.dm.android.timer;

import android.content.Context;

import cn.dm.android.data.DataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 计时管理：记录自动打开的任务应用从何时开始使用，每分钟上报一次已使用的分钟数
 */
public final class TimerManager {

	private static final long MINUTE = 60 * 1000;

	private static TimerManager instance;

	private Context mContext;

	private Map<String, Long> timings = new HashMap<String, Long>();

	private Timer timer;

	private TimerManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized TimerManager getInstance(Context context) {
		if (instance == null) {
			instance = new TimerManager(context);
		}
		return instance;
	}

	public final synchronized void start() {
		if (timer != null) {
			return;
		}
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				report();
			}
		}, MINUTE, MINUTE);
	}

	/**
	 * 开始为这个包名计时
	 */
	public final synchronized void startTiming(String packageName) {
		timings.put(packageName, System.currentTimeMillis());
	}

	private synchronized void report() {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Long> e : timings.entrySet()) {
			DataManager.getInstance(mContext).report("use_time", e.getKey() + "," + (now - e.getValue()) / MINUTE);
		}
	}
}
