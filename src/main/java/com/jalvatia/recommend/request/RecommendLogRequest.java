/*
 * AdRequest subclass that keeps getParams from AdRequest but returns null from getUrl and
 * getEntity; VolleyRequestBase takes its base query string from it.
 */
package com.jalvatia.recommend.request;

import android.os.Bundle;

import com.jalvatia.ads.AdRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

public class RecommendLogRequest extends AdRequest {

	@Override
	public void getParams(Bundle bundle) {
		super.getParams(bundle);
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		return null;
	}

}
