package com.jalvatia.ads;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.GetAdListListener;
import com.jalvatia.v4.adcontrol.OfferWallRequest;
import com.jalvatia.v4.http.PunchHttpClient;

import java.util.List;

class OfferWallListTask implements Runnable {

	final OfferWallData owner;
	final OfferWallRequest request;
	final GetAdListListener listener;

	OfferWallListTask(OfferWallData owner, OfferWallRequest request, GetAdListListener listener) {
		this.owner = owner;
		this.request = request;
		this.listener = listener;
	}

	@Override
	public void run() {
		String url = request.getUrl() + request.getGetMethodUrl();
		try {
			String response = PunchHttpClient.getInstance(owner.context).request(String.class, url, "GET", null);
			List<OfferWallAdInfo> adInfos = owner.parseAdInfoList(response);
			if (adInfos == null) {
				listener.getAdListFailed(new PBException(owner.errorCode == 0 ? 2002 : owner.errorCode, "no offer wall ads"));
				return;
			}
			owner.adInfoList = adInfos;
			owner.startTime = System.currentTimeMillis();
			listener.getAdListSucceeded(adInfos);
		} catch (PBException e) {
			listener.getAdListFailed(e);
		}
	}

}
