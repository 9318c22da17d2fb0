package com.jalvatia.ads;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.util.EnvironmentInfo;
import com.jalvatia.v4.params.RequestBase;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

/**
 * 广告请求：积分墙、应用推荐、插屏、积分墙任务都经由它向广告服务器请求广告
 *
 */
public class AdRequest extends RequestBase {
	/**
	 * -1 marks an unset ad type, and getParams then leaves it out.
	 */
	private int adType = -1;
	private int eventType = EVENT_TYPE_REQUEST;
	private String publisherID = null;
	private String placementID = null;
	private String appVersion = null;

	public void setAdType(int adType) {
		this.adType = adType;
	}

	/**
	 * Setting -1 omits the event type from the parameters.
	 */
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public void setPublisherID(String publisherID) {
		this.publisherID = publisherID;
	}

	public void setPlacementID(String placementID) {
		this.placementID = placementID;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * @return 请求时屏幕的横竖屏：1 竖屏，2 横屏，0 未知
	 */
	public int getOrientation() {
		EnvironmentInfo info = EnvironmentInfo.getInstance();
		return info == null ? 0 : info.getOrientationType();
	}

	@Override
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		// No request body is supplied.
		return null;
	}

	@Override
	public void getParams(Bundle bundle) {
		EnvironmentInfo info = EnvironmentInfo.getInstance();
		// Without EnvironmentInfo nothing is added, not even the fields set on this request.
		if (info != null) {
			if (adType != -1) {
				bundle.putString(PARAMETER_AD_TYPE, String.valueOf(adType));
			}
			if (eventType != -1) {
				bundle.putString(PARAMETER_EVENT_TYPE, String.valueOf(eventType));
			}
			if (!TextUtils.isEmpty(placementID)) {
				bundle.putString(PARAMETER_PLACEMENT_ID, placementID);
			}
			if (!TextUtils.isEmpty(publisherID)) {
				bundle.putString(PARAMETER_PUBLISHER_ID, publisherID);
			}
			if (!TextUtils.isEmpty(appVersion)) {
				bundle.putString(PARAMETER_APP_VERSION, appVersion);
			}
			bundle.putString(PARAMETER_MODEL, info.getModel());
			bundle.putString(PARAMETER_BRAND, info.getManufacturer());
			String[] screenSize = info.getScreenSizes();
			// Width and height are sent only as a pair. Any other array length leaves both out.
			if (screenSize != null && screenSize.length == 2) {
				bundle.putString(PARAMETER_SCREEN_WIDTH, screenSize[0]);
				bundle.putString(PARAMETER_SCREEN_HEIGHT, screenSize[1]);
			}
			bundle.putString(PARAMETER_DENSITY, "" + info.getDensityDpi());
			bundle.putString(PARAMETER_LANGUAGE, info.getLanguage());
			bundle.putString(PARAMETER_COUNTRY_CODE, info.getCountry());
			bundle.putString(PARAMETER_USER_AGENT, info.getChannel());
		}
	}

	@Override
	public String getUrl() {
		return "http://service.example/core/ad";
	}
}
