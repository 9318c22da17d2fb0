package com.jalvatia.v4.adcontrol;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatia.ads.AdMarker;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.v4.params.RequestBase;

/**
 * 横幅广告控制：广告页显示在调用者给的 ViewGroup 里，显示应用推荐时隐藏
 *
 */
final class BannerAd extends AdBase {

	BannerAd(AdMarker ad, Activity activity, String placementId, ViewGroup parent) {
		super(ad, activity, placementId, parent);
	}

	@Override
	protected int getAdType() {
		return RequestBase.ADTYPE_BANNER;
	}

	@Override
	protected void loadAdWithWebview(AdResponse response) {
		if (mActivity != null) {
			if (mView == null) {
				// Created and attached to the parent on the first response only. Later responses
				// reuse the same view.
				mView = new AdView(mActivity, 1, mHandler);
				mView.showInGroup(mParent, true);
			}
			mView.loadResponse(response);
		}
	}

	@Override
	protected void onPageFinished(String url) {
		// Ready is set before the callbacks. AD_ON_RECEIVED is queued before AD_ON_PRESENT, so
		// listeners see them in that order.
		mIsReady = true;
		mView.showContent();
		mHandler.sendEmptyMessage(AD_ON_RECEIVED);
		mHandler.sendEmptyMessage(AD_ON_PRESENT);
		// Click timing in the base class measures from this show time.
		mShowStartTime = System.currentTimeMillis();
		mLogUtil.reportDisplayWithPlace(getAdType(), url, mPlacementID);
	}

	@Override
	protected void onRequestReturnSuccess() {
	}

	@Override
	protected void onRequestReturnError(PBException error) {
		if (mView != null) {
			mView.showError();
		}
	}

	@Override
	public void dismiss() {
		if (mView != null) {
			mView.close();
		}
		mHandler.sendEmptyMessage(AD_ON_DISMISSSCREEN);
	}

	void setHidden(boolean hidden) {
		if (mView != null) {
			// GONE removes the banner from layout, not just from sight.
			mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}
}
