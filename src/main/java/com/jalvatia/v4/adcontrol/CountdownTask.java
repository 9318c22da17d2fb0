package com.jalvatia.v4.adcontrol;

import android.os.Handler;

import java.util.TimerTask;

/**
 * 每秒把剩余秒数显示出来，到 0 时通知
 *
 */
class CountdownTask extends TimerTask {

	final CountdownTextView owner;

	CountdownTask(CountdownTextView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Handler handler = owner.handler;
		if (handler == null) {
			cancel();
			return;
		}
		final int left = owner.time--;
		if (left > 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					owner.setText(left + owner.unitText);
				}
			});
		} else {
			cancel();
			handler.post(owner.pendingRunnable);
		}
	}

}
