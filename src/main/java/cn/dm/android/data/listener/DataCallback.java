package cn.dm.android.data.listener;

import cn.dm.android.model.ErrorInfo;
import cn.dm.android.model.RawResponse;

/**
 * 接口请求的回调（在主线程回调）
 */
public interface DataCallback {

	void onResponse(RawResponse raw);

	void onError(ErrorInfo errorInfo);
}
