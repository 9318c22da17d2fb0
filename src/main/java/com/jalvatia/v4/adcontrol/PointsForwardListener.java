/*
 * Passes a queried points total on to the offer wall's pointsChangeListener, on the querying
 * thread, and does nothing while that listener is unset.
 */
package com.jalvatia.v4.adcontrol;

import com.jalvatia.listener.QueryPointsListener;

class PointsForwardListener implements QueryPointsListener {

	final OfferWallController offerWall;

	PointsForwardListener(OfferWallController owner) {
		this.offerWall = owner;
	}

	@Override
	public void onGetPoints(double points) {
		if (offerWall.pointsChangeListener != null) {
			offerWall.pointsChangeListener.onPointsChanged(points);
		}
	}

}
