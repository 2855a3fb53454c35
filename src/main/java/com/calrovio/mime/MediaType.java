/*
 * Common type for the MIME enums and MediaTypeState, so lookups return one value type.
 */
package com.calrovio.mime;

public interface MediaType {
	String getMimeType();
}
