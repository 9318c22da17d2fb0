/*
 * Background job that fetches the pre-download ad list at most once per day and stores it, then
 * has the manager load pre-downloads from the database. A timestamp file in the cache directory
 * gates the fetch. If that file is dated today, the stored rows are reused. Otherwise the list is
 * requested, the timestamp rewritten, and each entry tagged and inserted.
 */
package com.jalvatia.engine;

import com.jalvatia.exception.PBException;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.response.PreDownloadResponse;
import com.jalvatia.v4.database.PreDownloadDao;
import com.jalvatia.v4.http.PunchHttpClient;

import java.io.File;

public class PredownloadListTask implements Runnable {
    final DownloadManager manager;
    private String pid;
    private String appVersion;

    public PredownloadListTask(DownloadManager manager, String pid, String appVersion) {
        this.manager = manager;
        this.pid = pid;
        this.appVersion = appVersion;
    }

    @Override
    public void run() {
        PBLog.d("CoCoAdSDK-DownloadManager", "begin get predownload list.");
        String cacheDirString = StorageUtil.getCacheDir();
        // A null cache directory means no usable storage, so nothing is fetched or loaded.
        if (cacheDirString == null) {
            PBLog.d("CoCoAdSDK-DownloadManager", "sdcard not exits or make dirs failed.");
            return;
        }
        String keyPath = cacheDirString + File.separator + ServiceConstants.keyData;
        if (manager.isFileDatedToday(keyPath)) {
            PBLog.d("CoCoAdSDK-DownloadManager", "today has get list yet.");
            manager.queryPreDownloadsFromDB();
        } else {
            String commonUrl = UrlBuilder.buildCommonUrl(pid, appVersion);
            try {
                String retString = PunchHttpClient.getInstance(manager.context).request(String.class, commonUrl, "GET", null);

                PreDownloadResponse resp = new PreDownloadResponse();
                resp.parse(retString);
                // The timestamp is written only after a successful result, so a rejected response
                // leaves the fetch to be tried again on the next run.
                if (resp != null && resp.isResult()) {
                    PBLog.d("CoCoAdSDK-DownloadManager", "get predown list return.");
                    manager.writeTimestampFile(keyPath);
                    String requestParam = "";
                    PreDownloadDao predownDao = new PreDownloadDao();
                    for (PreDownloadData data : resp.getAdList()) {
                        // Each entry's tracking parameters get a pred=1 marker and its ad type;
                        // its app parameters are replaced with pid and app version. Example:
                        // adType 3 appends '&pred=1&adtype=3'.
                        requestParam = "&pred=1&adtype=" + data.adType;
                        data.trackParams += requestParam;
                        data.appParams = "pid=" + pid + "&appv=" + appVersion;
                        predownDao.insert(data);
                    }
                    manager.queryPreDownloadsFromDB();
                }
            } catch (PBException e) {
                // Request failures are only printed: no timestamp is written and the database is
                // not queried.
                e.printStackTrace();
            }
        }
    }
}
