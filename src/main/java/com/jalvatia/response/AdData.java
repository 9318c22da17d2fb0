/*
 * Holds one ad entry parsed from a JSON object, along with a reference back to the AdResponse that
 * contains it. Missing keys fall back to empty strings or false.
 */
package com.jalvatia.response;

import java.io.Serializable;

import org.json.JSONObject;

public final class AdData implements Serializable {

    final AdResponse response;
    private String type;
    private String body;
    private String landingUrl;
    private String adMarkup;
    private boolean newAd;
    private boolean mgFlag;

    /**
     * Several JSON keys differ from the field names: "lurl" fills landingUrl, "ad" fills adMarkup,
     * "isNew" fills newAd and "mg" fills mgFlag.
     */
    public AdData(AdResponse response, JSONObject jsonObject) {
        this.response = response;
        type = jsonObject.optString("type", "");
        body = jsonObject.optString("body", "");
        landingUrl = jsonObject.optString("lurl", "");
        adMarkup = jsonObject.optString("ad", "");
        newAd = jsonObject.optBoolean("isNew", false);
        mgFlag = jsonObject.optBoolean("mg", false);
    }

    public String getBody() {
        return body;
    }

    public String getAdMarkup() {
        return adMarkup;
    }

    public boolean isMg() {
        return mgFlag;
    }
}
