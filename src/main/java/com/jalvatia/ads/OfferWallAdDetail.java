/*
 * Copies one offer wall task's details from a JSON object into public fields; the opt getters turn
 * missing keys into empty strings or zero instead of throwing.
 */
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

  public OfferWallAdDetail(JSONObject json)
  {
    this.taskStatus = json.optString("taskstatus");
    this.adInfo = json.optString("ad");
    this.taskName = json.optString("taskname");
    this.taskContent = json.optString("taskcontent");
    this.coins = json.optInt("coins");
    this.unit = json.optString("unit");
    this.downUrl = json.optString("url");
    // optString renders a JSON null as the text "null", so that unit is cleared to an empty
    // string.
    if ("null".equals(this.unit))
      this.unit = "";
  }
}
