/*
 * Checked exception that RestService throws on a 403 reply; url holds the request URI, although it
 * is typed as Object.
 */
package com.obtania.android.net;

public class NotAuthorizedException extends Exception {
	public NotAuthorizedException(String message) {
		super(message);
	}

	public Object getUrl() {
		return url;
	}

	public void setUrl(Object url) {
		this.url = url;
	}

	public NotAuthorizedException(String message, String url) {
		super(message);
		this.url = url;
	}

	public static final long serialVersionUID = -7751378253882465337L;

	public Object url;
}
