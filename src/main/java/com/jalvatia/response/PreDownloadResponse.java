/*
 * Parses a pre-download reply into a result flag, error and version codes, and an "adlist" array
 * turned into PreDownloadData objects. Empty input is ignored. A JSONException is printed and
 * swallowed, which leaves whatever was assigned before it.
 */
package com.jalvatia.response;

import android.text.TextUtils;

import com.jalvatia.engine.PreDownloadData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadResponse {

	private boolean result;
	private int err;
	private int ver;
	private PreDownloadData[] adList;

	public void parse(String data) {
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject root = new JSONObject(data);
				result = root.optBoolean("result", false);
				err = root.optInt("err", -1);
				ver = root.optInt("ver", 1);

				JSONArray tArray = root.optJSONArray("adlist");
				// adList stays null, not empty, when the array is missing or has no entries.
				if (tArray != null && tArray.length() > 0) {
					int count = tArray.length();
					adList = new PreDownloadData[count];
					for (int i = 0; i < count; i++) {
						adList[i] = new PreDownloadData(tArray.getJSONObject(i));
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

	public PreDownloadData[] getAdList() {
		return adList;
	}
}
