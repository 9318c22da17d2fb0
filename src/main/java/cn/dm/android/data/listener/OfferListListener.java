package cn.dm.android.data.listener;

import java.util.List;

import cn.dm.android.model.AOWObject;
import cn.dm.android.model.ErrorInfo;

/**
 * 分页列表的回调：一页的AOW、是否已是最后一页、跟踪串 tr
 */
public interface OfferListListener {

	void onResponse(List<AOWObject> objects, boolean isEnd, String tr);

	void onError(ErrorInfo errorInfo);
}
