/*
 * Runnable that calls the owner's sendButtonState, the same call ReloadAdRunnable makes.
 */
package com.jalvatia.v4.adcontrol;

class ShowAdRunnable implements Runnable {

	final MoreGameController owner;

	ShowAdRunnable(MoreGameController owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.sendButtonState();
	}

}
