package com.jalvatia.ads;

import org.json.JSONObject;

public class OfferWallAdInfo
{
  public String adContent;
  public String adInfo;
  public String adTitle;
  public int coins;
  public int type;
  public String unit;
  public String wallIcon;

  public OfferWallAdInfo(JSONObject paramJSONObject)
  {
    this.type = paramJSONObject.optInt("type");
    this.adInfo = paramJSONObject.optString("ad");
    this.adTitle = paramJSONObject.optString("adtitle");
    this.wallIcon = paramJSONObject.optString("wallicon");
    this.adContent = paramJSONObject.optString("adcontent");
    this.coins = paramJSONObject.optInt("coins");
    this.unit = paramJSONObject.optString("unit");
    if ("null".equals(this.unit))
      this.unit = "";
  }
}
