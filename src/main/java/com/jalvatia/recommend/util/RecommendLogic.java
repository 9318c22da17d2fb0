/*
 * AdBase subclass whose callbacks and dismiss do nothing and whose ad type is 0; its one addition
 * is getMainHandler, which exposes the inherited mHandler.
 */
package com.jalvatia.recommend.util;

import android.os.Handler;

import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.v4.adcontrol.AdBase;

public class RecommendLogic extends AdBase {

	@Override
	protected void onPageFinished(String url) {

	}

	@Override
	protected void onRequestReturnSuccess() {

	}

	@Override
	protected void onRequestReturnError(PBException error) {

	}

	@Override
	protected int getAdType() {
		return 0;
	}

	@Override
	protected void loadAdWithWebview(AdResponse response) {

	}

	@Override
	public void dismiss() {

	}

	public Handler getMainHandler() {
		return mHandler;
	}

}
