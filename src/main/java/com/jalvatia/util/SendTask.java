/*
 * Runs on StatsReporter's executor to send one report as an HTTP GET, adding the reporter's
 * placeId when it is set.
 */
package com.jalvatia.util;

import android.text.TextUtils;

import com.jalvatia.v4.http.PunchHttpClient;
import com.jalvatia.v4.params.UrlBuilder;

class SendTask implements Runnable {
    final StatsReporter reporter;
    final UrlBuilder request;	
	final String event;
	final String listName;

	
    SendTask(StatsReporter reporter, UrlBuilder request,String event,String listName) {
        this.reporter = reporter;
        this.request = request;		
		this.event = event;
		this.listName = listName;
    }
    
    /**
     * Any non-empty response counts as success. An empty response or any exception passes the
     * original event string, without the placeid suffix, to sendAsync for the fallback channel.
     */
    @Override
    public void run() {
        PunchHttpClient pbHttpClient = null;
        String url =  request.buildUrl();
        
        if (!TextUtils.isEmpty(reporter.placeId)) {
            url += "&placeid=" + reporter.placeId;
        }
        try {
            pbHttpClient = PunchHttpClient.getInstance(reporter.context);
            String res = pbHttpClient.request(String.class, url, "GET", null);
            if (!TextUtils.isEmpty(res)) {
            	//成功发送日志,直接返回
                return;
            } 
        } catch (Exception e) {
		}
        //发送失败,走异步发送通道
        reporter.sendAsync(event, listName);
    }
}
