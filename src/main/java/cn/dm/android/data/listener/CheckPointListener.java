package cn.dm.android.data.listener;

import cn.dm.android.model.ErrorInfo;
import cn.dm.android.model.Point;

/**
 * 积分查询与消费的回调
 */
public interface CheckPointListener {

	void onResponse(Point point);

	void onError(ErrorInfo errorInfo);
}
