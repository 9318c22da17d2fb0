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
  private static String userAgent = null;
  private static final String logTag = OfferWallData.class.getName();
  Context context;
  private JalvaTiaClient adEngine;
  List<OfferWallAdInfo> adInfoList;
  private String appVersion;
  int errorCode;
  private StatsReporter eventTracker;
  private String publisherId;
  long startTime = 0L;
  private String userInfo;

  final List<OfferWallAdInfo> parseAdInfoList(String json)
  {
    List<OfferWallAdInfo> localArrayList = null;
    if (!TextUtils.isEmpty(json))
    {
      try
      {
        JSONObject response = new JSONObject(json);
        if (response.optBoolean("result"))
        {
          this.errorCode = 0;
          JSONArray localJSONArray = response.optJSONArray("datas");
          if (localJSONArray != null)
          {
            List<OfferWallAdInfo> localParsedList = new ArrayList<OfferWallAdInfo>();
            for (int i = 0; i < localJSONArray.length(); i++)
            {
              JSONObject item = localJSONArray.getJSONObject(i);
              if (item != null)
                localParsedList.add(new OfferWallAdInfo(item));
            }
            localArrayList = localParsedList;
          }
        }
        else
        {
          this.errorCode = response.optInt("err");
        }
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
    return localArrayList;
  }

  final OfferWallAdDetail parseAdDetail(String json)
  {
    OfferWallAdDetail localOfferWallAdDetail = null;
    if (!TextUtils.isEmpty(json))
    {
      try
      {
        JSONObject localJSONObject = new JSONObject(json);
        if (localJSONObject.optBoolean("result"))
        {
          this.errorCode = 0;
          JSONArray localJSONArray = localJSONObject.optJSONArray("datas");
          if ((localJSONArray != null) && (localJSONArray.length() != 0))
            localOfferWallAdDetail = new OfferWallAdDetail(localJSONArray.getJSONObject(0));
        }
        else
        {
          this.errorCode = localJSONObject.optInt("err");
        }
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
    return localOfferWallAdDetail;
  }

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
    if (this.adEngine == null)
    {
      this.adEngine = JalvaTiaClient.getInstance(this.context, null);
      this.adEngine.registerConnection(this);
    }
    this.eventTracker.reportClick(System.currentTimeMillis() - this.startTime, "", report + "&evt=10" + "&adtype=6");
    this.adEngine.requestDownload(url, report + "&pid=" + this.publisherId + "&appv=" + this.appVersion + "&adtype=6");
  }

  public void getOfferWallDetail(String adInfo, GetAdDetailListener listener)
  {
    OfferWallRequest localOfferWallRequest = new OfferWallRequest();
    localOfferWallRequest.setAdType(6);
    localOfferWallRequest.setFormate("json");
    localOfferWallRequest.setPublisherID(this.publisherId);
    try
    {
      String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
      localOfferWallRequest.setAppVersion(versionName);
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      localOfferWallRequest.setAppVersion("1.0");
    }
    new Thread(new OfferWallDetailTask(this, localOfferWallRequest, adInfo, listener)).start();
  }

  public void getOfferWallList(GetAdListListener paramGetAdListListener)
  {
    if (paramGetAdListListener == null)
    {
      PBLog.d(logTag, "Parameter listener cannot be null.");
      return;
    }
    if ((this.context == null) || (this.publisherId == null))
    {
      paramGetAdListListener.getAdListFailed(new PBException(2011, "Context or publisherID is null."));
      return;
    }
    OfferWallRequest localOfferWallRequest = new OfferWallRequest();
    localOfferWallRequest.setAdType(5);
    localOfferWallRequest.setFormate("json");
    localOfferWallRequest.setPublisherID(this.publisherId);
    localOfferWallRequest.setAppVersion(this.appVersion);
    new Thread(new OfferWallListTask(this, localOfferWallRequest, paramGetAdListListener)).start();
  }

  public void init(Context context, String publisherId)
  {
    this.context = context;
    this.publisherId = publisherId;
    try
    {
      this.appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      this.appVersion = "1.0";
    }
    userAgent = new WebView(this.context).getSettings().getUserAgentString();
    EnvironmentInfo.init(this.context, userAgent);
    if (this.eventTracker == null)
    {
      this.eventTracker = StatsReporter.getInstance(this.context);
      this.eventTracker.setParams(this.publisherId, this.appVersion, "");
    }
  }

  // Sums the coins of all completed offer wall tasks; returns 0 on any failure.
  public double queryOfferWallPoints()
  {
    OfferWallQueryRequest localOfferWallQueryRequest = new OfferWallQueryRequest();
    localOfferWallQueryRequest.setAdType(6);
    localOfferWallQueryRequest.setPublisherId(this.publisherId);
    localOfferWallQueryRequest.setAppVersion(this.appVersion);
    localOfferWallQueryRequest.setTaskStatus("2");
    String url = localOfferWallQueryRequest.getUrl() + localOfferWallQueryRequest.getGetMethodUrl();
    try
    {
      PunchHttpClient localPunchHttpClient = PunchHttpClient.getInstance(this.context);
      String body = localPunchHttpClient.request(String.class, url, "GET", null);
      TaskListResponse localTaskListResponse = new TaskListResponse();
      localTaskListResponse.parse(body);
      double points = 0.0D;
      if (localTaskListResponse.isResult())
      {
        TaskInfo[] arrayOfTaskInfo = localTaskListResponse.getTasks();
        if ((arrayOfTaskInfo != null) && (arrayOfTaskInfo.length != 0))
        {
          int j = arrayOfTaskInfo.length;
          for (int i = 0; i < j; i++)
            points += arrayOfTaskInfo[i].getCoins();
        }
      }
      return points;
    }
    catch (Exception localException)
    {
      PBLog.d(logTag, "moregame getmore failed:" + (TextUtils.isEmpty(localException.getMessage()) ? "" : localException.getMessage()));
      return 0.0D;
    }
  }

  public void queryOfferWallPoints(QueryPointsListener listener)
  {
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
    this.eventTracker.reportDisplayWithPlace(RequestBase.ADTYPE_OFFERWALL_TASK, url, "");
  }
}
