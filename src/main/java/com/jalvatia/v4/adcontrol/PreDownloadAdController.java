/*
 * Controls full-screen ads. It shows a freshly loaded web page and falls back to ads the client
 * has pre-downloaded when the last request failed with chosen codes. showInActivity and
 * showInGroup first throw 2006 while a load is running. After that, one branch runs per call: a
 * stored error reloads and may show a cached ad, no network stores a 2000 error, not ready and not
 * refreshing posts 2005, and otherwise a fresh page is reused or a stale one reloaded. Display
 * time and close mode are kept in fields so each newly built view gets them through
 * applyViewSettings. Dismissing reloads the ad unless setKeepClosed has been called.
 */
package com.jalvatia.v4.adcontrol;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatia.ads.AdMarker;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.v4.params.RequestBase;

public final class PreDownloadAdController extends AdBase {
    private static final String TAG = PreDownloadAdController.class.getName();

    private String lastPageUrl = null;
    private PBException lastException = null;

    /**
     * Static, so the rotation through cached ads continues across instances. It only grows, and
     * the modulo keeps the index in range.
     */
    private static int preDownIndex = 0;
    /**
     * Once setKeepClosed sets it, dismiss stops reloading; nothing in this class resets it.
     */
    private boolean keepClosed = false;
    /**
     * Like displayTime, -1 means unset, so applyViewSettings leaves the view's default.
     */
    private int closeMode = -1;
    private int displayTime = -1;

    /**
     * Never below 3600, because loadAdWithWebview raises smaller server intervals.
     */
    private long refreshIntervalSeconds = 3600;
    private long lastLoadTime = 0;

    public PreDownloadAdController(AdMarker adMarker, Activity activity) {
        super(adMarker, activity, null, null);
    }

    private void onLoadError(PBException exception) {
        if(exception.getErrorCode() != 2000){
            logError(exception);
        }else{
            mNoNetWorkTimes++;
        }
    }

    private void retryShowInActivity(PBException exception, Activity activity, double scale, String placeId) {
        // Falls back to a cached ad for 2001 and for 1006 through 1009. For example, 1007 shows a
        // cached ad, while 2000 or 1010 shows nothing.
        int errorCode = exception.getErrorCode();

        if (errorCode == 2001) {
            showFallback(activity, scale, placeId);
        } else if (errorCode != 2000) {
            if (errorCode == 1006 || errorCode == 1007 || errorCode == 1008 || errorCode == 1009) {
                showFallback(activity, scale, placeId);
            }
        }
    }

    private void retryShowInGroup(PBException exception, ViewGroup viewGroup, String placeId) {
        int errorCode = exception.getErrorCode();

        if (errorCode == 2001) {
            showFallbackInGroup(viewGroup, placeId);
        } else if (errorCode != 2000) {
            if (errorCode == 1006 || errorCode == 1007 || errorCode == 1008 || errorCode == 1009) {
                showFallbackInGroup(viewGroup, placeId);
            }
        }
    }

    private void onShowStarted(String placeId) {
        mHandler.sendEmptyMessage(AD_ON_PRESENT);
        // A shown ad stops counting as ready, and the client is asked for its ready pre-download
        // ads.
        mIsReady = false;
        mShowStartTime = System.currentTimeMillis();
        if (mClient != null) mClient.getPreDownloadReadyAds();
    }

    private void logError(PBException exception) {
        int eCode = exception.getErrorCode();
        String eMessage = exception.getErrorMsg();
        String param = "adtype=" + getAdType();

        mLogUtil.reportError(eCode, eMessage, param);
    }

    private boolean showPreDownloadAd() {
        if (mActivity == null) {
            return false;
        }

        if (mPreDownAds == null || mPreDownAds.size() == 0) {
            PBLog.d(TAG, "no predown ads.");
            return false;
        }

        // 循环显示预下载广告里的广告
        int index = preDownIndex % mPreDownAds.size();
        preDownIndex++;
        PreDownloadData preDownloadData = mPreDownAds.get(index);

        // An entry of another ad type yields false without trying the next entry.
        if (preDownloadData.getAdType() != getAdType()) {
            return false;
        }

        mView = new AdView(mActivity, 7, mHandler);
        applyViewSettings();
        mView.setPreDownloadAd(preDownloadData);
        mLogUtil.reportCachedAd(getAdType(), RequestBase.EVENT_TYPE_DISPLAY_SUCCESS, preDownloadData.getAdInfo(), "DisplayList");

        return true;
    }

