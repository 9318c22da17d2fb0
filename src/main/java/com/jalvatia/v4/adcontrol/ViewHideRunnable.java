/*
 * Runnable that hides the given AdView's loading state when run.
 */
package com.jalvatia.v4.adcontrol;

class ViewHideRunnable implements Runnable {

	final AdView host;

	ViewHideRunnable(AdView host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.hideLoading();
	}

}
