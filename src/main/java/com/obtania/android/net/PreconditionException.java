/*
 * IOException that RestService throws on a 412 reply; it holds the request URI and an optional
 * payload, which the two-argument constructor leaves null.
 */
package com.obtania.android.net;

import java.io.IOException;

public class PreconditionException extends IOException {

	public Object optionalData;
	public String url;

	public PreconditionException(String message, String url) {
		super(message);
		this.url = url;
	}

	public PreconditionException(String message, String url, Object optionalData) {
		this(message, url);
		this.optionalData = optionalData;
	}
}
