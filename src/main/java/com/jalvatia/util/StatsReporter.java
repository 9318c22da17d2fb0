/*
 * Builds stats report URLs and sends them in the background through a one-thread executor, with a
 * handler-based fallback when a send fails. Each report method starts from buildBaseUrl, appends
 * its own fields and passes the URL and a list name to send, which wraps them in a SendTask. A
 * failed SendTask calls sendAsync, which posts a LogSendTask. setParams should run before
 * reporting, because buildBaseUrl reads appId and appVersion at call time.
 */
package com.jalvatia.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.jalvatia.engine.ParamKeyConstants;
import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.engine.StateCodeConstants;
import com.jalvatia.v4.config.SdkConfig;
import com.jalvatia.v4.params.UrlBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatsReporter {
    static final String TAG = StatsReporter.class.getName();
    private static StatsReporter instance = null;
    /**
     * One worker sends reports one at a time in submission order; the field is static and is set
     * to null by shutdown.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    JalvaTiaClient sender = null;
    Context context = null;
    private String appId = null;
    private String appVersion = null;
    String placeId = null;
    /**
     * Bound to the looper of the thread that first calls getInstance, so that thread needs a
     * looper, and LogSendTask runs on it.
     */
    private Handler handler = null;

    private StatsReporter(Context context) {
        this.context = context;
        handler = new Handler();
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static synchronized StatsReporter getInstance(Context context) {
        if (instance == null) {
            instance = new StatsReporter(context);
        }
        return instance;
    }

    /**
     * An unset appId or appVersion appears as the text "null", giving "...?pid=null&appv=null".
     */
    private StringBuilder buildBaseUrl() {
        StringBuilder url = new StringBuilder();
        url.append(SdkConfig.statsServerUrl + "?");
        url.append("pid").append("=").append(this.appId);
        url.append("&").append("appv").append("=").append(this.appVersion);
        return url;
    }

    /**
     * Already queued tasks still finish; the next send creates a new executor.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
    
    public void reportDisplay(int adType) {
        StringBuilder builder = buildBaseUrl();
        builder.append("&").append("evt").append("=").append(8);
        builder.append("&").append("adtype").append("=").append(adType);
        send(builder.toString(),"DisplayList");
    }

    public void reportAdEvent(int adType, int event, int ctp, int thp, String listName) {
        StringBuilder builder = buildBaseUrl();
        builder.append("&").append("evt").append("=").append(event);
        builder.append("&").append("adtype").append("=").append(adType);
        builder.append("&").append("ctp").append("=").append(ctp);
        builder.append("&").append("thp").append("=").append(thp);
        send(builder.toString(),listName);
    }

    public void reportRequestError(int unUse, int adType, int errorCode, String desc) {
        StringBuilder builder = buildBaseUrl();
        builder.append("&").append("evt").append("=").append(2);
        builder.append("&").append("adtype").append("=").append(adType);
        builder.append("&").append("err").append("=").append(errorCode);
        // The description is URI-encoded so spaces or & in it cannot split the query.
        builder.append("&").append("errs").append("=").append(desc != null ? Uri.encode(desc) : "");
        send(builder.toString(),"RequestList");
    }
    
    public void reportLocalCached(int event, int ctp, int thp, String params, String packageName) {
        StringBuilder builder = buildBaseUrl();
        builder.append("&").append("evt").append("=").append(event);
        builder.append("&").append("ctp").append("=").append(ctp);
        builder.append("&").append("thp").append("=").append(thp);
        // params is appended as it is and must already be key=value pairs joined by &.
        builder.append("&").append(params);
        builder.append("&").append("pkg").append("=").append(packageName);
        send(builder.toString(),"LocalCachedList");
    }

    public void reportCachedAd(int cachedAdType, int event, String params, String listName) {
        StringBuilder builder = buildBaseUrl();
        builder.append("&").append("evt").append("=").append(event);
        builder.append("&").append("cadtype").append("=").append(cachedAdType);
        builder.append("&").append(params);
        send(builder.toString(),listName);
    }

	public void reportDisplayWithPlace(int adType, String params, String placeId) {
		StringBuilder builder = buildBaseUrl();
		builder.append("&").append("evt").append("=").append(4);
		builder.append("&").append("adtype").append("=").append(adType);
		builder.append("&").append(params);
		// placeid is added here only when non-empty; SendTask may also append the reporter's own
		// placeId as a second placeid parameter.
		if (!TextUtils.isEmpty(placeId)) {
			builder.append("&").append("placeid").append("=").append(placeId);
		}
		send(builder.toString(),"DisplayList");
	}

    public void reportClick(long duration, String clickParams, String extraParams) {
        StringBuilder builder = buildBaseUrl();
        builder.append("&");
        builder.append("dur").append("=").append(duration);
        // clickParams follows the duration with no separator, so it needs a leading & to start a
        // new parameter: "&x=1" gives "dur=500&x=1".
        builder.append(clickParams).append("&").append(extraParams);
        send(builder.toString(),"ClickList");
    }
    
    public void reportDownload(String params, int errorCode) {
        StringBuilder builder = buildBaseUrl();
        if (!TextUtils.isEmpty(params)) {
            builder.append("&").append(params);
        }
        // The apk, package and url keys are always sent with empty values.
        builder.append("&").append(ParamKeyConstants.keyApk).append("=").append("");
        builder.append("&").append(ParamKeyConstants.keyPackage).append("=").append("");
        builder.append("&").append(ParamKeyConstants.keyUrl).append("=").append("");		
        builder.append("&").append(ParamKeyConstants.keyEvent).append("=").append(StateCodeConstants.downloadState);
        // An errorCode of -1 leaves out the error parameter.
        if (errorCode != -1) {
            builder.append("&").append(ParamKeyConstants.keyError).append("=").append(errorCode);
        }
        send(builder.toString(),"DownloadList");
    }

	public void reportDisplayDuration(String params, long duration, int adType) {
		StringBuilder builder = buildBaseUrl();
		builder.append("&").append("evt").append("=").append(7);
		builder.append("&").append("adtype").append("=").append(adType);
		builder.append("&").append(params);
		builder.append("&").append("dur").append("=").append(duration);
		send(builder.toString(),"DisplayList");
	}

	/**
	 * Does nothing when no context is set. The URL is also passed as event so a failed send can be
	 * retried through sendAsync.
	 */
	void send(String event,String listName) {
		if (this.context != null) {
			if (executor == null) {
				executor = Executors.newFixedThreadPool(1);
			}

			UrlBuilder req = new UrlBuilder(event);
			executor.execute(new SendTask(this, req,event,listName));
		}
	}
	
	/**
	 * placeId is read by SendTask on every later send.
	 */
	public void setParams(String appId, String appVersion, String placeId) {
		this.appId = appId;
		this.appVersion = appVersion;
		this.placeId = placeId;
    }
	
	public void reportError(int errorCode, String desc, String extra) {
		StringBuilder builder = buildBaseUrl();
		builder.append("&").append("evt").append("=").append(5);
		builder.append("&").append("err").append("=").append(errorCode);
		builder.append("&").append("errs").append("=").append(desc != null ? Uri.encode(desc) : "");
		if (!TextUtils.isEmpty(extra)) {
			builder.append("&").append(extra);
		}
		send(builder.toString(),"DisplayList");
	}
	
	void sendAsync(String event,String listName) {
        // Skips any URL containing "&evt=2", which covers every report from reportRequestError and
        // any event number starting with 2; it also does nothing without a handler.
        if (handler != null && !event.contains("&evt=2")) {
            handler.post(new LogSendTask(this, event, listName));
        }
    }
}
