package cn.dm.android.data.listener;

import cn.dm.android.model.AOWObject;
import cn.dm.android.model.ErrorInfo;

/**
 * AOW详细信息的回调
 */
public interface OfferObjectListener {

	void onResponse(AOWObject aow);

	void onError(ErrorInfo errorInfo);
}
