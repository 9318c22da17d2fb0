/*
 * Base for upload tasks that all run on one shared background thread. A subclass validates its
 * input and prepares a request; the base sends it over HTTP and passes the reply to a handler the
 * subclass creates. executeAsync runs that whole chain through RequestRunnable, while
 * submitInBackground runs only validation and request building through TaskRunnable.
 */
package com.jalvatia.report;

import android.content.Context;
import android.text.TextUtils;

import com.jalvatia.util.PBLog;
import com.jalvatia.v4.http.PunchHttpClient;
import com.jalvatia.v4.request.BaseRequest;
import com.jalvatia.v4.response.ResponseExtra;
import com.jalvatia.v4.response.ResponseHandler;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class ReportTask<T extends ResponseHandler, Params> {
    private static final String TAG = ReportTask.class.getSimpleName();
    private Context context;
    // all tasks share one thread and run one after another
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    protected abstract BaseRequest buildRequest(Params... params);

    protected abstract T createHandler(String responseString);

    protected abstract boolean validate(Params... params);

    /**
     * Chainable; submitRequest hands this context to PunchHttpClient.getInstance.
     */
    ReportTask<T, Params> setContext(Context context) {
        this.context = context;
        return this;
    }

    public void executeAsync(Params... params) {
        executor.execute(new RequestRunnable(this, params));
    }

    public void submitInBackground(Params... params) {
        executor.execute(new TaskRunnable(this, params));
    }

    /**
     * The fallback body is {"err":-1,"result":false,"ver":-1}, so a handler still has a string to
     * parse.
     */
    private String errorResponse(int error) {
        JSONObject json = new JSONObject();
        try {
            json.put("err", -1);
            json.put("result", false);
            json.put("ver", -1);
        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * Both an empty reply and any exception from the client end up as the fallback body, so the
     * result is never null or empty.
     */
    String submitRequest(BaseRequest request) {
        PBLog.d(TAG, "submit to server url " + request.getUrl());
        PunchHttpClient httpClient = PunchHttpClient.getInstance(this.context);

        HashMap<String, String> params = request.getParams();
        String method = request.getMethod();
        String response = null;
        try {
            response = httpClient.request(String.class, request.getUrl(), method, request.getEntity(), params);
            if (TextUtils.isEmpty(response)) {
                // 没有返回值
                response = errorResponse(-1);
            }
        } catch (Exception e) {
            response = errorResponse(-1);
        }
        return response;
    }

    /**
     * A null parse result means nothing is handled; otherwise the row ids attached to the request
     * go along to the handler.
     */
    void dispatchResult(BaseRequest request, T handler) {
        ResponseExtra extra = handler.parseResponse();
        if (extra != null) {
            handler.handleResponse(extra, request.getIds());
        }
    }
}
