/*
 * Returns null parameters, so the URL is just the root plus the base query.
 */
package com.jalvatia.recommend.request;

import java.util.Map;

/**
 * 获取应用墙首页的请求结构
 */
public class RecommendHomePageRequest extends VolleyRequestBase {

	@Override
	public Map<String, Object> genParametersMap() {
		return null;
	}

}
