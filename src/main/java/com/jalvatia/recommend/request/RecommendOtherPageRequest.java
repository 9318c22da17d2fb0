/*
 * Returns no extra parameters, so genRequestUrl builds the URL from root and base alone.
 */
package com.jalvatia.recommend.request;

import java.util.Map;

/**
 * 非广告墙首页应用列表的请求结构
 */
public class RecommendOtherPageRequest extends VolleyRequestBase {

	@Override
	public Map<String, Object> genParametersMap() {
		return null;
	}

}
