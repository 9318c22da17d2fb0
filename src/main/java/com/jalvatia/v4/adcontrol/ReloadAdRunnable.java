/*
 * Runnable that has the owning controller send its button state.
 */
package com.jalvatia.v4.adcontrol;

class ReloadAdRunnable implements Runnable {

	final MoreGameController owner;

	ReloadAdRunnable(MoreGameController owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.sendButtonState();
	}

}
