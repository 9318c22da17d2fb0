/*
 * Thread body that runs the blocking queryTotalCoins and hands its total, 0 on any failure, to the
 * listener when one was given.
 */
package com.jalvatia.v4.adcontrol;

import com.jalvatia.listener.QueryPointsListener;

class PointsQueryRunnable implements Runnable {

	final OfferWallController offerWall;
	final QueryPointsListener listener;

	PointsQueryRunnable(OfferWallController owner, QueryPointsListener listener) {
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
