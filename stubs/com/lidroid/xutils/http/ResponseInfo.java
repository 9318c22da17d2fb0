/*
 * 代替 xUtils 2.x 的 ResponseInfo（本项目的 xUtils 替代实现）：请求成功时的响应内容。
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
