/*
 * Uploads a batch of caller-supplied objects of one report type in a single request, without
 * storing them first. validate turns the first argument into an AppListRequest and keeps it in a
 * field, and buildRequest returns that same object. validate must therefore run before
 * buildRequest on the same instance, as RequestRunnable does.
 */
package com.jalvatia.report;

import android.text.TextUtils;

import com.jalvatia.util.PBLog;
import com.jalvatia.v4.database.ReportDao;
import com.jalvatia.v4.request.AppListRequest;
import com.jalvatia.v4.request.BaseRequest;
import com.jalvatia.v4.response.ResponseHandler;
import com.jalvatia.v4.response.SimpleResponseHandler;

public class BatchUploadTask extends ReportTask {

    private String type;
    private AppListRequest request;

    private static final String TAG = BatchUploadTask.class.getSimpleName();

    public BatchUploadTask(String type) {
        this.type = type;
    }

    /**
     * Always reports success once the request is built, even for an empty array.
     */
    private boolean prepareUpload(String type, Object... datas) {
        request = new AppListRequest(type, datas);
        PBLog.d(TAG, "prepare upload " + " list " + " count : " + datas.length);
        return true;
    }

    @Override
    protected boolean validate(Object... params) {
        boolean result = false;
        if (params != null && params.length != 0) {
            if (TextUtils.isEmpty(type)) {
                PBLog.w(TAG, "type can't be null ");
            } else {
                // The batch arrives wrapped as the only argument: TriggerHandler calls
                // executeAsync(payload) with an Object[], so params[0] is that array and is cast
                // back here.
                Object arr[] = (Object[]) params[0];
                PBLog.d(TAG, "execute post upload " + " datas");
                result = prepareUpload(type, arr);
            }
        } else {
            PBLog.w(TAG, "update datas can't be empty ");
        }
        return result;
    }

    @Override
    protected BaseRequest buildRequest(Object... params) {
        return request;
    }

    protected SimpleResponseHandler newHandler(String responseString) {
        return new SimpleResponseHandler(responseString, new ReportDao());
    }

    @Override
    protected ResponseHandler createHandler(String responseString) {
        return newHandler(responseString);
    }

}
