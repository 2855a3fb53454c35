/*
 * Chrome client for SearchWebView whose only override is an empty console callback, so page
 * console messages are ignored.
 */
package com.calrovio.epub.reader.custom;

import android.webkit.WebChromeClient;

final class SearchWebChromeClient extends WebChromeClient {
	final SearchWebView searchView;
	SearchWebChromeClient(SearchWebView searchWebView) {
		super();
		this.searchView = searchWebView;
	}
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {

	}
}
