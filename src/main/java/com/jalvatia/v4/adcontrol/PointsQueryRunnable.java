package com.jalvatia.v4.adcontrol;

import com.jalvatia.listener.QueryPointsListener;

class PointsQueryRunnable implements Runnable {

	final OfferWallAd2 offerWall;
	final QueryPointsListener listener;

	PointsQueryRunnable(OfferWallAd2 owner, QueryPointsListener listener) {
		this.offerWall = owner;
		this.listener = listener;
	}

	@Override
	public void run() {
		double points = offerWall.queryTotalCoins();
		if (listener != null) {
			listener.onGetPoints(points);
		}
	}

};
