package com.jalvatia.ads;

import android.app.Activity;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.PointsChangeListener;
import com.jalvatia.v4.adcontrol.OfferWallController;

/**
 * 积分墙广告
 *
 */
public class OfferWallAd implements AdMarker {
	private OfferWallController offerWall;

	public OfferWallAd(Activity activity) {
		// The controller gets this object as its marker, so each OfferWallAd has its own
		// controller.
		offerWall = new OfferWallController(this, activity);
	}

	/**
	 * 设置广告状态的回调
	 * @param listener 回调接口
	 */
	public void setAdListener(AdListener listener) {
		offerWall.setAdListener(listener);
	}

	/**
	 * 请求广告
	 * @param request 广告请求
	 */
	public void loadAd(AdRequest request) {
		offerWall.loadAd(request);
	}

	/**
	 * 以悬浮窗显示积分墙
	 * @param activity 显示积分墙的activity
	 * @param scale 积分墙占屏幕的比例，0.5 ~ 1.0
	 * @param placementId 场景标识
	 * @throws PBException 参数有误
	 */
	public void showFloatView(Activity activity, double scale, String placementId) throws PBException {
		// A scale outside 0.5 to 1.0 makes the controller throw PBException 2007.
		offerWall.showInActivity(activity, scale, placementId);
	}

	/**
	 * 查询积分，失败时返回0
	 * @return 积分
	 */
	public double queryPoints() {
		// Waits for the query's response before returning, so it blocks the calling thread.
		return offerWall.queryTotalCoins();
	}

	/**
	 * 设置积分变化的回调，积分墙显示时会查询积分
	 * @param listener 回调接口
	 */
	public void setPointsChangeListener(PointsChangeListener listener) {
		offerWall.setPointsChangeListener(listener);
	}

	/**
	 * 销毁，释放资源
	 */
	public void destroy() {
		offerWall.destroy();
	}
}
