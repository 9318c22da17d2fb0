/*
 * Parses an ad-server JSON reply into status fields and an array of AdData, and passes this object
 * to each entry as its owner. Call parse before the getters: until then, or after empty input, the
 * fields keep Java defaults (false, 0, null). Missing keys take the defaults given in parse, such
 * as -1 for the error code and 3600 for the preload interval.
 */
package com.jalvatia.response;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse implements Serializable {

	private boolean result;
	private int errorCode;
	private int version;
	private String size;
	private String domain;
	private int preloadInterval;
	private AdData[] datas;

	/**
	 * A non-object element in "datas" makes getJSONObject throw partway through the loop. The
	 * top-level fields and the earlier entries stay set, and the later slots stay null.
	 */
	public void parse(String response) {
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject root = new JSONObject(response);
				result = root.optBoolean("result", false);
				errorCode = root.optInt("err", -1);
				version = root.optInt("ver", 1);
				size = root.optString("size", "320*50");
				domain = root.optString("domain", "");
				preloadInterval = root.optInt("plpd", 3600);

				JSONArray tArray = root.optJSONArray("datas");
				// When "datas" is absent or empty, datas stays null rather than becoming an empty
				// array, so callers of getDatas must check for null.
				if (tArray != null && tArray.length() > 0) {
					int count = tArray.length();
					datas = new AdData[count];
					for (int i = 0; i < count; i++) {
						datas[i] = new AdData(this, tArray.getJSONObject(i));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isResult() {
		return result;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getSize() {
		return size;
	}

	public String getDomain() {
		return domain;
	}

	public int getPreloadInterval() {
		return preloadInterval;
	}

	public AdData[] getDatas() {
		return datas;
	}

}
