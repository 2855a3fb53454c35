/*
 * Process-wide result code strings, empty until setCode fills them; HttpRequestTask extends this
 * class to read them when reporting failures.
 */
package com.calrovio.epub.request;

public abstract class ResultCodes {
	static String codeSuccess = "";
	static String codeCancel = "";
	static String codeHttpError = "";
	static String codeNetworkError = "";
	static String codeOther = "";

	public static void setCode(int type, String code) {
		// Types 0 to 4 select success, cancel, HTTP error, network error and other; any other type
		// is ignored.
		switch (type) {
		case 0:
			codeSuccess = code;
			break;
		case 1:
			codeCancel = code;
			break;
		case 2:
			codeHttpError = code;
			break;
		case 3:
			codeNetworkError = code;
			break;
		case 4:
			codeOther = code;
			break;
		default:
			break;
		}
	}
}
