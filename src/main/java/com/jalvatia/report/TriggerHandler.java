/*
 * Turns each TriggerMessage into a report task on the trigger's handler thread, choosing the task
 * by the message's action. It holds the trigger only weakly and ignores messages once the trigger
 * is gone.
 */
package com.jalvatia.report;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;

import java.lang.ref.WeakReference;

class TriggerHandler extends Handler {

    private final WeakReference<ReportTrigger> triggerRef;

    public TriggerHandler(Looper looper, ReportTrigger trigger) {
        super(looper);
        triggerRef = new WeakReference<ReportTrigger>(trigger);
    }

    public void dispatch(TriggerMessage msg) {
        if (triggerRef.get() != null) {
            if ("get_request".equals(msg.action)) {
                PBLog.d(ReportTrigger.TAG, "receive [get] " + "request ....");
                // Each new report is followed by a request to resend failed rows, so stored
                // failures are retried whenever a report is submitted.
                new ReportRequestBuilder(msg.type).setUrl(msg.url).build().setContext(triggerRef.get().context).executeAsync();
                triggerRef.get().obtainHistoryMessage().sendToTarget();
            } else if ("batch".equals(msg.action)) {
                // 批量上传
                PBLog.d(ReportTrigger.TAG, "receive [batch] " + "request ....");
                new BatchUploadTask(msg.type).setContext(triggerRef.get().context).executeAsync(msg.payload);
            } else if ("history_failed_data".equals(msg.action)) {
                // 上传历史失败的数据（没有网络的情况）
                if (StorageUtil.isStorageAvailable()) {
                    PBLog.d(ReportTrigger.TAG, "receive [upload history " + "failded data] request ....");
                    new FailedDataUploadTask().setContext(triggerRef.get().context).executeAsync();
                }
            } else if("post_ad_req_count".equals(msg.action)) {
                PBLog.d(ReportTrigger.TAG, "Postpone ad_request_count when network not available");
                // submitInBackground only stores the report, with failed status for this type, so
                // it waits for the next resend of failed rows.
                new ReportRequestBuilder(msg.type).setUrl(msg.url).build().submitInBackground();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message sent by ReportTrigger carries a TriggerMessage in obj.
        dispatch((TriggerMessage) msg.obj);
    }

}
