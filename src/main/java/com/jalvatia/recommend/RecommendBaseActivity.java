package com.jalvatia.recommend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvatia.engine.JalvaTiaService;
import com.jalvatia.engine.ServiceConstants;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.view.RefreshView;
import com.jalvatia.util.StatsReporter;

/**
 * 应用墙二级页面（详情、更多）的基类：
 * 绑定下载服务接收下载进度，监听应用安装/卸载，提供刷新视图和展示/错误日志
 */
public class RecommendBaseActivity extends Activity {

	/** 下载进度更新 */
	public interface DownloadProgressUpdateListener {
		public void updateProgress(String packageName, int progress);
	}

	/** 应用安装状态更新 */
	public interface InstallStatusUpdateListener {
		public void updateAppStatus(String packageName, boolean installed);
	}

	private DownloadProgressUpdateListener mProgressListener;

	private InstallStatusUpdateListener mInstallListener;

	private RefreshView mRefreshView;

	private StatsReporter mLogUtil;

	Messenger mService = null;

	/**
	 * Handler() uses the looper of the thread creating the activity, the main thread, so the
	 * listener runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 服务发来的下载进度
			if (msg.what == -2 && mProgressListener != null) {
				// The keys "package" and "progress" must match those the service puts in its
				// progress message.
				Bundle bundle = msg.getData();
				mProgressListener.updateProgress(bundle.getString("package"), bundle.getInt("progress"));
			}
		}
	};

	/**
	 * Given to the service as replyTo so it can send progress back to mHandler.
	 */
	Messenger mMessenger = new Messenger(mHandler);

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder iservice) {
			mService = new Messenger(iservice);
			// A message with what 0 and replyTo set registers this activity as a client of the
			// service.
			Message msg = Message.obtain(null, 0);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri data = intent.getData();
			// The package name is the scheme-specific part of the package: URI. Any action other
			// than ADDED, i.e. REMOVED here, reports not installed.
			if (mInstallListener != null && data != null) {
				mInstallListener.updateAppStatus(data.getSchemeSpecificPart(),
						Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLogUtil = StatsReporter.getInstance(getApplicationContext());
		mLogUtil.setParams(RecommendUtils.getPublisherID(), RecommendUtils.getAppVersion(), "");
		// BIND_AUTO_CREATE starts the service if needed. Each bind must be matched by the
		// unbindService in onDestroy.
		bindService(new Intent(this, JalvaTiaService.class), mConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: URIs, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A message with what -1 tells the service to drop this client and carries the client
		// version. It is sent only while connected.
		if (mService != null) {
			Message msg = Message.obtain(null, -1);
			msg.replyTo = mMessenger;
			Bundle data = new Bundle();
			data.putInt("client_version", ServiceConstants.serviceVersion);
			msg.setData(data);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// These calls pair with the bind and register in onCreate. Calling either without its pair
		// throws.
		unbindService(mConnection);
		unregisterReceiver(mReceiver);
		if (mLogUtil != null) {
			mLogUtil.shutdown();
		}
	}

	/**
	 * 在内容视图上叠加加载失败时的刷新视图
	 */
	public View initFrameView(Context context, View view) {
		// FrameLayout stacks its children, so the refresh view added second draws above the
		// content.
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frameLayout.addView(view);
		mRefreshView = new RefreshView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRefreshView.setLayoutParams(params);
		frameLayout.addView(mRefreshView);
		return frameLayout;
	}

	/**
	 * Null until initFrameView has run.
	 */
	public RefreshView getRefreshView() {
		return mRefreshView;
	}

	public void setProgressUpdateListener(DownloadProgressUpdateListener listener) {
		mProgressListener = listener;
	}

	public void setInstallStatusUpdateListener(InstallStatusUpdateListener listener) {
		mInstallListener = listener;
	}

	protected void sendPresentLog(int type, String msg) {
		if (mLogUtil != null) {
			mLogUtil.reportDisplayWithPlace(type, msg, "");
		}
	}

	protected void sendDisplayError(int type, String msg) {
		if (mLogUtil != null) {
			mLogUtil.reportError(type, msg, RecommendUtils.genRecommendDetailAdInfor("", "", "", ""));
		}
	}
}
