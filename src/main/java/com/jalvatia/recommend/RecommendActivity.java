/*
 * Hosts the recommendation home screen. onCreate resolves the publisher, placement and version
 * IDs, binds the engine service, registers a package add/remove receiver and fetches the home page
 * through the shared Volley queue. A parsed response fills MainRecommendView, and a failure shows
 * its refresh view, whose callback sends the same request again. Download progress comes from the
 * service as messages to mHanlder through mMessenger, and install changes come to mReceiver; both
 * are passed on to every fragment's view. onDestroy sets mIsClose so that late network callbacks
 * skip their UI work, then tells the service, unbinds, unregisters and cancels the tagged request.
 */
package com.jalvatia.recommend;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.engine.JalvaTiaService;
import com.jalvatia.engine.ServiceConstants;
import com.jalvatia.engine.StateChangeListener;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.gsonobjects.RecommendHomePage;
import com.jalvatia.recommend.request.RecommendHomePageRequest;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendLogic;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.MainRecommendView;
import com.jalvatia.recommend.view.RefreshView.RefreshDataListener;
import com.jalvatia.util.EnvironmentInfo;
import com.jalvatia.util.StatsReporter;
import com.google.gson.Gson;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class RecommendActivity extends FragmentActivity implements
		RefreshDataListener, ErrorListener, Listener<JSONObject>, AdListener, StateChangeListener {

	/**
	 * Loading dialog. showLoadingDialog and closeDialog return the instance to keep, and most call
	 * sites store it back into this field.
	 */
	private ProgressDialog mDialog = null;

	/**
	 * Receives ad lifecycle callbacks. onCreate sets it to this activity, whose callback methods
	 * are empty.
	 */
	private AdListener mListener;

	MainRecommendView mRecommendView;

	/**
	 * Outgoing channel to the bound service. It is null before connection and after disconnect, so
	 * the send in onDestroy checks it first.
	 */
	Messenger mService = null;

	/**
	 * Set in onDestroy. Network callbacks check it to skip view updates once the activity is going
	 * away.
	 */
	private boolean mIsClose = false;

	/**
	 * Session ID from the last home page response. It is static, so it outlives this instance, and
	 * it is read through getSID.
	 */
	private static String sSID = "";

	private String mPublisherID = null;
	
	private String mPlacementID = null;
	
	private String mAppVersion = null;
	
	private StatsReporter mLogUtil;

	/**
	 * Receives replies from the service through mMessenger. Only what == -2 is handled; any other
	 * code is ignored.
	 */
	private Handler mHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// progress update sent by the service
			case -2:
				Bundle bundle = msg.getData();
				// Progress and package name arrive in the message's data bundle under "progress"
				// and "package".
				int progress = bundle.getInt("progress");
				String pkg = bundle.getString("package");
				if (mRecommendView != null
						&& mRecommendView.getFragmentList() != null) {
					for (int i = 0; i < mRecommendView.getFragmentList().size(); i++) {
						CustomFragment fragment = mRecommendView
								.getFragmentList().get(i);
						// Board-template fragments take the board variant of the status update,
						// and all other templates take the plain one.
						if (fragment.getTempleteID() != RecommendUtils.TEMPLETE_BOARD)
							RecommendDownloadViewUtil.notifyStatusChanged(
									getApplicationContext(),
									fragment.getView(), progress, pkg);
						else
							RecommendDownloadViewUtil.notifyBoardStatusChanged(
									getApplicationContext(),
									fragment.getView(), progress, pkg);

						// Also records the progress on the first item with the matching package,
						// so the stored item carries the same value as its view.
						if (fragment.getList() != null
								&& fragment.getList().size() > 0) {
							for (RecommendAppItem item : fragment.getList()) {
								if (item.getPackname().equals(pkg)) {
									item.setProgress(progress);
									break;
								}
							}
						}

					}
				}
				break;
			}
		}
	};

	/**
	 * Handles package install and removal broadcasts. installed is true only for PACKAGE_ADDED, so
	 * a removal passes false.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean installed = false;
			String pkg = null;
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED") || intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
					if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED"))
						installed = true;
					Uri data = ((Intent) intent).getData();
					if (data != null) {
						// For a package URI such as package:com.example.app, the scheme-specific
						// part is the bare package name.
						pkg = data.getSchemeSpecificPart();
					}
				}
				// Every fragment's view receives the change, and board-template fragments take the
				// board variant.
				if (mRecommendView != null) {
					for (int i = 0; i < mRecommendView.getFragmentList().size(); i++) {
						CustomFragment fragment = mRecommendView
								.getFragmentList().get(i);
						if (fragment.getTempleteID() != RecommendUtils.TEMPLETE_BOARD)
							RecommendDownloadViewUtil.notifyStatusChanged(
									context, fragment.getView(), pkg,
									installed);
						else
							RecommendDownloadViewUtil
									.notifyBoardStatusChanged(context,
											fragment.getView(), pkg,
											installed);

					}
				}
			}
		}
	};

	private void registerPackageReceiver() {
		IntentFilter intent= new IntentFilter();
		intent.addAction(Intent.ACTION_PACKAGE_ADDED);
		intent.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, and a filter without this scheme would not
		// match them.
		intent.addDataScheme("package");
		registerReceiver(mReceiver, intent);
	}

	/**
	 * Reply channel handed to the service as replyTo. Its messages are handled by mHanlder on the
	 * thread that created the activity.
	 */
	Messenger mMessenger = new Messenger(mHanlder);

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder iservice) {
			// mService is for sending msg, mMessenger is for receiving msg
			mService = new Messenger(iservice);
			// Registers with the service by sending what 0 with replyTo set, so the service can
			// address messages back to mHanlder.
			Message msg = Message.obtain(null, 0);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the field stops onDestroy from sending to a service that is no longer
			// connected.
			mService = null;
		}
	};

	/**
	 * Fallback used when the intent had no publisher ID: reads it from the application's manifest
	 * meta-data and reads the version name from package info. Any exception, including missing
	 * meta-data, leaves an empty string. It also overwrites mAppVersion, even if the intent
	 * supplied one.
	 */
	private void getAppInfo(Context context) {
		try {
			mPublisherID = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("chukong_publisherid");
		} catch (Exception e) {
			mPublisherID = "";
		}
		try {
			mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			mAppVersion = "";
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme( android.R.style.Theme_NoTitleBar );
        EnvironmentInfo.init(this, "");
		JalvaTiaClient.getInstance(this, new RecommendLogic().getMainHandler()).setListener(this);
		Intent intent = this.getIntent();
		//If these parameters are null, we will get them here
		mPublisherID = intent.getStringExtra("publisherID");
		mPlacementID = intent.getStringExtra("placementID");
		mAppVersion = intent.getStringExtra("appversion");
		// Only the publisher ID triggers the fallback; the placement ID has none and may stay
		// null.
		if (TextUtils.isEmpty(mPublisherID))
			getAppInfo(this);
		// The exception is created and caught at once, so it only prints a stack trace, and setup
		// continues with the empty ID.
		if (TextUtils.isEmpty(mPublisherID)) {
			try {
				throw new PBException(2011, "Context or publisherID is null.");
			} catch (PBException e) {
				e.printStackTrace();
			}
		}
		mRecommendView = new MainRecommendView(this);
		setContentView(mRecommendView);
		this.setAdListener(this);
		// RecommendUtils and StatsReporter get the resolved IDs before any request goes out, since
		// getHomePageRequest runs last.
		RecommendUtils.init(mPublisherID, mAppVersion);
		mLogUtil = StatsReporter.getInstance(getApplicationContext());
		mLogUtil.setParams(mPublisherID, mAppVersion, mPlacementID);
		this.bindService(new Intent(this, JalvaTiaService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		registerPackageReceiver();
		mDialog = RecommendUtils.showLoadingDialog(mDialog, this);
		getHomePageRequest();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Sets mIsClose early so that Volley callbacks still in flight do no UI work once teardown
	 * begins.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mIsClose = true;
		if (mListener != null) {
			mListener.onDismissScreen();
		}
		if (mService != null) {
			// Before unbinding, sends what -1 with replyTo and the service version constant under
			// "client_version".
			Message msg = Message.obtain(null, -1);
			msg.replyTo = mMessenger;	// this is used to receive message;
			//send some params to tell the recieve about this
			Bundle data = new Bundle();
			data.putInt("client_version", ServiceConstants.serviceVersion);
			msg.setData(data);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
		this.unbindService(mConnection);
		if (mReceiver != null) {
			// The field is nulled after unregistering, so the guard prevents a second unregister.
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mLogUtil != null) {
			mLogUtil.shutdown();
		}
		RecommendUtils.closeDialog(mDialog);
		// Cancels by the same tag that getHomePageRequest sets, which drops a pending home page
		// fetch.
		VolleyRequestQueue.getInstance(getApplicationContext()).cancelAll("http://m.appwall.example/api/index/");
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		if (!mIsClose) {
			error.printStackTrace();
			if (mRecommendView != null) {
				mRecommendView.showRefreshView();
				mRecommendView.getRefreshView().updateVisibility(true);
				mRecommendView.getRefreshView().setRefreshDataListener(this);
			}
			if (mLogUtil != null) {
				mLogUtil.reportError(
						RecommendUtils.ERROR_NETWORK_TIMEOUT,
						error.getMessage(),
						RecommendUtils.genRecommendDetailAdInfor("", "", "", ""));
			}
			if (mListener != null) {
				mListener.onFailedToReceiveAd(new PBException(
						RecommendUtils.ERROR_NETWORK_TIMEOUT, "data error"));
			}

		}

	}

	/**
	 * Tags the request with its own URL so onDestroy can cancel it. This activity serves as both
	 * the success and the error listener.
	 */
	private void getHomePageRequest() {
		RecommendHomePageRequest request = new RecommendHomePageRequest();
		Request customRequest = request.genGetRequest("http://m.appwall.example/api/index/", this, this);
		customRequest.setTag("http://m.appwall.example/api/index/");
		VolleyRequestQueue.getInstance(this.getApplicationContext()).add(customRequest);
	}

	@Override
	public void onResponse(JSONObject response) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		if (!mIsClose) {
			try {
				RecommendHomePage page = new Gson().fromJson(response.toString(), RecommendHomePage.class);
				// onReceiveAd fires as soon as parsing succeeds, before the null check on page.
				// onPresentScreen fires only after the view has been initialised.
				if (mListener != null) {
					mListener.onReceiveAd();
				}
				if (page != null) {
					sSID = page.getSID();
					if (mRecommendView != null) {
						mRecommendView.init(page);
						if (mListener != null) {
							mListener.onPresentScreen();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mRecommendView != null) {
					mRecommendView.showRefreshView();
					mRecommendView.getRefreshView().updateVisibility(true);
					mRecommendView.getRefreshView().setRefreshDataListener(this);
				}
				if (mListener != null) {
					mListener.onFailedToReceiveAd(new PBException(
							RecommendUtils.ERROR_DATAERROR,
							"data error"));
				}
				if (mLogUtil != null) {
					mLogUtil.reportError(
							RecommendUtils.ERROR_DATAERROR,
							"data error",
							RecommendUtils.genRecommendDetailAdInfor("", "", "", ""));
				}
			}

		}

	}

	/**
	 * Falls back to a fixed ID when no response has set one, so callers never get null or an empty
	 * string.
	 */
	public static String getSID() {
		return TextUtils.isEmpty(sSID) ? "a6e53d36-a620-4aae-a1c0-644a843af12a" : sSID;
	}

	/**
	 * This method and the listener callbacks after it are empty, so with mListener set to this
	 * activity, the listener calls in this class have no effect.
	 */
	@Override
	public void onReceiveAd() {

	}

	@Override
	public void onFailedToReceiveAd(PBException e) {

	}

	@Override
	public void onPresentScreen() {

	}

	@Override
	public void onDismissScreen() {

	}

	@Override
	public void onFlagStateChanged(boolean state) {

	}

	@Override
	public void onPauseStateChanged(boolean state) {

	}

	@Override
	public void refreshData() {
		mDialog = RecommendUtils.showLoadingDialog(mDialog, this);
		getHomePageRequest();
	}
}
