/*
 * Copies one offer wall list entry from a JSON object into public fields, where opt getters give
 * empty strings or zero for missing keys instead of throwing.
 */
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

  public OfferWallAdInfo(JSONObject json)
  {
    this.type = json.optInt("type");
    this.adInfo = json.optString("ad");
    this.adTitle = json.optString("adtitle");
    this.wallIcon = json.optString("wallicon");
    this.adContent = json.optString("adcontent");
    this.coins = json.optInt("coins");
    this.unit = json.optString("unit");
    // A JSON null unit comes back from optString as "null" and is replaced by an empty string.
    if ("null".equals(this.unit))
      this.unit = "";
  }
}
