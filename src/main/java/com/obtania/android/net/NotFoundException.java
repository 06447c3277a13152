/*
 * IOException that RestService throws on a 404 reply; it keeps the request URI so callers can tell
 * which resource was missing.
 */
package com.obtania.android.net;

import java.io.IOException;

public class NotFoundException extends IOException {
	public NotFoundException(String message) {
		super(message);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public NotFoundException(String message, String url) {
		super(message);
		this.url = url;
	}

	public static final long serialVersionUID = 8549984453923080024L;

	public String url;
}
