/*
 * Provides the shared base for ad types. It reads the publisher id and app version from the
 * package manifest, sets up a stats reporter, a shared download client and online config, then
 * runs ad requests on background threads. loadAd gates each request on preCheck and the refresh
 * and ready flags, hands an AdRequestTask a listener forwarder, and may schedule a one-time
 * pre-download list fetch on the handler. Subclasses supply the ad type and rendering, while the
 * base handles clicks, downloads, APK install and JavaScript callbacks into the ad view. Static
 * fields are shared by every instance, and destroy undoes registration, reporting and config.
 */
package com.jalvatia.v4.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalvatia.ads.AdMarker;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.engine.ServiceConstants;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.AdRequestListener;
import com.jalvatia.listener.RequestCallback;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.EnvironmentInfo;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StatsReporter;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.v4.config.SdkConfig;
import com.jalvatia.v4.http.PunchHttpClient;
import com.jalvatia.v4.onlineconfig.ConfigField;
import com.jalvatia.v4.onlineconfig.OnlineConfig;
import com.jalvatia.v4.onlineconfig.UpdateMode;
import com.jalvatia.v4.params.RequestBase;
import com.jalvatia.download.text.DownloadMessages;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdBase {
	/**
	 * Message and event codes in the 10001–10024 range; MoreGameTask posts its result to mHandler
	 * with AD_RETURN_MORE as Message.what.
	 */
	public static final int AD_ON_CONFIRM_CLICK_FIRST =			 		10021;
	
    public static final int AD_ON_PAGE_TIMEOUT =  			 			10020;
    public static final int AD_OFFER_WALL_GET_TASK_DETAIL =  			 	10019;
    public static final int AD_DISMISS_INTERSTITAL_AD =  			 		10018;
    public static final int AD_ON_PAGE_FINISH =  			 		10017;
    public static final int AD_ON_CLICK =			 		10016;
    public static final int AD_INSTALL_DOWNLOADED_APP =			 		10015;
    public static final int AD_ASSCOCIATE_WITH_LOCAL_APPS =			 		10014;
    public static final int AD_MOREGAME_IS_VISIBLE =					 	10013;
    public static final int AD_LOAD_MORE =							 	10012;	
    public static final int AD_DOWNLOAD_APP =							 	10011;
    public static final int AD_INSTALL_PREDOWN_APP =							10010;
    public static final int AD_DISMISS =							10009;
    public static final int AD_ON_INSTALL_MARKET =						10008;
    public static final int AD_ON_FAILED_TO_RECEIVE =					10007;
    public static final int AD_ON_DISMISSSCREEN =						10006;
    public static final int AD_ON_PRESENT =								10005;
    public static final int AD_ON_RECEIVED = 							10004;
    
    public static final int AD_RETURN_MORE  							= 10003;
    public static final int AD_RETURN_FAILED 							=10002;
    public static final int AD_RETURN_SUCCESS  							= 10001;

    public static final int AD_DOWNLOADED_LOG = 										10024;
    public static final int AD_LOAD_AD = 										10023;
    public static final int AD_MOREGAME_UPDATE_ADINFOR = 										10022;
	
    static final String TAG = AdBase.class.getName(); //log tag

	private static final String MARKET_NAME = "com.anzhuoshangdian.market";
	
	public static final int CACHE_AD_TYPE_NOT_INSTALL = 1;
	public static final int CACHE_AD_TYPE_INNER = 2;

	public static final int 	TRIGGER_CACHE_AD_TYPE_NO		= 	0;
	public static final int 	TRIGGER_CACHE_AD_TYPE_REQUEST_FAILED		= 	1;
	public static final int 	TRIGGER_CACHE_AD_TYPE_NO_NETWORK		= 	2;
	public static final int 	TRIGGER_CACHE_AD_TYPE_NO_AD		= 	3;
	public static final int 	TRIGGER_CACHE_AD_TYPE_LAUNCH		= 	4;
	protected static ArrayList<PreDownloadData> mPreDownAds = null;
	public static final String META_DATA_KEY = "chukong_publisherid";
	/**
	 * Static, so the WebView user agent is read once per process and then passed to
	 * EnvironmentInfo.init on every load.
	 */
	private static String mUserAgent = null;
	private static String mPublisherID = null; //推广者id
	private static String mAppVersion = null; //推广应用版本号

	/**
	 * Each flag starts as "1" and is overwritten by readFromConfig, which also falls back to "1"
	 * when a key is absent.
	 */
	protected static String mbShowInnerAd = "1";
	protected static String mbBanner_MoreGameType = "1";
	protected static String mbButton_MoreGameType = "1";
	/**
	 * Guards getConfig so online config is set up once, shared by all instances, until destroy
	 * clears it.
	 */
	private static boolean mHasGetConfigInfo = false;
	
	/**
	 * Hash codes of instances already registered with the download client, so that
	 * registerConnection is called at most once per instance.
	 */
	private static ArrayList<Integer> mRegisterList = new ArrayList<Integer>();
	AdListener mListener = null; //回调接口

	protected AdMarker mAd = null;
	protected Activity mActivity = null;
	protected String mPlacementID = null;
	/**
	 * Set before the request thread starts so that overlapping loadAd calls return early; it is
	 * cleared through setRefresh.
	 */
	protected boolean mIsRefreshing = false; //记录是否正在刷新广告
	protected boolean mIsReady = false;
	protected boolean mAdVisible = true; //广告窗口默认是可见的
	/**
	 * Static, so the pre-download list is scheduled at most once per process, whichever instance
	 * loads first.
	 */
	static boolean mHasGetPreDownList = false;
	protected ViewGroup mParent = null;
	protected AdRequest mAdRequest = null;

	protected long mLoadStartTime = 0;
	protected long mShowStartTime = 0; //广告显示的开始时间
	protected String mLogUrl = null;
	protected JalvaTiaClient mClient = null;
	/**
	 * Sent as the tt value of a counter report in destroy and then reset to zero.
	 */
	protected int mNoNetWorkTimes = 0;
	protected StatsReporter mLogUtil = null;
	protected AdView mView = null;
	protected boolean mIsRealTime = false;
	/**
	 * Receives results posted from worker threads and is also handed to the download client.
	 */
	protected Handler mHandler = new AdMessageHandler(this);
	private AdRequestListener mResponseListener = new AdListenerForwarder(this);

	public AdBase() {
	}

	/**
	 * mActivity must be assigned before the WebView is built and before the manifest is read, and
	 * the publisher id and version must be loaded before setParams uses them.
	 */
	public AdBase(AdMarker ad, Activity activity, String placementId, ViewGroup parent) {
		mAd = ad;
		mActivity = activity;
		mParent = parent;
		mPlacementID = placementId;
		if (TextUtils.isEmpty(mUserAgent)) {
			mUserAgent = new WebView(mActivity).getSettings().getUserAgentString();
		}
		if (TextUtils.isEmpty(mPublisherID)) {
			getAppInfo(activity);
		}
		mLogUtil = StatsReporter.getInstance(mActivity.getApplicationContext());
		mLogUtil.setParams(getPublisherID(), getAppVersion(), mPlacementID);
		initDownloadClient();
		getConfig();
	}
	
	/**
	 * Wraps the code and text in a PBException; nothing happens when no listener is set.
	 */
	protected void errorCallBack(int errorId, String errorText) {
		PBException e = new PBException(errorId,errorText);
		if (mListener != null) {
			mListener.onFailedToReceiveAd(e);
		}
	}

	protected abstract void loadAdWithWebview(AdResponse adResponse);
	
	/**
	 * tt is the time since the ad was shown; for example, shown at 1000 ms and clicked at 4500 ms
	 * gives tt = 3500. The download report joins clickMonitors and url with no separator.
	 */
	protected void onClick(String url, String clickMonitors) {
		long time = System.currentTimeMillis();
		long tt =  time - mShowStartTime;
		
		mLogUtil.reportClick(tt,  url,  clickMonitors);
		
		String report = clickMonitors + url;
		mLogUtil.reportDownload(report, 2301);
	}

	protected abstract int getAdType();
	
	public abstract void dismiss();
	
	/**
	 * Builds the query fragment added to reports, for example "pid=abc&appv=1.0".
	 */
	private String getAppInfo() {
		return "pid="+ getPublisherID() + "&appv="+getAppVersion();
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public JalvaTiaClient getClient() {
		if (mClient == null) {
			initDownloadClient();
		}
		return mClient;
	}
	
	public String getPlacementId(){
		return mPlacementID;
	}
	
	/**
	 * Rereads the manifest while the id is empty; a failed read stores "", so every later call
	 * retries.
	 */
	public String getPublisherID() {
		if (TextUtils.isEmpty(mPublisherID)) {
			getAppInfo(mActivity);
		}
		return mPublisherID;
	}

	/**
	 * Synchronized, so two instances cannot both pass the null check. It does nothing without an
	 * activity, and it registers this instance with the client only if its hash is not yet listed.
	 */
	protected synchronized void initDownloadClient() {
		if (mClient == null && mActivity != null) {
			PBLog.d(TAG, "initClient:" + this);
			mClient = JalvaTiaClient.getInstance(mActivity,mHandler);
			if (mRegisterList == null) {
				mRegisterList = new ArrayList<Integer>();
			}

			if (!mRegisterList.contains(this.hashCode())) {
				mRegisterList.add(this.hashCode());
				mClient.registerConnection(this);
			}
		}
	}

	/**
	 * Passes the "pid=..&appv=.." fragment and this instance's ad type on to the client.
	 */
	protected void installApp(String packagePath, String packageName,
			String onClickReport, boolean isFirst) {
		if (mClient == null) {
			initDownloadClient();
		}
		mClient.installBuiltInApp(packagePath, packageName, onClickReport,
				getAppInfo(), getAdType(),isFirst);
	}

	public boolean isReady() {
        return mIsReady;
    }
	
	/**
	 * A null argument keeps the previous request, so a reload can reuse it. preCheck runs only
	 * when no load is in flight and no ad is ready, and it reports its own failures to the
	 * listener.
	 */
	public synchronized void loadAd(AdRequest requestCustomParams) {
		if (requestCustomParams != null) {
			mAdRequest = requestCustomParams;
		}
		
	    if (!mIsRefreshing && !isReady() && preCheck() && mAdRequest != null) {
	    	mIsReady = false;
	    	mIsRefreshing = true;
	    	EnvironmentInfo.init(mActivity.getApplicationContext(), mUserAgent);
	    	if (mClient == null) {
	    		initDownloadClient();
	    	}
	    	PBLog.d(TAG, "loadAd");
	    	request(mResponseListener);

			// Pre-download is off unless online config turns it on; the list fetch is delayed 1000
			// * 10 = 10000 ms after the first qualifying load.
			boolean predownloadswitch = OnlineConfig.getBoolean(ServiceConstants.appSecret,
					ServiceConstants.configPredownload, false);
			if (!mHasGetPreDownList && predownloadswitch) {
				PBLog.d(TAG, "prepare to get predown list.");
				mHandler.postDelayed(GetPreDownloadListRunnable, 1000 * 10);
				// The flag is set when the fetch is scheduled, not when it succeeds, so a failed
				// fetch is not retried.
				mHasGetPreDownList = true;
			}
	    }
	}

	private Runnable GetPreDownloadListRunnable = new PreDownloadFetcher(this);
	
	protected abstract void onPageFinished(String url);

	/**
	 * Puts the id into the meta-data bundle under META_DATA_KEY; a missing bundle or package
	 * throws an exception that is only printed.
	 */
	private void saveAppInfo(Context context, String mPublisherId) {
		PackageManager packageManager;
		try {
			packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			applicationInfo.metaData.putString(
					META_DATA_KEY, mPublisherId);
			PBLog.d(TAG, "save publisherid:" + mPublisherId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void setContext(Activity activity){
	    mActivity = activity;
	}

	/**
	 * The id is static, so setting it changes the id seen by every instance.
	 */
	public void setPublisherID(String publisherId) {
		mPublisherID = publisherId;
		saveAppInfo(this.mActivity, publisherId);
	}
	
	public void setRefresh(boolean isRefreshing) {
		mIsRefreshing = isRefreshing;
	}
	
	/**
	 * Checks run in order: SDK level, then activity, then network. Each failure goes to the
	 * listener, but only a missing network also calls onRequestReturnError.
	 */
	protected boolean preCheck() {
		boolean isOk = false;
        
		if(android.os.Build.VERSION.SDK_INT < 8){
			errorCallBack(2003, "android sdk level below 8");
		} else if (mActivity == null) {
			errorCallBack(2009, "Activity has been destroyed");
		} else {
            if (!StorageUtil.isNetworkAvailable(mActivity)) {
            	
                PBException error = new PBException(2000, "There isn't any activate network connection in your mobile");
                errorCallBack(error.getErrorCode(), error.getErrorMsg());
                onRequestReturnError(error);
            } else {
                isOk = true;
            }
        }
        return isOk;
	}

	protected abstract void onRequestReturnSuccess();

	protected abstract void onRequestReturnError(PBException error);
	
	/**
	 * A missing meta-data bundle throws inside the try and leaves the publisher id as "". The
	 * version name is read separately and falls back to "" in the same way.
	 */
	private void getAppInfo(Context context) {
		try {
			PackageManager pkgManager = context.getPackageManager();
			ApplicationInfo info = pkgManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			mPublisherID = info.metaData.getString(META_DATA_KEY);
			PBLog.d(TAG, "publisherid:" + mPublisherID);
		} catch (Exception e) {
			mPublisherID = "";
			PBLog.d(TAG, "get publisherID from AndroidManifest.xml failed:"
					+ e.getMessage());
		}

		try {
			PackageManager pkgManager = context.getPackageManager();
			PackageInfo pkgInfo = pkgManager.getPackageInfo(
					context.getPackageName(), 0);
			mAppVersion = pkgInfo.versionName;
		} catch (Exception e) {
			mAppVersion = "";
			PBLog.d(TAG, "get app versionname from PackageInfo failed.");
		}
	}

	/**
	 * Sets the identifying fields, reads the current values at once, then registers ConfigListener
	 * so that later changes reread them.
	 */
	private synchronized void getConfig() {
		if (!mHasGetConfigInfo) {
			mHasGetConfigInfo = true;
			OnlineConfig.init(mActivity,
					"YOUR_CONFIG_APP_KEY", UpdateMode.REALTIME, true);
			OnlineConfig.setField("YOUR_CONFIG_APP_KEY",
					ConfigField.appIdentifier, "com.jalvatia.ads");
			OnlineConfig.setField("YOUR_CONFIG_APP_KEY",
					ConfigField.appVersion, "4.2.2");
			OnlineConfig.setField("YOUR_CONFIG_APP_KEY",
					ConfigField.channel, this.getPublisherID());

			readFromConfig();
			
			OnlineConfig.setListener("YOUR_CONFIG_APP_KEY", new ConfigListener(this));
		}
	}
	
	/**
	 * The file name is the last segment of the APK URL; for example, ".../x/game.apk" maps to
	 * downloadDir/game.apk. Nothing happens if that file is absent, and any failure during install
	 * or reporting is swallowed.
	 */
	final void installPreDownApp(PreDownloadData data) {
		Uri uri = Uri.parse(data.getApkUrl());
		String packageName = uri.getLastPathSegment();
		String onClickReport = data.getAdInfo();
		String path = StorageUtil.getDownloadDir() + File.separator + packageName;
		File file = new File(path);
		if (file.exists()) {
			try {
				installApp(StorageUtil.getApkInfo(mActivity, file).packageName, packageName, onClickReport, false);
				mLogUtil.reportCachedAd(getAdType(), RequestBase.EVENT_TYPE_CLICK, onClickReport + "&" + getAppInfo() + "&clicktype=1", "ClickList");
			} catch (Exception e) {
				//do nothing
			}
		}
	}
	
	final void readFromConfig() {
		mbBanner_MoreGameType = OnlineConfig
				.getString("YOUR_CONFIG_APP_KEY",
				"adconfig.banner_moregame",
				"1");

		mbButton_MoreGameType = OnlineConfig
				.getString("YOUR_CONFIG_APP_KEY",
				"adconfig.button_moregame",
				"1");
		
		mbShowInnerAd = OnlineConfig
				.getString("YOUR_CONFIG_APP_KEY",
				"adconfig.innerAd",
				"1");

		PBLog.d(
				TAG,
				"adconfig.moregame:"
						+ (mbShowInnerAd==null ? "" : mbShowInnerAd));
	}
	
	/**
	 * Adds placeid to the URL when one is set. It adds pid, appv and adtype to the report only
	 * when each is absent; for example, "a=1" with pid P, appv 2.0 and type 3 becomes
	 * "a=1&pid=P&appv=2.0&adtype=3". It reports 2205 when there is no SD card, 2304 after a
	 * download request and 2302 when no client exists.
	 */
	final void requestDownload(String url,String report) {
		if(mClient == null){
			initDownloadClient();
		}
		if(mClient != null){
			if(!TextUtils.isEmpty(getPlacementId())){
				url += "&placeid=" + getPlacementId();
			}
			if (report.indexOf("&" + "pid=") == -1&& report.indexOf("pid=" + "&") == -1) {
				report += "&pid=" + getPublisherID();
			}
			if (report.indexOf("&" + "appv=") == -1&& report.indexOf("appv=" + "&") == -1) {
				report += "&appv=" + getAppVersion();
			}
			if (report.indexOf("&" + "adtype=") == -1&& report.indexOf("adtype=" + "&") == -1) {
				report += "&adtype=" + getAdType();
			}
			if (!StorageUtil.isSdCardAvailable()) {
				Toast.makeText(mActivity,DownloadMessages.sdCardUnavailableText,Toast.LENGTH_SHORT).show();
				mLogUtil.reportDownload(report, 2205);
			} else {
		    	mClient.requestDownload(url,report);
		    	mLogUtil.reportDownload(report, 2304);
			}
		}else{
			mLogUtil.reportDownload(report,2302);
		}
	}

	/**
	 * Blocks the calling thread, so callers run it on a worker thread (see RequestTask). If the
	 * POST entity fails to encode, it is left null and the request is still sent.
	 */
	protected String request(RequestBase request, String method) throws PBException {
		String url = request.getUrl() + request.getGetMethodUrl();
		HttpEntity entity = null;
		
		if ("POST".equals(method)) {
			try {
				entity = request.getEntity();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return PunchHttpClient.getInstance(mActivity).request(String.class, url, method, entity);
	}

	/**
	 * Stamps the shared request with type, publisher and version, then starts a thread named
	 * "loadad". mLoadStartTime marks the start of the load.
	 */
	void request(AdRequestListener listener){
		mLoadStartTime = System.currentTimeMillis();
		mAdRequest.setAdType(getAdType());
		mAdRequest.setPublisherID(getPublisherID());
		mAdRequest.setAppVersion(mAppVersion);
		AdRequestTask task = new AdRequestTask(mActivity,mAdRequest,this,listener);
		Thread thread = new Thread(task,"loadad");
		thread.start();
	}

	/**
	 * Returns at once; the callback runs later on the new thread, not on the UI thread.
	 */
	protected void request(RequestBase request,RequestCallback listener,String method) {
		Runnable task = new RequestTask(this, request, method, listener);
		Thread thread = new Thread(task);
		thread.start();
	};
	
	/**
	 * Splits the comma-separated "apps" parameter into packages. Each package is marked installed
	 * if the package manager finds it, otherwise downloaded if an APK in the download directory
	 * carries it; every package the client lists as downloading is added too. For example,
	 * apps=a,b with a installed and b downloaded gives {"installed":"a","download":"b"}.
	 */
	protected void associatWithLocalApps(String url){
		Uri uri = Uri.parse(url);
		String appIds = uri.getQueryParameter("apps");
		String callback = uri.getQueryParameter("callback");
		ArrayList<DownloadedAppInfo> apps = null;
		ArrayList<String> downloadingApps = null;
		if(mClient != null){
			apps = mClient.getAppList();
			downloadingApps = mClient.getPackageList();
		}
		JSONObject obj = new JSONObject();
		// "".split(",") yields one empty element, so the length test always passes, and only
		// mActivity decides whether the block runs.
		String[] pkgs = (appIds == null ? "" : appIds).split(",");
		if(pkgs.length > 0 && mActivity != null){
			List<String> downloadedApps = new ArrayList<String>();
			if(apps != null && apps.size() > 0){
				for(DownloadedAppInfo app : apps){
					String filePath = Environment.getExternalStorageDirectory()+ File.separator + ServiceConstants.downloadDirPath + File.separator + app.getFileName();
		            try {
		                String packageName = StorageUtil.getApkPackageName(new File(filePath), mActivity);
		                if(packageName != null){
		                	downloadedApps.add(packageName);
		                }
		            } catch(Exception e){
		            	
		            }
				}
			}
		    PackageManager pm = mActivity.getPackageManager();
		    StringBuilder sbkInstalledApp = new StringBuilder();
		    StringBuilder sbkDownloadedApp = new StringBuilder();
		    StringBuilder downing = new StringBuilder();
		    if (downloadingApps != null) {
		    	for (String packageName : downloadingApps) {
		    		downing.append(packageName).append(",");
		    	}
		    }
		    
		    for(String packageName : pkgs){
		    	PackageInfo packageInfo = null; 
		    	try { 
		    		packageInfo = pm.getPackageInfo(packageName, 0); 
		    	} catch (PackageManager.NameNotFoundException e) { 
		    		packageInfo = null;	     
		    	} 
		    	if(packageInfo != null){
		    		sbkInstalledApp.append(packageName).append(",");
		    	}else{
		    		if(downloadedApps.contains(packageName)){
		    			sbkDownloadedApp.append(packageName).append(",");
		    		}
		    	}
		    }
			// subSequence drops the trailing comma left by the append loops.
			if(sbkInstalledApp.length() > 0){
				try {
					obj.put("installed", sbkInstalledApp.subSequence(0, sbkInstalledApp.length() - 1));
				} catch (JSONException e) {
					PBLog.d(TAG, "construct installed list failed");
				}
			}
			if(sbkDownloadedApp.length() > 0){
				try {
					obj.put("download", sbkDownloadedApp.subSequence(0, sbkDownloadedApp.length() - 1));
				} catch (JSONException e) {
					PBLog.d(TAG, "construct downloaded list failed");
				}
			}
			if(downing.length() > 0){
				try {
					obj.put("downing", downing.subSequence(0, downing.length() - 1));
				} catch (JSONException e) {
					PBLog.d(TAG, "construct downloaded list failed");
				}
			}
			if(mView != null){
				// The callback name is JSON-quoted for window[...], and the payload is URI-encoded
				// so it fits inside the single quotes.
				String callbackStr = "javascript:window["+ JSONObject.quote(callback)+ "]('"+Uri.encode(obj.toString())+"')";
				mView.loadUrl(callbackStr);
			}
		}
	}
	
	/**
	 * Searches the client's download list first and then scans the download directory for .apk
	 * files. It opens the system installer for the first APK whose package matches; NEW_TASK is
	 * set on the intent.
	 */
	protected void installDownloadedApk(String packageName){
		ArrayList<DownloadedAppInfo> apps = null;
		if(mClient != null){
			apps = this.mClient.getAppList();
		}
		if(apps != null && apps.size() > 0){
			for(DownloadedAppInfo app : apps){
				String filePath = Environment.getExternalStorageDirectory()+ File.separator + ServiceConstants.downloadDirPath + File.separator + app.getFileName();
	            try {
	                String pkg = StorageUtil.getApkPackageName(new File(filePath), mActivity);
	                if(packageName.equals(pkg)){
	                	Intent intent = new Intent(Intent.ACTION_VIEW);
	            		intent.setDataAndType(Uri.fromFile(new File(filePath)),
	            				"application/vnd.android.package-archive");
	            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		mActivity.startActivity(intent);
	            		return;
	                }
	            } catch(Exception e){
	            	
	            }
			}
		}
		File file = new File(Environment.getExternalStorageDirectory()+ File.separator + ServiceConstants.downloadDirPath);
		if(file.exists()){
			File[] files = file.listFiles();
			if(files != null){
				for(File subFile : files){
					if(subFile.isFile() && subFile.getName().endsWith(".apk")){
						try {
							String pkg = StorageUtil.getApkPackageName(subFile, mActivity);
							if(!TextUtils.isEmpty(pkg) && pkg.equals(packageName)){
								Intent intent = new Intent(Intent.ACTION_VIEW);
			            		intent.setDataAndType(Uri.fromFile(subFile),
			            				"application/vnd.android.package-archive");
			            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            		mActivity.startActivity(intent);
			            		break;
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only banner ads react; the cast relies on a banner-type instance being a BannerAd.
	 */
	final void setMoreGameVisible(boolean bRbShow){
		if(getAdType() == RequestBase.ADTYPE_BANNER ){
			((BannerAd)this).setHidden(bRbShow);
		}
	}
	
	/**
	 * Renames the paging keys; for example, "callback=f&start=10&end=20" becomes
	 * "callback=f&sp=10&ep=20". MoreGameTask receives this query, and its reply comes back through
	 * mHandler.
	 */
	public void showMore(String url, String report){
		Uri uri = Uri.parse(url);
		String callback = uri.getQueryParameter("callback");
		String query = uri.getQuery();
		if(!TextUtils.isEmpty(query)){
			query = query.replace("start=", "sp=").replace("end=", "ep=");
			url += "&" + query;
		}
		AdRequest request = new AdRequest();
		request.setAdType(getAdType());
		request.setPublisherID(getPublisherID());
		request.setAppVersion(mAppVersion);
		request.setEventType(RequestBase.EVENT_TYPE_LOADING_MOREGAME_MORE);
		MoreGameTask task = new MoreGameTask(this,request,query,report,callback);
		Thread thread = new Thread(task);
		thread.start();
	}
	/**
	 * Sends a pending counter report, detaches and empties the parent view, unregisters from the
	 * client and stops the reporter. It also releases the process-wide online config and clears
	 * its flag so that the next instance sets it up again.
	 */
	public synchronized void destroy() {
		if(mNoNetWorkTimes != 0){
			StringBuilder builder = new StringBuilder(SdkConfig.counterUrl).append("?");
			builder.append("tt").append("=").append(mNoNetWorkTimes);
			builder.append("&").append("evt").append("=").append(RequestBase.EVENT_TYPE_COUNTER);
			builder.append("&").append("adtype").append("=").append(getAdType());
			builder.append("&").append("pid").append("=").append(getPublisherID());
			builder.append("&").append("appv").append("=").append(getAppVersion());
			if(mClient != null){
				mClient.submitReport(builder.toString(), "CounterList");
			}
			mNoNetWorkTimes = 0;
		}
		if(mParent != null){
			if(mParent.getParent() != null){
				((ViewGroup)mParent.getParent()).removeView(mParent);
			}
			mParent.removeAllViews();
		}
		if(mClient != null){
			PBLog.d(TAG, "before unInitialize");
			if(mRegisterList != null && mRegisterList.contains(this.hashCode())){
				PBLog.d(TAG, "unInitialize:"+this);
				mRegisterList.remove((Integer)this.hashCode()); 
				mClient.unregisterConnection(this);
			}
			// After destroy, mActivity is null as well, so getClient cannot rebuild the client.
			mClient = null;
		}
		if(mLogUtil != null){
			mLogUtil.shutdown();
		}
		if(mActivity != null){
			mActivity = null;
		}
		
		OnlineConfig.release();
		mHasGetConfigInfo = false;
	}
	
}
