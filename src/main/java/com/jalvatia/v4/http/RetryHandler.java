/*
 * Decides whether Apache HttpClient resends a request after an I/O error.
 */
package com.jalvatia.v4.http;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class RetryHandler implements HttpRequestRetryHandler {
	final PunchHttpClient owner;

	RetryHandler(PunchHttpClient owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
		// The checks run in order. From the fifth execution on, nothing is retried. A missing
		// server response is retried, and a failed SSL handshake is not. Otherwise only requests
		// without a body, such as GET but not POST, are retried.
		if (executionCount >= 5) {
			return false;
		}
		if (exception instanceof NoHttpResponseException) {
			return true;
		}
		if (exception instanceof SSLHandshakeException) {
			return false;
		}
		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		return idempotent;
	}
}
