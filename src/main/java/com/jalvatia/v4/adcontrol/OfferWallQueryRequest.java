/*
 * Holds the parameters of a GET query for offer-wall task data. Setters fill optional fields, and
 * getParams writes each one only when set, then adds device, screen, cell, locale and channel
 * details from EnvironmentInfo. When no EnvironmentInfo instance exists the bundle is left
 * unchanged. getEntity returns null, so the request has no body.
 */
package com.jalvatia.v4.adcontrol;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

import com.jalvatia.util.EnvironmentInfo;
import com.jalvatia.v4.params.RequestBase;

public class OfferWallQueryRequest extends RequestBase {
	/**
	 * -1 means unset and keeps "adtype" out of the bundle.
	 */
	private int adType = -1;
	/**
	 * No setter changes this, so "evt" is always written with the points-query value.
	 */
	private int eventType = EVENT_TYPE_QUERY_POINTS;
	private String publisherId = null;
	private String placeId = null;
	private String appVersion = null;
	private String taskStatus = null;

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	@Override
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		return null;
	}

	@Override
	public void getParams(Bundle bundle) {
		EnvironmentInfo info = EnvironmentInfo.getInstance();
		if (info != null) {
			if (adType != -1) {
				bundle.putString("adtype", String.valueOf(adType));
			}
			if (eventType != -1) {
				bundle.putString("evt", String.valueOf(eventType));
			}
			if (!TextUtils.isEmpty(placeId)) {
				bundle.putString("placeid", placeId);
			}
			if (!TextUtils.isEmpty(publisherId)) {
				bundle.putString("pid", publisherId);
			}
			if (!TextUtils.isEmpty(appVersion)) {
				bundle.putString("appv", appVersion);
			}
			if (!TextUtils.isEmpty(taskStatus)) {
				bundle.putString("taskstat", taskStatus);
			}
			bundle.putString("model", info.getModel());
			bundle.putString("brand", info.getManufacturer());
			bundle.putString("jb", "0");
			String[] screenSize = info.getScreenSizes();
			// Screen size is added only when exactly two values come back, taken as width then
			// height.
			if (screenSize != null && screenSize.length == 2) {
				bundle.putString("srw", screenSize[0]);
				bundle.putString("srh", screenSize[1]);
			}

			String[] cellInfo = info.getCellInfo();
			// Cell details need exactly five values, written in order as cell, mcc, mnc, lac and
			// mt.
			if (cellInfo != null && cellInfo.length == 5) {
				bundle.putString("cell", cellInfo[0]);
				bundle.putString("mcc", cellInfo[1]);
				bundle.putString("mnc", cellInfo[2]);
				bundle.putString("lac", cellInfo[3]);
				bundle.putString("mt", cellInfo[4]);
			}
			bundle.putString("den", "" + info.getDensityDpi());
			bundle.putString("lang", info.getLanguage());
			bundle.putString("cc", info.getCountry());
			bundle.putString("ua", info.getChannel());
			// err and errs are fixed to "0" and "" for this query.
			bundle.putString("err", "0");
			bundle.putString("errs", "");

		}

	}

	@Override
	public String getUrl() {
		return "http://service.example/core/wall/query";
	}

}
