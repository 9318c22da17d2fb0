package com.jalvatia.ads;

import org.json.JSONObject;

public class OfferWallAdDetail
{
  public String adInfo;
  public int coins;
  public String downUrl;
  public String taskContent;
  public String taskName;
  public String taskStatus;
  public String unit;

  public OfferWallAdDetail(JSONObject paramJSONObject)
  {
    this.taskStatus = paramJSONObject.optString("taskstatus");
    this.adInfo = paramJSONObject.optString("ad");
    this.taskName = paramJSONObject.optString("taskname");
    this.taskContent = paramJSONObject.optString("taskcontent");
    this.coins = paramJSONObject.optInt("coins");
    this.unit = paramJSONObject.optString("unit");
    this.downUrl = paramJSONObject.optString("url");
    if ("null".equals(this.unit))
      this.unit = "";
  }
}
