/*
 * Row model for a stored report: DbColumn marks each persisted field, and the constants are the
 * report types and status codes other classes compare against.
 */
package com.jalvatia.report;

import com.jalvatia.report.DbColumn;

/**
 * Data will be sent to given URL
 */
public class ReportData {
    /**
     * Marked as primary key, so it is left out of written values; SaveReportTask fills it from the
     * insert result.
     */
    @DbColumn(primaryKey = true)
    public long id; // row ID
    @DbColumn
    public String url;
    @DbColumn
    public String reportJsonData;
    @DbColumn
    public String type;
    @DbColumn
    public long createTime;
    @DbColumn
    //0:pending;1:in uploading;2:success;4:failed
    public int status;

    public static final String REPORT_TYPE_CRASH = "report_type_crash";

    public static final String REPORT_TYPE_AD_REQUEST = "RequestList";

    public static final String REPORT_TYPE_AD_SHOW = "DisplayList";

    public static final String REPORT_TYPE_AD_CLICK = "ClickList";

    public static final String REPORT_TYPE_APP_INFO = "AppList";

    public static final String REPORT_TYPE_DOWNLOAD = "DownloadList";

    public static final String REPORT_TYPE_LOCAL_CACHE = "LocalCachedList";

    public static final String REPORT_TYPE_INSALL_APP = "InstallationList";
    
    /**
     * Reports of this type are stored as failed and not sent at once.
     */
    public static final String REPORT_TYPE_COUNTER_LIST = "CounterList";

    public static final int REPORT_STATUS_PENDING = 0;

    public static final int REPORT_STATUS_PROGRESS = 1;

    public static final int REPORT_STATUS_SUCCESS = 2;

    /**
     * Rows with this status are the ones FailedDataUploadTask resends, and ReportTrigger resets
     * every row to it on start-up.
     */
    public static final int REPORT_STATUS_FAILED = 4;


    @Override
    public String toString() {
        return "ReportData [id=" + id + ", url=" + url + ", reportJsonData=" + reportJsonData + ", type=" + type + ", createTime=" + createTime + ", status=" + status + "]";
    }
    
    
}
