/*
 * Process-wide entry point that turns report calls and Wi-Fi connections into messages, which
 * TriggerHandler handles on the trigger's own HandlerThread. Creating the trigger starts that
 * thread, registers it for connectivity changes and resets stored reports to the failed status.
 * sendReport and sendBatch only queue messages, so they return at once. The work then happens in
 * order on the handler thread, which starts tasks on ReportTask's executor.
 */
package com.jalvatia.report;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.jalvatia.engine.ConnectivityStatus;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.v4.database.ReportDao;
import com.jalvatia.v4.network.ConnectivityListener;
import com.jalvatia.v4.network.ConnectivityMonitor;

public class ReportTrigger implements ConnectivityListener {
    private static ReportTrigger instance;
    private Looper looper;
    Context context;
    private TriggerHandler handler;
    static final String TAG = ReportTrigger.class.getSimpleName();

    private ReportTrigger(Context context) {
        this.context = context;
        ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(this.context);
        // The handler is bound to this thread's looper, so dispatch runs there rather than on the
        // caller's thread.
        HandlerThread handlerThread = new HandlerThread("TriggerHandlerThread");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new TriggerHandler(looper, this);
        connectivityMonitor.addListener(this);
        // mark all stored reports as failed so they are uploaded again later
        if (StorageUtil.isStorageAvailable()) {
            new ReportDao().updateAllStatus(ReportData.REPORT_STATUS_FAILED);
        }
    }

    /**
     * The context from the first call is kept; later calls return the same trigger whatever
     * context they pass, until release clears it.
     */
    public static ReportTrigger getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportTrigger.class) {
                if (instance == null) {
                    instance = new ReportTrigger(context);
                }
            }
        }
        return instance;

    }

    /**
     * Builds, but does not send, a message asking for failed rows to be resent; callers send it
     * themselves.
     */
    final Message obtainHistoryMessage() {
        Message handlerMsg = handler.obtainMessage();
        TriggerMessage msg = new TriggerMessage(this);
        msg.action = "history_failed_data";
        handlerMsg.obj = msg;
        return handlerMsg;
    }

    /**
     * Stops the handler thread and drops the singleton, so the next getInstance builds a new
     * trigger with a fresh thread.
     */
    public void release() {
        synchronized (ReportTrigger.class) {
            if (looper != null) {
                looper.quit();
                looper = null;
            }
            instance = null;
        }
    }

    @Override
    public void onConnectivityChanged(int networkType, int status) {
        // Only a Wi-Fi network reaching the connected state starts a resend; other network types
        // or states are ignored.
        if (ConnectivityStatus.TYPE_WIFI == networkType && ConnectivityStatus.STATE_CONNECTED == status) {
            // connect to wifi network
            // start upload all history failed data when network available
            PBLog.d(TAG, "connect wifi network " + "upload " + " ....");
            
            obtainHistoryMessage().sendToTarget();
        }
    }

    public void sendReport(String url, String type) {
        if (!URLUtil.isValidUrl(url) || TextUtils.isEmpty(type)) {
            // 不合法的URL 和 空
            return;
        }
        TriggerMessage msg = new TriggerMessage(this);
        msg.type = type;
        // The counter-list type goes to a separate action that stores the report for later instead
        // of sending it now.
        if (type.equals(ReportData.REPORT_TYPE_COUNTER_LIST)) {
            msg.action = "post_ad_req_count";
        } else {
            msg.action = "get_request";
        }
        msg.url = url;
        Message message = handler.obtainMessage();
        message.obj = msg;
        message.sendToTarget();
    }

    /**
     * Nothing is checked here; BatchUploadTask checks the type when it runs.
     */
    public void sendBatch(String type, Object[] datas) {
        TriggerMessage msg = new TriggerMessage(this);
        // 插入消息队列
        msg.action = "batch";
        msg.payload = datas;
        msg.type = type;
        Message message = handler.obtainMessage();
        message.obj = msg;
        message.sendToTarget();
    }

}
