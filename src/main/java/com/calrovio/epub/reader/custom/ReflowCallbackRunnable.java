/*
 * Runnable that calls runCallback on the reflow view's content view, so the call can be posted.
 */
package com.calrovio.epub.reader.custom;

class ReflowCallbackRunnable implements Runnable {

	final ReflowWebView webView;


	ReflowCallbackRunnable(ReflowWebView webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		webView.runCallback(webView.contentView);
	}
}
