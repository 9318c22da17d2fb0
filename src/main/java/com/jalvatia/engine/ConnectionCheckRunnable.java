/*
 * Runnable that asks the owning download manager to reload pending download requests from the
 * database, but only when the SD card is reported available.
 */
package com.jalvatia.engine;

import com.jalvatia.util.StorageUtil;

class ConnectionCheckRunnable implements Runnable {

    final DownloadManager manager;

    ConnectionCheckRunnable(DownloadManager downloadManager) {
        this.manager = downloadManager;
    }

    @Override
    public void run() {
        if (StorageUtil.isSdCardAvailable()) {
            manager.queryPendingRequestFromDB();
        }
    }
}
