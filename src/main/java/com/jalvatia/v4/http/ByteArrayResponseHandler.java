/*
 * Turns an HTTP response into its body bytes for PunchHttpClient, accepting only status 200.
 */
package com.jalvatia.v4.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

class ByteArrayResponseHandler implements ResponseHandler<byte[]> {
	final PunchHttpClient owner;

	ByteArrayResponseHandler(PunchHttpClient owner) {
		this.owner = owner;
	}
	
	public byte[] readBytes(HttpResponse response) throws ClientProtocolException, IOException {
		return EntityUtils.toByteArray(response.getEntity());
	}

	@Override
	public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		// Any other status throws HttpResponseException before the body is read. This includes
		// 3xx, since the client does not follow redirects. executeForBytes turns it into a
		// PBException.
		if (statusCode != HttpStatus.SC_OK) {
			throw new HttpResponseException(statusCode, "http code : " + statusCode);
		}
		return readBytes(response);
	}
}
