/*
 * Holds the type, URL and callback that SaveReportTask reads from this builder when it runs, not
 * at build time.
 */
package com.jalvatia.report;

import com.jalvatia.v4.response.ResponseCallback;

class ReportRequestBuilder {
    String type;
    String url;
    ResponseCallback callback;

    public ReportRequestBuilder(String type) {
        this.type = type;
    }

    public SaveReportTask build() {
        return new SaveReportTask(this);
    }

    public ReportRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }
}
