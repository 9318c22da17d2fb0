/*
 * Fetches and parses offer wall data for one publisher and reports display and download events.
 * init must run first: it stores the context and publisher id, reads the app version and WebView
 * user agent, and sets up the stats reporter that show and download use. The list, detail and
 * listener-based points queries each start a new thread running a task object that holds this
 * instance, while the parse methods turn JSON replies into info or detail objects and record the
 * server error code in errorCode. destroy unregisters from the shared client engine that show and
 * download register with lazily.
 */
package com.jalvatia.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.GetAdDetailListener;
import com.jalvatia.listener.GetAdListListener;
import com.jalvatia.listener.QueryPointsListener;
import com.jalvatia.response.TaskInfo;
import com.jalvatia.response.TaskListResponse;
import com.jalvatia.util.EnvironmentInfo;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StatsReporter;
import com.jalvatia.v4.adcontrol.OfferWallQueryRequest;
import com.jalvatia.v4.adcontrol.OfferWallRequest;
import com.jalvatia.v4.http.PunchHttpClient;
import com.jalvatia.v4.params.RequestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallData
{
  /**
   * Static, so the user agent read by the latest init is shared by all instances.
   */
  private static String userAgent = null;
  private static final String logTag = OfferWallData.class.getName();
  Context context;
  private JalvaTiaClient adEngine;
  List<OfferWallAdInfo> adInfoList;
  private String appVersion;
  /**
   * Set by the parse methods: 0 after a successful reply, otherwise the reply's "err" value or 0
   * if absent; left unchanged on empty or malformed input.
   */
  int errorCode;
  private StatsReporter eventTracker;
  private String publisherId;
  /**
   * download reports the milliseconds elapsed since this value.
   */
  long startTime = 0L;
  private String userInfo;

  /**
   * Returns null for empty input, a false "result", a missing "datas" array or malformed JSON;
   * otherwise one entry per element, possibly an empty list.
   */
  final List<OfferWallAdInfo> parseAdInfoList(String json)
  {
    List<OfferWallAdInfo> adInfos = null;
    if (!TextUtils.isEmpty(json))
    {
      try
      {
        JSONObject response = new JSONObject(json);
        if (response.optBoolean("result"))
        {
          this.errorCode = 0;
          JSONArray datas = response.optJSONArray("datas");
          if (datas != null)
          {
            List<OfferWallAdInfo> parsed = new ArrayList<OfferWallAdInfo>();
            for (int i = 0; i < datas.length(); i++)
            {
              // getJSONObject throws for a non-object element, and the catch then discards the
              // whole list, returning null.
              JSONObject item = datas.getJSONObject(i);
              if (item != null)
                parsed.add(new OfferWallAdInfo(item));
            }
            adInfos = parsed;
          }
        }
        else
        {
          this.errorCode = response.optInt("err");
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return adInfos;
  }

  /**
   * Reads only the first element of "datas"; returns null when the input is empty, the result is
   * false, the array is missing or empty, or the JSON is malformed.
   */
  final OfferWallAdDetail parseAdDetail(String json)
  {
    OfferWallAdDetail detail = null;
    if (!TextUtils.isEmpty(json))
    {
      try
      {
        JSONObject response = new JSONObject(json);
        if (response.optBoolean("result"))
        {
          this.errorCode = 0;
          JSONArray datas = response.optJSONArray("datas");
          if ((datas != null) && (datas.length() != 0))
            detail = new OfferWallAdDetail(datas.getJSONObject(0));
        }
        else
        {
          this.errorCode = response.optInt("err");
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return detail;
  }

  /**
   * A later show or download registers with the client again.
   */
  public void destroy()
  {
    if (this.adEngine != null)
    {
      this.adEngine.unregisterConnection(this);
      this.adEngine = null;
    }
    this.adInfoList = null;
  }

  public void download(String url, String report)
  {
    // Registers with the client lazily; eventTracker is created only by init, so init must have
    // run.
    if (this.adEngine == null)
    {
      this.adEngine = JalvaTiaClient.getInstance(this.context, null);
      this.adEngine.registerConnection(this);
    }
    // The click event carries evt=10 and adtype=6, while the download request adds the publisher
    // id and app version instead.
    this.eventTracker.reportClick(System.currentTimeMillis() - this.startTime, "", report + "&evt=10" + "&adtype=6");
    this.adEngine.requestDownload(url, report + "&pid=" + this.publisherId + "&appv=" + this.appVersion + "&adtype=6");
  }

  public void getOfferWallDetail(String adInfo, GetAdDetailListener listener)
  {
    OfferWallRequest request = new OfferWallRequest();
    request.setAdType(RequestBase.ADTYPE_OFFERWALL_TASK);
    request.setFormate("json");
    request.setPublisherID(this.publisherId);
    try
    {
      // The version is read again here, falling back to "1.0" if the package cannot be found.
      String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
      request.setAppVersion(versionName);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      request.setAppVersion("1.0");
    }
    // Returns at once; the request runs in OfferWallDetailTask on a new thread.
    new Thread(new OfferWallDetailTask(this, request, adInfo, listener)).start();
  }

  public void getOfferWallList(GetAdListListener listener)
  {
    if (listener == null)
    {
      // A null listener is only logged, since there is nobody to report the failure to.
      PBLog.d(logTag, "Parameter listener cannot be null.");
      return;
    }
    if ((this.context == null) || (this.publisherId == null))
    {
      // A missing context or publisher id goes to the listener as error 2011 without starting a
      // thread.
      listener.getAdListFailed(new PBException(2011, "Context or publisherID is null."));
      return;
    }
    OfferWallRequest request = new OfferWallRequest();
    request.setAdType(RequestBase.ADTYPE_OFFERWALL);
    request.setFormate("json");
    request.setPublisherID(this.publisherId);
    request.setAppVersion(this.appVersion);
    new Thread(new OfferWallListTask(this, request, listener)).start();
  }

  public void init(Context context, String publisherId)
  {
    // Must run before any method that uses context, publisherId, appVersion or eventTracker.
    this.context = context;
    this.publisherId = publisherId;
    try
    {
      this.appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      this.appVersion = "1.0";
    }
    // Creates a WebView only to read its default user agent, which is handed to EnvironmentInfo.
    userAgent = new WebView(this.context).getSettings().getUserAgentString();
    EnvironmentInfo.init(this.context, userAgent);
    // The reporter is set up only on the first init, so a later init with another publisher id
    // leaves its parameters unchanged.
    if (this.eventTracker == null)
    {
      this.eventTracker = StatsReporter.getInstance(this.context);
      this.eventTracker.setParams(this.publisherId, this.appVersion, "");
    }
  }

  // Sums the coins of all completed offer wall tasks; returns 0 on any failure.
  public double queryOfferWallPoints()
  {
    OfferWallQueryRequest request = new OfferWallQueryRequest();
    request.setAdType(RequestBase.ADTYPE_OFFERWALL_TASK);
    request.setPublisherId(this.publisherId);
    request.setAppVersion(this.appVersion);
    request.setTaskStatus("2");
    String url = request.getUrl() + request.getGetMethodUrl();
    try
    {
      // Blocks the calling thread on an HTTP GET.
      String body = PunchHttpClient.getInstance(this.context).request(String.class, url, "GET", null);
      TaskListResponse response = new TaskListResponse();
      response.parse(body);
      double points = 0.0D;
      if (response.isResult())
      {
        TaskInfo[] tasks = response.getTasks();
        if ((tasks != null) && (tasks.length != 0))
        {
          // For example, tasks worth 50 and 30 coins give 80.0.
          for (int i = 0; i < tasks.length; i++)
            points += tasks[i].getCoins();
        }
      }
      return points;
    }
    catch (Exception e)
    {
      PBLog.d(logTag, "moregame getmore failed:" + (TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
      // Any exception yields 0, which a caller cannot tell apart from having no points.
      return 0.0D;
    }
  }

  public void queryOfferWallPoints(QueryPointsListener listener)
  {
    // Returns at once; QueryPointsTask runs on a new thread with this instance and the listener.
    new Thread(new QueryPointsTask(this, listener)).start();
  }

  public void setUserInfo(String userInfo)
  {
    this.userInfo = userInfo;
  }

  public void show(String url)
  {
    if (this.adEngine == null)
    {
      this.adEngine = JalvaTiaClient.getInstance(this.context, null);
      this.adEngine.registerConnection(this);
    }
    // Reports a display of the task ad type for the given URL.
    this.eventTracker.reportDisplayWithPlace(RequestBase.ADTYPE_OFFERWALL_TASK, url, "");
  }
}
