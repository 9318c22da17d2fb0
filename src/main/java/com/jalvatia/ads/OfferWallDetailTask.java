package com.jalvatia.ads;

import android.text.TextUtils;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.GetAdDetailListener;
import com.jalvatia.v4.adcontrol.OfferWallRequest;
import com.jalvatia.v4.http.PunchHttpClient;

class OfferWallDetailTask implements Runnable {

	final OfferWallData owner;
	final OfferWallRequest request;
	final String adInfo;
	final GetAdDetailListener listener;

	OfferWallDetailTask(OfferWallData owner, OfferWallRequest request, String adInfo, GetAdDetailListener listener) {
		this.owner = owner;
		this.request = request;
		this.adInfo = adInfo;
		this.listener = listener;
	}

	@Override
	public void run() {
		String url = request.getUrl() + request.getGetMethodUrl();
		if (!TextUtils.isEmpty(adInfo)) {
			url += "&" + adInfo;
		}
		try {
			String response = PunchHttpClient.getInstance(owner.context).request(String.class, url, "GET", null);
			OfferWallAdDetail detail = owner.parseAdDetail(response);
			if (detail == null) {
				listener.getAdDetailFailed(new PBException(owner.errorCode == 0 ? 2002 : owner.errorCode, "no offer wall ad detail"));
				return;
			}
			listener.getAdDetailSucceeded(detail);
		} catch (PBException e) {
			listener.getAdDetailFailed(e);
		}
	}

}
