/*
 * Controls an offer-wall page: it shows it in an activity or a view group, decides whether to
 * reuse the last load or request again, and reports display, click and error events through
 * mLogUtil. Both show methods check the network first, then a stored error, then the cache window.
 * A reload sets mIsRealTime so that onPageFinished calls showAd once the page arrives, and
 * onRequestReturnError stores the error that the next show call retries on. Points totals and
 * single tasks are fetched on new threads; a task response is posted to mHandler as
 * AD_RETURN_MORE.
 */
package com.jalvatia.v4.adcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jalvatia.ads.AdMarker;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.PointsChangeListener;
import com.jalvatia.listener.QueryPointsListener;
import com.jalvatia.response.AdResponse;
import com.jalvatia.response.TaskInfo;
import com.jalvatia.response.TaskListResponse;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.v4.http.PunchHttpClient;
import com.jalvatia.v4.params.RequestBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferWallController extends AdBase {
	static final String logTag = OfferWallController.class.getName();
	private String pageUrl = null;
	/**
	 * Set by a failed request or a disconnected network; while non-null, the next show call
	 * handles it and reloads instead of using the cache. Cleared by onRequestReturnSuccess and
	 * destroy.
	 */
	private PBException lastError = null;
	PointsChangeListener pointsChangeListener = null;
	/**
	 * Last content identifier given to showAd; a reload finishing in onPageFinished shows it
	 * again, and task display reports use it as the place.
	 */
	String adContent = null;
	private String userId = null;
	private boolean dismissed = false;

	/**
	 * Cache window in seconds, where 0 turns reuse off. With 3600 and a load 10 minutes ago,
	 * 600000 ms < 3600000 ms, so the existing page is shown.
	 */
	private long cacheSeconds = 3600;
	/**
	 * Set in loadAdWithWebview; starting at 0 puts the first show call outside any cache window.
	 */
	private long lastLoadTime = 0;

	public OfferWallController(AdMarker mark, Activity activity) {

		super(mark, activity, null, null);
	}

	private void handleError(PBException error) {

		int errorCode = error.getErrorCode();
		// Code 2000, the code this class gives a disconnected network, only increments
		// mNoNetWorkTimes; every other code is reported through logError.
		switch (errorCode) {
		case 2000:
			mNoNetWorkTimes++;
			break;
		default:
			logError(error);
		}
	}

	private void queryPoints(QueryPointsListener listener) {
		// Each call starts a new thread, and the listener is called on that thread.
		new Thread(new PointsQueryRunnable(this, listener)).start();
	}

	/**
	 * Returns the "ad" string of the first "datas" element when "result" is true, "" when that
	 * element has no "ad", and null for result false, unparseable JSON or an empty array, whose
	 * get(0) throws JSONException.
	 */
	private String extractAd(String jsonContent) {
		String content = null;
		try {
			JSONObject json = new JSONObject(jsonContent);
			boolean result = json.optBoolean("result", false);
			if (result) {
				JSONArray datas = json.optJSONArray("datas");
				JSONObject obj = (JSONObject) datas.get(0);
				content = obj.optString("ad", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}

	private void logError(PBException error) {
		int errorCode = error.getErrorCode();
		String errorMsg = error.getErrorMsg();
		String requestInfo = "adtype=" + getAdType();
		mLogUtil.reportError(errorCode, errorMsg, requestInfo);
	}

	/**
	 * Gives "err" (0 when absent) only for result false; a successful or unparseable response
	 * yields -1. For {"result":false,"err":2001} it returns 2001.
	 */
	final int parseErrorCode(String jsonContent) {
		int errorCode = -1;
		try {
			JSONObject json = new JSONObject(jsonContent);
			boolean result = json.optBoolean("result", false);
			if (!result) {
				errorCode = json.optInt("err");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorCode;
	}

	private void notifyPoints() {
		queryPoints(new PointsForwardListener(this));
	}

	private void logLoad() {
		mLogUtil.reportDisplay(getAdType());
	}

	@Override
	protected int getAdType() {
		return RequestBase.ADTYPE_OFFERWALL;
	}

	/**
	 * 
	 * 请参考 AdBase.onPageFinished,作用一样。
	 * 
	 * @param url
	 *            页面的url
	 * @return void
	 */
	/** {@inheritDoc} */
	@Override
	protected void onPageFinished(String url) {

		mHandler.sendEmptyMessage(AD_ON_RECEIVED);
		pageUrl = url;
		mIsReady = true;
		// mIsRealTime is true only after a show call started a reload, so showAd runs here for a
		// page already on screen, and clearing it limits that to once.
		if (mIsRealTime) {
			mIsRealTime = false;
			showAd(adContent);
		}
		mLogUtil.reportDisplayDuration(pageUrl, System.currentTimeMillis() - mLoadStartTime, getAdType());

		if (mView != null) {
			mView.hideLoading();
		}
	}

	private void showAd(String adContent) {
		mHandler.sendEmptyMessage(AD_ON_PRESENT);
		// onClick reports the elapsed time from this mark.
		mShowStartTime = System.currentTimeMillis();
		this.adContent = adContent;
		// Points are queried on each display only when a listener is registered.
		if (pointsChangeListener != null) {
			notifyPoints();
		}

		mLogUtil.reportDisplayWithPlace(getAdType(), pageUrl, adContent);
	}

	/** {@inheritDoc} */
	@Override
	protected void onClick(String onClick, String src) {

		if (!TextUtils.isEmpty(userId)) {
			// With onClick "a?x=1" and userId "u7" the reported string is "a?x=1&usr=u7".
			onClick += "&usr=" + userId;
		}
		mLogUtil.reportClick(System.currentTimeMillis() - mShowStartTime, onClick, src);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadAdWithWebview(AdResponse adResult) {

		if (mActivity != null) {
			if (mView == null) {
				mView = new AdView(mActivity, 8, mHandler);
			}
			mView.loadResponse(adResult);

			// A negative interval falls back to 3600 seconds; 0 is kept and disables caching.
			if (adResult.getPreloadInterval() >= 0) {
				cacheSeconds = adResult.getPreloadInterval();
			} else {
				cacheSeconds = 60 * 60;
			}
			lastLoadTime = System.currentTimeMillis();
		}

	}

	/** {@inheritDoc} */
	@Override
	public void onRequestReturnSuccess() {

		lastError = null;
	}

	/** {@inheritDoc} */
	@Override
	public void onRequestReturnError(PBException error) {

		// mIsReady is set even on failure, and mIsRealTime is cleared so a later page finish does
		// not call showAd; the stored error makes the next show call retry.
		mIsReady = true;
		lastError = error;
		mIsRealTime = false;
		if (mView != null) {
			mView.showError();
		}
	}

	/**
	 * 
	 * @param activity
	 *            由appli中传入的activity
	 * @param percent
	 *            offerwall占屏幕的大小百分比
	 * @param contentId
	 *            展示时记录的内容标识
	 * @return void
	 * @see #setPointsChangeListener(PointsChangeListener)
	 * @see #dismiss()
	 * @exception PBException
	 *                传入的参数有误
	 */
	public void showInActivity(Activity activity, double percent, String contentId) throws PBException {

		// A null activity returns silently; the percent check comes before any state change, so
		// 0.4 or 1.2 throws PBException 2007 with nothing altered.
		if (activity == null) {
			return;
		}
		if (percent < 0.5 || percent > 1) {
			throw new PBException(2007,
					"Parameter \"scale\" is out of bound ,must between 0.5 ~ 1.0");
		}
		mActivity = activity;
		// While a refresh is still running the load is logged and a view made ready for the steps
		// below.
		if (!isReady()) {
			if (mIsRefreshing) {
				logLoad();
				if (mView == null) {
					mView = new AdView(mActivity, 8, mHandler);
				}
			}
		}

		// When disconnected the view is shown without loading (false) in its error state, and
		// lastError is kept so the next call retries.
		if (!StorageUtil.isNetworkConnected(mActivity)) {
			lastError = new PBException(2000, "Network is not connected 。");
			logError(lastError);
			if (mView == null) {
				mView = new AdView(mActivity, 8, mHandler);
			}
			mView.showInActivity(mActivity, percent, false);
			mView.showError();
			return;
		}
		// A stored error is handled, then a new request starts and the view shows its loading
		// state (true); mIsRealTime makes onPageFinished present the result.
		if (lastError != null) {
			handleError(lastError);
			mIsReady = false;
			loadAd(mAdRequest);
			mIsRealTime = true;
			if (mView == null) {
				mView = new AdView(mActivity, 8, mHandler);

			}
			mView.showInActivity(mActivity, percent, true);
			return;

		}
		// This branch needs mView from an earlier load; showAd runs at once with the caller's
		// contentId.
		if (cacheSeconds != 0 && System.currentTimeMillis() - lastLoadTime < cacheSeconds * 1000) {
			mView.showInActivity(mActivity, percent, false);
			showAd(contentId);
		} else {
			// Outside the window a new AdView replaces the old one, shown loading, and loadAd runs
			// with mIsRealTime set.
			mIsReady = false;
			mIsRefreshing = false;
			mView = new AdView(mActivity, 8, mHandler);
			mView.showInActivity(mActivity, percent, true);

			mIsRealTime = true;
			loadAd(mAdRequest);
		}
	}

	public void showInGroup(ViewGroup group, String contentId) throws PBException {

		// Same order as showInActivity, but with no size check, the network test skipped when
		// mActivity is null, and the view already shown loading in the refreshing branch.
		if (!isReady()) {
			if (mIsRefreshing) {
				logLoad();
				if (mView == null) {
					mView = new AdView(mActivity, 8, mHandler);
				}
				mView.showInGroup(group, true);
			}
		}
		if (null != mActivity && !StorageUtil.isNetworkConnected(mActivity)) {
			lastError = new PBException(2000, "Network is not connected 。");
			logError(lastError);
			if (mView == null) {
				mView = new AdView(mActivity, 8, mHandler);
			}
			mView.showInGroup(group, false);
			mView.showError();
			return;
		}
		if (lastError != null) {
			handleError(lastError);
			mIsReady = false;
			loadAd(mAdRequest);
			mIsRealTime = true;
			if (mView == null) {
				mView = new AdView(mActivity, 8, mHandler);

			}
			mView.showInGroup(group, true);
			return;
		}
		if (cacheSeconds != 0 && System.currentTimeMillis() - lastLoadTime < cacheSeconds * 1000) {
			mView.showInGroup(group, false);
			showAd(contentId);
		} else {
			mIsReady = false;
			mIsRefreshing = false;
			mView = new AdView(mActivity, 8, mHandler);
			mView.showInGroup(group, true);
			mIsRealTime = true;
			loadAd(mAdRequest);
		}
	}

	/**
	 * 
	 * 用来监听OfferWall中积分的变化和返回的。
	 * 
	 * @param listener
	 *            触发的响应逻辑
	 * @return void
	 * @see #showInActivity(Activity, double, String)
	 * @see #showInGroup(ViewGroup, String)
	 * @see #queryTotalCoins()
	 */
	public void setPointsChangeListener(PointsChangeListener listener) {

		this.pointsChangeListener = listener;
	}

	/**
	 * 
	 * 设置用户的标识，如果设置上，则在点完后返回时会带上该id
	 * 
	 * @param id
	 *            用户的标识
	 * @return void
	 */
	public void setUserId(String id) {

		this.userId = id;
	}

	/**
	 * 
	 * 请求OfferWall的任务使得任务准备就绪。
	 * 
	 * @param parmars
	 *            传入的参数
	 * @param callbackName
	 *            参数回调函数的名称
	 * @return void
	 */
	public void requestTask(String parmars, String callbackName, com.jalvatia.listener.TaskListener listener) {
		// A fresh request is built each call; parmars is appended to its URL on the worker thread.
		AdRequest request = new AdRequest();
		request.setAdType(RequestBase.ADTYPE_OFFERWALL_TASK);
		request.setPublisherID(getPublisherID());
		request.setAppVersion(getAppVersion());
		request.setEventType(RequestBase.EVENT_TYPE_REQUEST);
		new Thread(new TaskQueryRunnable(this, request, parmars, listener, callbackName)).start();
	}

	/**
	 * 
	 * 查询任务积分的总和，失败时返回0
	 * 
	 * @return double
	 */
	public double queryTotalCoins() {
		// Blocks on a network GET, so callers run it off the UI thread as PointsQueryRunnable
		// does. It sums coins of tasks with status "2": coins 10 and 5.5 give 15.5, and any
		// exception gives 0.
		OfferWallQueryRequest request = new OfferWallQueryRequest();
		request.setAdType(RequestBase.ADTYPE_OFFERWALL_TASK);
		request.setPublisherId(getPublisherID());
		request.setAppVersion(getAppVersion());
		request.setTaskStatus("2");
		String url = request.getUrl() + request.getGetMethodUrl();

		double coins = 0;

		try {
			String response = PunchHttpClient.getInstance(mActivity).request(String.class, url, "GET", null);

			TaskListResponse taskList = new TaskListResponse();
			taskList.parse(response);
			if (taskList.isResult()) {
				TaskInfo[] tasks = taskList.getTasks();
				if (tasks != null && tasks.length != 0) {
					for (TaskInfo info : tasks) {
						coins += info.getCoins();
					}
				}
			}

		} catch (Exception e) {
			PBLog.d(
					logTag,
					"moregame getmore failed:"
							+ (TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
			coins = 0;
		}
		return coins;
	}

	/**
	 * Fetches one offer-wall task on its own thread and posts the outcome to the controller's
	 * handler.
	 */
	private class TaskQueryRunnable implements Runnable {
		
		final OfferWallController offerWall;
		final AdRequest request;
		final String extraParams;
		final com.jalvatia.listener.TaskListener callback;
		/**
		 * Name of the page's callback, returned with the response so the handler can route it.
		 */
		final String callbackId;

		TaskQueryRunnable(OfferWallController offerWall, AdRequest request, String extraParams,
				com.jalvatia.listener.TaskListener callback, String callbackId) {
			this.offerWall = offerWall;
			this.request = request;
			this.extraParams = extraParams;
			this.callback = callback;
			this.callbackId = callbackId;
		}

		@Override
		public void run() {
			String url = request.getUrl() + request.getGetMethodUrl();
			if (!TextUtils.isEmpty(extraParams)) {
				// With extraParams "k=v" the URL gains "&k=v".
				url += "&" + extraParams;
			}
			String response;
			
			try {
				response = PunchHttpClient.getInstance(mActivity).request(String.class, url, "GET", null);
				String clickUrl = extractAd(response);
				// A non-empty "ad" value goes to the listener on this worker thread and is
				// reported as a display; otherwise the server's error code is reported.
				if (!TextUtils.isEmpty(clickUrl)) {
					callback.onGetTask(clickUrl);
					mLogUtil.reportDisplayWithPlace(RequestBase.ADTYPE_OFFERWALL_TASK, clickUrl + "&" + extraParams, adContent);
				} else {
					int errorCode = parseErrorCode(response);
					String requestInfo = extraParams + "&adtype=6";
					mLogUtil.reportError(errorCode, "", requestInfo);
				}
			} catch (PBException e) {
				PBLog.d(
						logTag,
						"offerwall get task failed:"
								+ (TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
				// A request failure is replaced by a failed-response JSON with err 2001, so the
				// handler always gets parseable text.
				response = "{\"result\":false,\"err\":2001,\"ver\":1}";
				String requestInfo = extraParams + "&adtype=6";
				mLogUtil.reportError(e.getErrorCode(), e.getErrorMsg(), requestInfo);
			}

			// Posted in both outcomes, carrying the response under "result" and the callback name
			// under "callback".
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", response);
			data.putString("callback", callbackId);
			msg.setData(data);
			msg.what = AD_RETURN_MORE;
			offerWall.mHandler.sendMessage(msg);
		}

	};

	/**
	 * 
	 * 销毁,使资源释放
	 * 
	 * @return void
	 */
	/** {@inheritDoc} */
	@Override
	public void destroy() {

		// dismiss closes the view before the state is reset and the superclass releases its
		// resources.
		dismiss();
		lastError = null;
		mIsReady = false;
		mIsRefreshing = false;
		super.destroy();
	}

	@Override
	public void dismiss() {

		if (mView != null) {
			mView.close();
		}
		// Sent whether or not a view exists.
		mHandler.sendEmptyMessage(AD_ON_DISMISSSCREEN);
		dismissed = false;
	}

}
