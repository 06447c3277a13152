/*
 * IOException that RestService throws when a request gets a 302 or 307 redirect instead of data;
 * it keeps the status code and the request URI, and SyncTask passes it to
 * onConnectionRequireAction.
 */
package com.obtania.android.net;

import java.io.IOException;

public class NotReallyOnlineException extends IOException {
	public NotReallyOnlineException(String message) {
		super(message);
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getUrl() {
		return url;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public NotReallyOnlineException(String message, int httpCode, String url) {
		super(message);
		this.httpCode = httpCode;
		this.url = url;
	}

	public static final long serialVersionUID = -70768748560766232L;

	public int httpCode;
	public String url;
}