    private void applyViewSettings() {
        // Applied to every new view so settings made before the view existed still take effect.
        if (mView != null && displayTime != -1) {
            mView.setDisplayTime(displayTime);
        }

        if (mView != null && closeMode != -1) {
            mView.setCloseMode(closeMode);
        }

        // 应用广告横竖屏设置
        this.mView.setOrientation(mAdRequest.getOrientation());
    }

    /**
     * 上报预下载显示事件
     */
    private void logDisplayEvent(int point) {
        // The float position is reported as the display point of the cached-ad event.
        mLogUtil.reportAdEvent(getAdType(), RequestBase.EVENT_TYPE_CACHE_AD_DISPLAY, CACHE_AD_TYPE_INNER, point, "DisplayList");
    }

    private void logNotReady() {
    	mLogUtil.reportDisplay(getAdType());
    }

    public void setKeepClosed() {
        keepClosed = true;
    }

    public void setCloseMode(int mode) {
        if (mView != null) {
            mView.setCloseMode(mode);
        }

        closeMode = mode;
    }

    /**
     * 显示广告
     */
	public void showInActivity(Activity activity, double scale, String placementId) throws PBException {
		if (activity != null) {

    		// Here 0.5 itself is rejected: 0.5 throws 2007, while 0.51 and 1.0 pass.
    		if (scale <= 0.5 || scale > 1) {
    			throw new PBException(2007, "scale is out of bound ,must between 0.5 ~ 1.0");
    		}

            this.mActivity = activity;

            // A show during a load logs the miss and throws 2006 instead of waiting.
            if (!isReady() && mIsRefreshing) {
        		logNotReady();
                throw new PBException(2006, "Ad is not ready");
            }

            // The stored error stays until onRequestReturnSuccess clears it, so each show before
            // then reloads again.
            if (lastException != null) {
            	onLoadError(lastException);
                loadAd(mAdRequest);
                retryShowInActivity(lastException, activity, scale, placementId);
            } else if (!StorageUtil.isNetworkConnected(mActivity)) {
                mIsReady = false;
                lastException = new PBException(2000, "no network connected");
                logError(lastException);
            } else if (!isReady() && !mIsRefreshing) {
                PBException exception = new PBException(2005, "ad is close or not loadAd");
                mHandler.obtainMessage(AD_ON_FAILED_TO_RECEIVE, exception).sendToTarget();
            } else {
                // The page is reused only while it is younger than the interval. For example, at
                // 3600 s a page loaded 20 minutes ago is shown, while a stale one is reloaded and
                // nothing is shown on this call.
                if (System.currentTimeMillis() - lastLoadTime < refreshIntervalSeconds * 1000) {
                    mView.showInActivity(activity, scale, false);
                    onShowStarted(placementId);
                    mLogUtil.reportDisplayWithPlace(getAdType(), lastPageUrl, placementId);
                } else {
                    mIsReady = false;
                    mIsRefreshing = false;
                    loadAd(mAdRequest);
                }
            }
        }
    }

    /**
     * 悬浮窗显示广告
     */
    public void showFloating(Activity activity, int position) {
        // Needs an activity stored by an earlier call; only then is the given one stored, and the
        // float opens at a fixed 0.9 scale.
        if (mActivity != null) {
            this.mActivity = activity;
            mIsReady = false;
            mView = new AdView(mActivity, 6, mHandler);
            applyViewSettings();

            // 显示悬浮窗
            mView.setFloatPosition(position);
            mView.showInActivity(mActivity, 0.9f, false);
            logDisplayEvent(position);
        }
    }

