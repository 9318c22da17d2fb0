/*
 * 代替 xUtils 2.x 的 HttpRequest（本项目的 xUtils 替代实现，见 com.lidroid.xutils.HttpUtils）：只留 app 用到的请求方法枚举。
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
