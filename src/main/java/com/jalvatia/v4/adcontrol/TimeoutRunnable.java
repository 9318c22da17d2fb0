package com.jalvatia.v4.adcontrol;

class TimeoutRunnable implements Runnable {

	final CountdownTextView owner;

	TimeoutRunnable(CountdownTextView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.onTimeoutListener != null) {
			owner.onTimeoutListener.onTimeout();
		}
	}

}
