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

  final List<OfferWallAdInfo> parseAdInfoList(String paramString)
  {
    List<OfferWallAdInfo> localArrayList = null;
    if (!TextUtils.isEmpty(paramString))
    {
      try
      {
        JSONObject localJSONObject1 = new JSONObject(paramString);
        if (localJSONObject1.optBoolean("result"))
        {
          this.errorCode = 0;
          JSONArray localJSONArray = localJSONObject1.optJSONArray("datas");
          if (localJSONArray != null)
          {
            List<OfferWallAdInfo> localParsedList = new ArrayList<OfferWallAdInfo>();
            for (int i = 0; i < localJSONArray.length(); i++)
            {
              JSONObject localJSONObject2 = localJSONArray.getJSONObject(i);
              if (localJSONObject2 != null)
                localParsedList.add(new OfferWallAdInfo(localJSONObject2));
            }
            localArrayList = localParsedList;
          }
        }
        else
        {
          this.errorCode = localJSONObject1.optInt("err");
        }
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
    return localArrayList;
  }

  final OfferWallAdDetail parseAdDetail(String paramString)
  {
    OfferWallAdDetail localOfferWallAdDetail = null;
    if (!TextUtils.isEmpty(paramString))
    {
      try
      {
        JSONObject localJSONObject = new JSONObject(paramString);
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

  public void download(String paramString1, String paramString2)
  {
    if (this.adEngine == null)
    {
      this.adEngine = JalvaTiaClient.getInstance(this.context, null);
      this.adEngine.registerConnection(this);
    }
    this.eventTracker.reportClick(System.currentTimeMillis() - this.startTime, "", paramString2 + "&evt=10" + "&adtype=6");
    this.adEngine.requestDownload(paramString1, paramString2 + "&pid=" + this.publisherId + "&appv=" + this.appVersion + "&adtype=6");
  }

  public void getOfferWallDetail(String paramString, GetAdDetailListener paramGetAdDetailListener)
  {
    OfferWallRequest localOfferWallRequest = new OfferWallRequest();
    localOfferWallRequest.setAdType(6);
    localOfferWallRequest.setFormate("json");
    localOfferWallRequest.setPublisherID(this.publisherId);
    try
    {
      String str = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
      localOfferWallRequest.setAppVersion(str);
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      localOfferWallRequest.setAppVersion("1.0");
    }
    new Thread(new OfferWallDetailTask(this, localOfferWallRequest, paramString, paramGetAdDetailListener)).start();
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

  public void init(Context paramContext, String paramString)
  {
    this.context = paramContext;
    this.publisherId = paramString;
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
    String str1 = localOfferWallQueryRequest.getUrl() + localOfferWallQueryRequest.getGetMethodUrl();
    try
    {
      PunchHttpClient localPunchHttpClient = PunchHttpClient.getInstance(this.context);
      String str2 = localPunchHttpClient.request(String.class, str1, "GET", null);
      TaskListResponse localTaskListResponse = new TaskListResponse();
      localTaskListResponse.parse(str2);
      double d = 0.0D;
      if (localTaskListResponse.isResult())
      {
        TaskInfo[] arrayOfTaskInfo = localTaskListResponse.getTasks();
        if ((arrayOfTaskInfo != null) && (arrayOfTaskInfo.length != 0))
        {
          int j = arrayOfTaskInfo.length;
          for (int i = 0; i < j; i++)
            d += arrayOfTaskInfo[i].getCoins();
        }
      }
      return d;
    }
    catch (Exception localException)
    {
      PBLog.d(logTag, "moregame getmore failed:" + (TextUtils.isEmpty(localException.getMessage()) ? "" : localException.getMessage()));
      return 0.0D;
    }
  }

  public void queryOfferWallPoints(QueryPointsListener paramQueryPointsListener)
  {
    new Thread(new QueryPointsTask(this, paramQueryPointsListener)).start();
  }

  public void setUserInfo(String paramString)
  {
    this.userInfo = paramString;
  }

  public void show(String paramString)
  {
    if (this.adEngine == null)
    {
      this.adEngine = JalvaTiaClient.getInstance(this.context, null);
      this.adEngine.registerConnection(this);
    }
    this.eventTracker.reportDisplayWithPlace(6, paramString, "");
  }
}
