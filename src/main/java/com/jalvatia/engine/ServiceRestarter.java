package com.jalvatia.engine;

import com.jalvatia.util.PBLog;

/**
 * 旧服务准备停止后，稍等片刻再由本应用启动并绑定自己的服务
 */
class ServiceRestarter implements Runnable {
	private static final long waitMillis = 1000L;

	final ServiceStateReceiver receiver;

	ServiceRestarter(ServiceStateReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(waitMillis);
		} catch (InterruptedException e) {
			return;
		}
		PBLog.d("CoCoAdSDK-JalvaTiaClient", "Restart my service");
		this.receiver.client.bindJalvaTiaService(true);
	}
}
