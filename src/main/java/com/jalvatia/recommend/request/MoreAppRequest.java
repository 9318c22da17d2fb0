/*
 * Paged request adding one query parameter, p, set from the constructor's page; page 2 yields p=2
 * in the URL.
 */
package com.jalvatia.recommend.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 更多应用的请求结构
 */
public class MoreAppRequest extends VolleyRequestBase {

	private int mPage = 0;

	public MoreAppRequest(int page) {
		mPage = page;
	}

	@Override
	public Map<String, Object> genParametersMap() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("p", mPage);
		return params;
	}

}
