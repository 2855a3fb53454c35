/*
 * Failure whose message is a result code; retryable starts as true.
 */
package com.calrovio.epub.request;

public class RequestException extends Exception {
	public boolean retryable;

	public RequestException(String msg) {
		super(msg);
		this.retryable = true;
	}
}
