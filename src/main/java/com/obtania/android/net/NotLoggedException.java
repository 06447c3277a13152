/*
 * Checked exception that RestService throws on a 401 reply, which SyncTask turns into
 * onLoginExpired; url holds the request URI as an Object.
 */
package com.obtania.android.net;

public class NotLoggedException extends Exception {
	public NotLoggedException(String message) {
		super(message);
	}

	public Object getUrl() {
		return url;
	}

	public void setUrl(Object url) {
		this.url = url;
	}

	public NotLoggedException(String message, String url) {
		super(message);
		this.url = url;
	}

	public static final long serialVersionUID = 156442423071454907L;

	public Object url;
}
