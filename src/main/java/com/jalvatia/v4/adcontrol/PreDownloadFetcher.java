package com.jalvatia.v4.adcontrol;

/**
 * 请下载服务取预下载广告列表
 *
 */
final class PreDownloadFetcher implements Runnable {
	final AdBase owner;

	PreDownloadFetcher(AdBase owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.mClient != null) {
			owner.mClient.requestPreDownloadList(owner.getPublisherID(), owner.getAppVersion());
		}
	}
}
