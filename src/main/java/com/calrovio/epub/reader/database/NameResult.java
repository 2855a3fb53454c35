/*
 * Outcome codes for a name operation: success, failure, or a specific rejection reason.
 */
package com.calrovio.epub.reader.database;

public enum NameResult {
	SUCCESS,
	FAIL,
	ERR_INVALID_NAME,
	ERR_DUPLICATED_NAME,
	ERR_NOT_EMPTY
}
