/*
 * Base for both requests and parsed results. Subclasses build the outgoing Payload and fill
 * themselves from a response Payload, and fromPayload creates the result object by reflection from
 * the payload's class name.
 */
package com.calrovio.epub.request;

import java.io.UnsupportedEncodingException;

/**
 * @description Request information.
 * 
 */
public abstract class ApiRequest {
	/**
	 * Both timeouts are in milliseconds, and HttpRequestTask hands them to the shared HTTP client.
	 */
	private long connectTimeout = 30000;
	private long readTimeout = 30000;
	private boolean cancelled = false;
	protected boolean finished = false;
	public abstract Payload buildPayload() throws UnsupportedEncodingException;

	public abstract void applyPayload(Payload paramPayload);

	public static ApiRequest fromPayload(Payload payload)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		if (payload == null) {
			return null;
		}
		// The named class needs a public no-argument constructor, and a class that is not an
		// ApiRequest fails with ClassCastException before applyPayload runs.
		ApiRequest result = Class.forName(payload.getResultClassName())
				.asSubclass(ApiRequest.class).newInstance();
		result.applyPayload(payload);
		return result;
	}

	public int getConnectTimeout() {
		return (int) this.connectTimeout;
	}

	public int getReadTimeout() {
		return (int) this.readTimeout;
	}
}