    /**
     * 在ViewGroup中显示广告
     */
    public void showInGroup(ViewGroup viewGroup, String placementId) throws PBException {
        // Same decision order as showInActivity without a scale check; nothing happens without a
        // stored activity.
        if (mActivity != null) {
        	
        	if (!isReady() && mIsRefreshing) {
        		logNotReady();
                throw new PBException(2006, "Ad is not ready");
            }
        	
            if (lastException != null) {
            	onLoadError(lastException);
                loadAd(mAdRequest);
                retryShowInGroup(lastException, viewGroup, placementId);
            } else if (!StorageUtil.isNetworkConnected(mActivity)) {
                mIsReady = false;
                lastException = new PBException(2000, "no network connected");
                logError(lastException);
            } else if (!isReady() && !mIsRefreshing) {
                PBException exception = new PBException(2005, "ad is close or not loadAd");
                mHandler.obtainMessage(AD_ON_FAILED_TO_RECEIVE, exception).sendToTarget();
            } else {
                if (System.currentTimeMillis() - lastLoadTime < refreshIntervalSeconds * 1000) {
                	mView.showInGroup(viewGroup, false);
                    onShowStarted(placementId);
                    mLogUtil.reportDisplayWithPlace(getAdType(), lastPageUrl, placementId);
                } else {
                    mIsReady = false;
                    mIsRefreshing = false;
                    loadAd(mAdRequest);
                }
            }
        }
    }

    /**
     * 设置显示时间
     */
    public void setDisplayTime(int displayTime) {
        if (mView != null) {
            mView.setDisplayTime(displayTime);
        }

        this.displayTime = displayTime;
    }

    public void showFallback(Activity activity, double scale, String placementId) {
        // Readiness is cleared whether or not a matching cached ad exists; the view is shown only
        // when showPreDownloadAd prepared one.
        mIsReady = false;

        if (showPreDownloadAd()) {
        	mView.showInActivity(activity, scale, false);
            onShowStarted(placementId);
        }
    }

    public void showFallbackInGroup(ViewGroup viewGroup, String placementId) {
        mIsReady = false;

        if (showPreDownloadAd()) {
            mView.showInGroup(viewGroup, false);
            onShowStarted(placementId);
        }
    }

    @Override
    public void onRequestReturnError(PBException exception) {
        // The error leaves the ad not ready and steers the next show into the reload and fallback
        // branch.
        mIsReady = false;
        lastException = exception;
    }

    @Override
    public void onRequestReturnSuccess() {
        lastException = null;
    }

    /**
     * 释放资源
     */
    @Override
    public void destroy() {
        if (mView != null) {
            mView.release();
            mView = null;
        }

        lastException = null;
        mIsReady = false;
        mIsRefreshing = false;

        super.destroy();
    }

    /**
     * 移除预下载Layout
     */
    @Override
    public void dismiss() {
        if (mView != null) mView.close();

        // Reloads right after closing unless setKeepClosed was called.
        if (!keepClosed) {
            super.loadAd(mAdRequest);
        }

        mHandler.sendEmptyMessage(AD_ON_DISMISSSCREEN);
    }

    @Override
    protected int getAdType() {
        return RequestBase.ADTYPE_FULL;
    }

    @Override
    protected void loadAdWithWebview(AdResponse response) {
        if (mActivity != null) {
            if (mView != null) mView = null;
            // Each response gets a newly built view carrying the stored settings.
            mView = new AdView(mActivity, 5, mHandler);
            applyViewSettings();
            mView.loadResponse(response);

            // Intervals of 3600 s or less become 3600; for example, 600 becomes 3600 and 7200
            // stays 7200.
            if (response.getPreloadInterval() > 3600) {
                refreshIntervalSeconds = response.getPreloadInterval();
            } else {
                refreshIntervalSeconds = 3600;
            }
            lastLoadTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPageFinished(String lastPageUrl) {
        this.lastPageUrl = lastPageUrl;

        mIsReady = true;
        if (mView != null) {
            // The view becomes visible only after its page finishes loading.
            mView.setVisibility(View.VISIBLE);
        }

        mLogUtil.reportDisplayDuration(lastPageUrl, System.currentTimeMillis() - mLoadStartTime, getAdType());
        mHandler.sendEmptyMessage(AD_ON_RECEIVED);
    }
}
