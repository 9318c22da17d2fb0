/*
 * Adds no query parameters: the inherited genParametersMap it calls returns null.
 */
package com.jalvatia.recommend.request;

import java.util.Map;

/**
 * 获取app详情的请求结构
 */
public class AppDetailRequest extends VolleyRequestBase {


	@Override
	public Map<String, Object> genParametersMap() {
		return super.genParametersMap();
	}

}
