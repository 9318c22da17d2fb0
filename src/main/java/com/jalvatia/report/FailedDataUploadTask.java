/*
 * Resends every stored report whose status is failed, in one CachedReportRequest. validate loads
 * those rows, marks them as in progress and builds the request with their row ids attached, and
 * buildRequest hands back that request. The response handler is given the same ReportDao instance.
 */
package com.jalvatia.report;

import com.jalvatia.util.PBLog;
import com.jalvatia.v4.database.ReportDao;
import com.jalvatia.v4.request.BaseRequest;
import com.jalvatia.v4.request.CachedReportRequest;
import com.jalvatia.v4.response.ResponseHandler;
import com.jalvatia.v4.response.SimpleResponseHandler;

import java.util.List;

public class FailedDataUploadTask extends ReportTask<ResponseHandler, Void> {

    private CachedReportRequest uploadRequest;
    private ReportDao database = new ReportDao();
    private static final String TAG = FailedDataUploadTask.class.getSimpleName();

    private boolean uploadFailedData() {
        boolean result = false;
        List<ReportData> failedData = loadFailedData();
        if (failedData == null || failedData.size() == 0) {
            PBLog.d(TAG, "No failure datas ");
        } else {
            // Example: failed rows with ids 5, 7 and 9 give ids {5, 7, 9}, which are both marked
            // in progress and attached to the request.
            Long[] ids = new Long[failedData.size()];
            for (int i = 0; i < failedData.size(); ++i) {
                ids[i] = failedData.get(i).id;
            }
            
            // The status changes before the request is sent, so a later run that queries failed
            // rows does not pick these up again while they are in flight.
            database.updateStatusByIds(ReportData.REPORT_STATUS_PROGRESS, ids);
            uploadRequest = new CachedReportRequest(failedData);
            uploadRequest.addIds(ids);
            result = true;
        }
        return result;
    }

    private List<ReportData> loadFailedData() {
        List<ReportData> result = database.queryByStatus(ReportData.REPORT_STATUS_FAILED);
        PBLog.d(TAG, " failed data count :" + result.size());
        return result;
    }

    @Override
    protected boolean validate(Void... updates) {
        return uploadFailedData();
    }

    @Override
    protected BaseRequest buildRequest(Void... params) {
        return uploadRequest;
    }

    protected SimpleResponseHandler newHandler(String responseString) {
        return new SimpleResponseHandler(responseString, database);
    }

    @Override
    protected ResponseHandler createHandler(String responseString) {
        return newHandler(responseString);
    }

}
