/*
 * 代替 xUtils 2.x 的 RequestCallBack（本项目的 xUtils 替代实现）：HttpUtils 在主线程回调这两个方法。
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Only these two methods exist here; the xUtils class also has overridable onStart, onLoading and
 * onCancelled.
 */
public abstract class RequestCallBack<T> {

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
