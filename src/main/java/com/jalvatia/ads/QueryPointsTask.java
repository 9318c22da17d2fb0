package com.jalvatia.ads;

import com.jalvatia.listener.QueryPointsListener;

class QueryPointsTask implements Runnable {

	final OfferWallData owner;
	final QueryPointsListener listener;

	QueryPointsTask(OfferWallData owner, QueryPointsListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void run() {
		double points = owner.queryOfferWallPoints();
		if (listener != null) {
			listener.onGetPoints(points);
		}
	}

}
