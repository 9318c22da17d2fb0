/*
 * Rereads the more-game and inner-ad flags into AdBase whenever online config reports a change.
 */
package com.jalvatia.v4.adcontrol;

import com.jalvatia.v4.onlineconfig.OnlineConfigListener;

final class ConfigListener implements OnlineConfigListener {
	final AdBase owner;
	
	ConfigListener(AdBase owner) {
		this.owner = owner;
	}
	
	@Override
	public void onConfigChanged() {
		owner.readFromConfig();
	}
}
