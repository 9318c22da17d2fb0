/*
 * Controls the "more games" recommend ad, shown as a web page either in a scaled floating window,
 * in a caller's ViewGroup or in AdActivity. Depending on mbButton_MoreGameType, the show calls may
 * instead ask the client to install a built-in market app. The float and group paths pick one
 * outcome per call. With no network they show an error view and store a 2000 error. With a stored
 * error they reload and show a loading view. When not ready and not refreshing they post a 2005
 * failure. Otherwise they reuse the page while it is fresh and reload it once stale.
 * loadAdWithWebview and onPageFinished record the loaded response, its time and readiness, and
 * finish a deferred display. While shown, a download broadcast receiver stays registered, and
 * sendButtonState pushes installed and downloaded package lists into the page through JavaScript.
 */
package com.jalvatia.v4.adcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jalvatia.ads.AdActivity;
import com.jalvatia.ads.AdMarker;
import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.engine.ServiceConstants;
import com.jalvatia.engine.StateChangeListener;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.v4.params.RequestBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MoreGameController extends AdBase implements StateChangeListener,
        AdStateListener {

    static final String logTag = MoreGameController.class.getName();

    /**
     * Set by onPageFinished and joined with the session flag to build the display report URL.
     */
    private String lastPageUrl = null;
    private boolean moreGameEnabled = false;
    /**
     * Error from the last failed request or network check; the show methods reload while it is
     * set, and onRequestReturnSuccess clears it.
     */
    private PBException lastException = null;
    /**
     * Sent as the sf parameter of each display report; starts at 1 and is changed by
     * setSessionFlag.
     */
    private int sessionFlag = 1;
    /**
     * Last response given to the web view; AdActivity receives it as the "response" extra.
     */
    private AdResponse response = null;

    /**
     * Keeps the download receiver from being registered or unregistered twice.
     */
    private boolean receiverRegistered = false;

    /**
     * Seconds a loaded page may be reused. It starts at 3600 and is replaced by the response's
     * non-negative preload interval. A value of 0 makes every show reload.
     */
    private long refreshIntervalSeconds = 3600;
    /**
     * Wall-clock milliseconds of the last loadAdWithWebview call, the start of the freshness
     * window.
     */
    private long lastLoadTime = 0;
    private ViewGroup viewGroup = null;
    private String placementId = null;
    /**
     * Set to -1 for activity and group displays; only the float path stores a real scale.
     */
    private double scale = -1.0d;

    public MoreGameController(AdMarker adMarker, Activity activity) {
        super(adMarker, activity, null, null);
    }

    private void onLoadError(PBException exception) {
        // Code 2000, the no-network error the show methods create, only bumps the inherited
        // no-network counter. Every other code is reported.
        if (exception.getErrorCode() != 2000) {
            logError(exception);
        } else {
            mNoNetWorkTimes++;
        }
    }

    private void onShowStarted(String placeId) {
        mHandler.sendEmptyMessage(AD_ON_PRESENT);
        // 注册下载监听
        registerDownloadReceiver();
        mShowStartTime = System.currentTimeMillis();
        // For example, a lastPageUrl of P with session flag 1 is reported as P&sf=1.
        String url = lastPageUrl + "&sf=" + sessionFlag;
        mLogUtil.reportDisplayWithPlace(getAdType(), url, placeId);
        
        // Hooks this controller into the client as listener and connection, then asks it to
        // refresh its service state.
        if (mClient != null) {
            mClient.setListener(this);
            mClient.registerConnection(this);
            mClient.refreshService();
        }
    }

    private void startAdActivity(String placeId, boolean showError) {
        Intent intent = new Intent(mActivity, AdActivity.class);
        intent.putExtra("adtype", getAdType());
        intent.putExtra("response", response);
        intent.putExtra("placementid", placeId);
        intent.putExtra("pubid", getPublisherID());
        intent.putExtra("appv", getAppVersion());
        // showError travels as the "err" extra alongside the cached response and identity values.
        intent.putExtra("err", showError);
        mActivity.startActivity(intent);
    }

    private void putInstalledApps(JSONObject obj) {
        // Collects every non-system package into a comma list under "installed". subSequence cuts
        // the trailing comma, and the key is left out when no package qualifies.
        final List<PackageInfo> list = mActivity.getPackageManager().getInstalledPackages(
                PackageManager.GET_UNINSTALLED_PACKAGES);
        StringBuilder builderInstalled = new StringBuilder();

        for (final PackageInfo info : list) {
            if (!isSystemApp(info.applicationInfo)) {
                builderInstalled.append(info.packageName).append(",");
            }
        }

        if (builderInstalled.length() > 0) {
            try {
                obj.put("installed", builderInstalled.subSequence(0, builderInstalled.length() - 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isSystemApp(ApplicationInfo info) {
        // Either flag makes the sum nonzero. For example, FLAG_SYSTEM alone gives FLAG_SYSTEM + 0,
        // so updated system apps also count as system apps.
        return (info.flags & ApplicationInfo.FLAG_SYSTEM)
                + (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    private void showFloatView(Activity activity, double scale, String placementId) 
    		throws PBException {
    	// 记录请求参数
    	this.placementId = placementId;
    	// The placement and scale are recorded before validation, so they stay stored even when
    	// the scale check throws.
    	this.scale = scale;
    	viewGroup = null;
    	
        if (activity != null) {
        	// Bounds are inclusive: 0.5 and 1.0 pass, while 0.49 throws 2007 before the activity
        	// is stored.
        	if (scale < 0.5d || scale > 1d) {
    			throw new PBException(2007, "Parameter \"scale\" is out of bound ,must between 0.5 ~ 1.0");
    		}
        	
            this.mActivity = activity;
            
            // When a show arrives mid-load, the miss is logged and a view is ensured, and then the
            // branches below still run.
            if (!isReady() && mIsRefreshing) {
        		logNotReady();
        		if (mView == null) {
    				mView = new AdView(mActivity, 8, mHandler);
    			}
            }
            
            // Without network a 2000 error is stored, so the first connected show afterwards takes
            // the reload branch; the view opens on its error page.
            if (!StorageUtil.isNetworkConnected(mActivity)) {
                lastException = new PBException(2000, "Network is not connected 。");
                logError(lastException);
                
            	if (mView == null) {
    				mView = new AdView(mActivity, 8, mHandler);
    			}
            	mView.showInActivity(this.mActivity, this.scale, false);
            	mView.showError();
            } else if (lastException != null) {
                onLoadError(lastException);
                mIsReady = false;
                if (StorageUtil.isNetworkConnected(mActivity)) {
                    PBLog.i("xdebug", "floatView mException : " + lastException.getErrorCode());
                    loadAd(mAdRequest);
                    mIsRealTime = true;
                    
                    if (mView == null) {
        				mView = new AdView(mActivity, 8, mHandler);
        			}

                    mView.showInActivity(this.mActivity, this.scale, true);
                }
            } else if (!isReady() && !mIsRefreshing) {
                // Neither ready nor loading: listeners receive code 2005 through the handler
                // instead of an exception.
                PBException exception = new PBException(
                        2005, "Ad is closed or not loadAd");
                mHandler.obtainMessage(AD_ON_FAILED_TO_RECEIVE, exception).sendToTarget();
            } else {
                // A fresh page is shown at once. With an interval of 3600 s, a page loaded 10
                // minutes ago (600000 < 3600000 ms) is reused. After an hour, or with an interval
                // of 0, a new view is built and loaded.
                if (refreshIntervalSeconds != 0
                        && System.currentTimeMillis() - lastLoadTime < refreshIntervalSeconds * 1000) {
                    mView.showInActivity(this.mActivity, this.scale, false);
                    onShowStarted(placementId);
                } else {
                    mIsReady = false;
                    mIsRefreshing = false;

                    mView = new AdView(mActivity, 8, mHandler);
                    mView.showInActivity(this.mActivity, this.scale, true);
                    mIsRealTime = true;
                    loadAd(mAdRequest);
                }
            }
        }
    }

    private void logError(PBException exception) {
        int errorCode = exception.getErrorCode();
        // The ad type travels as the extra parameter, for example "adtype=" followed by the
        // recommend type value.
        String param = "adtype=" + getAdType();

        mLogUtil.reportError(errorCode, exception.getErrorMsg(), param);
    }

    private void putDownloadState(JSONObject obj) {
    	// Builds two comma lists for the page: "downing" for packages the client is still
    	// downloading and "download" for finished APKs. Files whose package name cannot be read
    	// are skipped silently.
    	ArrayList<DownloadedAppInfo> listServerDowned = null;
        ArrayList<String> listDownloading = null;
        
        if (mClient != null) {
        	// 已下载完成的应用
                listServerDowned = mClient.getAppList();
                // listDownloading ： 正在下载的列表
                listDownloading = mClient.getPackageList();
        }
        
        StringBuilder builderDowned = new StringBuilder();

        if (listServerDowned != null) {
            for (DownloadedAppInfo info : listServerDowned) {
                String strPath = Environment.getExternalStorageDirectory() + File.separator
                        + ServiceConstants.downloadDirPath + File.separator + info.getFileName();
                try {
                    String strPackname = StorageUtil.getApkPackageName(new File(strPath), mActivity);
                    if (strPackname != null) {
                        PBLog.d("xdebug", "downloaded pkg : " + strPackname);
                        builderDowned.append(strPackname).append(",");
                    }
                } catch (Exception e) {
                }
            }
        }

        StringBuilder sbDownloading = new StringBuilder();

        if (listDownloading == null) {
            PBLog.i("xdebug", "downloadinglist == null");
        } else if (listDownloading.size() == 0) {
            PBLog.e("xdebug", "downloading size 0");
        } else {
            for (String strPackname : listDownloading) {
                // Packages already found among finished downloads are left out of the downloading
                // list.
                if (!builderDowned.toString().contains(strPackname)) {
                    PBLog.d("xdebug", "downloading pkg : " + strPackname);
                    sbDownloading.append(strPackname).append(",");
                }                
            }
        }

        // Also scans the download directory for APKs the client does not list.
        final File file = new File(Environment.getExternalStorageDirectory() + File.separator
                + ServiceConstants.downloadDirPath);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File tfile : files) {
                    if (tfile.isFile()) {
                        if (tfile.getName().endsWith(".apk")) {
                            try {
                                String strPackname = StorageUtil.getApkPackageName(tfile, mActivity);

                                if (!TextUtils.isEmpty(strPackname)) {
                                    if (!builderDowned.toString().contains(strPackname)
                                            && !sbDownloading.toString().contains(strPackname)) {
                                        Intent intent = mActivity.getPackageManager()
                                                .getLaunchIntentForPackage(strPackname);
                                        // Only packages without a launch intent are added, so APKs
                                        // whose app can already be launched are left out.
                                        if (intent == null) {
                                            PBLog.d("xdebug", "downloaded local pkg : "
                                                    + strPackname);
                                            builderDowned.append(strPackname).append(",");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        // Each list drops its trailing comma, and an empty list leaves its key out.
        if (sbDownloading.length() > 0) {
            try {
                obj.put("downing", sbDownloading.subSequence(0, sbDownloading.length() - 1));
                PBLog.i("xdebug", "sbDownloading : " + sbDownloading.toString());
            } catch (JSONException e) {
                PBLog.d(logTag, "construct downloaded list failed");
            }
        }

        if (builderDowned.length() > 0) {
            try {
                obj.put("download", builderDowned.subSequence(0, builderDowned.length() - 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void logNotReady() {
    	// Sends a plain display report when a show arrives while a load is still running.
    	mLogUtil.reportDisplay(getAdType());
    }

    /**
     * 注册下载相关的广播接收器
     */
    private void registerDownloadReceiver() {
        // Registration uses the application context and lasts until dismiss unregisters it; the
        // flag allows one registration per show cycle.
        if (mActivity != null && !receiverRegistered) {
            PBLog.d(logTag, "register moregame receiver.");
            IntentFilter filter = new IntentFilter("com.jalvatia.action.download_finish");
            filter.addAction("com.jalvatia.action.start_download");
            filter.addAction("com.jalvatia.action.installed");
            mActivity.getApplicationContext().registerReceiver(downloadReceiver,
                    filter);
            receiverRegistered = true;
        }
    }

    /**
     * 解除下载相关的广播接收器
     */
    private void unregisterDownloadReceiver() {
        if (mActivity != null && receiverRegistered) {
            PBLog.d(logTag, "unregister moregame receiver.");
            mActivity.getApplicationContext().unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * 将已安装、下载中和已下载的应用列表传给页面
     */
    final void sendButtonState() {
        // The package manager needs an activity, so without one nothing is sent. The JSON is
        // URI-encoded so its quotes cannot break the single-quoted setButton argument.
        JSONObject obj = new JSONObject();
        if (mActivity != null) {
            putInstalledApps(obj);
            putDownloadState(obj);
            if (mView != null) {
                String script = "javascript:setButton('" + Uri.encode(obj.toString()) + "')";
                mView.loadJavascript(script);
            }
        }
    }

    // 下载状态广播接收器
    private BroadcastReceiver downloadReceiver =  new DownloadStateReceiver(this);

    @Override
    public void onFlagStateChanged(boolean isOpen) {
        // Both client callbacks post their work to the UI thread: flag changes post a
        // ReloadAdRunnable and pause changes post a ShowAdRunnable.
        if (mActivity != null) {
            mActivity.runOnUiThread(new ReloadAdRunnable(this));
        }
    }

    public void markNotReady() {
        mIsReady = false;
    }

    @Override
    public void onPauseStateChanged(boolean changed) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new ShowAdRunnable(this));
        }
    }

    public void refreshClient() {
        // Does the same client hookup as a display start, without reporting a display.
        if (mClient != null) {
        	mClient.setListener(this);
        	mClient.registerConnection(this);
            mClient.refreshService();
        }
    }

    @Override
    public void destroy() {
        // Dismiss runs first, while mView is still set, so the view closes and the receiver is
        // unregistered. Load state is then cleared before the base class is released.
        dismiss();
        lastException = null;
        mIsReady = false;
        mIsRefreshing = false;

        mView = null;

        super.destroy();
    }

    @Override
    public void dismiss() {
        // Closing also unregisters the download receiver, so broadcasts stop until the next
        // display.
        if (mView != null)
            mView.close();
        unregisterDownloadReceiver();
        mHandler.sendEmptyMessage(AD_ON_DISMISSSCREEN);
        viewGroup = null;
    }

    @Override
    protected int getAdType() {
        return RequestBase.ADTYPE_RECOMMEND;
    }

    @Override
    protected void loadAdWithWebview(AdResponse response) {
        if (mActivity != null) {
            if (mView == null) {
                mView = new AdView(mActivity, 8, mHandler);
            }
            
            mView.loadResponse(response);
            this.response = response;

            // A negative preload interval falls back to 3600 s; 0 is kept and makes every show
            // reload.
            if (response.getPreloadInterval() >= 0) {
                refreshIntervalSeconds = response.getPreloadInterval();
            } else {
                refreshIntervalSeconds = 3600;
            }
            // Freshness counts from when the response reaches the view, not from when its page
            // finishes.
            lastLoadTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPageFinished(String lastPageUrl) {
    	mHandler.sendEmptyMessage(AD_ON_RECEIVED);
        PBLog.i("xdebug", "onPageFinished");
        this.lastPageUrl = lastPageUrl;
        // Readiness is set only after the page renders. A pending real-time display set by a
        // reload branch is reported now with the stored placement.
        mIsReady = true;
        if (mIsRealTime) {
            mIsRealTime = false;
            onShowStarted(placementId);
        }
        // Load duration is measured from the inherited mLoadStartTime.
        mLogUtil.reportDisplayDuration(lastPageUrl, System.currentTimeMillis() - mLoadStartTime, getAdType());

        if (mView != null) mView.showContent();
    }

    @Override
    public void onRequestReturnError(PBException exception) {
        // Marking ready skips the not-ready logging on the next show, and the stored error then
        // sends it down the reload branch.
        mIsReady = true;
        lastException = exception;
        mIsRealTime = false;
        if (mView != null)
            mView.showError();
    }

    @Override
    public void onRequestReturnSuccess() {
        lastException = null;      
    }
    
    /* ------------------------------------------------------------------
     * 应用商店对外接口
     * ------------------------------------------------------------------*/
    
    /**
     * 设置应用会话标识
     * @param flag 会话标识
     */
    public void setSessionFlag(int flag) {
    	sessionFlag = flag;
    }

    /**
     * 显示应用商店
     */
    public void showMoreGame(Activity activity) throws PBException {
        // Type "0" installs the built-in market app through the client instead of showing the
        // page, and does nothing without a client. Otherwise the float view opens at full scale
        // with an empty placement.
        if ("0".equals(mbButton_MoreGameType)) { // 直接启动市场客户端
            if (mClient != null) {
                PBLog.d(logTag, "config server:" + mbButton_MoreGameType);
                String packageName = "com.anzhuoshangdian.market";
                String apkName = ServiceConstants.defaultApkName;
                mClient.installBuiltInApp(packageName, apkName, null, null,
                        getAdType(), true);
            }
        } else {
            showFloatView(activity, 1d, "");
        }
    }

    /**
     * 显示应用商店
     * @param scale 尺寸大小
     * @param placementId 场景标识
     */
    public void showMoreGameScaled(Activity activity, double scale, String placementId) throws PBException {
        // Same choice as showMoreGame, but the caller's scale and placement reach the float view.
        if ("0".equals(mbButton_MoreGameType)) { // 直接启动市场客户端
            if (mClient != null) {
                PBLog.d(logTag, "config server:" + mbButton_MoreGameType);
                String packageName = "com.anzhuoshangdian.market";
                String apkName = ServiceConstants.defaultApkName;
                mClient.installBuiltInApp(packageName, apkName, null, null,
                        getAdType(), true);
            }
        } else {
            showFloatView(activity, scale, placementId);
        }
    }

    /**
     * 在新的Activity中显示应用商店
     * @param placementId 场景标识
     */
    public void showAdInActivity(Activity activity, String placementId) throws PBException {
    	// 记录请求参数
    	this.placementId = placementId;
    	// Clearing the group and setting scale to -1 marks an activity display; AdActivity starts
    	// only when an activity is given.
    	viewGroup = null;
    	scale = -1;
    	
        if (activity != null) {
            this.mActivity = activity;
            startAdActivity(placementId, false);
        }
    }
    
    /* ------------------------------------------------------------------
     * 应用商店应用ViewGroup接口
     * ------------------------------------------------------------------*/

    /**
     * 应用商店集成到ViewGroup
     * 
     * @param viewGroup 容器
     * @param placementId 场景标识
     */
    public void showAdInGroup(ViewGroup viewGroup, String placementId) throws PBException {
    	// 记录请求参数
    	this.viewGroup = viewGroup;
    	this.placementId = placementId;
    	scale = -1;
    	
    	this.viewGroup.setTag("");

        // Here a null type also shows the page. Any value other than null or "1" installs the
        // market app.
        if (mbButton_MoreGameType == null || mbButton_MoreGameType.equals("1")) {

            PBLog.i("xdebug", "isReady : " + isReady() + ", mIsRefreshing : " + mIsRefreshing);
            
            if (!isReady() && mIsRefreshing) {
        		logNotReady();
            	if (mView == null) {
    				mView = new AdView(mActivity, 8, mHandler);
    			}
            	
                mView.showInGroup(this.viewGroup, true);
            }
            
            // Without a stored activity the network check is skipped and the call proceeds as if
            // connected.
            if (mActivity != null && !StorageUtil.isNetworkConnected(mActivity)) {
                lastException = new PBException(2000, "Network is not connected 。");
                logError(lastException);
                if (mView == null) {
                    mView = new AdView(mActivity, 8, mHandler);
                }
                mView.showInGroup(this.viewGroup, false);
                mView.showError();
            } else if (lastException != null) {
                onLoadError(lastException);
                mIsReady = false;
                PBLog.i("xdebug", "normal mException : " + lastException.getErrorCode());
                loadAd(mAdRequest);
                mIsRealTime = true;
                
                if (mView == null) {
                    mView = new AdView(mActivity, 8, mHandler);
                }
                mView.showInGroup(this.viewGroup, true);
            } else if (!isReady() && !mIsRefreshing) {
                PBException exception = new PBException(
                        2005, "Ad is closed or not loadAd");
                mHandler.obtainMessage(AD_ON_FAILED_TO_RECEIVE, exception).sendToTarget();
            } else {
                // Same freshness rule as the float path: reuse within refreshIntervalSeconds,
                // otherwise build a new view and reload.
                if (refreshIntervalSeconds != 0
                        && System.currentTimeMillis() - lastLoadTime < refreshIntervalSeconds * 1000) {
                    mView.showInGroup(viewGroup, false);
                    onShowStarted(placementId);
                } else {
                    mIsReady = false;
                    mIsRefreshing = false;

                    mView = new AdView(mActivity, 8, mHandler);
                    mView.showInGroup(this.viewGroup, true);
                    mIsRealTime = true;
                    loadAd(mAdRequest);
                }
            }
        } else {
            if (mClient != null) {
                PBLog.d(logTag, "config server:" + mbButton_MoreGameType);
                String packageName = "com.anzhuoshangdian.market";
                String apkName = ServiceConstants.defaultApkName;
                mClient.installBuiltInApp(packageName, apkName, null, null,
                        getAdType(), true);
            }
        }
    }
}
