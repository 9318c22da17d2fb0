/*
 * Stores one URL report in the database and prepares it for sending. validate parses the URL's
 * query into a JSON string and builds a ReportData row, inserting it when storage is available. It
 * then keeps an AdUrlRequest carrying the new row id, which buildRequest returns. The response
 * handler gets the same ReportDao and the builder's callback.
 */
package com.jalvatia.report;

import android.text.TextUtils;
import android.util.Pair;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.util.UrlParams;
import com.jalvatia.v4.database.ReportDao;
import com.jalvatia.v4.request.AdUrlRequest;
import com.jalvatia.v4.request.BaseRequest;
import com.jalvatia.v4.response.ResponseHandler;
import com.jalvatia.v4.response.SimpleResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveReportTask extends ReportTask<ResponseHandler, Object> {

    ReportDao database = new ReportDao();
    private AdUrlRequest request;
    private ReportRequestBuilder builder;
    private static final String TAG = SaveReportTask.class.getSimpleName();

    SaveReportTask(ReportRequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * Without storage nothing is inserted and -1 is returned; otherwise the row id from the insert
     * is written back into data.id.
     */
    private long saveReport(ReportData data) {
        if (!StorageUtil.isStorageAvailable()) {
            return -1;
        }
        data.id = database.insert(data);
        return data.id;
    }

    private ReportData createReport(String url, String jsonData) {
        ReportData data = buildReport(url, jsonData, builder.type);
        saveReport(data);
        return data;
    }

    /**
     * type must not be null. Counter-list reports start as failed, so FailedDataUploadTask picks
     * them up later; all others start as in progress because they are being sent now.
     */
    private ReportData buildReport(String url, String jsonData, String type) {
        ReportData data = new ReportData();
        data.url = url;
        data.createTime = System.currentTimeMillis();
        data.reportJsonData = jsonData;

        if (type.equals(ReportData.REPORT_TYPE_COUNTER_LIST)) {
            data.status = ReportData.REPORT_STATUS_FAILED;
        } else {
            data.status = ReportData.REPORT_STATUS_PROGRESS;
        }
        data.type = type;
        return data;
    }

    private boolean submitReport(String url) {
        boolean result = false;
        if (TextUtils.isEmpty(url)) {
            PBLog.e(TAG, "url can't be null");
        } else {
            request = new AdUrlRequest(url);
            // The URL is read back from the request object, and that same value is both parsed and
            // stored.
            String jsonData = buildJsonFromQuery(request.getUrl());
            ReportData data = createReport(request.getUrl(), jsonData);
            PBLog.d(TAG, "save report to DB : " + data.toString());
            if (data.id != -1) {
                request.addIds(data.id);
            }
            // The report counts as valid once a URL is given, even when nothing was stored.
            result = true;
        }
        return result;

    }

    /**
     * Each query parameter becomes a string entry after UTF-8 decoding, with ofl forced to "1".
     * For example, the query a=1&ofl=0&b=x%20y gives {"a":"1","ofl":"1","b":"x y"}. A repeated
     * name keeps its last value, and a URL with no query gives {}. On a caught error, the JSON
     * built so far is returned.
     */
    private String buildJsonFromQuery(String url) {
        JSONObject json = new JSONObject();
        try {
            URL queryUrl = new URL(url);
            String[] pairs = queryUrl.getQuery() == null ? new String[0] : queryUrl.getQuery().split("&");
            for (String oneSegmentPair : pairs) {
                Pair<String, String> pair = UrlParams.parsePair(oneSegmentPair);
                String value = URLDecoder.decode(pair.second,"UTF-8");

                if ("ofl".equals(pair.first)) {
                    value = "1";
                }
                json.put(pair.first, value);
            }
        } catch (JSONException e) {
            PBLog.e(TAG, "gen json error ", e);
        } catch (MalformedURLException e) {
            PBLog.e(TAG, "gen url query error", e);
        } catch (UnsupportedEncodingException e) {
            PBLog.e(TAG, "Decode time string fail");
        }
        PBLog.d(TAG, "json.toString():" + json.toString());
        return json.toString();
    }

    @Override
    protected boolean validate(Object... params) {
        return submitReport(builder.url);
    }

    @Override
    protected BaseRequest buildRequest(Object... params) {
        return request;
    }

    protected SimpleResponseHandler newHandler(String responseString) {
        SimpleResponseHandler h = new SimpleResponseHandler(responseString, database);
        h.setCallback(builder.callback);
        return h;
    }

    @Override
    protected ResponseHandler createHandler(String responseString) {
        return newHandler(responseString);
    }

}
