/*
 * Outgoing request data: getBody is the POST body, toString the GET query and getResultClassName
 * the class built from the reply.
 */
package com.calrovio.epub.request;

public interface Payload {
	public String getResultClassName();

	public byte[] getBody();

	public String toString();
}
