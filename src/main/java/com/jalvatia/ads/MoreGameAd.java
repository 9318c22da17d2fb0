package com.jalvatia.ads;

import android.app.Activity;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.v4.adcontrol.MoreGameController;

/**
 * 应用推荐（更多游戏）广告
 *
 */
public class MoreGameAd implements AdMarker {
	private MoreGameController moreGame;

	public MoreGameAd(Activity activity) {
		moreGame = new MoreGameController(this, activity);
	}

	/**
	 * 设置广告状态的回调
	 * @param listener 回调接口
	 */
	public void setAdListener(AdListener listener) {
		moreGame.setAdListener(listener);
	}

	/**
	 * 请求广告
	 * @param request 广告请求
	 */
	public void loadAd(AdRequest request) {
		moreGame.loadAd(request);
	}

	/**
	 * 以悬浮窗显示应用推荐
	 * @param activity 显示的activity
	 * @param scale 占屏幕的比例，0.5 ~ 1.0
	 * @param placementId 场景标识
	 * @throws PBException 参数有误
	 */
	public void showFloatView(Activity activity, double scale, String placementId) throws PBException {
		moreGame.showMoreGameScaled(activity, scale, placementId);
	}

	/**
	 * 销毁，释放资源
	 */
	public void destroy() {
		moreGame.destroy();
	}
}
