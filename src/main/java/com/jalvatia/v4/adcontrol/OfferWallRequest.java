package com.jalvatia.v4.adcontrol;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.ads.AdRequest;

/**
 * 积分墙数据请求：广告请求之外再指定返回格式（json）
 *
 */
public class OfferWallRequest extends AdRequest {
	private String formate = null;

	public void setFormate(String formate) {
		this.formate = formate;
	}

	@Override
	public void getParams(Bundle bundle) {
		super.getParams(bundle);
		if (!TextUtils.isEmpty(formate)) {
			bundle.putString(PARAMETER_FORMATE, formate);
		}
	}
}
